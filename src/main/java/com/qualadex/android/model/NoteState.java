/*
 * Holds a note attached to a notable item within a context, as a notes table row, a Gson API
 * object and a Parcelable. The Cursor constructor and getContentValues map the same column names
 * in opposite directions. They translate null type strings in memory to empty strings in the table
 * and back, and the deleted flag between a boolean and a stored number. The value constructor
 * fills its fields through the setters, and the Cursor constructor does the same for each column
 * it finds.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

@Api(path = "notes")
public class NoteState extends BaseState {
    public static final Parcelable.Creator<NoteState> CREATOR = new Parcelable.Creator<NoteState>() {
        @Override
        public NoteState createFromParcel(Parcel source) {
            return new NoteState(source);
        }

        @Override
        public NoteState[] newArray(int size) {
            return new NoteState[size];
        }
    };

    /**
     * After the table prefix, these names match the columns the Cursor constructor looks up; the
     * key column is _id.
     */
    public static final String[] PROJECTION = new String[]{
            "notes._id",
            "notes.notable_id",
            "notes.notable_type",
            "notes.context_id",
            "notes.context_type",
            "notes.content",
            "notes.created_at",
            "notes.updated_at",
            "notes.deleted"
    };

    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private int notable_id;

    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private String notable_type;

    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private int context_id;

    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private String context_type;

    /**
     * The only exposed field here without the custom JSON adapter, so Gson serializes content with
     * its default handling.
     */
    @Expose
    private String content;

    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private long created_at;

    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private long updated_at;

    public NoteState() {

    }

    public NoteState(Parcel in) {
        // Base state is read first, matching where writeToParcel calls super.
        super(in);
        notable_id = in.readInt();
        notable_type = in.readString();
        context_id = in.readInt();
        context_type = in.readString();
        content = in.readString();
        created_at = in.readLong();
        updated_at = in.readLong();
    }

    /**
     * Fills every note field through the setters; the base is built with its no-argument
     * constructor, and deleted is set afterwards.
     */
    public NoteState(int notableId, String notableType, int contextId, String contextType, String content, long createdAt, long updatedAt, boolean deleted) {
        setNotableId(notableId);
        setNotableType(notableType);
        setContextId(contextId);
        setContextType(contextType);
        setContent(content);
        setCreatedAt(createdAt);
        setUpdatedAt(updatedAt);
        setDeleted(deleted);
    }

    /**
     * Missing columns are skipped, so those fields keep their defaults: 0 for ids and times, null
     * for strings, and whatever the base sets for deleted.
     */
    public NoteState(Cursor cursor) {
        super(cursor);

        // Now get values from cursor.
        int index;

        index = cursor.getColumnIndex("notable_id");
        if (index != -1) {
            setNotableId(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("notable_type");
        if (index != -1) {
            String notableType = cursor.getString(index);
            // An empty stored type reads back as null, the inverse of getContentValues, so a note
            // saved with a null type comes back with null, not an empty string.
            setNotableType(TextUtils.isEmpty(notableType) ? null : notableType);
        }

        index = cursor.getColumnIndex("context_id");
        if (index != -1) {
            setContextId(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("context_type");
        if (index != -1) {
            String contextType = cursor.getString(index);
            setContextType(TextUtils.isEmpty(contextType) ? null : contextType);
        }

        index = cursor.getColumnIndex("content");
        if (index != -1) {
            setContent(cursor.getString(index));
        }

        index = cursor.getColumnIndex("created_at");
        if (index != -1) {
            setCreatedAt(cursor.getLong(index));
        }

        index = cursor.getColumnIndex("updated_at");
        if (index != -1) {
            setUpdatedAt(cursor.getLong(index));
        }

        index = cursor.getColumnIndex("deleted");
        if (index != -1) {
            // Only the stored value 1 means deleted; 0 and any other number read as false.
            setDeleted(cursor.getInt(index) == 1);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getContent() {
        return content;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("notable_id", getNotableId());
        // A null type is stored as an empty string, which the Cursor constructor turns back into
        // null; the same holds for context_type.
        values.put("notable_type", getNotableType() == null ? "" : getNotableType());
        values.put("context_id", getContextId());
        values.put("context_type", getContextType() == null ? "" : getContextType());
        values.put("content", getContent());
        values.put("created_at", getCreatedAt());
        values.put("updated_at", getUpdatedAt());
        // SQLite stores a ContentValues boolean as 1 or 0, the form the Cursor constructor tests
        // for.
        values.put("deleted", isDeleted());
        return values;
    }

    public int getContextId() {
        return context_id;
    }

    public String getContextType() {
        return context_type;
    }

    public long getCreatedAt() {
        return created_at;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Notes.CONTENT_URI;
    }

    public int getNotableId() {
        return notable_id;
    }

    public String getNotableType() {
        return notable_type;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContextId(int contextId) {
        context_id = contextId;
    }

    public void setContextType(String contextType) {
        context_type = contextType;
    }

    public void setCreatedAt(long createdAt) {
        created_at = createdAt;
    }

    public void setNotableId(int notableId) {
        notable_id = notableId;
    }

    public void setNotableType(String notableType) {
        notable_type = notableType;
    }

    public void setUpdatedAt(long updatedAt) {
        updated_at = updatedAt;
    }

    /**
     * Written in the order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(notable_id);
        dest.writeString(notable_type);
        dest.writeInt(context_id);
        dest.writeString(context_type);
        dest.writeString(content);
        dest.writeLong(created_at);
        dest.writeLong(updated_at);
    }
}
