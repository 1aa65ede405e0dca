/*
 * Represents one content source row, holding a name, an HTML description, a visibility flag and
 * two attachment references. It moves that row between a cursor, a Parcel, ContentValues and
 * content provider operations. PROJECTION pulls the two attachment URLs through correlated
 * subqueries on the attachments table, and the cursor constructor picks them up by the same alias
 * names held in the private constants. Those URLs are read-only: getContentValues writes only the
 * stored columns, while the Parcel pair, equals, hashCode and toString carry the URLs as well.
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

@Api(path = "content_sources")
public class ContentSourceAsset extends BaseAsset {

    //region Constants
    private static final String FEATURED_ATTACHMENT_URL = "featured_attachment_url";
    /**
     * These two names must match the aliases at the end of the URL subqueries in PROJECTION,
     * because the cursor constructor looks the columns up by them.
     */
    private static final String PREVIEW_ATTACHMENT_URL = "preview_attachment_url";

    /**
     * The first entry wraps content_sources.id with formatQueryDistinctParameter ahead of the
     * plain id column. The preview subquery takes an attachment's small preserved-ratio URL and
     * the featured one takes its large content URL. Each yields NULL when no attachment has the
     * referenced id.
     */
    public static final String[] PROJECTION = {
            DatabaseContractHelper.formatQueryDistinctParameter("content_sources.id"),
            "content_sources.id",
            "content_sources.name",
            "content_sources.description_html",
            "content_sources.featured_attachment_id",
            "content_sources.preview_attachment_id",
            "content_sources.visibility",
            "(SELECT small_preserved_ratio_url FROM attachments WHERE attachments.id = content_sources.preview_attachment_id) preview_attachment_url",
            "(SELECT large_content_url FROM attachments WHERE attachments.id = content_sources.featured_attachment_id) featured_attachment_url"
    };
    //endregion

    //region Members
    @Expose
    private String name;
    @Expose
    private String description_html;
    @Expose
    private int featured_attachment_id;
    @Expose
    private int preview_attachment_id;
    @Expose
    private boolean visibility;
    /**
     * Filled only from the subquery columns or from the parcel, and never written to the database.
     */
    private String featuredAttachmentUrl;
    private String previewAttachmentUrl;
    //endregion

    //region Constructor
    public ContentSourceAsset() {}
    /**
     * Every column is optional: absent ones leave null strings, zero IDs and false visibility.
     * This lets the constructor work with PROJECTION as well as with a plain table query that
     * lacks the URL aliases.
     */
    public ContentSourceAsset(Cursor cursor) {
        super(cursor);

        // Name.
        final int name_column = cursor.getColumnIndex("name");
        if (name_column != -1) {
            name = cursor.getString(name_column);
        }

        // Description HTML.
        final int description_html_column = cursor.getColumnIndex("description_html");
        if (description_html_column != -1) {
            description_html = cursor.getString(description_html_column);
        }

        // Featured Attachment ID.
        final int featured_attachment_id_column = cursor.getColumnIndex("featured_attachment_id");
        if (featured_attachment_id_column != -1) {
            featured_attachment_id = cursor.getInt(featured_attachment_id_column);
        }

        // Preview Attachment ID.
        final int preview_attachment_id_column = cursor.getColumnIndex("preview_attachment_id");
        if (preview_attachment_id_column != -1) {
            preview_attachment_id = cursor.getInt(preview_attachment_id_column);
        }

        // Visibility.
        final int visibility_column = cursor.getColumnIndex("visibility");
        // Visibility is stored as an integer, and only exactly 1 maps to true.
        if (visibility_column != -1) {
            visibility = cursor.getInt(visibility_column) == 1;
        }

        // Attachment URLs.
        final int preview_attachment_url_column = cursor.getColumnIndex(PREVIEW_ATTACHMENT_URL);
        if (preview_attachment_url_column != -1) {
            previewAttachmentUrl = cursor.getString(preview_attachment_url_column);
        }

        final int featured_attachment_url_column = cursor.getColumnIndex(FEATURED_ATTACHMENT_URL);
        if (featured_attachment_url_column != -1) {
            featuredAttachmentUrl = cursor.getString(featured_attachment_url_column);
        }
    }
    /**
     * Reads in writeToParcel's order: the preview URL before the featured URL, the reverse of the
     * field declarations. Visibility comes back as a byte, where any nonzero value means true.
     */
    public ContentSourceAsset(Parcel parcel) {
        super(parcel);

        this.name = parcel.readString();
        this.description_html = parcel.readString();
        this.featured_attachment_id = parcel.readInt();
        this.preview_attachment_id = parcel.readInt();
        this.visibility = parcel.readByte() != 0;
        this.previewAttachmentUrl = parcel.readString();
        this.featuredAttachmentUrl = parcel.readString();
    }
    //endregion

    //region Overridden Methods
    public static final Parcelable.Creator<ContentSourceAsset> CREATOR = new Parcelable.Creator<ContentSourceAsset>() {
        @Override
        public ContentSourceAsset createFromParcel(Parcel in) {
            return new ContentSourceAsset(in);
        }

        @Override
        public ContentSourceAsset[] newArray(int size) {
            return new ContentSourceAsset[size];
        }
    };

    /**
     * Create operations.
     *
     * @return Array list of operations.
     */
    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        // Builds a one-element list holding a delete for the row whose id column equals this
        // object's id, on the URI returned by setUriAsCalledFromSyncAdapter for this table.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation operation;

        // Delete operation.
        operation = ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[] { String.valueOf(id) })
                .build();
        operations.add(operation);

        return operations;
    }

    /**
     * Create operations.
     *
     * @return Array list of operations.
     */
    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        // Builds one insert carrying getContentValues, so the two attachment URLs are never
        // inserted.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation operation;

        // Insert operation.
        operation = ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build();
        operations.add(operation);

        return operations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requiring an exact class match means subclass instances never compare equal. The base
        // fields are compared first.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ContentSourceAsset that = (ContentSourceAsset) o;
        return featured_attachment_id == that.featured_attachment_id &&
                preview_attachment_id == that.preview_attachment_id &&
                visibility == that.visibility &&
                Objects.equals(name, that.name) &&
                Objects.equals(description_html, that.description_html) &&
                Objects.equals(featuredAttachmentUrl, that.featuredAttachmentUrl) &&
                Objects.equals(previewAttachmentUrl, that.previewAttachmentUrl);
    }

    /**
     * Get the content values to insert into the database.
     *
     * @return The content values to insert into the database.
     */
    @Override
    public ContentValues getContentValues() {
        // Adds the five stored columns to the base values, with visibility put in as a boolean.
        ContentValues values = super.getContentValues();

        values.put("name", name);
        values.put("description_html", description_html);
        values.put("featured_attachment_id", featured_attachment_id);
        values.put("preview_attachment_id", preview_attachment_id);
        values.put("visibility", visibility);

        return values;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.ContentSource.CONTENT_URI;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, the two URLs included, which keeps the two
        // methods consistent.
        return Objects.hash(super.hashCode(),
                name, description_html, featured_attachment_id, preview_attachment_id, visibility, featuredAttachmentUrl, previewAttachmentUrl);
    }

    @NonNull
    @Override
    public String toString() {
        // Lists the id and every field; unset strings print as null through string concatenation.
        return "ContentSourceAsset{" +
                "id=" + id +
                ", name=\'" + name + '\'' +
                ", description_html=\'" + description_html + '\'' +
                ", featured_attachment_id=" + featured_attachment_id +
                ", preview_attachment_id=" + preview_attachment_id +
                ", visibility=" + visibility +
                ", featuredAttachmentUrl=\'" + featuredAttachmentUrl + '\'' +
                ", previewAttachmentUrl=\'" + previewAttachmentUrl + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        parcel.writeString(name);
        parcel.writeString(description_html);
        parcel.writeInt(featured_attachment_id);
        parcel.writeInt(preview_attachment_id);
        // Visibility is written as a byte, either 1 or 0, to match the byte read in the Parcel
        // constructor.
        parcel.writeByte((byte) (visibility ? 1 : 0));
        parcel.writeString(previewAttachmentUrl);
        parcel.writeString(featuredAttachmentUrl);
    }
    //endregion

    //region Getters
    public String getDescriptionHtml() {
        return description_html;
    }
    public int getFeaturedAttachmentId() {
        return featured_attachment_id;
    }
    public String getFeaturedAttachmentUrl() {
        return featuredAttachmentUrl;
    }
    public String getName() {
        return name;
    }
    public int getPreviewAttachmentId() {
        return preview_attachment_id;
    }
    public String getPreviewAttachmentUrl() {
        return previewAttachmentUrl;
    }
    public boolean getVisibility() {
        return visibility;
    }
    //endregion

    //region Setters
    public void setDescriptionHtml(String description_html) {
        this.description_html = description_html;
    }
    public void setFeaturedAttachmentId(int featured_attachment_id) {
        this.featured_attachment_id = featured_attachment_id;
    }
    public void setFeaturedAttachmentUrl(String featuredAttachmentUrl) {
        this.featuredAttachmentUrl = featuredAttachmentUrl;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setPreviewAttachmentId(int preview_attachment_id) {
        this.preview_attachment_id = preview_attachment_id;
    }
    public void setPreviewAttachmentUrl(String previewAttachmentUrl) {
        this.previewAttachmentUrl = previewAttachmentUrl;
    }
    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }
    //endregion

}
