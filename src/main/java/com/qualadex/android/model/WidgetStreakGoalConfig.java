package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Config of a streak and goal widget (the widget's config JSON).
 * Created with AssetFactory.createAssetFromResponse from DashboardWidgetAsset.getConfig().
 */
public class WidgetStreakGoalConfig extends Asset {

    /**
     * Subtitle text; empty = default text.
     */
    @Expose
    public String streak_info_body;

    public WidgetStreakGoalConfig() { }

    /**
     * Read order must match writeToParcel.
     */
    public WidgetStreakGoalConfig(Parcel in) {
        streak_info_body = in.readString();
    }

    public static final Parcelable.Creator<WidgetStreakGoalConfig> CREATOR = new Parcelable.Creator<WidgetStreakGoalConfig>() {
        @Override
        public WidgetStreakGoalConfig createFromParcel(Parcel source) {
            return new WidgetStreakGoalConfig(source);
        }

        @Override
        public WidgetStreakGoalConfig[] newArray(int size) {
            return new WidgetStreakGoalConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(streak_info_body);
    }
}
