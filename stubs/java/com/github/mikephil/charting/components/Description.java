// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by Maven Central): the chart
// description text; this stand-in only keeps whether it is enabled and draws none.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
