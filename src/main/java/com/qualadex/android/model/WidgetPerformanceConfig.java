package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Config of a performance widget (the widget's config JSON); a grouping wins over a category type.
 * Created with AssetFactory.createAssetFromResponse from DashboardWidgetAsset.getConfig().
 */
public class WidgetPerformanceConfig extends Asset {

    @Expose
    public int grouping_id;
    @Expose
    public int category_type_id;

    public WidgetPerformanceConfig() { }

    /**
     * Read order must match writeToParcel.
     */
    public WidgetPerformanceConfig(Parcel in) {
        grouping_id = in.readInt();
        category_type_id = in.readInt();
    }

    public static final Parcelable.Creator<WidgetPerformanceConfig> CREATOR = new Parcelable.Creator<WidgetPerformanceConfig>() {
        @Override
        public WidgetPerformanceConfig createFromParcel(Parcel source) {
            return new WidgetPerformanceConfig(source);
        }

        @Override
        public WidgetPerformanceConfig[] newArray(int size) {
            return new WidgetPerformanceConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(grouping_id);
        dest.writeInt(category_type_id);
    }
}
