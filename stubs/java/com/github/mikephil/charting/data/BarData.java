// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by Maven Central): the data
// sets a bar chart shows and the bar width in x units.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarData {

    private final IBarDataSet[] mDataSets;

    private float mBarWidth = 0.85f;

    public BarData(IBarDataSet... dataSets) {
        mDataSets = dataSets != null ? dataSets : new IBarDataSet[0];
    }

    public IBarDataSet[] getDataSets() {
        return mDataSets;
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    public float getBarWidth() {
        return mBarWidth;
    }
}
