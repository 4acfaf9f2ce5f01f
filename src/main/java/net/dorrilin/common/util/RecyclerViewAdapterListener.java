package net.dorrilin.common.util;

/**
 * Marker for the class listening to the events fired when items in a
 * {@link net.dorrilin.common.PLRecyclerViewAdapter} get clicked.
 */
public interface RecyclerViewAdapterListener {
}
