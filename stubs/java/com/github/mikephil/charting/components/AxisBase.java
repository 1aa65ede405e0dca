// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by Maven Central): the
// settings shared by the x and y axes.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {

    private final List<LimitLine> mLimitLines = new ArrayList<>();

    private ValueFormatter mValueFormatter;

    private boolean mDrawAxisLine = true;

    private boolean mDrawGridLines = true;

    private int mGridColor = Color.GRAY;

    private float mGridLineWidth = 1f;

    /**
     * Granularity always applies here; in the library it takes effect only once it is set or
     * enabled, so by default its labels may fall between whole steps.
     */
    private float mGranularity = 1f;

    private int mLabelCount = 6;

    private Float mAxisMinimum;

    private Float mAxisMaximum;

    private float mSpaceMin;

    private float mSpaceMax;

    public void addLimitLine(LimitLine limitLine) {
        mLimitLines.add(limitLine);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /**
     * @return the label of an axis value: the formatter's, or the value as a whole number
     */
    public String getFormattedLabel(float value) {
        // The library's default axis formatter keeps decimals where the label step needs them,
        // rather than rounding.
        return mValueFormatter != null ? mValueFormatter.getFormattedValue(value) : String.valueOf(Math.round(value));
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    /**
     * @param width grid line width in dp
     */
    public void setGridLineWidth(float width) {
        mGridLineWidth = width;
    }

    public float getGridLineWidth() {
        return mGridLineWidth;
    }

    /**
     * @param granularity smallest step between two labels
     */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public float getGranularity() {
        return mGranularity;
    }

    /**
     * @param count largest number of labels drawn on the axis
     */
    public void setLabelCount(int count) {
        // Taken as given here; the library clamps the count to between 2 and 25.
        mLabelCount = count;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    /**
     * @return the fixed minimum, or null when it follows the data
     */
    public Float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setAxisMaximum(float max) {
        mAxisMaximum = max;
    }

    /**
     * Lets the maximum follow the data again.
     */
    public void resetAxisMaximum() {
        mAxisMaximum = null;
    }

    /**
     * @return the fixed maximum, or null when it follows the data
     */
    public Float getAxisMaximum() {
        return mAxisMaximum;
    }

    /**
     * @param space room added before the first value, in axis units
     */
    public void setSpaceMin(float space) {
        mSpaceMin = space;
    }

    public float getSpaceMin() {
        return mSpaceMin;
    }

    /**
     * @param space room added after the last value, in axis units
     */
    public void setSpaceMax(float space) {
        mSpaceMax = space;
    }

    public float getSpaceMax() {
        return mSpaceMax;
    }
}
