/*
 * Keeps a ListView adapter's rows in two lists: the ArrayAdapter's own displayed list, and a
 * master list, base, which the public add, insert, remove and clear methods update together. Rows
 * of headerType become disabled header rows and rows of itemType are content. PLFilter narrows the
 * display through the package-level underscore methods, which touch only the displayed list, so
 * reset can later restore every row from base.
 */
package net.dorrilin.common;

import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Generic array adapter with optional headers.
 */
public abstract class PLArrayAdapter<H, I extends PLFilter.PLFilterable> extends ArrayAdapter<Object> {
    protected PLFilter filter;
    protected static final int HEADER = 0;
    protected static final int ITEM = 1;
    protected static final int FIRST_ADDITIONAL_ITEM_INDEX = 2;
    /**
     * Reported for rows that match neither headerType nor itemType, which can only happen when
     * both types are set.
     */
    protected static final int UNKNOWN = -1;

    /**
     * Master copy of every row; the displayed list may be a filtered subset of it.
     */
    protected List<Object> base;
    protected Class<H> headerType;
    protected Class<I> itemType;

    public PLArrayAdapter() {
        this(new ArrayList<Object>(), null, null);
    }

    @SuppressWarnings("unchecked")
    public PLArrayAdapter(List<Object> items) {
        this(items, null, null);
    }

    public PLArrayAdapter(Class<H> headerType, Class<I> itemType) {
        this(new ArrayList<Object>(), headerType, itemType);
    }

    public PLArrayAdapter(List<Object> items, Class<H> headerType, Class<I> itemType) {
        super(PLApplication.getContext(), 0, items);
        // ArrayAdapter displays and mutates the list it is given, so base is a separate list that
        // keeps every row through filtering.
        this.base = new ArrayList<>(items);
        this.headerType = headerType;
        this.itemType = itemType;
    }

    public void reset() {
        // Uses the underscore methods so only the displayed list is rebuilt, and base is neither
        // emptied nor doubled.
        _clear();
        _addAll(this.base);
    }

    public void add(Object row) {
        super.add(row);
        this.base.add(row);
    }

    public void addAll(Collection collection) {
        for (Object row : collection) {
            add(row);
        }
    }

    @SuppressWarnings("unchecked")
    public void addAll(Object... items) {
        addAll(PLUtil.newArrayList(items));
    }

    public void insert(Object object, int index) {
        // The same index is applied to base, so it lines up only while the displayed list holds
        // every row of base.
        super.insert(object, index);
        this.base.add(index, object);
    }

    public void remove(Object object) {
        // Both lists drop only the first equal row, so a row added twice needs two calls.
        super.remove(object);
        this.base.remove(object);
    }

    public void removeAll(Collection objects) {
        for (Object object : objects) {
            remove(object);
        }
    }

    public Object getContentItem(int index) {
        // Counts only rows whose class equals itemType exactly, so headers and subclass instances
        // are skipped. Example: for base [H, A, H, B, C] with A, B and C of itemType, index 1
        // gives B. An index past the last such row falls back to base.get(index) on the raw list.
        int x = 0;
        for (int i = 0; i < base.size(); i++) {
            Object item = base.get(i);
            if (item.getClass().equals(itemType)) {
                if (x == index) {
                    return item;
                } else {
                    x++;
                }
            }
        }
        return base.get(index);
    }

    public int contentSize() {
        // Uses the same exact-class test as getContentItem, so the base [H, A, H, B, C] gives 3.
        int size = 0;
        for (int i = 0; i < base.size(); i++) {
            if (base.get(i).getClass().equals(itemType)) {
                size++;
            }
        }
        return size;
    }

    public void clear() {
        super.clear();
        this.base.clear();
    }

    public boolean isEnabled(int position) {
        return getItemViewType(position) != HEADER;
    }

    @Override
	public boolean areAllItemsEnabled() {
		// False makes the list ask isEnabled for each row, which keeps headers from being clicked.
		return false;
	}

    public int getItemViewType(int position) {
        Object item = getItem(position);
        // With no headerType, every row is ITEM, even when itemType is set.
        if (headerType != null) {
            if (headerType.isInstance(item)) {
                return HEADER;
            } else if (itemType != null && !itemType.isInstance(item)) {
                // Unknown object, return 'unknown' view.
                return UNKNOWN;
            }
        }
        // Otherwise, assume item
        return ITEM;
    }

    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Walks base and skips rows that are headerType instances, the same rows getItemViewType
     * marks as HEADER.
     */
    public List getAllItems() {
        List<Object> items = new ArrayList<>();
        for(int i = 0; i < this.base.size(); i++) {
            Object row = base.get(i);
            if (headerType == null || !headerType.isInstance(row)) {
                items.add(row);
            }
        }
        return items;
    }

    public PLFilter getFilter() {
        if (filter == null) {
            filter = new PLFilter(this, base, headerType, itemType);
        }
        return filter;
    }

    void _add(Object row) {
        // These change only the displayed list and leave base intact; PLFilter uses them to show
        // its results.
        super.add(row);
    }

    void _addAll(Collection collection) {
        for (Object row: collection) {
            super.add(row);
        }
    }

    void _remove(Object row) {
        super.remove(row);
    }

    void _clear() {
        super.clear();
    }

    void _insert(Object row, int index) {
        super.insert(row, index);
    }
}
