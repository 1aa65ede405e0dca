/*
 * Draws a text span in one fixed colour, resolved once from a resource in the constructor, and
 * passes each tap on to the listener.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * Clickable text span drawn in the given colour, underlined, that hands taps to a listener.
 */
public class CustomClickableSpan extends ClickableSpan {

    private final int mColor;
    private final View.OnClickListener mOnClickListener;

    public CustomClickableSpan(@NonNull Context context, @ColorRes int colorResId, @NonNull View.OnClickListener onClickListener) {
        mColor = ContextCompat.getColor(context, colorResId);
        mOnClickListener = onClickListener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        mOnClickListener.onClick(widget);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint textPaint) {
        // The base class applies the standard link styling, including the underline. Setting the
        // colour afterwards replaces its link colour but keeps the underline.
        super.updateDrawState(textPaint);
        textPaint.setColor(mColor);
    }
}
