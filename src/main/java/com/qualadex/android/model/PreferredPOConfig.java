/*
 * Plain Parcelable holder of three int ids and seven strings that callers set through its public
 * fields. writeToParcel and the Parcel constructor move the values in one fixed order, and CREATOR
 * ties them together. No equals or hashCode is defined, so instances compare by identity.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class PreferredPOConfig implements Parcelable {
    public static final String KEY_CONFIG_CATEGORY_ITEM_COUNT = "categoryItemCount";
    public static final String KEY_CONFIG_CATEGORY_NAME = "categoryName";

    public int purchase_order_id;

    public int attachmentId;

    public int listAttachmentId;

    public String titleText;

    public String titleTextNoTrial;

    public String footerText;

    public String footerTextNoTrial;

    public String description;

    public String buttonText;

    public String buttonTextTrial;

    /**
     * Leaves every int at 0 and every string null until the caller assigns the public fields.
     */
    public PreferredPOConfig() {}

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written.
        return 0;
    }

    /**
     * Lists every field and quotes each string, so a null string prints as 'null' inside the
     * quotes, for example titleText='null'.
     */
    @Override
    @NonNull
    public String toString() {
        return "PreferredPOConfig{" +
                "purchase_order_id=" + purchase_order_id +
                ", attachmentId=" + attachmentId +
                ", listAttachmentId=" + listAttachmentId +
                ", titleText='" + titleText + '\'' +
                ", titleTextNoTrial='" + titleTextNoTrial + '\'' +
                ", footerText='" + footerText + '\'' +
                ", footerTextNoTrial='" + footerTextNoTrial + '\'' +
                ", description='" + description + '\'' +
                ", buttonText='" + buttonText + '\'' +
                ", buttonTextTrial='" + buttonTextTrial + '\'' +
                '}';
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three ints go first, then the seven strings. writeString accepts null, and the
        // Parcel constructor must read in this same order or values land in the wrong fields.
        dest.writeInt(this.purchase_order_id);
        dest.writeInt(this.attachmentId);
        dest.writeInt(this.listAttachmentId);
        dest.writeString(this.titleText);
        dest.writeString(this.titleTextNoTrial);
        dest.writeString(this.footerText);
        dest.writeString(this.footerTextNoTrial);
        dest.writeString(this.description);
        dest.writeString(this.buttonText);
        dest.writeString(this.buttonTextTrial);
    }

    /**
     * Mirrors writeToParcel with three readInt calls followed by seven readString calls, so
     * strings written as null come back as null.
     */
    public PreferredPOConfig(Parcel in) {
        this.purchase_order_id = in.readInt();
        this.attachmentId = in.readInt();
        this.listAttachmentId = in.readInt();
        this.titleText = in.readString();
        this.titleTextNoTrial = in.readString();
        this.footerText = in.readString();
        this.footerTextNoTrial = in.readString();
        this.description = in.readString();
        this.buttonText = in.readString();
        this.buttonTextTrial = in.readString();
    }

    /**
     * Required by Parcelable to rebuild instances from a Parcel through the constructor above.
     */
    public static final Parcelable.Creator<PreferredPOConfig> CREATOR =
            new Parcelable.Creator<PreferredPOConfig>() {
                @Override
                public PreferredPOConfig createFromParcel(Parcel in) {
                    return new PreferredPOConfig(in);
                }

                @Override
                public PreferredPOConfig[] newArray(int size) {
                    return new PreferredPOConfig[size];
                }
            };
}
