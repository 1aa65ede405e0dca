package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Config of a resume widget (the widget's config JSON).
 * Created with AssetFactory.createAssetFromResponse from DashboardWidgetAsset.getConfig().
 */
public class WidgetResumeConfig extends Asset {

    /**
     * Image of the resume card.
     */
    @Expose
    public int resume_card_attachment_id;

    public WidgetResumeConfig() { }

    /**
     * Read order must match writeToParcel.
     */
    public WidgetResumeConfig(Parcel in) {
        resume_card_attachment_id = in.readInt();
    }

    public static final Parcelable.Creator<WidgetResumeConfig> CREATOR = new Parcelable.Creator<WidgetResumeConfig>() {
        @Override
        public WidgetResumeConfig createFromParcel(Parcel source) {
            return new WidgetResumeConfig(source);
        }

        @Override
        public WidgetResumeConfig[] newArray(int size) {
            return new WidgetResumeConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resume_card_attachment_id);
    }
}
