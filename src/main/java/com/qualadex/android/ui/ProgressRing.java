package com.qualadex.android.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.qualadex.android.R;

/**
 * Circular progress ring drawn behind any children. Progress runs 0-100 and is drawn clockwise
 * from the top; when disabled, only a full grey ring is drawn.
 */
public class ProgressRing extends FrameLayout {

    /**
     * The background ring
     */
    private final Paint mRingBackgroundPaint;

    /**
     * The disabled background ring
     */
    private final Paint mDisabledRingBackgroundPaint;

    /**
     * The paint that draws the progress on top of the ring
     */
    private final Paint mRingForegroundPaint;

    /**
     * The paint that draws the background fill
     */
    private final Paint mFillPaint;

    /**
     * The stroke around the circle (ring)
     */
    private float mStrokeWidth;

    /**
     * The current animate progress value of the ring
     */
    private float mCurrentProgress;

    /**
     * The bounding box of the circle (ring) used to render the shape
     */
    private final RectF mLayoutRect = new RectF();

    /**
     * @param context The hosting context
     */
    public ProgressRing(@NonNull Context context) {
        this(context, null);
    }

    /**
     * @param context The hosting context
     * @param attrs   The xml attributes that define this progress ring
     */
    public ProgressRing(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        mRingBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mRingForegroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mDisabledRingBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        // Default
        mStrokeWidth = getResources().getDimensionPixelSize(R.dimen.progress_circle_stroke_width);

        // Without attributes (code construction) the paints keep color 0, which is transparent, so
        // nothing visible is drawn until colors are set.
        if (attrs != null) {
            // Load attributes
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressRing);

            mRingBackgroundPaint.setColor(a.getColor(R.styleable.ProgressRing_background_ring_color,
                    ContextCompat.getColor(context, R.color.primary_10_transparent)));

            mRingForegroundPaint.setColor(a.getColor(R.styleable.ProgressRing_foreground_ring_color,
                    ContextCompat.getColor(context, R.color.primary)));

            mDisabledRingBackgroundPaint.setColor(a.getColor(R.styleable.ProgressRing_disabled_background_ring_color,
                    ContextCompat.getColor(context, R.color.mastery_grey_light)));

            // Default 0 is fully transparent, so no fill shows unless a color is given.
            mFillPaint.setColor(a.getColor(R.styleable.ProgressRing_background_fill_color, 0));

            // The resource default is passed back in so a missing attribute keeps it.
            mStrokeWidth = a.getDimensionPixelSize(R.styleable.ProgressRing_stroke, (int) mStrokeWidth);

            a.recycle();
        }

        // Configure paints to draw the progress ring

        mRingBackgroundPaint.setStyle(Paint.Style.STROKE);
        mRingBackgroundPaint.setStrokeWidth(mStrokeWidth);

        mRingForegroundPaint.setStyle(Paint.Style.STROKE);
        // Round caps stick out half a stroke width past each arc end, so a small non-zero progress
        // still shows as a dot.
        mRingForegroundPaint.setStrokeCap(Paint.Cap.ROUND);
        mRingForegroundPaint.setStrokeWidth(mStrokeWidth);

        mDisabledRingBackgroundPaint.setStyle(Paint.Style.STROKE);
        mDisabledRingBackgroundPaint.setStrokeWidth(mStrokeWidth);

        // This paint is set up here but onDraw does not draw with it.
        mFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mFillPaint.setStrokeWidth(mStrokeWidth);

        // FrameLayout skips onDraw by default, so without this the rings would never be drawn.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the progress rings
        if (isEnabled()) {
            // Plain circle drawn under the progress arc.
            canvas.drawArc(mLayoutRect, 0, 360, false, mRingBackgroundPaint);
            // -90 starts the arc at 12 o'clock; Canvas angles are measured clockwise from 3
            // o'clock.
            canvas.drawArc(mLayoutRect, -90, getDegrees(mCurrentProgress), false, mRingForegroundPaint);
        } else {
            canvas.drawArc(mLayoutRect, 0, 360, false, mDisabledRingBackgroundPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Uses the measured size, so the ring follows the real size of the view.
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        float strokeOffset = (mStrokeWidth / 2.0f);

        // Inset by half the stroke so the stroke stays inside the view. For example, a 100px view
        // with an 8px stroke gives a rect from 4 to 96.
        mLayoutRect.set(strokeOffset, strokeOffset, w - strokeOffset, h - strokeOffset);
    }

    /**
     * Animates by default.
     */
    public void setProgress(float progress) {
        setProgress(progress, true);
    }

    public void setProgress(float progress, boolean isAnimating) {
        if (isAnimating) {
            // Starts from the current value, so a new call during an animation starts a second
            // animator. Both then write progress until they finish.
            ValueAnimator animator = ValueAnimator.ofFloat(mCurrentProgress, progress);
            animator.addUpdateListener(valueAnimator -> ProgressRing.this.setNewProgress((float) valueAnimator.getAnimatedValue()));
            // Repeats the values given to ofFloat above.
            animator.setFloatValues(mCurrentProgress, progress);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(getResources().getInteger(R.integer.progress_animation_duration));
            animator.start();
        } else {
            setNewProgress(progress);
        }
    }

    /**
     * postInvalidate is also safe off the UI thread.
     */
    private void setNewProgress(float newProgress) {
        mCurrentProgress = newProgress;

        // Queue the draw
        this.postInvalidate();
    }

    /**
     * Convert from a 0-100 range to a 0-360 range
     *
     * @param progress 0-100
     * @return 0-360
     */
    private float getDegrees(float progress) {
        // For example, 25 becomes 90 degrees. Values above 100 give more than a full turn, and
        // negative values sweep counter-clockwise.
        return (progress / 100) * 360;
    }
}
