/*
 * Builds a vertical layout in code: a header text above a row holding the lower limit label, a
 * seek bar and the upper limit label. The public range is mapped onto the seek bar's zero-based
 * progress by adding or subtracting mLowerLimitValue, so callers only see values between lower and
 * upper. The constructor reads the styled attributes, with defaults of 0, 100 and the
 * header_seek_thumb drawable, and then calls setLimits. That call must run before progress is read
 * or written, so that the seek bar's max and the offset agree.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.qualadex.android.R;

/**
 * A header text above a seek bar that is framed by its lower and upper limit labels. Limits and
 * thumb come from the HeaderSeekBar attributes or from {@link #setLimits(int, int)}.
 */
public class HeaderSeekBar extends LinearLayout {

    private final TextView mHeader;
    private final TextView mLowerLimit;
    private final TextView mUpperLimit;
    private final SeekBar mSeekBar;
    /**
     * The seek bar runs from 0 (SeekBar.setMin needs API 26); its progress is offset by this.
     */
    private int mLowerLimitValue;

    public HeaderSeekBar(@NonNull Context context) {
        this(context, null);
    }

    public HeaderSeekBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mHeader = new TextView(context);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        mLowerLimit = new TextView(context);
        mLowerLimit.setId(R.id.limit_lower);
        mSeekBar = new SeekBar(context);
        mUpperLimit = new TextView(context);
        mUpperLimit.setId(R.id.limit_upper);
        row.addView(mLowerLimit, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets the seek bar take all the width that the two wrap-content
        // labels leave over.
        row.addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        row.addView(mUpperLimit, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        int lower = 0;
        int upper = 100;
        Drawable thumb = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeaderSeekBar);
            lower = a.getInt(R.styleable.HeaderSeekBar_lower_limit, lower);
            upper = a.getInt(R.styleable.HeaderSeekBar_upper_limit, upper);
            thumb = a.getDrawable(R.styleable.HeaderSeekBar_thumb);
            // The TypedArray must be recycled once read, so its values are copied into locals
            // first.
            a.recycle();
        }
        mSeekBar.setThumb(thumb != null ? thumb : ContextCompat.getDrawable(context, R.drawable.header_seek_thumb));
        // The seek bar is still at 0 with offset 0 here, so the start value is 0 when the range
        // holds it, else the lower limit: lower 20 gives setProgress(-20), clamped to 0 and read
        // as 20; lower -10 gives setProgress(10), read as 0.
        setLimits(lower, upper);
    }

    /**
     * Set the range of the seek bar and its labels; the progress keeps its value where the new
     * range allows.
     */
    public void setLimits(int lower, int upper) {
        // The value is read through the old offset before the offset changes, so the same logical
        // value can be restored. With limits 0 to 100 and progress 40, setLimits(20, 120) sets max
        // 100 and progress 20, which reads back as 40. A value outside the new range is clamped by
        // the seek bar: setLimits(50, 150) leaves 0, which reads back as 50.
        int progress = getSeekBarProgress();
        mLowerLimitValue = lower;
        mSeekBar.setMax(upper - lower);
        setSeekBarProgress(progress);
        mLowerLimit.setText(String.valueOf(lower));
        mUpperLimit.setText(String.valueOf(upper));
    }

    public void setSeekBarOnChangeListener(@Nullable SeekBar.OnSeekBarChangeListener listener) {
        mSeekBar.setOnSeekBarChangeListener(listener);
    }

    public void setHeaderText(@Nullable CharSequence text) {
        mHeader.setText(text);
    }

    public int getSeekBarProgress() {
        // Adds the offset back: with lower 20, a seek bar progress of 5 reads as 25.
        return mSeekBar.getProgress() + mLowerLimitValue;
    }

    public int getSeekBarUpperLimit() {
        return mSeekBar.getMax() + mLowerLimitValue;
    }

    public void setSeekBarProgress(int progress) {
        // Subtracts the offset; the seek bar clamps values below lower or above upper to its ends.
        mSeekBar.setProgress(progress - mLowerLimitValue);
    }
}
