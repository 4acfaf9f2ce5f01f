package net.dorrilin.common.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces items of a grid or linear RecyclerView with no spacing at the outer edges. Items whose
 * holder is a PLRecyclerViewHolder can opt out.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration
{
    private final int mVerticalSpacing;
    private final int mHorizontalSpacing;

    public SpacingItemDecoration(int verticalSpacing, int horizontalSpacing)
    {
        if (verticalSpacing < 0 || horizontalSpacing < 0)
        {
            throw new IllegalArgumentException("Spacings must be greater than or equal to 0");
        }

        mVerticalSpacing = verticalSpacing;
        mHorizontalSpacing = horizontalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        if (!shouldDecorate(view, parent))
        {
            // Opted-out items get the default zero offsets.
            super.getItemOffsets(outRect, view, parent, state);
        }
        else
        {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

            // The RecyclerView must have an adapter set.
            int totalItemCount = parent.getAdapter().getItemCount();
            int itemPosition = parent.getChildAdapterPosition(view);

            boolean isVertical = false;

            boolean isFirstLane = false;
            boolean isSecondLane = false;
            boolean isLastLane = false;
            boolean isSecondToLastLane = false;

            boolean isFirstItemInLane = false;
            boolean isLastItemInLane = false;

            if (GridLayoutManager.class.isInstance(layoutManager))
            {
                isVertical = ((GridLayoutManager) layoutManager).getOrientation() == GridLayoutManager.VERTICAL;

                int numberOfLanes = ((GridLayoutManager) layoutManager).getSpanCount();

                // The lane is taken from the position, which assumes one span per item. With 3
                // spans, position 7 is lane 1.
                int laneNumber = itemPosition % numberOfLanes;

                isFirstLane = laneNumber == 0;
                isSecondLane = laneNumber == 1;
                isLastLane = laneNumber == numberOfLanes - 1;
                isSecondToLastLane = laneNumber == numberOfLanes - 2;

                isFirstItemInLane = itemPosition < numberOfLanes;
                // An item is last in its lane when no item follows a row later. With 3 spans and 8
                // items, positions 5 to 7 get no trailing spacing.
                isLastItemInLane = itemPosition + numberOfLanes >= totalItemCount;
            }
            else if (LinearLayoutManager.class.isInstance(layoutManager))
            {
                isVertical = ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.VERTICAL;

                // Gotta have some lane, even if it's the only one
                isFirstLane = isLastLane = true;

                isSecondLane = isSecondToLastLane = false;

                isFirstItemInLane = itemPosition == 0;
                isLastItemInLane = itemPosition == totalItemCount - 1;
            }

            // Lanes run across the scroll direction, so lanes in a vertical list are separated by
            // the horizontal spacing.
            int laneSpacing = isVertical ? mHorizontalSpacing : mVerticalSpacing;

            // Handle the sideMargins
            int sideSpacingBefore;
            int sideSpacingAfter;
            // The fractions make each inner gap add up to one full spacing. With 3 spans and
            // spacing 20, lanes get 0|15, 5|5 and 15|0, so both gaps are 20. With 2 spans it is
            // 0|10 and 10|0.
            if (isFirstLane)
            {
                // Nothing on left most side (between edge of screen and first lane)
                sideSpacingBefore = 0;
            }
            else if (isLastLane && !isSecondLane)
            {
                // Make space for outer margin with the half for the inner margin with lane
                // if we're only one lane over
                sideSpacingBefore = (int) (0.75 * laneSpacing);
            }
            else if (isSecondLane && !isLastLane)
            {
                // Account for lack of margin on first lane when we're only one lane past
                sideSpacingBefore = (int) (0.25 * laneSpacing);
            }
            else
            {
                sideSpacingBefore = (int) (0.5 * laneSpacing);
            }

            if (isLastLane)
            {
                // Nothing on right most side (between edge of screen and last lane)
                sideSpacingAfter = 0;
            }
            else if (isFirstLane && !isSecondToLastLane)
            {
                // Make space for outer margin with the half for the inner margin with lane
                // if we're only one lane before last lane
                sideSpacingAfter = (int) (0.75 * laneSpacing);
            }
            else if (isSecondToLastLane && !isFirstLane)
            {
                // Account for lack of margin on last lane when we're only one lane before last lane
                sideSpacingAfter = (int) (0.25 * laneSpacing);
            }
            else
            {
                sideSpacingAfter = (int) (0.5 * laneSpacing);
            }

            // Assign margins
            // Tops/bottoms are "front-back" margins when scrolling horizontally
            if (isVertical)
            {
                outRect.left = sideSpacingBefore;
                // Each neighbour gives half the spacing, so 20 becomes 10 + 10. Integer division
                // drops a pixel from an odd spacing.
                outRect.top = isFirstItemInLane ? 0 : mVerticalSpacing / 2;
                outRect.right = sideSpacingAfter;
                outRect.bottom = isLastItemInLane ? 0 : mVerticalSpacing / 2;
            }
            else
            {
                outRect.left = isFirstItemInLane ? 0 : mHorizontalSpacing / 2;
                outRect.top = sideSpacingBefore;
                outRect.right = isLastItemInLane ? 0 : mHorizontalSpacing / 2;
                outRect.bottom = sideSpacingAfter;
            }
        }
    }

    /**
     * Holders other than PLRecyclerViewHolder are always decorated.
     */
    private boolean shouldDecorate(View view, RecyclerView parent)
    {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);

        if (PLRecyclerViewHolder.class.isInstance(holder))
        {
            return ((PLRecyclerViewHolder) holder).shouldDecorate();
        }
        else
        {
            return true;
        }
    }
}
