/*
 * Profile row whose content is whatever layout the caller supplies: construction inflates nothing,
 * so the row stays empty until setCustomLayout runs. Each call inflates the given layout and
 * attaches it as a further child of this frame, so calling it twice stacks both layouts.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;

/**
 * User profile section item. It contains custom content set by the passed in layout.
 */
public class ProfileSectionCustomViewItem extends ProfileSectionItem {

    public ProfileSectionCustomViewItem(@NonNull Context context) {
        super(context);
    }

    public ProfileSectionCustomViewItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileSectionCustomViewItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCustomLayout(@LayoutRes int layoutId) {
        Debug.v();

        LayoutInflater.from(getContext()).inflate(layoutId, this, true);
    }
}
