/*
 * Parcelable holder for four public values, two flags, a result code and a navigation item,
 * carried across process boundaries, with toString rendering them as JSON.
 */
package com.qualadex.android;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.qualadex.android.model.NavigationItemAsset;

public class SplashResults implements Parcelable {

    public boolean showUpgrade;
    public boolean showOnboardingUpgrade;
    public NavigationItemAsset questionnaireNavigationItem;
    public int userAccountResultCode;

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        // Gson serializes every field, including the nested navigation item, into one JSON string.
        return new Gson().toJson(this);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt((byte) (showUpgrade ? 1 : 0));
        out.writeInt((byte) (showOnboardingUpgrade ? 1 : 0));
        out.writeInt(userAccountResultCode);
        out.writeParcelable(questionnaireNavigationItem, flags);
    }

    public static final Parcelable.Creator<SplashResults> CREATOR
            = new Parcelable.Creator<SplashResults>() {
        @Override
        public SplashResults createFromParcel(Parcel in) {
            return new SplashResults(in);
        }

        @Override
        public SplashResults[] newArray(int size) {
            return new SplashResults[size];
        }
    };

    /**
     * Used only by CREATOR to rebuild an instance from a parcel.
     */
    private SplashResults(Parcel in) {
        showUpgrade = in.readByte() != 0;
        showOnboardingUpgrade = in.readByte() != 0;
        userAccountResultCode = in.readInt();
        // The item's own class loader is passed so its Parcelable creator can be found.
        questionnaireNavigationItem = in.readParcelable(NavigationItemAsset.class.getClassLoader());
    }

    /**
     * Leaves both flags false, the result code 0 and the navigation item null.
     */
    public SplashResults() {}

}
