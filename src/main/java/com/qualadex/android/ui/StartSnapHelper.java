/*
 * Snaps a RecyclerView so that an item's leading edge sits at the list's start padding instead of
 * at its centre. The snap helper first asks findSnapView for the view to settle on, then asks
 * calculateDistanceToFinalSnap how far to scroll. Both go through OrientationHelper instances that
 * are cached per layout manager. For layout managers that are not a LinearLayoutManager, the
 * choice of view falls back to LinearSnapHelper's centring search, but the distance is still
 * measured to the start.
 */
package com.qualadex.android.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snap helper that aligns the start of an item with the start of the list, instead of centring
 * it. At the end of the list the last item is left where it is.
 */
public class StartSnapHelper extends LinearSnapHelper {

    /**
     * Cached helpers, rebuilt whenever the layout manager they were made for changes.
     */
    private OrientationHelper mVerticalHelper;
    private OrientationHelper mHorizontalHelper;

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        // A zero is left on any axis the layout manager can't scroll, so only the scrollable axis
        // moves.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager));
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager));
        }
        return out;
    }

    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        OrientationHelper helper = layoutManager.canScrollHorizontally() ? getHorizontalHelper(layoutManager) : getVerticalHelper(layoutManager);

        // No snap once the last item is fully shown, so the end of the list can be reached.
        if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
            // An empty list also lands here: both sides are -1, since there is no completely
            // visible position and the item count is 0, so nothing snaps.
            return null;
        }

        int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
        if (firstPosition == RecyclerView.NO_POSITION) {
            return null;
        }
        View firstView = layoutManager.findViewByPosition(firstPosition);
        if (firstView == null) {
            return null;
        }

        // Snap back to the first item while more than half of it is shown, else on to the next.
        int visibleEnd = helper.getDecoratedEnd(firstView);
        // The decorated end is measured from the layout's edge. For a 200 px item, an end of 120
        // keeps the first item (120 ≥ 100) and an end of 80 moves on. An end of 0 or less means
        // the item has scrolled fully away.
        if (visibleEnd >= helper.getDecoratedMeasurement(firstView) / 2 && visibleEnd > 0) {
            return firstView;
        }
        // Null when the next position is not laid out, and a null view means no snap.
        return layoutManager.findViewByPosition(firstPosition + 1);
    }

    private int distanceToStart(@NonNull View targetView, @NonNull OrientationHelper helper) {
        // Positive when the item starts after the padded start, so scrolling forward by it lines
        // them up: a start of 120 with padding 16 gives 104.
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    @NonNull
    private OrientationHelper getVerticalHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
        if (mVerticalHelper == null || mVerticalHelper.getLayoutManager() != layoutManager) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return mVerticalHelper;
    }

    @NonNull
    private OrientationHelper getHorizontalHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
        if (mHorizontalHelper == null || mHorizontalHelper.getLayoutManager() != layoutManager) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return mHorizontalHelper;
    }
}
