// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by Maven Central): the
// horizontal axis; its labels are drawn under the bars.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    /**
     * The library's enum has more positions, and its default is TOP.
     */
    public enum XAxisPosition {
        BOTTOM
    }

    /**
     * The labels are drawn under the bars, the one position this stand-in has.
     */
    public void setPosition(XAxisPosition position) {
    }
}
