/*
 * Holds an upgrade widget's title, description and button text, plus a purchase order id and an
 * icon attachment id. These are read from the widget's config JSON and passed between screens as a
 * Parcel that is written and read in one order.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Config of an upgrade widget (the widget's config JSON).
 * Created with AssetFactory.createAssetFromResponse from DashboardWidgetAsset.getConfig().
 */
public class WidgetUpgradeConfig extends Asset {

    @Expose
    public String title;
    @Expose
    public String description;
    @Expose
    public String button_text;
    @Expose
    public int purchase_order_id;
    @Expose
    public int icon_attachment_id;

    public WidgetUpgradeConfig() { }

    /**
     * Read order must match writeToParcel.
     */
    public WidgetUpgradeConfig(Parcel in) {
        title = in.readString();
        description = in.readString();
        button_text = in.readString();
        // The two ints follow the three strings, as in writeToParcel. An id missing from the JSON
        // stays 0 and comes back as 0.
        purchase_order_id = in.readInt();
        icon_attachment_id = in.readInt();
    }

    public static final Parcelable.Creator<WidgetUpgradeConfig> CREATOR = new Parcelable.Creator<WidgetUpgradeConfig>() {
        @Override
        public WidgetUpgradeConfig createFromParcel(Parcel source) {
            return new WidgetUpgradeConfig(source);
        }

        @Override
        public WidgetUpgradeConfig[] newArray(int size) {
            return new WidgetUpgradeConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Three strings and then two ints is the parcel format, so this method and the Parcel
        // constructor must change together.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(button_text);
        dest.writeInt(purchase_order_id);
        dest.writeInt(icon_attachment_id);
    }
}
