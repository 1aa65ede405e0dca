package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Config of a countdown widget (the widget's config JSON).
 * Created with AssetFactory.createAssetFromResponse from DashboardWidgetAsset.getConfig().
 */
public class WidgetCountdownConfig extends Asset {

    /**
     * Id of the user profile configuration whose date is counted down to.
     */
    @Expose
    public int user_profile_config;

    public WidgetCountdownConfig() { }

    /**
     * Read order must match writeToParcel.
     */
    public WidgetCountdownConfig(Parcel in) {
        user_profile_config = in.readInt();
    }

    public static final Parcelable.Creator<WidgetCountdownConfig> CREATOR = new Parcelable.Creator<WidgetCountdownConfig>() {
        @Override
        public WidgetCountdownConfig createFromParcel(Parcel source) {
            return new WidgetCountdownConfig(source);
        }

        @Override
        public WidgetCountdownConfig[] newArray(int size) {
            return new WidgetCountdownConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(user_profile_config);
    }
}
