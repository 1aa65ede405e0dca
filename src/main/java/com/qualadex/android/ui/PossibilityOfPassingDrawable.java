/*
 * Draws a half-circle gauge as a Drawable, in one of two modes chosen at construction. PERCENTAGE
 * mode draws a faint segment track with a solid progress arc grown from the left end. SEGMENTS
 * mode draws the segments, makes the one containing the percentage opaque and places a round
 * marker at that position. Percentages map linearly onto 180 degrees of arc. A null or empty
 * segment list becomes one 0–100 segment, and a percentage outside 0–100 suppresses both the
 * progress arc and the marker.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.FloatRange;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class PossibilityOfPassingDrawable extends Drawable
{
    /**
     * Dividing by this ratio shrinks a full 100% progress arc to about 96.26 × 1.8 ≈ 173.3
     * degrees. That matches a 0–100 segment's 180-degree sweep minus its 7-degree gap.
     */
    private static final float SEGMENT_PROGRESS_RATIO = 1.0388889f; // Scales the progress arc to the gage length

    @GageType
    private final int mType;
    private final ArrayList<PossibilityOfPassingView.Segment> mSegments;
    private final int mColor;
    /**
     * -1 marks "no value". It is kept when the constructor receives anything outside 0–100, and it
     * then skips the progress arc and the marker.
     */
    private int mPercentage = -1;

    @IntDef({GageType.PERCENTAGE, GageType.SEGMENTS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface GageType
    {
        int PERCENTAGE = 0;
        int SEGMENTS = 1;
    }

    public PossibilityOfPassingDrawable(@NonNull Context context,
                                        @GageType int type,
                                        int percentage,
                                        @Nullable ArrayList<PossibilityOfPassingView.Segment> segments)
    {
        Debug.v();

        mColor = ContextCompat.getColor(context, R.color.primary);
        mType = type;

        // Falling back to a single 0–100 segment with no description means the track always spans
        // the whole half-circle.
        if (segments != null && segments.size() > 0) {
            mSegments = segments;
        } else {
            mSegments = new ArrayList<>();
            mSegments.add(new PossibilityOfPassingView.Segment(0, 100, null));
        }
        if (percentage >= 0 && percentage <= 100) {
            mPercentage = percentage;
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas)
    {
        Debug.v();

        Paint paint = new Paint();
        paint.setStrokeWidth(28);
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(mColor);

        // The gauge is a half-circle, so it needs twice as much width as height. With 600×200
        // bounds, canvasSize is min(600, 400) = 400.
        float canvasSize = Math.min(getBounds().width(), getBounds().height() * 2.0f);
        Debug.v("canvasSize: %s", canvasSize);

        // The arc is inset 40 px on the left, top and right and 80 px at the bottom. For a
        // canvasSize of 400 this gives (40, 40, 360, 320).
        RectF arcBounds = new RectF(40, 40, canvasSize - 40, canvasSize - 80);

        for (PossibilityOfPassingView.Segment segment : mSegments) {
            Debug.v("segmentStarts: %d, segmentEnds: %d", segment.start, segment.end);

            // Both ends are inclusive, so a percentage on a shared boundary lights both
            // neighbours. With segments 0–50 and 50–100 and a value of 50, both are drawn opaque.
            // In PERCENTAGE mode every segment stays faint.
            if (mType == GageType.SEGMENTS && mPercentage >= segment.start && mPercentage <= segment.end) {
                paint.setAlpha(255); // Selected segment
            } else {
                paint.setAlpha(100); // Not selected segments
            }
            // Android arc angles run clockwise from 3 o'clock, so 180–360 degrees is the upper
            // half. Each segment starts 3.5 degrees in and is 7 degrees short, leaving a gap
            // between neighbours. Segment 0–50 draws from 183.5 with a sweep of 83, ending at
            // 266.5, and 50–100 starts at 273.5.
            canvas.drawArc(arcBounds, 183.5f + getSegmentAngleDegree(segment.start), getSegmentAngleDegree((segment.end - segment.start)) - 7.0f, false, paint);
        }

        if (mPercentage >= 0 && mPercentage <= 100) {
            switch (mType) {
                case GageType.PERCENTAGE: {
                    paint.setAlpha(255); // Progress arc

                    // The progress arc starts at the same 183.5 degrees as the first segment, and
                    // its sweep is scaled by SEGMENT_PROGRESS_RATIO.
                    canvas.drawArc(arcBounds, 183.5f, getSegmentAngleDegree(mPercentage / SEGMENT_PROGRESS_RATIO), false, paint);
                    break;
                }
                case GageType.SEGMENTS: {
                    // Position of the marker on the arc
                    final double angleDegree = getTargetDegrees(mPercentage);
                    final float cx = (float) ((canvasSize / 2) + (canvasSize / 2 - 40) * Math.cos(Math.toRadians(angleDegree)));
                    final float cy = (float) (((canvasSize / 2) - 40) - (canvasSize / 2 - 80) * Math.sin(Math.toRadians(angleDegree)));
                    Debug.v("cx: %s, cy: %s", cx, cy);

                    // White outer circle with shadow
                    Paint ball1 = new Paint();
                    ball1.setStyle(Paint.Style.FILL);
                    ball1.setColor(Color.WHITE);
                    ball1.setAntiAlias(true);
                    ball1.setShadowLayer(6.0f, 0, 0, Color.DKGRAY);
                    canvas.drawCircle(cx, cy, 30.0f, ball1);

                    // Inner circle in the primary color
                    Paint ball2 = new Paint();
                    ball2.setStyle(Paint.Style.FILL);
                    ball2.setColor(mColor);
                    ball2.setAntiAlias(true);
                    canvas.drawCircle(cx, cy, 18.0f, ball2);
                    break;
                }
            }
        }
    }

    /**
     * Linear map onto a 180-degree half-circle: 50% becomes 90 degrees.
     */
    private float getSegmentAngleDegree(@FloatRange(from = 0.0, to = 100.0) float percent)
    {
        return 1.8f * percent;
    }

    private double getTargetDegrees(@FloatRange(from = 0.0, to = 100.0) float percent)
    {
        return 180.0f - 1.8f * percent;
    }

    @Override
    public void setAlpha(int alpha)
    {
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter)
    {
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.OPAQUE;
    }
}
