/*
 * Draws a segmented bar in which each colored segment's width follows one count's share of a
 * total, with an optional title and progress number. Construction inflates the meter layout, keeps
 * references to its views, builds default segments from three accent colors and reads whether the
 * numbers are shown. setColors rebuilds the segments with zero weight, updateProgressBar then sets
 * each segment's layout weight, optionally animated, and clearProgressBar shrinks them all back to
 * zero. Counts are matched to segments by position, so a counts array must not be longer than the
 * number of colors set.
 */
package com.qualadex.android.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ProgressMeter extends FrameLayout {

    //region FIELDS
    private LinearLayout mProgressBar;
    private View mProgressBarHolder;
    private TextView mProgressNumber;
    private TextView mProgressTitle;
    //endregion

    //region INITIALIZATION
    public ProgressMeter(Context context) {
        super(context);
        initialize(context, null);
    }

    public ProgressMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public ProgressMeter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    /**
     * The layout is inflated without attaching so its views can be configured first; it becomes
     * this frame's child only at the end, once visibility, elevation and margins are set.
     */
    private void initialize(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Inflate the layout.
        View progressMeter = LayoutInflater.from(context).inflate(R.layout.progress_meter, this, false);

        // Find the views inside the layout.
        mProgressTitle = progressMeter.findViewById(R.id.progress_title);
        mProgressNumber = progressMeter.findViewById(R.id.progress_number);
        mProgressBarHolder = progressMeter.findViewById(R.id.progress_bar_holder);
        mProgressBar = progressMeter.findViewById(R.id.progress_bar);

        // Set default progress bar colors.
        setColors(context, R.color.accent_two, R.color.accent_three, R.color.accent_four);

        // Meters created in code have no attributes, so they hide the title and number by default.
        boolean showProgressNumbers = false;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressMeter);
            showProgressNumbers = typedArray.getBoolean(R.styleable.ProgressMeter_show_progress_numbers, false);
            typedArray.recycle();
        }

        if (!showProgressNumbers) {
            // Hide the progress title and number.
            mProgressTitle.setVisibility(GONE);
            mProgressNumber.setVisibility(GONE);
            progressMeter.setElevation(0);

            // Needs the holder's parent in the meter layout to be a ConstraintLayout; left, top
            // and bottom margins are dropped while the right margin is kept.
            ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) mProgressBarHolder.getLayoutParams();
            layoutParams.setMargins(0, 0, layoutParams.rightMargin, 0);
        }

        addView(progressMeter);
    }
    //endregion

    //region METHODS
    public void clearProgressBar() {
        // Weights are changed on the existing params objects, so each segment must request a new
        // layout for the change to show.
        for (int i = 0, viewCount = mProgressBar.getChildCount(); i < viewCount; i++) {
            View segment = mProgressBar.getChildAt(i);
            LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) segment.getLayoutParams());
            params.weight = 0.0f;
            segment.requestLayout();
        }
    }

    private float getProgressPercentage(int count, int totalCount) {
        // A zero total gives 0 rather than dividing by zero; otherwise 3 of 12 gives 25.0.
        return (totalCount == 0) ? 0.0f : (count / (float) totalCount) * 100.0f;
    }

    public void setColors(@NonNull Context context, @NonNull int... colorValues) {
        Debug.v("colorValues: %s", Arrays.toString(colorValues));

        // Old segments are removed first so repeated calls replace them rather than add to them;
        // each new segment has zero width and zero weight, so it stays hidden until
        // updateProgressBar gives it weight.
        mProgressBar.removeAllViews();

        for (int colorValue : colorValues) {
            View view = new View(context);
            view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f));
            view.setBackgroundResource(colorValue);
            mProgressBar.addView(view);
        }

        Debug.v(getChildCount());
    }

    public void updateProgressBar(final boolean animate, int totalCount, int... counts) {
        Debug.v("total: %d, counts: %s", totalCount, Arrays.toString(counts));

        final String countsStr = Arrays.toString(counts);
        // Exposes the raw counts, for example "[3, 5]", as the bar's description.
        mProgressBar.setContentDescription(countsStr);

        // Define animation set list.
        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList<Animator> animatorArrayList = new ArrayList<>();

        // counts[i] drives the segment in position i, which is the i-th color passed to setColors.
        for (int i = 0, countsCount = counts.length; i < countsCount; i++) {
            // Get child view and parameters.
            View childView = mProgressBar.getChildAt(i);
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) childView.getLayoutParams();

            // Determine start and end weights.
            final float startWeight = layoutParams.weight;
            final float endWeight = getProgressPercentage(counts[i], totalCount);

            Debug.v("startWeight: %s", startWeight);

            // Segments whose weight would not change get neither an animator nor a layout pass.
            if (startWeight != endWeight) {
                if (animate) {
                    ValueAnimator progressAnimator = ValueAnimator.ofFloat(startWeight, endWeight);

                    // Animate between start and end values.
                    progressAnimator.addUpdateListener(valueAnimator -> {
                        // The weight is recomputed from the animated fraction rather than read
                        // from the animated value; going from 0 to 50 at fraction 0.5 gives 25.
                        float weightChange = endWeight - startWeight;
                        float progressFraction = valueAnimator.getAnimatedFraction();
                        float newWeight = startWeight + (weightChange * progressFraction);

                        Debug.v("updatedWeight: %s", progressFraction);

                        layoutParams.weight = newWeight;
                        // Reassigning the params makes the bar lay out again on every animation
                        // frame.
                        childView.setLayoutParams(layoutParams);
                    });

                    // Add the animator to the list.
                    animatorArrayList.add(progressAnimator);
                } else {
                    // Without animation the new weight applies at once.
                    layoutParams.weight = endWeight;
                    childView.requestLayout();
                }
            }
        }

        // Play the animations.
        animatorSet.playTogether(animatorArrayList);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(getResources().getInteger(R.integer.animation_duration));
        animatorSet.start();
    }

    public void updateProgressNumber(int index, int count) {
        Debug.v("Setting progress number: %d of %d", index, count);

        // Both numbers are formatted into the progress_number_x_x string, index first.
        mProgressNumber.setText(getContext().getString(R.string.progress_number_x_x, index, count));
    }

    public void updateTitle(@Nullable String title) {
        Debug.v("Set title: %s", title);

        mProgressTitle.setText(title);
    }
    //endregion
}
