/*
 * Carries one count, total views, under the asset_views Api path. Equality, hashing, the text form
 * and Parcel transfer all depend on that count alone.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;

import java.util.Objects;

@Api(path = "asset_views")
public class AssetViewAsset extends Asset {

    /**
     * Public and exposed, so callers read and write it directly. A Parcel holds it as one long.
     */
    @Expose
    public long total_views;

    public AssetViewAsset() { }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AssetViewAsset that = (AssetViewAsset) o;
        return total_views == that.total_views;
    }

    @Override
    public int hashCode() {
        return Objects.hash(total_views);
    }

    @NonNull
    @Override
    public String toString() {
        return "AssetViewAsset{" +
                "total_views=" + total_views +
                '}';
    }

    /**
     * Reads the single long that writeToParcel writes, so the two must change together.
     */
    public AssetViewAsset(Parcel in) {
        total_views = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(total_views);
    }

    public static final Parcelable.Creator<AssetViewAsset> CREATOR = new Parcelable.Creator<AssetViewAsset>() {
        @NonNull
        @Override
        public AssetViewAsset createFromParcel(Parcel source) {
            return new AssetViewAsset(source);
        }

        @NonNull
        @Override
        public AssetViewAsset[] newArray(int size) {
            return new AssetViewAsset[size];
        }
    };
}
