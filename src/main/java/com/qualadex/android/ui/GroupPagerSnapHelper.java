/*
 * Snaps a RecyclerView one page at a time, but only onto the middle item of consecutive groups of
 * the given odd size, counted from adapter position 0. Both PagerSnapHelper hooks move the
 * position they would choose to the center of its group. findSnapView also records the chosen
 * position for getNextSnapPosition.
 */
package com.qualadex.android.ui;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class GroupPagerSnapHelper extends PagerSnapHelper {

    private final int mGroupSize;
    /**
     * Offset from a group's first item to its center; 1 for size 3.
     */
    private final int mCountFromGroupStartToCenter;
    private int mNextSnapPosition = RecyclerView.NO_POSITION;

    public GroupPagerSnapHelper(int groupSize) {
        // An even size has no single center item; zero is rejected too.
        if (groupSize % 2 == 0) {
            throw new IllegalArgumentException("Group size must be odd number");
        }
        mGroupSize = groupSize;
        mCountFromGroupStartToCenter = groupSize / 2;
    }

    private int getCenterPositionForGroup(int scrollPosition, int positionInGroup) {
        // Example, size 3: position 5 is index 2 in its group, so the center is 5 - 2 + 1 = 4.
        return scrollPosition - positionInGroup + mCountFromGroupStartToCenter;
    }

    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        View centerView = super.findSnapView(layoutManager);
        if (centerView != null) {
            int scrollPosition = layoutManager.getPosition(centerView);
            int positionInGroup = scrollPosition % mGroupSize;

            // Always snap to center position in group
            if (positionInGroup != mCountFromGroupStartToCenter) {
                int centerPosition = getCenterPositionForGroup(scrollPosition, positionInGroup);
                // Null when the center item is not laid out, in which case no snap happens.
                centerView = layoutManager.findViewByPosition(centerPosition);
            }

            if (centerView != null) {
                // Set only when a view is found; otherwise the previous value stays.
                mNextSnapPosition = layoutManager.getPosition(centerView);
            }
        }
        return centerView;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        int scrollPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
        int positionInGroup = scrollPosition % mGroupSize;

        // Always snap to center position in group
        if (positionInGroup != mCountFromGroupStartToCenter) {
            scrollPosition = getCenterPositionForGroup(scrollPosition, positionInGroup);
        }

        return scrollPosition;
    }

    /**
     * Center chosen by the last findSnapView that found a view, or NO_POSITION before any.
     */
    public int getNextSnapPosition() {
        return mNextSnapPosition;
    }
}
