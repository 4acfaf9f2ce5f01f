package net.dorrilin.common.widget;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.dorrilin.common.PLRecyclerViewAdapter;

/**
 * A ViewHolder where the intent is to help support decorating item views.
 */
public abstract class PLRecyclerViewHolder extends RecyclerView.ViewHolder {

    public PLRecyclerViewHolder(View itemView) {
        super(itemView);
    }


    /**
     * This value allows decoration to happen in one place when there is a case of pairs of
     * views that should be considered virtually adjacent.
     *
     * For instance, if your view is a header, and the following view is a regular item view,
     * as far as most decorators are concerned, there should be no decoration between them.
     * Conversely, if your view is a regular item and the following is a header, there again
     * it should be undecorated.  This allows you to abstract this logic into one decision point.
     * @return true if this view should be allowed to display decorations
     */
    public boolean shouldDecorate() {
        return true;
    }

    /**
     * Returns null instead of throwing when the adapter position is out of range, such as
     * NO_POSITION (-1) while a layout is pending.
     */
    protected <RowType> RowType getItem(PLRecyclerViewAdapter<RowType, ?> adapter) {
        RowType row;
        try {
            row = adapter.getRow(getAdapterPosition());
        } catch (IndexOutOfBoundsException e) {
            row = null;
        }
        return row;
    }

    @Nullable
    protected <RowType> RowType getNextItem(PLRecyclerViewAdapter<RowType, ?> adapter) {
        // From NO_POSITION (-1) this gives 0, so an unbound holder can still return the first row.
        int nextPosition = getAdapterPosition() + 1;
        return (nextPosition < adapter.getItemCount()) ? adapter.getRow(nextPosition) : null;
    }

    @Nullable
    protected <RowType> RowType getPreviousItem(PLRecyclerViewAdapter<RowType, ?> adapter) {
        int prevPosition = getAdapterPosition() - 1;
        // Returns null for the first row and for positions outside the adapter's range.
        return (prevPosition >= 0 && prevPosition < adapter.getItemCount()) ? adapter.getRow(prevPosition) : null;
    }
}
