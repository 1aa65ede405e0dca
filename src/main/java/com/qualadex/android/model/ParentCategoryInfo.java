/*
 * Gives a CategoryInfo a distinct type for parent categories while reusing all of CategoryInfo's
 * state and parceling.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ParentCategoryInfo extends CategoryInfo {

    public static final Parcelable.Creator<ParentCategoryInfo> CREATOR = new Parcelable.Creator<ParentCategoryInfo>() {

        @Override
        public ParentCategoryInfo createFromParcel(Parcel source) {
            // Reads the parcel into a temporary instance through the private constructor, then
            // copies it with the public constructor.
            return new ParentCategoryInfo(new ParentCategoryInfo(source));
        }

        @Override
        public ParentCategoryInfo[] newArray(int size) {
            return new ParentCategoryInfo[size];
        }
    };


    public ParentCategoryInfo(CategoryInfo categoryInfo) {
        super(categoryInfo);
    }

    private ParentCategoryInfo(Parcel in) {
        super(in);
    }
}
