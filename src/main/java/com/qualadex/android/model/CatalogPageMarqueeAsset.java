/*
 * Holds one marquee slide of a catalog page and moves it between four forms: JSON through the
 * @Expose fields, database rows through the Cursor constructor and getContentValues, parcels
 * through the Parcel constructor and writeToParcel, and content-provider batches built from
 * getContentValues. Every form handles the BaseAsset part first, so the base part always comes
 * before this class's fields. The JSON field order is stored in the sort_order column, so cursor
 * reads and ContentValues must both use that column name.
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
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

/**
 * One marquee slide of a catalog page.
 * Names chosen: @Api path "catalog_page_marquees", DatabaseContract.CatalogPageMarquees (table catalog_page_marquees:
 * id, catalog_page_id, title, description, icon_url, image_url, sort_order; JSON "order").
 */
@Api(path = "catalog_page_marquees")
public class CatalogPageMarqueeAsset extends BaseAsset {
    @Expose
    private int catalog_page_id;
    @Expose
    private String title;
    @Expose
    private String description;
    @Expose
    private String icon_url;
    @Expose
    private String image_url;
    @Expose
    private int order;

    public CatalogPageMarqueeAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public CatalogPageMarqueeAsset(@NonNull Cursor cursor) {
        super(cursor);

        // i is reused for every lookup. getColumnIndex returns -1 for a column the cursor's
        // projection does not include, so a narrow query fills only some fields.
        int i;
        if ((i = cursor.getColumnIndex("catalog_page_id")) != -1) {
            catalog_page_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("title")) != -1) {
            title = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("description")) != -1) {
            description = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("icon_url")) != -1) {
            icon_url = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("image_url")) != -1) {
            image_url = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("sort_order")) != -1) {
            order = cursor.getInt(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public CatalogPageMarqueeAsset(@NonNull Parcel in) {
        // The base part is read first because writeToParcel writes it first; reading any field out
        // of order shifts every later value.
        super(in);
        catalog_page_id = in.readInt();
        title = in.readString();
        description = in.readString();
        icon_url = in.readString();
        image_url = in.readString();
        order = in.readInt();
    }

    /**
     * Android looks up this static CREATOR on the class being unparceled; it only delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<CatalogPageMarqueeAsset> CREATOR = new Parcelable.Creator<CatalogPageMarqueeAsset>() {
        @Override
        public CatalogPageMarqueeAsset createFromParcel(Parcel in) {
            return new CatalogPageMarqueeAsset(in);
        }

        @Override
        public CatalogPageMarqueeAsset[] newArray(int size) {
            return new CatalogPageMarqueeAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CatalogPageMarquees.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // One insert carrying every column from getContentValues, including whatever the base
        // class adds. No conflict handling is set here, so what a repeated id does is left to the
        // provider.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Deletes by primary key only. The id is bound as a selection argument, so id 42 gives
        // selection id=? with argument "42".
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        // Starts from the base values so this row's columns sit beside the base columns in one
        // map; null strings go in as SQL NULL.
        ContentValues values = super.getContentValues();
        values.put("catalog_page_id", catalog_page_id);
        values.put("title", title);
        values.put("description", description);
        values.put("icon_url", icon_url);
        values.put("image_url", image_url);
        values.put("sort_order", order);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(catalog_page_id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(icon_url);
        dest.writeString(image_url);
        dest.writeInt(order);
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs base equality plus every slide field. hashCode hashes the same set, so a
        // field added to one must be added to the other.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CatalogPageMarqueeAsset that = (CatalogPageMarqueeAsset) o;
        return catalog_page_id == that.catalog_page_id &&
                Objects.equals(title, that.title) &&
                Objects.equals(description, that.description) &&
                Objects.equals(icon_url, that.icon_url) &&
                Objects.equals(image_url, that.image_url) &&
                order == that.order;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), catalog_page_id, title, description, icon_url, image_url, order);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return icon_url;
    }

    public String getImageUrl() {
        return image_url;
    }
}
