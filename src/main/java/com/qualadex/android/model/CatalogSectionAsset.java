/*
 * Represents a catalog section and keeps two stores in step: its own row in the section table and
 * the ordered link rows that join it to catalog pages. JSON supplies catalog_page_ids, which only
 * createInsertDatabaseOperations turns into link rows; the cursor and parcel forms carry just
 * catalog_id, title and order. catalogPageAssets is an in-memory list that callers fill through
 * the setter, and no database or parcel path here touches it. Insert and delete each return a
 * batch whose steps must run in list order.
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
 * Section of a catalog: a titled list of catalog pages. Id 0 is the synthetic "recommended" section.
 * Names chosen: @Api path "catalog_sections", DatabaseContract.CatalogSections (table catalog_sections: id, catalog_id,
 * title, sort_order; JSON "order"), JSON catalog_page_ids written as rows of DatabaseContract.CatalogPagesCatalogSections
 * (catalog_pages_catalog_sections: catalog_section_id, catalog_page_id, sort_order = position in the list).
 */
@Api(path = "catalog_sections")
public class CatalogSectionAsset extends BaseAsset {
    @Expose
    private int catalog_id;
    @Expose
    private String title;
    @Expose
    private int order;
    /**
     * Pages of the section in display order; written as link rows, not as a column.
     */
    @Expose
    private int[] catalog_page_ids;
    private ArrayList<CatalogPageAsset> catalogPageAssets = new ArrayList<>();

    public CatalogSectionAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public CatalogSectionAsset(@NonNull Cursor cursor) {
        super(cursor);

        int i;
        if ((i = cursor.getColumnIndex("catalog_id")) != -1) {
            catalog_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("title")) != -1) {
            title = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("sort_order")) != -1) {
            order = cursor.getInt(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public CatalogSectionAsset(@NonNull Parcel in) {
        // Reads the base part first, then catalog_id, title and order, the exact order
        // writeToParcel writes. Page ids and page assets are not in the parcel, so an unparceled
        // section has a null id array and an empty page list.
        super(in);
        catalog_id = in.readInt();
        title = in.readString();
        order = in.readInt();
    }

    public static final Parcelable.Creator<CatalogSectionAsset> CREATOR = new Parcelable.Creator<CatalogSectionAsset>() {
        @Override
        public CatalogSectionAsset createFromParcel(Parcel in) {
            return new CatalogSectionAsset(in);
        }

        @Override
        public CatalogSectionAsset[] newArray(int size) {
            return new CatalogSectionAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CatalogSections.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The section row goes first; the link rows that follow use the same id as
        // catalog_section_id.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        // Page links are replaced with the list from the response; its order is the sort order.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.CatalogPagesCatalogSections.CONTENT_URI))
                .withSelection("catalog_section_id=?", new String[]{String.valueOf(id)})
                .build());
        // After the delete above, a null or empty id array leaves the section with no links. Each
        // entry becomes one row whose sort_order is its index, duplicates included: ids {12, 7,
        // 30} give rows (12, 0), (7, 1), (30, 2). The delete must stay ahead of these inserts in
        // the list, because the batch runs in order and a later delete would remove the new rows.
        if (catalog_page_ids != null) {
            for (int position = 0; position < catalog_page_ids.length; position++) {
                ContentValues link = new ContentValues();
                link.put("catalog_section_id", id);
                link.put("catalog_page_id", catalog_page_ids[position]);
                link.put("sort_order", position);
                operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.CatalogPagesCatalogSections.CONTENT_URI))
                        .withValues(link)
                        .build());
            }
        }
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Removes the section row and then all of its page links; the catalog pages themselves are
        // untouched.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.CatalogPagesCatalogSections.CONTENT_URI))
                .withSelection("catalog_section_id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("catalog_id", catalog_id);
        values.put("title", title);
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
        dest.writeInt(catalog_id);
        dest.writeString(title);
        dest.writeInt(order);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        // Equality covers base equality, catalog_id, title and order. catalogPageAssets and
        // catalog_page_ids play no part, and hashCode uses the same fields.
        CatalogSectionAsset that = (CatalogSectionAsset) o;
        return catalog_id == that.catalog_id &&
                Objects.equals(title, that.title) &&
                order == that.order;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), catalog_id, title, order);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Changes only the in-memory title; the database sees it once getContentValues or an insert
     * batch is built again.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @NonNull
    public ArrayList<CatalogPageAsset> getCatalogPageAssets() {
        return catalogPageAssets;
    }

    public void setCatalogPageAssets(ArrayList<CatalogPageAsset> catalogPageAssets) {
        this.catalogPageAssets = catalogPageAssets;
    }
}
