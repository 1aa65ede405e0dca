/*
 * Holds the settings of a social proof widget: a background attachment id, title, header,
 * description and share texts, and a preview URL for the background. The fields marked @Expose are
 * filled from the widget's config JSON. The whole object, preview URL included, is written to a
 * Parcel and rebuilt from it field by field in one fixed order.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Config of a social proof widget (the widget's config JSON).
 * Created with AssetFactory.createAssetFromResponse from DashboardWidgetAsset.getConfig().
 */
public class WidgetSocialProofConfig extends Asset {

    /**
     * Background image.
     */
    @Expose
    public int social_proof_attachment_id;
    @Expose
    public String social_proof_title;
    @Expose
    public String social_proof_header;
    @Expose
    public String social_proof_description;
    @Expose
    public String social_proof_share_title;
    @Expose
    public String social_proof_share_text;
    @Expose
    public String social_proof_share_description;
    @Expose
    public String social_proof_share_url;
    @Expose
    public String social_proof_share_sc;
    /**
     * Preview URL of the background image, set after parsing so the details screen gets it with the parcel.
     */
    public String bgImageUrl;

    public WidgetSocialProofConfig() { }

    /**
     * Read order must match writeToParcel.
     */
    public WidgetSocialProofConfig(Parcel in) {
        // The one int comes first, then the nine strings, just as writeToParcel writes them.
        // Swapping two readString calls would not fail; it would quietly put one text into another
        // field. readString gives back null wherever null was written, so unset texts stay null.
        social_proof_attachment_id = in.readInt();
        social_proof_title = in.readString();
        social_proof_header = in.readString();
        social_proof_description = in.readString();
        social_proof_share_title = in.readString();
        social_proof_share_text = in.readString();
        social_proof_share_description = in.readString();
        social_proof_share_url = in.readString();
        social_proof_share_sc = in.readString();
        bgImageUrl = in.readString();
    }

    public static final Parcelable.Creator<WidgetSocialProofConfig> CREATOR = new Parcelable.Creator<WidgetSocialProofConfig>() {
        @Override
        public WidgetSocialProofConfig createFromParcel(Parcel source) {
            return new WidgetSocialProofConfig(source);
        }

        @Override
        public WidgetSocialProofConfig[] newArray(int size) {
            return new WidgetSocialProofConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel format. Any field added here must be read at the same
        // position in the Parcel constructor.
        dest.writeInt(social_proof_attachment_id);
        dest.writeString(social_proof_title);
        dest.writeString(social_proof_header);
        dest.writeString(social_proof_description);
        dest.writeString(social_proof_share_title);
        dest.writeString(social_proof_share_text);
        dest.writeString(social_proof_share_description);
        dest.writeString(social_proof_share_url);
        dest.writeString(social_proof_share_sc);
        dest.writeString(bgImageUrl);
    }
}
