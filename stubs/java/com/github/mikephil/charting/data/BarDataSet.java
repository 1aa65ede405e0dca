// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by Maven Central): the bars
// of one series and how they are coloured.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet implements IBarDataSet {

    private List<BarEntry> mValues;

    private int mColor = Color.GRAY;

    private int mHighLightColor = Color.BLACK;

    private boolean mDrawValues = true;

    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;

    /**
     * @param label name of the series in the legend, which this stand-in does not draw
     */
    public BarDataSet(List<BarEntry> values, String label) {
        mValues = values != null ? values : new ArrayList<>();
    }

    public void setValues(List<BarEntry> values) {
        mValues = values != null ? values : new ArrayList<>();
    }

    @Override
    public List<BarEntry> getValues() {
        return mValues;
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    @Override
    public int getHighLightColor() {
        return mHighLightColor;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    /**
     * Largest bar value, 0 for no bars.
     */
    @Override
    public float getYMax() {
        // An empty set yields 0 here; the library reports -Float.MAX_VALUE for a data set with no
        // entries.
        float max = 0f;
        for (int i = 0; i < mValues.size(); i++) {
            max = i == 0 ? mValues.get(i).getY() : Math.max(max, mValues.get(i).getY());
        }
        return max;
    }
}
