/*
 * Decides item decoration around header rows: a row is decorated only when neither it nor the row
 * after it is a header, as reported by the subclass's rowIsHeader.
 */
package net.dorrilin.common.widget;

import android.support.annotation.NonNull;
import android.view.View;

import net.dorrilin.common.PLRecyclerViewAdapter;

public abstract class PLHeaderItemRecyclerViewHolder<RowType> extends PLRecyclerViewHolder {

    public PLHeaderItemRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public final boolean shouldDecorate() {
        PLRecyclerViewAdapter<RowType, ?> adapter = getAdapter();
        RowType row = getItem(adapter);
        if (row != null) {
            boolean rowIsHeader = rowIsHeader(row);
            RowType nextItem = getNextItem(adapter);
            boolean followingIsHeader = nextItem != null && rowIsHeader(nextItem);
            // For example, an item followed by an item returns true, while a header or an item
            // just before a header returns false. An out-of-range position also returns false.
            return !(rowIsHeader || followingIsHeader);
        }
        return false;
    }

    @NonNull
    protected abstract PLRecyclerViewAdapter<RowType, ?> getAdapter();

    protected abstract boolean rowIsHeader(@NonNull RowType row);
}
