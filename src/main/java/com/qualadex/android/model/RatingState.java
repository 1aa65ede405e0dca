/*
 * Records one rating of a rateable item: the item's ID and type, the rating style and the rating
 * value, which stays null until a rating is given. The same fields move through three paths: a
 * Cursor row read by the Cursor constructor, ContentValues written for the content provider at
 * getDatabaseUri, and a Parcel written and read in a fixed order. Each path hands the base state
 * to the superclass first, then handles these four fields.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.Objects;

/**
 * Model for the rating state of a rateable item.
 */
@Api(path = "ratings")
public class RatingState extends BaseState {

    public static final Creator<RatingState> CREATOR = new Creator<RatingState>() {
        @Override
        public RatingState createFromParcel(Parcel in) {
            return new RatingState(in);
        }

        @Override
        public RatingState[] newArray(int size) {
            return new RatingState[size];
        }
    };

    // *********************************************************************************************
    // Instance Variables
    // *********************************************************************************************

    @Expose
    private int rateable_id;
    @Expose
    private String rateable_type;
    @Expose
    private String rating_type;
    /**
     * Boxed so that null can mean no rating yet; a primitive int would turn that into 0.
     */
    @Expose
    private Integer rating;

    // *********************************************************************************************
    // Constructors
    // *********************************************************************************************

    public RatingState() {
        super();
    }

    /**
     * Starts a state for a given item and rating style with rating left null; the annotations let
     * lint limit the strings to the Rateable constants.
     */
    public RatingState(int rateableId, @Rateable.Type String rateableType, @Rateable.RatingType String ratingType) {
        super();
        this.rateable_id = rateableId;
        this.rateable_type = rateableType;
        this.rating_type = ratingType;
    }

    /**
     * Creates a new instance of {@link RatingState} from the {@link Cursor} provided.
     *
     * @param cursor {@link Cursor} to instantiate a new {@link RatingState} instance from.
     */
    public RatingState(Cursor cursor) {

        // Each column is optional: a column missing from the projection gives index -1 and leaves
        // the field at its default.
        super(cursor);

        int index;

        index = cursor.getColumnIndex("rateable_id");
        if (index != -1) {
            this.rateable_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("rateable_type");
        if (index != -1) {
            this.rateable_type = cursor.getString(index);
        }

        index = cursor.getColumnIndex("rating_type");
        if (index != -1) {
            this.rating_type = cursor.getString(index);
        }

        index = cursor.getColumnIndex("rating");
        // The NULL check keeps rating null for a row with no rating, instead of reading the column
        // as a number.
        if (index != -1 && !cursor.isNull(index)) {
            this.rating = cursor.getInt(index);
        }
    }

    // *********************************************************************************************
    // Parcelable Methods
    // *********************************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        // No special contents such as file descriptors.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Base fields go first; the Parcel constructor reads them back in this same order.
        super.writeToParcel(dest, flags);

        dest.writeInt(this.rateable_id);
        dest.writeString(this.rateable_type);
        dest.writeString(this.rating_type);
        // writeValue is used because rating may be null, which writeInt cannot carry; readValue
        // restores it as null or an Integer.
        dest.writeValue(this.rating);
    }

    /**
     * Creates a new instance of {@link RatingState} from the {@link Parcel} provided.
     *
     * @param in {@link Parcel} to instantiate a new {@link RatingState} instance from.
     */
    private RatingState(Parcel in) {

        super(in);

        this.rateable_id = in.readInt();
        this.rateable_type = in.readString();
        this.rating_type = in.readString();
        // The Integer class loader is passed for readValue; a null written by writeValue comes
        // back as null.
        this.rating = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    // *********************************************************************************************
    // BaseState Methods
    // *********************************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other) {

        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        RatingState o = (RatingState) other;
        // Fields from the superclass are not compared, and hashCode does not include them either.
        return this.rateable_id == o.rateable_id &&
                Objects.equals(this.rateable_type, o.rateable_type) &&
                Objects.equals(this.rating_type, o.rating_type) &&
                Objects.equals(this.rating, o.rating);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal states hash alike; for example two states
        // for rateable 12, type Topic, updown with rating 1 are equal and share a hash even if
        // their base fields differ.
        return Objects.hash(rateable_id, rateable_type, rating_type, rating);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues m = super.getContentValues();
        m.put("rateable_id", this.rateable_id);
        m.put("rateable_type", this.rateable_type);
        m.put("rating_type", this.rating_type);
        // A null rating is stored as a NULL column, which the Cursor constructor then reads back
        // as null.
        m.put("rating", this.rating);
        return m;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.RatingStates.CONTENT_URI;
    }

    public int getRateableId() {
        return rateable_id;
    }

    public String getRateableType() {
        return rateable_type;
    }

    @Nullable
    public Integer getRating() {
        return rating;
    }

    public String getRatingType() {
        return rating_type;
    }

    public void setRateableId(int id) {
        rateable_id = id;
    }

    public void setRateableType(@Rateable.Type String type) {
        rateable_type = type;
    }

    public void setRating(@Nullable Integer rating) {
        this.rating = rating;
    }

    public void setRatingType(@Rateable.RatingType String type) {
        rating_type = type;
    }
}
