/*
 * Maps one row of category state (its status ID, count, longest streak and owning category)
 * between a database cursor, an Android Parcel and ContentValues, on top of the shared fields that
 * BaseState handles. The cursor constructor copies whichever of these columns the cursor carries.
 * getContentValues builds the row written to the CategoryStates content URI. The Parcel
 * constructor and writeToParcel must agree on field order so that an instance survives being
 * passed between components.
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
 * PROJECTION lists the table-qualified columns to select. It includes mobile_created_at, which
 * getContentValues writes through the base getter because this class keeps no field of its own for
 * it.
 */
@Api(path = "category_states")
public class CategoryState extends BaseState {

    //region Constants
    public static final String[] PROJECTION = {
            "category_states._id",
            "category_states.category_status_id",
            "category_states.category_id",
            "category_states.number",
            "category_states.longest_streak",
            "category_states.mobile_created_at"
    };
    //endregion

    //region Members
    @Expose
    private int category_id;
    @Expose
    private int category_status_id;
    @Expose
    private int number;
    @Expose
    private int longest_streak;
    //endregion

    //region Constructor
    public CategoryState() {}
    /**
     * Each column is looked up by its bare name and read only when present, since getColumnIndex
     * returns -1 otherwise. A cursor from a narrower query therefore leaves the missing fields at
     * 0 instead of failing.
     */
    public CategoryState(Cursor cursor) {
        super(cursor);

        // Category ID.
        int category_id_column = cursor.getColumnIndex("category_id");
        if (category_id_column != -1) {
            category_id = cursor.getInt(category_id_column);
        }

        // Category status ID.
        int category_status_id_column = cursor.getColumnIndex("category_status_id");
        if (category_status_id_column != -1) {
            category_status_id = cursor.getInt(category_status_id_column);
        }

        // Number.
        int number_column = cursor.getColumnIndex("number");
        if (number_column != -1) {
            number = cursor.getInt(number_column);
        }

        // Longest streak.
        int longest_streak_column = cursor.getColumnIndex("longest_streak");
        if (longest_streak_column != -1) {
            longest_streak = cursor.getInt(longest_streak_column);
        }
    }
    /**
     * Reads status ID, number, category ID and longest streak after the base fields.
     */
    public CategoryState(Parcel parcel) {
        super(parcel);

        // Read order must match writeToParcel exactly: status ID, number, category ID, longest streak.
        category_status_id = parcel.readInt();
        number = parcel.readInt();
        category_id = parcel.readInt();
        longest_streak = parcel.readInt();
    }
    //endregion

    //region Overridden Methods
    public static final Parcelable.Creator<CategoryState> CREATOR = new Parcelable.Creator<CategoryState>() {
        @Override
        public CategoryState createFromParcel(Parcel parcel) {
            return new CategoryState(parcel);
        }

        @Override
        public CategoryState[] newArray(int size) {
            return new CategoryState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get the content values to insert into the database.
     *
     * @return The content values to insert into the database.
     */
    @Override
    public ContentValues getContentValues() {
        // Starts from the base class values, so this method only adds its own four columns plus
        // the base-held creation time.
        ContentValues values = super.getContentValues();
        values.put("category_id", category_id);
        values.put("category_status_id", category_status_id);
        values.put("number", number);
        values.put("longest_streak", longest_streak);
        values.put("mobile_created_at", getMobileCreatedAt());

        return values;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CategoryStates.CONTENT_URI;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Base fields go first because the Parcel constructor calls super(parcel) before reading
        // its own. All four values are ints, so swapping any two writes here would not fail; it
        // would silently shift values between fields on read.
        super.writeToParcel(parcel, i);

        parcel.writeInt(category_status_id);
        parcel.writeInt(number);
        parcel.writeInt(category_id);
        parcel.writeInt(longest_streak);
    }
    //endregion

    //region Getters
    public int getCategoryId() {
        return category_id;
    }
    public int getCategoryStatusId() {
        return category_status_id;
    }
    public int getLongestStreak() {
        return longest_streak;
    }
    public int getNumber() {
        return number;
    }
    //endregion

    //region Setters
    public void setCategoryId(int category_id) {
        this.category_id = category_id;
    }
    public void setCategoryStatusId(int category_status_id) {
        this.category_status_id = category_status_id;
    }
    public void setLongestStreak(int longest_streak) {
        this.longest_streak = longest_streak;
    }
    public void setNumber(int number) {
        this.number = number;
    }
    //endregion

}
