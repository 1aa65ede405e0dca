// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by Maven Central): a view
// the chart draws over the highlighted bar.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * The library's interface also declares getOffset(), which this stub leaves out.
 */
public interface IMarker {

    /**
     * @return where to draw the marker, relative to the point (posX, posY)
     */
    MPPointF getOffsetForDrawingAtPoint(float posX, float posY);

    /**
     * Fills the marker with the highlighted entry before it is drawn.
     */
    void refreshContent(Entry e, Highlight highlight);

    void draw(Canvas canvas, float posX, float posY);
}
