/*
 * Describes a category type, the kind that a category points at through category_type_id, along
 * with its singular and plural display labels. The same three strings travel between JSON, cursor
 * rows, parcels and ContentValues, always after the BaseAsset part. The insert and delete methods
 * wrap those values into one-step batches for the category_types table. This class does not read
 * its own @AssetType value.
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
 * Type of categories (categories.category_type_id) with its display names.
 * Names chosen: @Api path "category_types", @AssetType "CategoryType", DatabaseContract.CategoryTypes
 * (table category_types: id, name, display_name_singular, display_name_plural).
 */
@Api(path = "category_types")
@AssetType(type = "CategoryType")
public class CategoryTypeAsset extends BaseAsset {
    @Expose
    private String name;
    @Expose
    private String display_name_singular;
    @Expose
    private String display_name_plural;

    public CategoryTypeAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public CategoryTypeAsset(@NonNull Cursor cursor) {
        super(cursor);

        // Each of the three columns is optional. For example, a cursor that holds
        // display_name_plural but not the other two leaves name and display_name_singular null.
        int i;
        if ((i = cursor.getColumnIndex("name")) != -1) {
            name = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("display_name_singular")) != -1) {
            display_name_singular = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("display_name_plural")) != -1) {
            display_name_plural = cursor.getString(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public CategoryTypeAsset(@NonNull Parcel in) {
        // Reads the base part first, then the three names in the order writeToParcel writes them.
        // Swapping two readString calls would silently exchange the labels.
        super(in);
        name = in.readString();
        display_name_singular = in.readString();
        display_name_plural = in.readString();
    }

    public static final Parcelable.Creator<CategoryTypeAsset> CREATOR = new Parcelable.Creator<CategoryTypeAsset>() {
        @Override
        public CategoryTypeAsset createFromParcel(Parcel in) {
            return new CategoryTypeAsset(in);
        }

        @Override
        public CategoryTypeAsset[] newArray(int size) {
            return new CategoryTypeAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CategoryTypes.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // One insert with all three names plus the base columns; the batch holds only this step.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("name", name);
        values.put("display_name_singular", display_name_singular);
        values.put("display_name_plural", display_name_plural);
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
        dest.writeString(display_name_singular);
        dest.writeString(display_name_plural);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CategoryTypeAsset that = (CategoryTypeAsset) o;
        // Equality needs base equality and all three names equal. hashCode uses the same set, so
        // equal objects produce equal hashes.
        return Objects.equals(name, that.name) &&
                Objects.equals(display_name_singular, that.display_name_singular) &&
                Objects.equals(display_name_plural, that.display_name_plural);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, display_name_singular, display_name_plural);
    }

    public String getDisplayNameSingular() {
        // May be null when the source lacked the column or the JSON field.
        return display_name_singular;
    }

    public String getDisplayNamePlural() {
        return display_name_plural;
    }
}
