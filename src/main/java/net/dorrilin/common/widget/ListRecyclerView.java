/*
 * Extends RecyclerView with a linear layout, an optional divider or spacing decoration, an
 * empty-state display, and item clicks filtered by each row's enabled state. setAdapter registers
 * two observers. One refreshes the empty view or flipper when the item count may change. The other
 * invalidates a position-keyed cache of enabled flags, which isRowEnabled fills lazily as children
 * attach. At most one decoration created here is attached at a time, tracked in itemDecoration.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.HashMap;
import java.util.Map;

import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.R;

public class ListRecyclerView extends RecyclerView implements View.OnClickListener {
    private boolean addDividers = false;
    private RecyclerView.AdapterDataObserver emptyObserver = new EmptyObserver();
    private View emptyView;
    private ViewFlipper emptyFlipper;
    private boolean enabledCheck = false;
    private RecyclerView.AdapterDataObserver enabledObserver = new EnabledObserver();
    /**
     * Caches enabled answers by adapter position, and an entry stays valid only until
     * EnabledObserver clears it.
     */
    private Map<Integer, Boolean> enabledRows = new HashMap<>();
    private int itemSpacing = 0;
    private ItemDecoration itemDecoration;
    private OnRecyclerViewItemSelectedListener mOnItemSelectedListener;
    private boolean vertical = true;
    private boolean wrapContent = false;

    public ListRecyclerView (Context context) {
        super(context);

        init();
    }

    public ListRecyclerView (Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read before init, so the layout manager and decoration it creates reflect
        // them. The one- and three-argument constructors use the field defaults.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
            R.styleable.ListRecyclerView, 0, 0);
        try {
            addDividers = a.getBoolean(R.styleable.ListRecyclerView_addDividers, false);
            itemSpacing = a.getDimensionPixelSize(R.styleable.ListRecyclerView_itemSpacing, 0);
            vertical = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                "orientation", LinearLayoutManager.VERTICAL) == LinearLayoutManager.VERTICAL;
            wrapContent = a.getBoolean(R.styleable.ListRecyclerView_wrapContent, false);
        } finally {
            a.recycle();
        }

        init();
    }

    public ListRecyclerView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void checkIfEmpty () {
        // Does nothing until an adapter and one of the two empty displays are set. A flipper takes
        // priority: it shows child index 2 when there are no items and child 0 otherwise. With a
        // plain empty view the two visibilities swap, so zero items makes the empty view VISIBLE
        // and this list GONE.
        if (getAdapter() != null && (emptyView != null || emptyFlipper != null)) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            if (emptyFlipper != null) {
                emptyFlipper.setDisplayedChild(emptyViewVisible ? 2 : 0);
            } else {
                emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
                setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
            }
        }
    }

    public int findFirstCompletelyVisibleItemPosition () {
        return ((LinearLayoutManager)getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    public int findFirstVisibleItemPosition () {
        return ((LinearLayoutManager)getLayoutManager()).findFirstVisibleItemPosition();
    }

    public int findLastCompletelyVisibleItemPosition () {
        return ((LinearLayoutManager)getLayoutManager()).findLastCompletelyVisibleItemPosition();
    }

    public int findLastVisibleItemPosition () {
        return ((LinearLayoutManager)getLayoutManager()).findLastVisibleItemPosition();
    }

    private void init () {
        // wrapContent selects the LinearLayoutManager from the other imported package instead of
        // the support one. Both get the same orientation and no reverse layout.
        if (wrapContent) {
            setLayoutManager(new org.solovyev.android.views.llm.LinearLayoutManager(getContext(),
                vertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));
        } else {
            final LinearLayoutManager llm = new LinearLayoutManager(getContext(),
                vertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false);
            setLayoutManager(llm);
        }

        // Applies the decoration chosen from attributes: dividers win over spacing, and with
        // neither nothing is added.
        setAddDividers(addDividers);
        setVerticalScrollBarEnabled(true);
    }

    protected boolean isRowEnabled (int row) {
        boolean isRowEnabled = true;
        // Without a PLRecyclerViewAdapter every row counts as enabled. Otherwise the first lookup
        // of a position asks the adapter and stores the answer, and later lookups read the map
        // until an observer removes the entry.
        if (enabledCheck) {
            if (!enabledRows.containsKey(row)) {
                enabledRows.put(row, ((PLRecyclerViewAdapter)getAdapter()).isRowEnabled(row));
            }

            isRowEnabled = enabledRows.get(row);
        }

        return isRowEnabled;
    }

    @Override
    public void onChildAttachedToWindow (View child) {
        super.onChildAttachedToWindow(child);

        // A child gets the click listener only if a listener exists when it attaches and its row
        // is enabled, so disabled rows never receive one.
        if (mOnItemSelectedListener != null && isRowEnabled(getChildAdapterPosition(child))) {
            child.setOnClickListener(this);
        }
    }

    @Override
    public void onClick (View v) {
        boolean passThrough = false;
        if (mOnItemSelectedListener != null) {
            final Adapter adapter = getAdapter();
            // Here the adapter is asked directly rather than through the cache, and adapters of
            // any other type let every click through. passThrough stays false when no listener is
            // set, so the call below runs only with a listener.
            if (adapter instanceof PLRecyclerViewAdapter) {
                passThrough = ((PLRecyclerViewAdapter)adapter)
                    .isRowEnabled(getChildAdapterPosition(v));
            } else {
                passThrough = true;
            }
        }

        if (passThrough) {
            mOnItemSelectedListener.onItemSelected(this, getChildViewHolder(v),
                getChildAdapterPosition(v),
                getChildItemId(v));
        }
    }

    public void scrollToPositionWithOffset (int position, int offset) {
        LinearLayoutManager layoutManager = (LinearLayoutManager)getLayoutManager();
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    @Override
    public void setAdapter (RecyclerView.Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // Observers come off the old adapter first, so it stops driving this view's empty state
        // and cache.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(emptyObserver);
            oldAdapter.unregisterAdapterDataObserver(enabledObserver);
        }

        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
            adapter.registerAdapterDataObserver(enabledObserver);
        }

        // Only a PLRecyclerViewAdapter can report disabled rows.
        enabledCheck = adapter != null && adapter instanceof PLRecyclerViewAdapter;
        // Positions from a previous adapter do not apply to the new one, so the cache is emptied
        // and the empty display is refreshed for the new item count.
        enabledRows.clear();

        checkIfEmpty();
    }

    public void setAddDividers (boolean addDividers) {
        this.addDividers = addDividers;

        // Dividers replace any current decoration. Otherwise a positive itemSpacing reinstalls the
        // spacing decoration, and otherwise the tracked decoration is removed.
        if (addDividers) {
            setItemDecoration(new DividerItemDecoration(getContext(),
                vertical
                    ? LinearLayoutManager.VERTICAL
                    : LinearLayoutManager.HORIZONTAL));

        } else if (itemSpacing > 0) {
            setItemSpacing(itemSpacing);

        } else if (itemDecoration != null) {
            removeItemDecoration(itemDecoration);

        }
    }

    public void setEmptyView (View emptyView) {
        this.emptyView = emptyView;
        // The empty view and the flipper exclude each other, so setting one clears the other.
        emptyFlipper = null;
        checkIfEmpty();
    }

    public void setEmptyViewFlipper (ViewFlipper emptyFlipper) {
        emptyView = null;
        this.emptyFlipper = emptyFlipper;
        checkIfEmpty();
    }

    private void setItemDecoration (RecyclerView.ItemDecoration itemDecoration) {
        // Removes the previous decoration before adding the new one, so at most one decoration
        // from this class is attached.
        if (this.itemDecoration != null) {
            removeItemDecoration(this.itemDecoration);
        }

        this.itemDecoration = itemDecoration;
        addItemDecoration(itemDecoration);
    }

    public void setItemSpacing (int itemSpacing) {
        this.itemSpacing = itemSpacing;
        addDividers = false;
        // Spacing goes only on the scrolling axis. Example: vertical with itemSpacing 8 gives
        // SpacingItemDecoration(8, 0), and horizontal gives (0, 8). addDividers is cleared because
        // the divider decoration gets replaced.
        int verticalPadding = vertical ? itemSpacing : 0;
        int horizontalPadding = vertical ? 0 : itemSpacing;
        setItemDecoration(new SpacingItemDecoration(verticalPadding, horizontalPadding));
    }

    public void setOnItemSelectedListener (OnRecyclerViewItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    private class EmptyObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged () {
            // Only changes, inserts and removes can alter the item count, so these three callbacks
            // refresh the empty display.
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted (int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved (int positionStart, int itemCount) {
            checkIfEmpty();
        }
    }

    private class EnabledObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged () {
            enabledRows.clear();
        }

        @Override
        public void onItemRangeChanged (int positionStart, int itemCount) {
            // Removes by position; inserts and removes clear the whole cache, since they shift
            // later rows.
            for (int i = 0; i < itemCount; i++) {
                enabledRows.remove(positionStart + i);
            }
        }

        @Override
        public void onItemRangeInserted (int positionStart, int itemCount) {
            enabledRows.clear();
        }

        @Override
        public void onItemRangeMoved (int fromPosition, int toPosition, int itemCount) {
            // A move invalidates both the source and the destination range. Example: moving one
            // item from 2 to 5 removes cached entries 2 and 5.
            onItemRangeChanged(fromPosition, itemCount);
            onItemRangeChanged(toPosition, itemCount);
        }

        @Override
        public void onItemRangeRemoved (int positionStart, int itemCount) {
            enabledRows.clear();
        }
    }
}
