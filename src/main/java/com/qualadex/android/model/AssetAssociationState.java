/*
 * Holds the state of one asset association and moves it between cursor rows, ContentValues for the
 * AssetAssociationStates table, and a Parcel. On each path BaseState handles its shared fields
 * first. The Parcel constructor and writeToParcel must keep the same order: BaseState's part, then
 * the association id, the state string and the timestamp.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

@Api(path = "asset_association_states")
public class AssetAssociationState extends BaseState {
    @Expose
    private int asset_association_id;
    @Expose
    private String state;
    /**
     * The timestamp is serialized through EmptyOrZeroValueAsJsonNullSerializer rather than Gson's
     * default number output.
     */
    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private long timestamp;

    public AssetAssociationState() { }

    /**
     * Reads each column only when the cursor includes it, so fields missing from the projection
     * keep their defaults of 0 or null.
     */
    public AssetAssociationState(@NonNull Cursor cursor) {
        super(cursor);

        int columnIndex = cursor.getColumnIndex("asset_association_id");
        if (columnIndex != -1) {
            asset_association_id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("state");
        if (columnIndex != -1) {
            state = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("timestamp");
        if (columnIndex != -1) {
            timestamp = cursor.getLong(columnIndex);
        }
    }

    public AssetAssociationState(Parcel in) {
        super(in);

        asset_association_id = in.readInt();
        state = in.readString();
        timestamp = in.readLong();
    }

    /**
     * Source-only constants for the values the state field is expected to hold. The field itself
     * is a plain String, so nothing enforces these values at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface States {
        String VIEWED = "viewed";
        String UNVIEWED = "unviewed";
    }

    /**
     * Adds the three association columns to the values BaseState builds. getDatabaseUri names the
     * table they are meant for.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();

        contentValues.put("asset_association_id", asset_association_id);
        contentValues.put("state", state);
        contentValues.put("timestamp", timestamp);

        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.AssetAssociationStates.CONTENT_URI;
    }

    public int getAssetAssociationId() {
        return asset_association_id;
    }

    public void setAssetAssociationId(int asset_association_id) {
        this.asset_association_id = asset_association_id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Combines BaseState's hash with this class's three fields.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), asset_association_id, state, timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(asset_association_id);
        dest.writeString(state);
        dest.writeLong(timestamp);
    }

    /**
     * Rebuilds instances through the public Parcel constructor, which reads in the same order
     * writeToParcel writes.
     */
    public static final Parcelable.Creator<AssetAssociationState> CREATOR = new Parcelable.Creator<AssetAssociationState>() {
        @NonNull
        @Override
        public AssetAssociationState createFromParcel(Parcel source) {
            return new AssetAssociationState(source);
        }

        @NonNull
        @Override
        public AssetAssociationState[] newArray(int size) {
            return new AssetAssociationState[size];
        }
    };
}
