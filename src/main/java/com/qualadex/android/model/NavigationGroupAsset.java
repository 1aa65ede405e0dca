/*
 * Moves one navigation group, a single name plus the BaseAsset fields, between the API, the
 * navigation_groups table and Android parcels. Gson fills the @Expose name. The Cursor constructor
 * and getContentValues map it to the name column, and writeToParcel and the Parcel constructor
 * carry it after the BaseAsset part. The insert and delete builders each return a one-element list
 * on the URI returned by setUriAsCalledFromSyncAdapter.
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
 * Group of navigation items (navigation_items.navigation_group_id), opened by the
 * "navigation_group" destination.
 * Names chosen: @Api path "navigation_groups", DatabaseContract.NavigationGroups (table navigation_groups: id, name).
 */
@Api(path = "navigation_groups")
public class NavigationGroupAsset extends BaseAsset {
    @Expose
    private String name;

    public NavigationGroupAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public NavigationGroupAsset(@NonNull Cursor cursor) {
        // The BaseAsset columns are read first, and name stays null when the projection lacks that
        // column.
        super(cursor);

        int i;
        if ((i = cursor.getColumnIndex("name")) != -1) {
            name = cursor.getString(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public NavigationGroupAsset(@NonNull Parcel in) {
        super(in);
        // Read after super(in) because writeToParcel writes the BaseAsset part first; a null name
        // written by writeString reads back as null.
        name = in.readString();
    }

    public static final Parcelable.Creator<NavigationGroupAsset> CREATOR = new Parcelable.Creator<NavigationGroupAsset>() {
        @Override
        public NavigationGroupAsset createFromParcel(Parcel in) {
            return new NavigationGroupAsset(in);
        }

        @Override
        public NavigationGroupAsset[] newArray(int size) {
            return new NavigationGroupAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.NavigationGroups.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // All columns from getContentValues go into one insert, returned as an ArrayList so it can
        // be merged into a larger batch.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Matches only on the inherited id: id 7 gives the selection id=? with the argument "7".
        // Navigation items pointing at this group are not touched here.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        // A null name is put as SQL NULL rather than left out.
        values.put("name", name);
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
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A subclass instance with the same fields is not equal, because the classes must match
        // exactly.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        NavigationGroupAsset that = (NavigationGroupAsset) o;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // The hash is built from the same parts that equals compares.
        return Objects.hash(super.hashCode(), name);
    }

    public String getName() {
        return name;
    }
}
