// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by Maven Central): a
// horizontal line drawn across the chart at a y value.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine {

    private final float mLimit;

    private float mLineWidth = 2f;

    private int mLineColor = Color.RED;

    public LimitLine(float limit) {
        mLimit = limit;
    }

    public float getLimit() {
        return mLimit;
    }

    /**
     * @param width line width in dp
     */
    public void setLineWidth(float width) {
        // Kept as given here; the library clamps it to 0.2 to 12 dp.
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public int getLineColor() {
        return mLineColor;
    }
}
