/*
 * Abstract frame base shared by the profile row types; ProfileSection.addItem accepts any
 * subclass, so default and custom-layout rows can go into the same section. Its constructors only
 * forward to FrameLayout.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ProfileSectionItem extends FrameLayout {

    public ProfileSectionItem(@NonNull Context context) {
        super(context);
    }

    public ProfileSectionItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileSectionItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
