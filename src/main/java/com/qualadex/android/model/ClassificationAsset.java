/*
 * Models a user classification with a machine name and a display name. It is read from a cursor
 * row or a Parcel, filled by Gson through the @Expose fields, and written back as ContentValues or
 * a Parcel. For the sync code it builds ContentProviderOperation lists: one insert of all column
 * values, or one delete of the row whose id matches this asset. Both target the classifications
 * URI after passing it through DatabaseContractHelper.setUriAsCalledFromSyncAdapter. Cursor,
 * Parcel and ContentValues all handle the BaseAsset part first, so the super call must come before
 * the own fields.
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
 * User classification (the user's journey stage); name is snake_case, display_name may be empty.
 * Names chosen: @Api path "classifications", DatabaseContract.Classifications (table classifications: id, name, display_name).
 */
@Api(path = "classifications")
public class ClassificationAsset extends BaseAsset {
    @Expose
    private String name;
    @Expose
    private String display_name;

    public ClassificationAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public ClassificationAsset(@NonNull Cursor cursor) {
        super(cursor);

        int i;
        if ((i = cursor.getColumnIndex("name")) != -1) {
            name = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("display_name")) != -1) {
            display_name = cursor.getString(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public ClassificationAsset(@NonNull Parcel in) {
        super(in);
        name = in.readString();
        display_name = in.readString();
    }

    public static final Parcelable.Creator<ClassificationAsset> CREATOR = new Parcelable.Creator<ClassificationAsset>() {
        @Override
        public ClassificationAsset createFromParcel(Parcel in) {
            return new ClassificationAsset(in);
        }

        @Override
        public ClassificationAsset[] newArray(int size) {
            return new ClassificationAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Classifications.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The list holds exactly one insert, carrying the base values and both names from
        // getContentValues.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Deletes only the row whose id equals the id inherited from BaseAsset. With no matching
        // row, nothing is removed.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        // A null name or display_name is stored as SQL NULL, which the cursor constructor reads
        // back as null.
        values.put("name", name);
        values.put("display_name", display_name);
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
        dest.writeString(display_name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Whatever BaseAsset.equals compares is checked first, so two classifications with the
        // same names but different base values are not equal.
        if (!super.equals(o)) return false;
        ClassificationAsset that = (ClassificationAsset) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(display_name, that.display_name);
    }

    @Override
    public int hashCode() {
        // Mixes in the base hash so objects that pass super.equals and match on both names hash
        // alike.
        return Objects.hash(super.hashCode(), name, display_name);
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return display_name;
    }
}
