/*
 * Carries three Gson-exposed strings used to share a flashcard (message_text, url and sc) and
 * moves them through a Parcel. The one declared constructor is private and reads from a Parcel, so
 * CREATOR is how other classes rebuild an instance from a parcel.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Objects;

public class FlashcardShareData implements Parcelable {
    //region Properties
    @Expose
    public String message_text;
    @Expose
    public String url;
    @Expose
    public String sc;
    //endregion Properties


    //region Parcelable
    public static final Creator<FlashcardShareData> CREATOR = new Creator<FlashcardShareData>() {
        @Override
        public FlashcardShareData createFromParcel(Parcel in) {
            return new FlashcardShareData(in);
        }

        @Override
        public FlashcardShareData[] newArray(int size) {
            return new FlashcardShareData[size];
        }
    };




    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order the private Parcel constructor reads them; null strings come
        // back as null.
        dest.writeString(message_text);
        dest.writeString(url);
        dest.writeString(sc);
    }

    private FlashcardShareData(Parcel in) {
        message_text = in.readString();
        url = in.readString();
        sc = in.readString();
    }
    //endregion Parcelable


    //region Equals/HashCode
    @Override
    public int hashCode() {
        // Combines all three strings, any of which may be null.
        return Objects.hash(message_text, url, sc);
    }
    //endregion Equals/HashCode
}
