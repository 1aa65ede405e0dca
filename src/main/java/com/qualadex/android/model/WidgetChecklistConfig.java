/*
 * Holds the settings of a checklist widget. Gson parses the widget's config JSON into the public
 * field, and the object passes between components as a parcelable that holds only the checklist id
 * priority array.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Config of a checklist widget (the widget's config JSON).
 * Created with AssetFactory.createAssetFromResponse from DashboardWidgetAsset.getConfig().
 */
public class WidgetChecklistConfig extends Asset {

    /**
     * Checklists to show, first match wins.
     */
    @Expose
    public int[] checklist_id_priority;

    public WidgetChecklistConfig() { }

    /**
     * Read order must match writeToParcel.
     */
    public WidgetChecklistConfig(Parcel in) {
        // A null array written by writeIntArray comes back null here, so callers see the same
        // missing priority list they had before parceling.
        checklist_id_priority = in.createIntArray();
    }

    public static final Parcelable.Creator<WidgetChecklistConfig> CREATOR = new Parcelable.Creator<WidgetChecklistConfig>() {
        @Override
        public WidgetChecklistConfig createFromParcel(Parcel source) {
            return new WidgetChecklistConfig(source);
        }

        @Override
        public WidgetChecklistConfig[] newArray(int size) {
            return new WidgetChecklistConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of ids is preserved, which matters because earlier ids take precedence.
        dest.writeIntArray(checklist_id_priority);
    }
}
