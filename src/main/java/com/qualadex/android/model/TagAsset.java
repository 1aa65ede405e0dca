/*
 * Maps a library tag between server JSON (the @Expose fields), the local tags table (the Cursor
 * constructor and getContentValues) and Parcels. Sync code turns a tag into one insert or one
 * delete ContentProviderOperation on the sync-adapter form of the table URI. totalAssetCount is
 * read only from cursors and parcels and is never written to the table. The taggables list exists
 * only in memory.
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
 * Library tag. Primary tags have no parent; secondary tags are children of a primary tag. The tagged
 * assets are rows of tags_assets. In the library the tag itself is the context asset of bookmarks.
 * Names chosen: @Api path "tags", @AssetType "Tag", DatabaseContract.Tags (table tags: id, name, parent_id, sort_order;
 * JSON "order"), derived column total_asset_count.
 */
@Api(path = "tags")
@AssetType(type = "Tag")
public class TagAsset extends BaseAsset {
    @Expose
    private String name;
    @Expose
    private int parent_id;
    /**
     * Called order in JSON and in this class but sort_order in the table; the cursor constructor
     * and getContentValues both translate between the two names.
     */
    @Expose
    private int order;
    private int totalAssetCount;
    /**
     * Not parcelled, not stored and not compared in equals, so a tag restored from a parcel starts
     * with an empty list.
     */
    private ArrayList<Taggable> taggables = new ArrayList<>();

    public TagAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public TagAsset(@NonNull Cursor cursor) {
        super(cursor);

        int i;
        if ((i = cursor.getColumnIndex("name")) != -1) {
            name = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("parent_id")) != -1) {
            parent_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("sort_order")) != -1) {
            order = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("total_asset_count")) != -1) {
            totalAssetCount = cursor.getInt(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public TagAsset(@NonNull Parcel in) {
        super(in);
        name = in.readString();
        parent_id = in.readInt();
        order = in.readInt();
        totalAssetCount = in.readInt();
    }

    public static final Parcelable.Creator<TagAsset> CREATOR = new Parcelable.Creator<TagAsset>() {
        @Override
        public TagAsset createFromParcel(Parcel in) {
            return new TagAsset(in);
        }

        @Override
        public TagAsset[] newArray(int size) {
            return new TagAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Tags.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The table URI goes through setUriAsCalledFromSyncAdapter before the insert is built, and
        // the values come from getContentValues, so totalAssetCount is not inserted.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Deletes by the server id alone; for id 42 the selection is id=? with the argument "42".
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        // Adds the three tag columns to the base values, writing the order field under sort_order.
        ContentValues values = super.getContentValues();
        values.put("name", name);
        values.put("parent_id", parent_id);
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
        dest.writeString(name);
        dest.writeInt(parent_id);
        dest.writeInt(order);
        dest.writeInt(totalAssetCount);
    }

    /**
     * Compares name, parent_id and order after the base comparison. totalAssetCount and taggables
     * do not affect equality, so a tag carrying a loaded count still equals the same stored row.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        TagAsset that = (TagAsset) o;
        return Objects.equals(name, that.name) &&
                parent_id == that.parent_id &&
                order == that.order;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal tags produce equal hashes.
        return Objects.hash(super.hashCode(), name, parent_id, order);
    }

    public String getName() {
        return name;
    }

    public int getTotalAssetCount() {
        return totalAssetCount;
    }

    @NonNull
    public ArrayList<Taggable> getTaggables() {
        return taggables;
    }

    public void setTaggables(ArrayList<Taggable> taggables) {
        this.taggables = taggables;
    }

    /**
     * @return The asset bookmarks made from the library are made in: this tag.
     */
    @NonNull
    public BaseAsset getLibraryTaggingAsset() {
        return this;
    }
}
