/*
 * Models a dashboard widget: its name, a type string, a config text and the navigation group it
 * belongs to. Rows come in through the cursor constructor, API JSON through Gson's @Expose fields,
 * and screens pass the widget on as a Parcel. getContentValues and the two operation builders
 * carry it back to the table under the URI from getDatabaseUri. The config is kept as the raw text
 * it arrived as and is never parsed here. Cursor, Parcel and ContentValues each handle the
 * BaseAsset part before the widget's own fields.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Widget shown on an app dashboard; the widget type picks the fragment and the config holds the
 * widget's JSON settings as text (parsed into a Widget*Config class).
 * Names chosen: @Api path "dashboard_widgets", @AssetType "DashboardWidget", DatabaseContract.DashboardWidgets
 * (table dashboard_widgets: id, name, widget_type, config, navigation_group_id).
 */
@Api(path = "dashboard_widgets")
@AssetType(type = "DashboardWidget")
public class DashboardWidgetAsset extends BaseAsset {
    @Expose
    private String name;
    @Expose
    private String widget_type;
    @Expose
    private String config;
    /**
     * Stays 0 when the cursor lacks the column or the JSON omits it.
     */
    @Expose
    private int navigation_group_id;

    public DashboardWidgetAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public DashboardWidgetAsset(@NonNull Cursor cursor) {
        super(cursor);

        int i;
        if ((i = cursor.getColumnIndex("name")) != -1) {
            name = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("widget_type")) != -1) {
            widget_type = cursor.getString(i);
        }
        // Copied as text without parsing, so malformed JSON settings go unnoticed until something
        // parses getConfig.
        if ((i = cursor.getColumnIndex("config")) != -1) {
            config = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("navigation_group_id")) != -1) {
            navigation_group_id = cursor.getInt(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public DashboardWidgetAsset(@NonNull Parcel in) {
        super(in);
        name = in.readString();
        widget_type = in.readString();
        config = in.readString();
        // The four fields follow the base part in the order name, widget_type, config,
        // navigation_group_id. A new field must be added at the same place in writeToParcel.
        navigation_group_id = in.readInt();
    }

    public static final Parcelable.Creator<DashboardWidgetAsset> CREATOR = new Parcelable.Creator<DashboardWidgetAsset>() {
        @Override
        public DashboardWidgetAsset createFromParcel(Parcel in) {
            return new DashboardWidgetAsset(in);
        }

        @Override
        public DashboardWidgetAsset[] newArray(int size) {
            return new DashboardWidgetAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.DashboardWidgets.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // One insert carrying every column from getContentValues, base values included.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Removes only the row whose id equals this widget's id.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("name", name);
        values.put("widget_type", widget_type);
        values.put("config", config);
        // Stored even when 0, so an unset group writes 0 into the column rather than leaving the
        // column out.
        values.put("navigation_group_id", navigation_group_id);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(widget_type);
        dest.writeString(config);
        dest.writeInt(navigation_group_id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DashboardWidgetAsset that = (DashboardWidgetAsset) o;
        // All four own fields plus the base part decide equality, so two widgets whose config
        // texts differ only in spacing are not equal.
        return Objects.equals(name, that.name) &&
                Objects.equals(widget_type, that.widget_type) &&
                Objects.equals(config, that.config) &&
                navigation_group_id == that.navigation_group_id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, widget_type, config, navigation_group_id);
    }

    public String getName() {
        return name;
    }

    public String getWidgetType() {
        return widget_type;
    }

    public String getConfig() {
        return config;
    }

    public int getNavigationGroupId() {
        return navigation_group_id;
    }
}
