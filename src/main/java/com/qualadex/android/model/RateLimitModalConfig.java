/*
 * Holds the text of a rate limit modal: a title, a subtitle and the labels of its positive and
 * negative buttons. The fields are marked @Expose so that Gson built to require that annotation
 * fills them from JSON. The class passes through a Parcel by writing and reading the four strings
 * in one fixed order.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;

/**
 * Model for the rate limit modal configuration.
 */
public class RateLimitModalConfig extends Asset {
    /**
     * Android calls this to rebuild instances from a Parcel, handing the Parcel to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<RateLimitModalConfig> CREATOR = new Parcelable.Creator<RateLimitModalConfig>() {
        @Override
        public RateLimitModalConfig createFromParcel(Parcel in) {
            return new RateLimitModalConfig(in);
        }

        @Override
        public RateLimitModalConfig[] newArray(int size) {
            return new RateLimitModalConfig[size];
        }
    };

    @Expose
    public String title;
    @Expose
    public String subtitle;
    @Expose
    public String button_positive;
    @Expose
    public String button_negative;

    public RateLimitModalConfig() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor; a null field
        // is written as null and read back as null.
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.button_positive);
        dest.writeString(this.button_negative);
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RateLimitModalConfig{");
        sb.append("title='").append(this.title).append('\'');
        sb.append(", subtitle='").append(this.subtitle).append('\'');
        sb.append(", button_positive='").append(this.button_positive).append('\'');
        sb.append(", button_negative='").append(this.button_negative).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Creates a new instance of {@link RateLimitModalConfig} from the {@link Parcel} provided.
     *
     * @param in {@link Parcel} to instantiate a new {@link RateLimitModalConfig} instance from.
     */
    public RateLimitModalConfig(Parcel in) {
        // Reading in any other order than writeToParcel uses would put each string into the wrong
        // field.
        this.title = in.readString();
        this.subtitle = in.readString();
        this.button_positive = in.readString();
        this.button_negative = in.readString();
    }
}
