/*
 * Carries one user review of a catalog page, filled from JSON through the @Expose fields and
 * passed between Android components as a Parcelable. Unlike the database-backed assets, it has no
 * cursor or content-provider side, and its parcel holds only its own four strings.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * User review shown on a catalog page; part of the page's JSON ("reviews"). The review date is
 * ISO 8601 text as the API sends it.
 */
public class CatalogPageReviewAsset extends Asset {

    @Expose
    private String title;
    @Expose
    private String review_text;
    @Expose
    private String by_line;
    @Expose
    private String review_date;

    public CatalogPageReviewAsset() { }

    /**
     * Read order must match writeToParcel.
     */
    public CatalogPageReviewAsset(Parcel in) {
        // No parent part is read, matching writeToParcel, which writes nothing for the parent;
        // null strings round-trip as null.
        title = in.readString();
        review_text = in.readString();
        by_line = in.readString();
        review_date = in.readString();
    }

    public static final Parcelable.Creator<CatalogPageReviewAsset> CREATOR = new Parcelable.Creator<CatalogPageReviewAsset>() {
        @Override
        public CatalogPageReviewAsset createFromParcel(Parcel in) {
            return new CatalogPageReviewAsset(in);
        }

        @Override
        public CatalogPageReviewAsset[] newArray(int size) {
            return new CatalogPageReviewAsset[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(review_text);
        dest.writeString(by_line);
        dest.writeString(review_date);
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return HTML text of the review.
     */
    public String getReviewText() {
        return review_text;
    }

    public String getByLine() {
        return by_line;
    }

    public String getReviewDate() {
        // Returned as the raw text; no parsing happens here.
        return review_date;
    }
}
