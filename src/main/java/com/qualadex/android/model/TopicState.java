/*
 * Records that the user viewed a topic and moves that record between server JSON, the topic_states
 * table and Parcels, on top of BaseState's fields. Callers set the topic id and status through the
 * setters and persist the state through getContentValues, which also writes the creation time and
 * deleted flag from BaseState.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The user's view of a topic (status "viewed"), stamped with the time of the latest view.
 * Names chosen: API path and table "topic_states"; columns topic_id, status, mobile_created_at,
 * deleted.
 */
@Api(path = "topic_states")
public class TopicState extends BaseState {

    //region Members
    @Expose
    private int topic_id;
    @Expose
    private String status;
    //endregion

    //region Constructor
    public TopicState() {}
    public TopicState(Cursor cursor) {
        super(cursor);

        // A missing column leaves topic_id at 0 and status null, so partial projections still
        // load.
        int index = cursor.getColumnIndex("topic_id");
        if (index != -1) {
            topic_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("status");
        if (index != -1) {
            status = cursor.getString(index);
        }
    }
    public TopicState(Parcel in) {
        // The base state is read first to match writeToParcel, which writes it through super
        // before topic_id and status.
        super(in);

        topic_id = in.readInt();
        status = in.readString();
    }
    //endregion

    //region Overridden Methods
    public static final Parcelable.Creator<TopicState> CREATOR = new Parcelable.Creator<TopicState>() {
        @Override
        public TopicState createFromParcel(Parcel in) {
            return new TopicState(in);
        }

        @Override
        public TopicState[] newArray(int size) {
            return new TopicState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        // If setTopicId was never called, topic_id is written as 0.
        values.put("topic_id", topic_id);
        values.put("status", status);
        values.put("mobile_created_at", getMobileCreatedAt());
        values.put("deleted", isDeleted());

        return values;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.TopicStates.CONTENT_URI;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(topic_id);
        dest.writeString(status);
    }
    //endregion

    //region Setters
    public void setTopicId(int topic_id) {
        // No check is made that the id belongs to an existing topic.
        this.topic_id = topic_id;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    //endregion
}
