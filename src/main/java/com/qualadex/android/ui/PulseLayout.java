/*
 * Draws an endlessly repeating ripple: five child circles grow from nothing to full size while
 * fading out. Each circle starts at a different point of the same cycle, so a new ring appears at
 * regular intervals. The layout works out a shared center and radius while it measures. The inner
 * child views read those outer fields and the outer paint when they draw, so every ring has the
 * same geometry and color and differs only by its animated scale and alpha.
 */
package com.qualadex.android.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

public class PulseLayout extends FrameLayout {

    private float mCenterX;
    private float mCenterY;
    private float mRadius;

    private Paint mPaint;

    public PulseLayout(@NonNull Context context) {
        super(context);

        init(context);
    }

    public PulseLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public PulseLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Called once from each constructor; the children draw with mPaint, so the paint is set up
     * before any of them is added.
     */
    public void init(@NonNull Context context) {
        Debug.v();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ContextCompat.getColor(context, R.color.tertiary));

        final int numberOfChildren = 5;
        final long durationMS = 4000;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < numberOfChildren; i++) {
            PulseView pulse = new PulseView(context);
            pulse.setScaleX(0.0f);
            pulse.setScaleY(0.0f);
            pulse.setAlpha(0.5f);
            addView(pulse, i, layoutParams);

            // Spreads the start offsets evenly over one cycle: with 4000 ms and five children the
            // offsets are 0, 800, 1600, 2400 and 3200 ms.
            final long delay = (durationMS * i) / numberOfChildren;
            Debug.v("delay: %s", delay);

            // Scale X
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(pulse, "ScaleX", 0.0f, 1.0f);
            scaleXAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ValueAnimator.RESTART);
            scaleXAnimator.setDuration(durationMS);
            scaleXAnimator.start();
            // Seeking after start jumps this animator forward by the offset instead of waiting for
            // it, so all five rings are on screen from the first frame, each at a different stage.
            scaleXAnimator.setCurrentPlayTime(delay);

            // Scale Y
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(pulse, "ScaleY", 0.0f, 1.0f);
            scaleYAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ValueAnimator.RESTART);
            scaleYAnimator.setDuration(durationMS);
            scaleYAnimator.start();
            scaleYAnimator.setCurrentPlayTime(delay);

            // Alpha
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(pulse, "Alpha", 0.5f, 0.0f);
            alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ValueAnimator.RESTART);
            alphaAnimator.setDuration(durationMS);
            alphaAnimator.start();
            alphaAnimator.setCurrentPlayTime(delay);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size from the measure specs minus padding, whatever the spec mode, so the
        // circle fills the smaller inner side; for 200 by 120 px with no padding the center is
        // (100, 60) and the radius 60.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        mCenterX = 0.5f * (float) width;
        mCenterY = 0.5f * (float) height;
        mRadius = 0.5f * (float) Math.min(width, height);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Kept as an inner, non-static class so it can read the outer center, radius and paint set by
     * onMeasure and init.
     */
    public class PulseView extends View {

        public PulseView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);
        }
    }
}
