/*
 * Carries four global usage counters that Gson fills through the @Expose fields, and passes them
 * between components as a Parcelable. The Parcel constructor and writeToParcel move exactly these
 * four longs in one fixed order, with no base-class data.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;

/**
 * Usage figures of all users, fetched live for the social proof widget; not stored.
 * Names chosen: @Api path "social_proof".
 */
@Api(path = "social_proof")
public class SocialProofAsset extends Asset {

    @Expose
    public long total_active_users;
    @Expose
    public long total_active_users_1h;
    @Expose
    public long total_questions_answered;
    @Expose
    public long total_questions_answered_24h;

    public SocialProofAsset() { }

    /**
     * Read order must match writeToParcel.
     */
    public SocialProofAsset(Parcel in) {
        // No superclass Parcel constructor is called, so only these four longs are restored and
        // any Asset fields keep their defaults.
        total_active_users = in.readLong();
        total_active_users_1h = in.readLong();
        total_questions_answered = in.readLong();
        total_questions_answered_24h = in.readLong();
    }

    public static final Parcelable.Creator<SocialProofAsset> CREATOR = new Parcelable.Creator<SocialProofAsset>() {
        @Override
        public SocialProofAsset createFromParcel(Parcel source) {
            return new SocialProofAsset(source);
        }

        @Override
        public SocialProofAsset[] newArray(int size) {
            return new SocialProofAsset[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes four longs and nothing from the base class, matching the four reads in the Parcel
        // constructor; a new field must be added at the same position in both.
        dest.writeLong(total_active_users);
        dest.writeLong(total_active_users_1h);
        dest.writeLong(total_questions_answered);
        dest.writeLong(total_questions_answered_24h);
    }
}
