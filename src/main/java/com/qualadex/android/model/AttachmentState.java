/*
 * Holds per-attachment state values: elapsed seconds, an optional current timestamp and a total
 * time. It converts them between cursor rows, ContentValues for the AttachmentStates table and a
 * Parcel, on top of BaseState. The current timestamp is the only nullable field, and each path
 * keeps null distinct from zero. The cursor constructor can be told that the attachment columns
 * carry an attachment_states_ prefix.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

@Api(path = "attachment_states")
public class AttachmentState extends BaseState {
    @Expose
    private int attachment_id;
    @Expose
    private int elapsed_seconds;
    /**
     * Nullable so that having no timestamp differs from 0. getCurrentTimestampAsMillis treats the
     * value as seconds.
     */
    @Expose
    private Integer current_timestamp;
    /**
     * total_time is serialized through EmptyOrZeroValueAsJsonNullSerializer rather than Gson's
     * default number output.
     */
    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private int total_time;

    public AttachmentState() { }

    /**
     * Looks up the attachment columns by their unprefixed names.
     */
    public AttachmentState(@NonNull Cursor cursor) {
        this(cursor, false);
    }

    /**
     * With includeType true, each attachment column is looked up with the attachment_states_
     * prefix, for example attachment_states_elapsed_seconds instead of elapsed_seconds. Columns
     * absent under the chosen names leave their fields at the defaults.
     */
    public AttachmentState(@NonNull Cursor cursor, boolean includeType) {
        super(cursor);

        String prefix = "";
        if (includeType) {
            prefix = "attachment_states_";
        }

        int columnIndex = cursor.getColumnIndex(prefix + "attachment_id");
        if (columnIndex != -1) {
            attachment_id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + "elapsed_seconds");
        if (columnIndex != -1) {
            elapsed_seconds = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + "current_timestamp");
        // The isNull check keeps a SQL NULL as a null field instead of reading it as a number.
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            current_timestamp = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + "total_time");
        if (columnIndex != -1) {
            total_time = cursor.getInt(columnIndex);
        }
    }

    /**
     * Field order must match writeToParcel. The timestamp goes through writeSerializable and
     * readSerializable, so a null survives the trip.
     */
    private AttachmentState(Parcel in) {
        super(in);

        attachment_id = in.readInt();
        elapsed_seconds = in.readInt();
        current_timestamp = (Integer) in.readSerializable();
        total_time = in.readInt();
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();

        contentValues.put("attachment_id", attachment_id);
        contentValues.put("elapsed_seconds", elapsed_seconds);
        // A null timestamp is put as a null value, so the column ends up NULL rather than 0.
        contentValues.put("current_timestamp", current_timestamp);
        contentValues.put("total_time", total_time);

        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.AttachmentStates.CONTENT_URI;
    }

    public int getAttachmentId() {
        return attachment_id;
    }

    public void setAttachmentId(int attachment_id) {
        this.attachment_id = attachment_id;
    }

    public int getElapsedSeconds() {
        return elapsed_seconds;
    }

    public void setElapsedSeconds(int elapsed_seconds) {
        this.elapsed_seconds = elapsed_seconds;
    }

    @Nullable
    public Integer getCurrentTimestamp() {
        return current_timestamp;
    }

    public void setCurrentTimestamp(@Nullable Integer current_timestamp) {
        this.current_timestamp = current_timestamp;
    }

    /**
     * Converts the stored seconds to milliseconds, so 90 becomes 90000. Returns null when there is
     * no timestamp.
     */
    @Nullable
    public Long getCurrentTimestampAsMillis() {
        Long result = null;
        if (current_timestamp != null) {
            result = TimeUnit.SECONDS.toMillis(current_timestamp);
        }
        return result;
    }

    public int getTotalTime() {
        return total_time;
    }

    public void setTotalTime(int total_time) {
        this.total_time = total_time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AttachmentState that = (AttachmentState) o;
        return attachment_id == that.attachment_id &&
                elapsed_seconds == that.elapsed_seconds &&
                total_time == that.total_time &&
                Objects.equals(current_timestamp, that.current_timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), attachment_id, elapsed_seconds, current_timestamp, total_time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes BaseState's part first, then the four fields in the order the Parcel constructor
     * reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(attachment_id);
        dest.writeInt(elapsed_seconds);
        dest.writeSerializable(current_timestamp);
        dest.writeInt(total_time);
    }

    public static final Parcelable.Creator<AttachmentState> CREATOR = new Parcelable.Creator<AttachmentState>() {
        @NonNull
        @Override
        public AttachmentState createFromParcel(Parcel source) {
            return new AttachmentState(source);
        }

        @NonNull
        @Override
        public AttachmentState[] newArray(int size) {
            return new AttachmentState[size];
        }
    };
}
