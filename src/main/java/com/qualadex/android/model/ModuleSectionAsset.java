/*
 * Moves one learning module section between the API, the local database and Android parcels. Gson
 * fills the @Expose fields from the server. The Cursor constructor and getContentValues map them
 * to the module_sections columns, with the field order stored as sort_order, and the Parcel pair
 * carries them after the BaseAsset part. sectionAssets is filled separately through
 * setSectionAssets and travels in none of these paths. Insert and delete each produce one
 * ContentProviderOperation on the URI returned by setUriAsCalledFromSyncAdapter.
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
 * Section of a learning module: intro text, completion page and its assets (asset associations whose
 * A side is this section).
 * Names chosen: @Api path "module_sections", DatabaseContract.ModuleSections (table module_sections: id,
 * learning_module_id, title, description, completion_page_html, sort_order; JSON "order"); section assets are
 * asset_associations rows with asset_a_type 'ModuleSection'.
 */
@Api(path = "module_sections")
public class ModuleSectionAsset extends BaseAsset {
    @Expose
    private int learning_module_id;
    @Expose
    private String title;
    @Expose
    private String description;
    @Expose
    private String completion_page_html;
    /**
     * The field is named order in JSON and in the Parcel, but it is stored in and read from the
     * sort_order column. Both names must change together in the Cursor constructor and in
     * getContentValues.
     */
    @Expose
    private int order;
    /**
     * This list is not parceled, stored or compared. A copy rebuilt from a Parcel or a Cursor
     * starts with this empty list, and two sections with different assets can still be equal.
     */
    private ArrayList<AssetAssociation> sectionAssets = new ArrayList<>();

    public ModuleSectionAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public ModuleSectionAsset(@NonNull Cursor cursor) {
        // A string whose column is absent stays null, and a missing sort_order leaves order at 0.
        super(cursor);

        int i;
        if ((i = cursor.getColumnIndex("learning_module_id")) != -1) {
            learning_module_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("title")) != -1) {
            title = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("description")) != -1) {
            description = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("completion_page_html")) != -1) {
            completion_page_html = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("sort_order")) != -1) {
            order = cursor.getInt(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public ModuleSectionAsset(@NonNull Parcel in) {
        // Reads after the BaseAsset part in the writeToParcel sequence: one int, three strings,
        // then one int.
        super(in);
        learning_module_id = in.readInt();
        title = in.readString();
        description = in.readString();
        completion_page_html = in.readString();
        order = in.readInt();
    }

    public static final Parcelable.Creator<ModuleSectionAsset> CREATOR = new Parcelable.Creator<ModuleSectionAsset>() {
        @Override
        public ModuleSectionAsset createFromParcel(Parcel in) {
            return new ModuleSectionAsset(in);
        }

        @Override
        public ModuleSectionAsset[] newArray(int size) {
            return new ModuleSectionAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.ModuleSections.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // A single insert with all columns from getContentValues, returned as an ArrayList so it
        // can join a batch.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Deletes only the row whose id equals the inherited id. Title and module id play no part,
        // and rows in asset_associations are not touched here.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        // Title, description and completion_page_html are put even when null, and ContentValues
        // stores a null as SQL NULL.
        ContentValues values = super.getContentValues();
        values.put("learning_module_id", learning_module_id);
        values.put("title", title);
        values.put("description", description);
        values.put("completion_page_html", completion_page_html);
        values.put("sort_order", order);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null, so a null string reads back as null.
        super.writeToParcel(dest, flags);
        dest.writeInt(learning_module_id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(completion_page_html);
        dest.writeInt(order);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ModuleSectionAsset that = (ModuleSectionAsset) o;
        // Strings are compared with Objects.equals, so two null titles count as equal.
        return learning_module_id == that.learning_module_id &&
                Objects.equals(title, that.title) &&
                Objects.equals(description, that.description) &&
                Objects.equals(completion_page_html, that.completion_page_html) &&
                order == that.order;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), learning_module_id, title, description, completion_page_html, order);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCompletionPageHtml() {
        return completion_page_html;
    }

    @NonNull
    public ArrayList<AssetAssociation> getSectionAssets() {
        // Returns the list itself, so changes made by the caller show up in this object.
        return sectionAssets;
    }

    public void setSectionAssets(ArrayList<AssetAssociation> sectionAssets) {
        this.sectionAssets = sectionAssets;
    }
}
