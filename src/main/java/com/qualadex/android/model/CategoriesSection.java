/*
 * Marks a titled header row within a list of CategoryInfo entries; as a Parcelable it writes the
 * CategoryInfo part before its title.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Section header row inside a list of CategoryInfo rows; carries only its title.
 */
public class CategoriesSection extends CategoryInfo {

    public String title;

    /**
     * Builds the CategoryInfo part through its no-argument constructor; only the title is set
     * here.
     */
    public CategoriesSection(String title) {
        this.title = title;
    }

    /**
     * Read order must match writeToParcel: the CategoryInfo part, then the title.
     */
    private CategoriesSection(@NonNull Parcel in) {
        super(in);
        title = in.readString();
    }

    /**
     * Android looks up CREATOR on the class being unparceled, so this one rebuilds a
     * CategoriesSection through the private constructor.
     */
    public static final Parcelable.Creator<CategoriesSection> CREATOR = new Parcelable.Creator<CategoriesSection>() {
        @Override
        public CategoriesSection createFromParcel(Parcel source) {
            return new CategoriesSection(source);
        }

        @Override
        public CategoriesSection[] newArray(int size) {
            return new CategoriesSection[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
    }
}
