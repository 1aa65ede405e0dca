/*
 * Stores the number of questions answered on one calendar day, keyed by a date string, and writes
 * it as ContentValues with the BaseState creation time and deleted flag. The static helpers build
 * that key from a Calendar or a millisecond time, so every caller formats days the same way.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * How many questions the user answered on one day (device time zone); the day is the key, in
 * the form "yyyy-MM-dd".
 * Names chosen: API path and table "questions_answered_counts"; columns date, count,
 * mobile_created_at, deleted.
 */
@Api(path = "questions_answered_counts")
public class QuestionsAnsweredCountState extends BaseState {

    //region Constants
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    //endregion

    //region Members
    @Expose
    private String date;
    /**
     * The total for the day; setCount replaces it rather than adding to it.
     */
    @Expose
    private int count;
    //endregion

    //region Constructor
    public QuestionsAnsweredCountState() {}
    /**
     * Columns missing from the query leave date null and count 0.
     */
    public QuestionsAnsweredCountState(Cursor cursor) {
        super(cursor);

        int index = cursor.getColumnIndex("date");
        if (index != -1) {
            date = cursor.getString(index);
        }

        index = cursor.getColumnIndex("count");
        if (index != -1) {
            count = cursor.getInt(index);
        }
    }
    /**
     * Base state first, then date and count, matching writeToParcel.
     */
    public QuestionsAnsweredCountState(Parcel in) {
        super(in);

        date = in.readString();
        count = in.readInt();
    }
    //endregion

    //region Statics
    @NonNull
    public static String getFormattedDate(@NonNull Calendar day) {
        // Locale.US keeps the digits ASCII whatever the device language, so keys compare and sort
        // as text.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // Formats in the Calendar's own zone, so a Calendar set to 23:30 on day 4 in a zone behind
        // the device still gives day 4, not the device-zone date.
        format.setTimeZone(day.getTimeZone());
        return format.format(day.getTime());
    }

    @NonNull
    public static String getFormattedDate(long timeInMillis) {
        // With no zone set, SimpleDateFormat uses the device default, so the same instant can give
        // a different key than the Calendar overload when the zones differ.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(timeInMillis);
    }
    //endregion

    //region Overridden Methods
    public static final Parcelable.Creator<QuestionsAnsweredCountState> CREATOR = new Parcelable.Creator<QuestionsAnsweredCountState>() {
        @Override
        public QuestionsAnsweredCountState createFromParcel(Parcel in) {
            return new QuestionsAnsweredCountState(in);
        }

        @Override
        public QuestionsAnsweredCountState[] newArray(int size) {
            return new QuestionsAnsweredCountState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        // Written as stored, so a value not in yyyy-MM-dd form would not match keys made by
        // getFormattedDate.
        values.put("date", date);
        values.put("count", count);
        values.put("mobile_created_at", getMobileCreatedAt());
        values.put("deleted", isDeleted());

        return values;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.QuestionsAnsweredCounts.CONTENT_URI;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(date);
        dest.writeInt(count);
    }
    //endregion

    //region Getters and Setters
    public int getCount() {
        return count;
    }

    public void setDate(String date) {
        this.date = date;
    }
    public void setCount(int count) {
        this.count = count;
    }
    //endregion
}
