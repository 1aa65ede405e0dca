/*
 * Holds the settings of a deck carousel widget. Gson parses the widget's config JSON into the
 * public fields, and the object passes between components as a parcelable. The parcel carries only
 * the two fields, image_type and then fallback_icon_attachment_id, with no base class data and no
 * database row.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Config of a deck carousel widget (the widget's config JSON).
 * Created with AssetFactory.createAssetFromResponse from DashboardWidgetAsset.getConfig().
 */
public class WidgetCarouselDeckConfig extends Asset {

    /**
     * "landscape" or "square"
     */
    @Expose
    public String image_type;
    /**
     * Icon shown when a card has no image.
     */
    @Expose
    public int fallback_icon_attachment_id;

    public WidgetCarouselDeckConfig() { }

    /**
     * Read order must match writeToParcel.
     */
    public WidgetCarouselDeckConfig(Parcel in) {
        image_type = in.readString();
        // An unset id reads as 0, the int default, both from JSON and after a parcel round trip.
        fallback_icon_attachment_id = in.readInt();
    }

    public static final Parcelable.Creator<WidgetCarouselDeckConfig> CREATOR = new Parcelable.Creator<WidgetCarouselDeckConfig>() {
        @Override
        public WidgetCarouselDeckConfig createFromParcel(Parcel source) {
            return new WidgetCarouselDeckConfig(source);
        }

        @Override
        public WidgetCarouselDeckConfig[] newArray(int size) {
            return new WidgetCarouselDeckConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image_type);
        dest.writeInt(fallback_icon_attachment_id);
    }
}
