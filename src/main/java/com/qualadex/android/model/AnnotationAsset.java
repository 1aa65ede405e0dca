/*
 * Model of an annotation with a title and content that moves between three forms: Gson JSON
 * through the @Expose fields, database rows through the cursor constructor and getContentValues,
 * and Parcels. The insert and delete operations target the annotations content URI marked as
 * called from the sync adapter, and a delete matches rows by id alone.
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
 * Annotation shown as an overlay when its marked text is tapped in content.
 * Names chosen: @Api path "annotations", DatabaseContract.Annotations (table annotations: id, title, content).
 */
@Api(path = "annotations")
public class AnnotationAsset extends BaseAsset {
    @Expose
    private String title;
    @Expose
    private String content;

    public AnnotationAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public AnnotationAsset(@NonNull Cursor cursor) {
        super(cursor);

        int i;
        // getColumnIndex returns -1 for a column the query did not select, so a cursor with a
        // partial projection still works.
        if ((i = cursor.getColumnIndex("title")) != -1) {
            title = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("content")) != -1) {
            content = cursor.getString(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public AnnotationAsset(@NonNull Parcel in) {
        // The base class reads its fields first, matching writeToParcel, which writes the base
        // fields before title and content.
        super(in);
        title = in.readString();
        content = in.readString();
    }

    public static final Parcelable.Creator<AnnotationAsset> CREATOR = new Parcelable.Creator<AnnotationAsset>() {
        @Override
        public AnnotationAsset createFromParcel(Parcel in) {
            return new AnnotationAsset(in);
        }

        @Override
        public AnnotationAsset[] newArray(int size) {
            return new AnnotationAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Annotations.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // A single insert carries the base columns plus title and content from getContentValues.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Deletes by id only, with the id bound as a selection argument rather than put into the
        // SQL.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        // Starts from the base class's values so the row gets the shared columns too; the keys
        // added here must be the table's column names.
        ContentValues values = super.getContentValues();
        values.put("title", title);
        values.put("content", content);
        return values;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(content);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Objects are equal only when the base fields also match; hashCode mixes in
        // super.hashCode() the same way, so equal objects share a hash.
        if (!super.equals(o)) return false;
        AnnotationAsset that = (AnnotationAsset) o;
        return Objects.equals(title, that.title) &&
                Objects.equals(content, that.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), title, content);
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
