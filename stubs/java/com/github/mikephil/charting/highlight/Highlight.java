// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by Maven Central): the
// highlighted bar, with the pixel position the chart drew it at (the top centre of the bar).
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final float mX;

    private final int mDataSetIndex;

    private final float mDrawX;

    private final float mDrawY;

    public Highlight(float x, int dataSetIndex, float drawX, float drawY) {
        mX = x;
        mDataSetIndex = dataSetIndex;
        mDrawX = drawX;
        mDrawY = drawY;
    }

    public float getX() {
        return mX;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }

    public float getDrawX() {
        return mDrawX;
    }

    public float getDrawY() {
        return mDrawY;
    }
}
