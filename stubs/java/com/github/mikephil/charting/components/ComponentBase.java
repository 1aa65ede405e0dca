// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by Maven Central): the
// settings every chart part (axis, legend, description) shares.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public abstract class ComponentBase {

    private boolean mEnabled = true;

    private int mTextColor = Color.BLACK;

    private Typeface mTypeface;

    private float mXOffset;

    private float mYOffset;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    /**
     * @param xOffset horizontal gap in pixels between the labels and the chart content
     */
    public void setXOffset(float xOffset) {
        // Stored as given here; the library converts the argument from dp to pixels and starts
        // both offsets at 5 dp rather than 0.
        mXOffset = xOffset;
    }

    public float getXOffset() {
        return mXOffset;
    }

    /**
     * @param yOffset vertical gap in pixels between the labels and the chart content
     */
    public void setYOffset(float yOffset) {
        mYOffset = yOffset;
    }

    public float getYOffset() {
        return mYOffset;
    }
}
