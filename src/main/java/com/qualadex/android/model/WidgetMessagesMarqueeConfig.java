package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Config of a messages marquee widget (the widget's config JSON).
 * Created with AssetFactory.createAssetFromResponse from DashboardWidgetAsset.getConfig().
 */
public class WidgetMessagesMarqueeConfig extends Asset {

    /**
     * Days after the last message until the marquee hides; 0 or less = never.
     */
    @Expose
    public int days_until_disappear;

    public WidgetMessagesMarqueeConfig() { }

    /**
     * Read order must match writeToParcel.
     */
    public WidgetMessagesMarqueeConfig(Parcel in) {
        days_until_disappear = in.readInt();
    }

    public static final Parcelable.Creator<WidgetMessagesMarqueeConfig> CREATOR = new Parcelable.Creator<WidgetMessagesMarqueeConfig>() {
        @Override
        public WidgetMessagesMarqueeConfig createFromParcel(Parcel source) {
            return new WidgetMessagesMarqueeConfig(source);
        }

        @Override
        public WidgetMessagesMarqueeConfig[] newArray(int size) {
            return new WidgetMessagesMarqueeConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(days_until_disappear);
    }
}
