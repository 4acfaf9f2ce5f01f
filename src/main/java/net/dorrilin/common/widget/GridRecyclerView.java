/*
 * Wraps a RecyclerView in a grid layout manager built from XML attributes, and sends clicks on
 * child views to a single item-selection listener. Column count, orientation and spacing are fixed
 * when init creates the layout manager and an optional spacing decoration. The find methods
 * delegate to that manager.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import net.dorrilin.common.R;

public class GridRecyclerView extends RecyclerView implements View.OnClickListener {
    private int horizontalSpacing = 0;
    private OnRecyclerViewItemSelectedListener mOnItemSelectedListener;
    private int numColumns = 2;
    private boolean vertical = true;
    private int verticalSpacing = 0;

    public GridRecyclerView (Context context) {
        super(context);

        init();
    }

    public GridRecyclerView (Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only this constructor reads attributes, and the others keep the field defaults: two
        // columns, vertical, no spacing. Field initializers have already run here, so the values
        // read replace them before init uses them.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
            R.styleable.GridRecyclerView, 0, 0);
        try {
            verticalSpacing = a
                .getDimensionPixelSize(R.styleable.GridRecyclerView_verticalSpacing, 0);
            horizontalSpacing = a
                .getDimensionPixelSize(R.styleable.GridRecyclerView_horizontalSpacing, 0);
            // orientation and spanCount are read as raw ints from the Android namespace, not
            // through the styleable. vertical is true only when orientation equals VERTICAL, and
            // spanCount falls back to 2.
            vertical = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                "orientation", GridLayoutManager.VERTICAL) == GridLayoutManager.VERTICAL;
            numColumns = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                "spanCount", 2);
        } finally {
            a.recycle();
        }

        init();
    }

    public GridRecyclerView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public int findFirstCompletelyVisibleItemPosition () {
        // Each find method casts to GridLayoutManager, so it needs the manager installed by init,
        // or another GridLayoutManager, to still be set.
        return ((GridLayoutManager)getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    public int findFirstVisibleItemPosition () {
        return ((GridLayoutManager)getLayoutManager()).findFirstVisibleItemPosition();
    }

    public int findLastCompletelyVisibleItemPosition () {
        return ((GridLayoutManager)getLayoutManager()).findLastCompletelyVisibleItemPosition();
    }

    public int findLastVisibleItemPosition () {
        return ((GridLayoutManager)getLayoutManager()).findLastVisibleItemPosition();
    }

    private void init () {
        final GridLayoutManager glm = new GridLayoutManager(getContext(), numColumns,
            vertical ? GridLayoutManager.VERTICAL : GridLayoutManager.HORIZONTAL, false);
        setLayoutManager(glm);

        // A spacing decoration is added only when at least one spacing is positive.
        if (verticalSpacing > 0 || horizontalSpacing > 0) {
            addItemDecoration(new SpacingItemDecoration(verticalSpacing, horizontalSpacing));
        }
    }

    @Override
    public void onChildAttachedToWindow (View child) {
        super.onChildAttachedToWindow(child);

        // Clicks are wired per child as it attaches, and only if a listener is registered at that
        // moment. This view serves as every child's click listener.
        if (mOnItemSelectedListener != null) {
            child.setOnClickListener(this);
        }
    }

    @Override
    public void onClick (View v) {
        if (mOnItemSelectedListener != null) {
            mOnItemSelectedListener.onItemSelected(this, getChildViewHolder(v),
                getChildPosition(v), getChildItemId(v));
        }
    }

    public void setOnItemSelectedListener (OnRecyclerViewItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }
}
