/*
 * Holds one splash screen text entry: a numeric rating, title, text, author, date string and a
 * segment. The entry is filled from JSON through its @Expose fields and copied through a Parcel in
 * a fixed field order.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.google.gson.annotations.Expose;

public class SplashScreenTextAsset extends Asset {

    /**
     * Used by Android to rebuild instances through the Parcel constructor.
     */
    public static final Creator<SplashScreenTextAsset> CREATOR = new Creator<SplashScreenTextAsset>() {
        @Override
        public SplashScreenTextAsset createFromParcel(Parcel in) {
            return new SplashScreenTextAsset(in);
        }

        @Override
        public SplashScreenTextAsset[] newArray(int size) {
            return new SplashScreenTextAsset[size];
        }
    };

    /**
     * Allowed segment values; lint can check strings annotated with Segment against these two.
     */
    @StringDef({
            Segment.FREE, Segment.PAID
    })
    public @interface Segment {
        String FREE = "free";
        String PAID = "paid";
    }

    @Expose
    public float rating;
    @Expose
    public String title;
    @Expose
    public String text;
    @Expose
    public String author;
    @Expose
    public String date;
    @Expose
    public String segment;

    /**
     * The only constructor declared here; it reads fields in the same order writeToParcel writes
     * them, with rating first as a float.
     */
    public SplashScreenTextAsset(Parcel in) {
        rating = in.readFloat();
        title = in.readString();
        text = in.readString();
        author = in.readString();
        date = in.readString();
        segment = in.readString();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor; a changed order or type would shift
        // every later field.
        dest.writeFloat(rating);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(author);
        dest.writeString(date);
        dest.writeString(segment);
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SplashScreenReviewAsset{");
        sb.append("rating=").append(rating);
        sb.append(", title='").append(title).append('\'');
        sb.append(", text='").append(text).append('\'');
        sb.append(", author='").append(author).append('\'');
        sb.append(", date='").append(date).append('\'');
        sb.append(", segment='").append(segment).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
