/*
 * Models a bookmark that points at an attachment or a topic, optionally within a context, and
 * moves it between database rows, parcels and the Gson-serialized fields marked with @Expose. A
 * cursor row fills the bookmark fields and, when the row carries joined asset columns, builds the
 * child asset. getContentValues writes the fields back for the Bookmarks content URI. Parcelling
 * carries only the base state and the four bookmark fields, in a fixed order shared by
 * writeToParcel and the Parcel constructor. Empty type strings in the database stand for null in
 * memory.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import org.apache.commons.lang3.ArrayUtils;

@Api(path = "bookmarks")
public class BookmarkState extends BaseState {

    /**
     * Columns for a plain bookmark query; the id column is wrapped by formatQueryDistinctParameter
     * instead of being listed bare.
     */
    public static final String[] PROJECTION; static {
        PROJECTION = new String[] {
                DatabaseContractHelper.formatQueryDistinctParameter("bookmarks._id"),
                "bookmarks.bookmarkable_id",
                "bookmarks.bookmarkable_type",
                "bookmarks.context_id",
                "bookmarks.context_type",
                "bookmarks.mobile_created_at",
                "bookmarks.deleted",
        };
    }

    /**
     * Extends PROJECTION with attachment, attachment state and topic columns, each aliased with
     * its table name as a prefix. Static initializers run in textual order, so this block must
     * stay below the one that fills PROJECTION, or the bookmark columns would be missing from the
     * result.
     */
    public static final String[] PROJECTION_JOIN_ASSET; static {
        PROJECTION_JOIN_ASSET = ArrayUtils.addAll(
                PROJECTION,
                new String[] {
                        "attachments.id AS attachments_id",
                        "attachments.name AS attachments_name",
                        "attachments.content_content_type AS attachments_content_content_type",
                        "attachments.content_meta AS attachments_content_meta",
                        "attachments.url AS attachments_url",
                        "attachments.small_content_url AS attachments_small_content_url",
                        "attachments.large_content_url AS attachments_large_content_url",
                        "attachments.small_preserved_ratio_url AS attachments_small_preserved_ratio_url",
                        "attachments.large_custom_preview_url AS attachments_large_custom_preview_url",
                        "attachment_states.current_timestamp AS attachment_states_current_timestamp",
                        "topics.id AS topics_id",
                        "topics.title AS topics_title",
                        "topics.topic_type AS topics_topic_type",
                });
    }

    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private String bookmarkable_type;// "Attachment" or "Topic".
    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private int bookmarkable_id;// This is serialized as null if value is 0.
    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private String context_type;
    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private int context_id;// This is serialized as null if value is 0.

    /**
     * Set only by the cursor constructor or setAsset; it is neither parcelled nor written to
     * content values.
     */
    private BaseAsset asset;// Child asset.

    public BookmarkState() {
    }

    /**
     * Builds a new bookmark stamped with the current wall-clock time in milliseconds as its mobile
     * creation time.
     */
    public BookmarkState(int bookmarkableId,
                         String bookmarkableType,
                         int contextId,
                         String contextType,
                         boolean deleted) {

        // Set properties.
        setMobileCreatedAt(System.currentTimeMillis());
        setBookmarkableId(bookmarkableId);
        setBookmarkableType(bookmarkableType);
        setContextId(contextId);
        setContextType(contextType);
        setDeleted(deleted);
    }

    /**
     * Each column is read only if the cursor has it, so a narrower projection leaves the matching
     * fields at their defaults. Empty type strings become null, undoing the empty string that
     * getContentValues stores for a null type. deleted is true only for a stored 1.
     */
    public BookmarkState(Cursor cursor) {
        super(cursor);

        int i;
        if ((i = cursor.getColumnIndex("bookmarkable_id")) != -1) {
            setBookmarkableId(cursor.getInt(i));
        }
        if ((i = cursor.getColumnIndex("bookmarkable_type")) != -1) {
            String value = cursor.getString(i);
            setBookmarkableType(TextUtils.isEmpty(value) ? null : value);
        }
        if ((i = cursor.getColumnIndex("context_id")) != -1) {
            setContextId(cursor.getInt(i));
        }
        if ((i = cursor.getColumnIndex("context_type")) != -1) {
            String value = cursor.getString(i);
            setContextType(TextUtils.isEmpty(value) ? null : value);
        }
        if ((i = cursor.getColumnIndex("deleted")) != -1) {
            setDeleted(cursor.getInt(i) == 1);
        }

        // A switch on a String throws on null, so a null type is switched as empty. A row whose
        // bookmarkable_type is empty or missing, or is not "Attachment" or "Topic", leaves asset null.
        switch (bookmarkable_type == null ? "" : bookmarkable_type) {
            case "Attachment":
                asset = new AttachmentAsset(cursor, true);
                break;

            case "Topic":
                asset = new TopicAsset(cursor, true);
                break;
        }
    }

    /**
     * The base state and bookmark fields are read, mirroring writeToParcel. The asset does not
     * survive parcelling.
     */
    public BookmarkState(@NonNull Parcel in) {
        super(in);
        bookmarkable_id = in.readInt();
        bookmarkable_type = in.readString();
        context_id = in.readInt();
        context_type = in.readString();
    }

    /**
     * Lets Android rebuild bookmarks from a parcel; newArray returns an array of nulls of the
     * requested size.
     */
    public static final Parcelable.Creator<BookmarkState> CREATOR = new Parcelable.Creator<BookmarkState>() {
        @Override
        public BookmarkState createFromParcel(Parcel in) {
            return new BookmarkState(in);
        }

        @Override
        public BookmarkState[] newArray(int size) {
            return new BookmarkState[size];
        }
    };

    @Override
    public int describeContents() {
        // No special contents such as file descriptors.
        return 0;
    }

    /**
     * Writes the fields in the same order the Parcel constructor reads them; changing one side
     * without the other shifts every later field.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(bookmarkable_id);
        dest.writeString(bookmarkable_type);
        dest.writeInt(context_id);
        dest.writeString(context_type);
    }

    @Override
    @NonNull
    public Uri getDatabaseUri() {
        return DatabaseContract.Bookmarks.CONTENT_URI;
    }

    /**
     * Adds the bookmark columns to the base values. Null types are stored as empty strings: a
     * bookmark with context_type null and context_id 0 is stored as "" and 0, and reading that row
     * back through the cursor constructor yields null and 0 again.
     */
    @Override
    @NonNull
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("bookmarkable_id", getBookmarkableId());
        contentValues.put("bookmarkable_type", getBookmarkableType() == null ? "" : getBookmarkableType());
        contentValues.put("context_id", getContextId());
        contentValues.put("context_type", getContextType() == null ? "" : getContextType());
        contentValues.put("mobile_created_at", getMobileCreatedAt());
        contentValues.put("deleted", isDeleted());

        return contentValues;
    }

    public BaseAsset getAsset() {
        return asset;
    }

    public int getBookmarkableId() {
        return bookmarkable_id;
    }

    public String getBookmarkableType() {
        return bookmarkable_type;
    }

    public int getContextId() {
        return context_id;
    }

    public String getContextType() {
        return context_type;
    }

    /**
     * Replaces the child asset; nothing checks that it matches bookmarkable_type.
     */
    public void setAsset(BaseAsset asset) {
        this.asset = asset;
    }

    public void setBookmarkableId(int bookmarkableId) {
        this.bookmarkable_id = bookmarkableId;
    }

    public void setBookmarkableType(String bookmarkableType) {
        this.bookmarkable_type = bookmarkableType;
    }

    public void setContextId(int contextId) {
        this.context_id = contextId;
    }

    public void setContextType(String contextType) {
        this.context_type = contextType;
    }
}
