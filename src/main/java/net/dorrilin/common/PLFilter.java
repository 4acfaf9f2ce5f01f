/*
 * Narrows a PLArrayAdapter's rows to those whose filter string has a word beginning with the typed
 * text, keeping the header above each match. performFiltering builds the result from this filter's
 * own base list, and publishResults writes it into the adapter through the underscore methods, so
 * the adapter's master list is left as it is.
 */
package net.dorrilin.common;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class PLFilter<H, I extends PLFilter.PLFilterable> extends Filter {
    protected PLArrayAdapter adapter;
    protected List base;
    protected Class<H> headerType;
    protected Class<I> itemType;
    protected final int HEADER = 0;
    protected final int ITEM = 1;
    protected final int UNKNOWN = 2;
    protected String currentQuery;

    public interface PLFilterable {
        String getFilterString();
    }

    public PLFilter(PLArrayAdapter adapter, List base, Class<H> headerType, Class<I> itemType) {
        this.adapter = adapter;
        this.base = PLUtil.newArrayList(base);
        this.headerType = headerType;
        this.itemType = itemType;
    }

    public PLFilter(PLArrayAdapter adapter, List base) {
        this(adapter, base, null, null);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        List filteredList;
        // Case and surrounding spaces in the query are ignored.
        String query = constraint.toString().toLowerCase().trim();

        currentQuery = query;

        // An empty query returns base itself, restoring every row, headers included.
        if (!PLUtil.validateString(query)) {
            // No query, return the whole base list.
            filteredList = this.base;
        } else {
            filteredList = new ArrayList();
            // Holds the latest header until an item under it matches, so each header is added
            // once, just before its first match. Headers with no match are dropped, and so are
            // UNKNOWN rows.
            Object lastHeader = null;

            for (int i = 0; i < this.base.size(); i++) {
                int itemType = getItemType(i);
                if (itemType == HEADER) {
                    lastHeader = this.base.get(i);
                } else if (itemType == ITEM) {
                    // Check if any word of the filter string starts with the query.
                    PLFilterable pf = (PLFilterable) this.base.get(i);
                    String filterString = pf.getFilterString().toLowerCase();
                    int start = 0;

                    // Tries the start of the text, then each position after a space. Example:
                    // "jane doe" with "do" fails at 0; indexOf finds the space at 4, start becomes
                    // 5 and "doe" matches. With "oe", no space follows position 5, indexOf gives
                    // -1, start becomes 0 and the loop ends.
                    while(true) {
                        if (filterString.startsWith(query, start)) {
                            if (lastHeader != null) {
                                filteredList.add(lastHeader);
                                lastHeader = null;
                            }
                            filteredList.add(pf);
                            break;
                        }

                        start = filterString.indexOf(" ", start) + 1;
                        if (start == 0) break;
                    }
                }
            }
        }

        return listResults(filteredList);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Clears first, so an empty result, or nullResults, leaves no rows.
        adapter._clear();
        if (results != null && results.values != null) {
            adapter._addAll((List)results.values);
        }
    }

    /**
     * Applies the same rules as the adapter's getItemViewType, but to this filter's base.
     */
    protected int getItemType(int position) {
        Object item = base.get(position);
        if (headerType != null) {
            if (headerType.isInstance(item)) {
                return HEADER;
            } else if (itemType != null && !itemType.isInstance(item)) {
                // Unknown object, return 'unknown' view.
                return UNKNOWN;
            }
        }

        // Otherwise assume item
        return ITEM;
    }

    public String getCurrentConstraint() {
        return currentQuery;
    }

    public static FilterResults nullResults() {
        FilterResults results = new FilterResults();
        results.count = -1;
        results.values = null;
        return results;
    }

    public static<T> FilterResults listResults(List<T> list) {
        FilterResults results = new FilterResults();
        results.count = list.size();
        results.values = list;
        return results;
    }
}
