// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by Maven Central): one value
// of a chart, with an object the caller attaches to it.
package com.github.mikephil.charting.data;

public class Entry {

    /**
     * Fixed at construction here; the library's Entry lets x, y and data be changed later through
     * setters.
     */
    private final float mX;

    private final float mY;

    private final Object mData;

    public Entry(float x, float y, Object data) {
        mX = x;
        mY = y;
        mData = data;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public Object getData() {
        return mData;
    }
}
