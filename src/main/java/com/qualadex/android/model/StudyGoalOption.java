/*
 * Describes one study goal choice as a goal number paired with a time estimate text. It implements
 * Parcelable itself rather than extending an asset base, so writeToParcel and the Parcel
 * constructor carry only these two fields, the int first and then the string. equals and hashCode
 * compare the same pair, so options can be matched by value or used as keys.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Objects;

/**
 * Model for a single study goal option.
 */
public class StudyGoalOption implements Parcelable {

    /**
     * Android uses this to rebuild options from a Parcel through the Parcel constructor.
     */
    public static final Creator<StudyGoalOption> CREATOR = new Creator<StudyGoalOption>() {
        @Override
        public StudyGoalOption createFromParcel(Parcel in) {
            return new StudyGoalOption(in);
        }

        @Override
        public StudyGoalOption[] newArray(int size) {
            return new StudyGoalOption[size];
        }
    };

    // *********************************************************************************************
    // Instance Variables
    // *********************************************************************************************

    @Expose
    public int goal;
    @Expose
    public String time_estimate;

    // *********************************************************************************************
    // Constructors
    // *********************************************************************************************

    public StudyGoalOption() {}

    // *********************************************************************************************
    // Parcelable Methods
    // *********************************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        // Returns no special contents flags.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int goes first and the string second; the Parcel constructor reads them in that
        // order.
        dest.writeInt(this.goal);
        dest.writeString(this.time_estimate);
    }

    /**
     * Creates a new instance of {@link StudyGoalOption} from the {@link Parcel} provided.
     *
     * @param in {@link Parcel} to instantiate a new {@link StudyGoalOption} instance from.
     */
    public StudyGoalOption(Parcel in) {
        this.goal = in.readInt();
        this.time_estimate = in.readString();
    }

    // *********************************************************************************************
    // Object Methods
    // *********************************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other) {

        if (this == other) return true;
        // getClass is compared rather than instanceof, so an instance of a subclass is never equal
        // to a plain StudyGoalOption.
        if (other == null || getClass() != other.getClass()) return false;

        StudyGoalOption o = (StudyGoalOption) other;
        return this.goal == o.goal &&
                Objects.equals(this.time_estimate, o.time_estimate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares; two options with goal 30 and the same
        // time_estimate are equal and get the same hash, while goal 30 and goal 60 differ.
        return Objects.hash(goal, time_estimate);
    }
}
