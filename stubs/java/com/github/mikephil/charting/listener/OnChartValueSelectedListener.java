// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by Maven Central): told when
// the user taps a bar or taps beside the bars.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
