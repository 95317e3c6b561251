/*
 * Snaps a RecyclerView so an item's start edge lines up with the start of the padded area, rather
 * than with the centre as LinearSnapHelper does. findSnapView picks the first visible item if at
 * least a third of it still shows, otherwise the next one. It picks none once the last item is
 * fully visible. calculateDistanceToFinalSnap then gives the scroll needed on each axis. One
 * OrientationHelper per axis is created on first use and cached.
 */
package com.dradato.bookshelf;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public class StartSnapHelper extends LinearSnapHelper {

    /**
     * Built once on first use and never rebuilt, so each stays tied to the layout manager that
     * first asked for it.
     */
    private OrientationHelper mVerticalHelper;
    private OrientationHelper mHorizontalHelper;

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
    }


    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {

        // Index 0 is the x scroll and index 1 the y scroll; an axis the layout manager can't
        // scroll gets 0.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {

        // Other layout managers fall back to LinearSnapHelper's centre snapping.
        if (layoutManager instanceof LinearLayoutManager) {
            if (layoutManager.canScrollHorizontally()) {
                return getStartView(layoutManager, getHorizontalHelper(layoutManager));
            } else {
                return getStartView(layoutManager, getVerticalHelper(layoutManager));
            }
        }
        return super.findSnapView(layoutManager);
    }

    private int distanceToStart(View targetView, OrientationHelper helper) {
        // Positive when the target's decorated start lies past the padded start: a start of 120
        // with a padding of 16 gives 104 px to scroll forward.
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    @Nullable
    private View getStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {

        if (layoutManager instanceof LinearLayoutManager) {

            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int firstChild = linearLayoutManager.findFirstVisibleItemPosition();

            // Once the last item is fully shown, returning null stops snapping, so the list can
            // rest at its end.
            boolean isLastItem = linearLayoutManager.findLastCompletelyVisibleItemPosition() ==
                    layoutManager.getItemCount() - 1;

            if (firstChild == RecyclerView.NO_POSITION || isLastItem) {
                return null;
            }

            View child = layoutManager.findViewByPosition(firstChild);
            // Example: for a 300 px item the threshold is 100, so an end at 120 keeps this item,
            // while an end at 80 moves the snap to the next one.
            if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 3 &&
                    helper.getDecoratedEnd(child) > 0) {
                // Child is mostly visible
                return child;
            } else {

                // Child is mostly hidden
                if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    // We're at the last child, we cannot snap
                    return null;
                }

                return layoutManager.findViewByPosition(firstChild + 1); // Return next child
            }
        } else {
            return super.findSnapView(layoutManager);
        }

    }

    @NonNull
    private OrientationHelper getVerticalHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
        if (mVerticalHelper == null) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return mVerticalHelper;
    }

    @NonNull
    private OrientationHelper getHorizontalHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
        if (mHorizontalHelper == null) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return mHorizontalHelper;
    }
}
