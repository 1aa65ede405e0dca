/*
 * Holds a card's parsed config, a single navigation destination, which Gson fills through the
 * @Expose field and which moves between components as a parcel; equality and hashing depend only
 * on that field.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;

import java.util.Objects;

public class CardConfig extends Asset {

    @Expose
    public String navigation_destination;

    public CardConfig() {
    }

    /**
     * Reads the single string that writeToParcel writes.
     */
    public CardConfig(Parcel in) {
        this.navigation_destination = in.readString();
    }

    public static final Parcelable.Creator<CardConfig> CREATOR = new Parcelable.Creator<CardConfig>() {
        @Override
        public CardConfig createFromParcel(Parcel in) {
            return new CardConfig(in);
        }

        @Override
        public CardConfig[] newArray(int size) {
            return new CardConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns an empty flag mask.
        return 0;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a CardConfig.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CardConfig other = (CardConfig) obj;
        return Objects.equals(navigation_destination, other.navigation_destination);
    }

    @Override
    public int hashCode() {
        return Objects.hash(navigation_destination);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(navigation_destination);
    }
}
