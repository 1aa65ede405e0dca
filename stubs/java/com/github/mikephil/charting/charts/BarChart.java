// Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting, not served by Maven Central):
// a plain view that draws the bars as rectangles against a y axis, with grid lines, limit lines,
// x labels, the highlighted bar and its marker. Tapping a bar selects it. No zoom, no animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class BarChart extends View {

    private final XAxis mXAxis = new XAxis();

    private final YAxis mAxisLeft = new YAxis();

    private final YAxis mAxisRight = new YAxis();

    private final Legend mLegend = new Legend();

    private final Description mDescription = new Description();

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BarData mData;

    private IMarker mMarker;

    private OnChartValueSelectedListener mSelectionListener;

    private boolean mDrawValueAboveBar = true;

    private boolean mHighlightPerDrag = true;

    private float mMinOffset;

    private float mExtraTopOffset;

    private float mExtraBottomOffset;

    /** x value and data set index of the highlighted bar; null when nothing is highlighted. */
    private Float mHighlightX;

    private int mHighlightDataSetIndex;

    /** Content area and value ranges of the last drawing, used to map values to pixels. */
    private final RectF mContent = new RectF();

    private float mXMin;

    private float mXMax = 1f;

    private float mYMin;

    private float mYMax = 1f;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Bars are always fitted: the x range reaches half a bar beyond the first and the last one.
     */
    public void setFitBars(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /**
     * Legend and description settings are only kept; this stub never draws them, while the library
     * draws both by default.
     */
    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    /**
     * Zooming is not part of this stand-in.
     */
    public void setPinchZoom(boolean enabled) {
    }

    /**
     * @param enabled whether moving the finger over the bars changes the selection
     */
    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDrag = enabled;
    }

    /**
     * @param minOffset space in pixels around the chart
     */
    public void setMinOffset(float minOffset) {
        mMinOffset = minOffset;
    }

    /**
     * @param offset extra space in pixels above the chart
     */
    public void setExtraTopOffset(float offset) {
        mExtraTopOffset = offset;
    }

    /**
     * @param offset extra space in pixels under the chart
     */
    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = offset;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public void setData(BarData data) {
        mData = data;
    }

    public BarData getData() {
        return mData;
    }

    /**
     * Highlights the first of the given bars; null or none clears the highlight.
     */
    public void highlightValues(Highlight[] highs) {
        if (highs == null || highs.length == 0) {
            mHighlightX = null;
        } else {
            mHighlightX = highs[0].getX();
            mHighlightDataSetIndex = highs[0].getDataSetIndex();
        }
        invalidate();
    }

    /**
     * An x with no matching bar stays stored, though no bar is then drawn highlighted; the library
     * clears the highlight in that case.
     */
    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        mHighlightX = x;
        mHighlightDataSetIndex = dataSetIndex;
        BarEntry entry = findEntry(dataSetIndex, x);
        if (callListener && mSelectionListener != null) {
            if (entry != null) {
                mSelectionListener.onValueSelected(entry, highlightOf(entry, dataSetIndex));
            } else {
                mSelectionListener.onNothingSelected();
            }
        }
        invalidate();
    }

    private BarEntry findEntry(int dataSetIndex, float x) {
        if (mData == null || dataSetIndex < 0 || dataSetIndex >= mData.getDataSets().length) {
            return null;
        }
        for (BarEntry entry : mData.getDataSets()[dataSetIndex].getValues()) {
            if (entry.getX() == x) {
                return entry;
            }
        }
        return null;
    }

    private Highlight highlightOf(BarEntry entry, int dataSetIndex) {
        return new Highlight(entry.getX(), dataSetIndex, toPixelX(entry.getX()), toPixelY(entry.getY()));
    }

    private float toPixelX(float x) {
        return mContent.left + (x - mXMin) / (mXMax - mXMin) * mContent.width();
    }

    private float toPixelY(float y) {
        return mContent.bottom - (y - mYMin) / (mYMax - mYMin) * mContent.height();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || (action == MotionEvent.ACTION_MOVE && mHighlightPerDrag)) {
            float x = mXMin + (event.getX() - mContent.left) / mContent.width() * (mXMax - mXMin);
            IBarDataSet[] dataSets = mData.getDataSets();
            for (int i = 0; i < dataSets.length; i++) {
                for (BarEntry entry : dataSets[i].getValues()) {
                    // A touch selects a bar only within half a bar width of its centre, and
                    // tapping the selected bar selects it again; the library takes the nearest bar
                    // and clears the highlight when the same bar is tapped twice.
                    if (Math.abs(entry.getX() - x) <= mData.getBarWidth() / 2) {
                        highlightValue(entry.getX(), i, true);
                        return true;
                    }
                }
            }
            if (action == MotionEvent.ACTION_UP) {
                mHighlightX = null;
                if (mSelectionListener != null) {
                    mSelectionListener.onNothingSelected();
                }
                performClick();
                invalidate();
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getDataSets().length == 0) {
            return;
        }
        IBarDataSet[] dataSets = mData.getDataSets();
        // All data sets are drawn against the axis of the first one.
        YAxis yAxis = getAxis(dataSets[0].getAxisDependency());
        float halfBar = mData.getBarWidth() / 2;

        // Value ranges.
        float dataXMin = 0f;
        float dataXMax = 0f;
        float dataYMax = 0f;
        boolean any = false;
        for (IBarDataSet dataSet : dataSets) {
            for (BarEntry entry : dataSet.getValues()) {
                dataXMin = any ? Math.min(dataXMin, entry.getX()) : entry.getX();
                dataXMax = any ? Math.max(dataXMax, entry.getX()) : entry.getX();
                dataYMax = Math.max(dataYMax, entry.getY());
                any = true;
            }
        }
        mXMin = dataXMin - halfBar - mXAxis.getSpaceMin();
        mXMax = dataXMax + halfBar + mXAxis.getSpaceMax();
        // With no fixed minimum the axis starts at 0 here; the library starts it at the smallest
        // value less the axis's bottom space.
        mYMin = yAxis.getAxisMinimum() != null ? yAxis.getAxisMinimum() : 0f;
        mYMax = yAxis.getAxisMaximum() != null ? yAxis.getAxisMaximum()
                : dataYMax + (dataYMax - mYMin) * yAxis.getSpaceTop() / 100f;
        if (mYMax <= mYMin) {
            mYMax = mYMin + 1f;
        }

        // Y labels: at most labelCount, a whole number of granularity steps apart.
        int labelCount = Math.max(2, yAxis.getLabelCount());
        float granularity = yAxis.getGranularity() > 0 ? yAxis.getGranularity() : 1f;
        float step = (float) Math.ceil((mYMax - mYMin) / (labelCount - 1) / granularity) * granularity;
        float firstLabel = (float) Math.ceil(mYMin / step) * step;

        // All labels use a fixed 10 sp here; the library lets each axis set its own text size.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, getResources().getDisplayMetrics());
        mPaint.setTextSize(textSize);
        mPaint.setTypeface(yAxis.getTypeface());
        float labelWidth = 0f;
        for (float value = firstLabel; value <= mYMax; value += step) {
            labelWidth = Math.max(labelWidth, mPaint.measureText(yAxis.getFormattedLabel(value)));
        }

        // Content area.
        float left = mMinOffset + (mAxisLeft.isEnabled() ? labelWidth + mAxisLeft.getXOffset() : 0f);
        float right = getWidth() - mMinOffset - (mAxisRight.isEnabled() ? labelWidth + mAxisRight.getXOffset() : 0f);
        float top = mMinOffset + mExtraTopOffset;
        float bottom = getHeight() - mMinOffset - mExtraBottomOffset
                - (mXAxis.isEnabled() ? textSize + mXAxis.getYOffset() : 0f);
        if (right <= left || bottom <= top) {
            return;
        }
        mContent.set(left, top, right, bottom);

        // Y grid lines and labels.
        mPaint.setStyle(Paint.Style.FILL);
        for (float value = firstLabel; value <= mYMax; value += step) {
            float y = toPixelY(value);
            if (yAxis.isDrawGridLinesEnabled()) {
                mPaint.setColor(yAxis.getGridColor());
                mPaint.setStrokeWidth(dp(yAxis.getGridLineWidth()));
                canvas.drawLine(left, y, right, y, mPaint);
            }
            if (yAxis.isEnabled()) {
                mPaint.setColor(yAxis.getTextColor());
                boolean onRight = yAxis == mAxisRight;
                mPaint.setTextAlign(onRight ? Paint.Align.LEFT : Paint.Align.RIGHT);
                float x = onRight ? right + yAxis.getXOffset() : left - yAxis.getXOffset();
                canvas.drawText(yAxis.getFormattedLabel(value), x, y + textSize / 3, mPaint);
            }
        }
        if (yAxis.isEnabled() && yAxis.isDrawAxisLineEnabled()) {
            mPaint.setColor(yAxis.getGridColor());
            float x = yAxis == mAxisRight ? right : left;
            canvas.drawLine(x, top, x, bottom, mPaint);
        }

        // X labels, one per granularity step, at most labelCount of them.
        if (mXAxis.isEnabled()) {
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setTypeface(mXAxis.getTypeface());
            mPaint.setTextAlign(Paint.Align.CENTER);
            float xStep = mXAxis.getGranularity() > 0 ? mXAxis.getGranularity() : 1f;
            while ((dataXMax - dataXMin) / xStep + 1 > Math.max(1, mXAxis.getLabelCount())) {
                xStep *= 2;
            }
            for (float value = dataXMin; value <= dataXMax; value += xStep) {
                float x = toPixelX(value);
                if (mXAxis.isDrawGridLinesEnabled()) {
                    mPaint.setColor(mXAxis.getGridColor());
                    canvas.drawLine(x, top, x, bottom, mPaint);
                    mPaint.setColor(mXAxis.getTextColor());
                }
                canvas.drawText(mXAxis.getFormattedLabel(value), x, bottom + mXAxis.getYOffset() + textSize, mPaint);
            }
            if (mXAxis.isDrawAxisLineEnabled()) {
                mPaint.setColor(mXAxis.getGridColor());
                canvas.drawLine(left, bottom, right, bottom, mPaint);
            }
        }

        // Bars, the highlighted one in its highlight colour, and their values.
        float base = toPixelY(Math.max(mYMin, 0f));
        mPaint.setTextAlign(Paint.Align.CENTER);
        BarEntry highlighted = null;
        for (int i = 0; i < dataSets.length; i++) {
            List<BarEntry> entries = dataSets[i].getValues();
            for (BarEntry entry : entries) {
                boolean isHighlighted = mHighlightX != null && i == mHighlightDataSetIndex && entry.getX() == mHighlightX;
                if (isHighlighted) {
                    highlighted = entry;
                }
                float barTop = toPixelY(Math.min(entry.getY(), mYMax));
                // The highlight colour replaces the bar colour outright here; the library paints
                // it over the bar with partial alpha.
                mPaint.setColor(isHighlighted ? dataSets[i].getHighLightColor() : dataSets[i].getColor());
                canvas.drawRect(toPixelX(entry.getX() - halfBar), Math.min(barTop, base),
                        toPixelX(entry.getX() + halfBar), Math.max(barTop, base), mPaint);
                if (dataSets[i].isDrawValuesEnabled()) {
                    float y = mDrawValueAboveBar ? barTop - textSize / 2 : barTop + textSize * 1.5f;
                    // Values are rounded and drawn in the bar's colour here; the library formats
                    // them with its value formatter and draws them in the data set's value text
                    // colour, black by default.
                    canvas.drawText(String.valueOf(Math.round(entry.getY())), toPixelX(entry.getX()), y, mPaint);
                }
            }
        }

        // Limit lines across the content.
        for (LimitLine limitLine : yAxis.getLimitLines()) {
            if (limitLine.getLimit() >= mYMin && limitLine.getLimit() <= mYMax) {
                float y = toPixelY(limitLine.getLimit());
                mPaint.setColor(limitLine.getLineColor());
                mPaint.setStrokeWidth(dp(limitLine.getLineWidth()));
                canvas.drawLine(left, y, right, y, mPaint);
            }
        }

        // Marker over the top centre of the highlighted bar.
        if (highlighted != null && mMarker != null) {
            Highlight highlight = highlightOf(highlighted, mHighlightDataSetIndex);
            mMarker.refreshContent(highlighted, highlight);
            mMarker.draw(canvas, highlight.getDrawX(), highlight.getDrawY());
        }
    }
}
