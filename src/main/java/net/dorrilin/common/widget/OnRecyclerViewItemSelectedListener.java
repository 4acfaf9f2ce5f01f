package net.dorrilin.common.widget;

import android.support.v7.widget.RecyclerView;

/**
 * Told when a row of a {@link ListRecyclerView} or {@link GridRecyclerView} is tapped.
 */
public interface OnRecyclerViewItemSelectedListener {
    /**
     * @param parent     the RecyclerView whose row was tapped
     * @param viewHolder the holder of the tapped row
     * @param position   the adapter position of the row
     * @param id         the adapter's item id for the row
     */
    void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, long id);
}
