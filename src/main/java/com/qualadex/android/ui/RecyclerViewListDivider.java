package com.qualadex.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;

/**
 * Draws a divider at the bottom of each child, optionally also at the top of the first child.
 * Children can be skipped by overriding {@link #isIgnoreViewId(int)}.
 */
public class RecyclerViewListDivider extends RecyclerView.ItemDecoration {

    /**
     * The drawable that draws the divider
     */
    private final Drawable mDivider;

    /**
     * Whether the first child also gets a divider on its top.
     * This is in addition to the bottom divider
     */
    private boolean bFirstChildHasTopDivider;


    public RecyclerViewListDivider(@NonNull Context context) {
        mDivider = ContextCompat.getDrawable(context, R.drawable.list_divider);
    }

    /**
     * The dividers are drawn over the children, inside the parent's horizontal padding. Each one
     * sits inside the bottom edge of its child, so it takes no extra space.
     */
    @Override
    public void onDrawOver(@NonNull Canvas c, RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);

            // Ignore this view
            if (isIgnoreViewId(child.getId())) {
                continue;
            }

            int bottom = child.getBottom();
            // For example, a child with bottom 200 and a 1px divider is drawn from 199 to 200.
            int top = bottom - mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);

            // i is the index among attached children, so after scrolling this is the first visible
            // row, not adapter position 0.
            if (i == 0 && bFirstChildHasTopDivider) {
                // The top divider is drawn inside the child's top edge.
                top = child.getTop();
                bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    /**
     * Sets the color of the <code>Drawable</code> by using {@link Drawable#setTint(int)}
     *
     * @param color The color alpha. The format for the ARGB color is 0xAARRGGBB.
     */
    public void setDividerTint(@ColorInt int color) {
        mDivider.setTint(color);
    }

    public void setFirstChildHasTopDivider(boolean bFirstChildHasTopDivider) {
        this.bFirstChildHasTopDivider = bFirstChildHasTopDivider;
    }

    /**
     * Override and update to return true if you want to ignore the view and not draw a divider
     * @param viewId The view's id for checking
     * @return True ignore this view when drawing a divider, when False always draw the divider
     */
    public boolean isIgnoreViewId(int viewId) {
        return false;
    }
}
