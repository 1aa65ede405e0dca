/*
 * Holds settings for an activity tracker: rate-limit fields, a quick-start navigation id and
 * suggested goals read from JSON through Gson annotations, plus model objects kept alongside those
 * ids. equals and hashCode cover every field declared here, including the model objects and
 * rateLimitVisible. The Parcelable code writes and reads a fixed sequence of values, so
 * writeToParcel and the Parcel constructor must change together.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Holds configuration data for the activity tracking module.
 */
public class ActivityTrackerConfig extends Asset {

    // region - RATE LIMITING

    public boolean rateLimitVisible;

    @Expose
    @SerializedName("purchase_order_id")
    public int rate_limit_purchase_order_id;

    /**
     * May be null; equals, hashCode and toString use the Arrays helpers so that contents, not
     * array identity, are compared.
     */
    @Expose
    @SerializedName("category_type_ids")
    public int[] rate_limit_category_type_ids;

    @Expose
    @SerializedName("background_attachment_id")
    public int rate_limit_background_attachment_id;

    @Expose
    @SerializedName("questions_remaining_text")
    public String rate_limit_questions_remaining_text;

    @Expose
    @SerializedName("resume_button_text")
    public String rate_limit_resume_button_text;

    @Expose
    @SerializedName("unlock_button_text")
    public String rate_limit_unlock_button_text;

    // models
    public PurchaseOrderAsset rateLimitPurchaseOrderAsset;
    public AttachmentAsset rateLimitBackgroundAttachmentAsset;

    // endregion

    @Expose
    public int today_quick_start_nav_item_id;

    @Expose
    public ArrayList<StudyGoalOption> today_suggested_goals;

    // model
    public NavigationItemAsset quickStartNavItem;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain ActivityTrackerConfig.
        if (o == null || getClass() != o.getClass()) return false;

        final ActivityTrackerConfig that = (ActivityTrackerConfig) o;
        return rate_limit_purchase_order_id == that.rate_limit_purchase_order_id &&
                rate_limit_background_attachment_id == that.rate_limit_background_attachment_id &&
                today_quick_start_nav_item_id == that.today_quick_start_nav_item_id &&
                rateLimitVisible == that.rateLimitVisible &&
                Arrays.equals(rate_limit_category_type_ids, that.rate_limit_category_type_ids) &&
                Objects.equals(rate_limit_questions_remaining_text, that.rate_limit_questions_remaining_text) &&
                Objects.equals(rate_limit_resume_button_text, that.rate_limit_resume_button_text) &&
                Objects.equals(rate_limit_unlock_button_text, that.rate_limit_unlock_button_text) &&
                Objects.equals(today_suggested_goals, that.today_suggested_goals) &&
                Objects.equals(quickStartNavItem, that.quickStartNavItem) &&
                Objects.equals(rateLimitPurchaseOrderAsset, that.rateLimitPurchaseOrderAsset) &&
                Objects.equals(rateLimitBackgroundAttachmentAsset, that.rateLimitBackgroundAttachmentAsset);
    }

    @Override
    public int hashCode() {
        // The id array is left out of Objects.hash, which would hash it by identity, and is mixed
        // in below with Arrays.hashCode to agree with Arrays.equals; two configs holding separate
        // {1, 2} arrays therefore hash the same.
        int result = Objects.hash(rate_limit_purchase_order_id, rate_limit_background_attachment_id,
                rate_limit_questions_remaining_text, rate_limit_resume_button_text,
                rate_limit_unlock_button_text, today_quick_start_nav_item_id,
                today_suggested_goals, quickStartNavItem, rateLimitPurchaseOrderAsset,
                rateLimitBackgroundAttachmentAsset, rateLimitVisible);
        result = 31 * result + Arrays.hashCode(rate_limit_category_type_ids);
        return result;
    }

    @Override
    @NonNull
    public String toString() {
        return "WidgetActivityTrackerConfig{" +
                "visible=" + rateLimitVisible +
                ", purchase_order_id=" + rate_limit_purchase_order_id +
                ", category_type_ids=" + Arrays.toString(rate_limit_category_type_ids) +
                ", background_attachment_id=" + rate_limit_background_attachment_id +
                ", questions_remaining_text='" + rate_limit_questions_remaining_text + '\'' +
                ", resume_button_text='" + rate_limit_resume_button_text + '\'' +
                ", unlock_button_text='" + rate_limit_unlock_button_text + '\'' +
                ", today_quick_start_nav_item_id='" + today_quick_start_nav_item_id + '\'' +
                ", today_suggested_goals='" + today_suggested_goals + '\'' +
                ", quickStartNavItem=" + quickStartNavItem +
                ", rateLimitingPurchaseOrderAsset=" + rateLimitPurchaseOrderAsset +
                ", rateLimitingBackgroundAttachmentAsset=" + rateLimitBackgroundAttachmentAsset +
                '}';
    }

    // region - PARCELABLE

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor exactly, because Parcel
        // values carry no names; swapping two writeInt calls here would silently swap the two ids
        // on the other side.
        dest.writeInt(this.rate_limit_purchase_order_id);
        // A null array is written as a length marker and read back as null by createIntArray.
        dest.writeIntArray(this.rate_limit_category_type_ids);
        dest.writeInt(this.rate_limit_background_attachment_id);
        dest.writeString(this.rate_limit_questions_remaining_text);
        dest.writeString(this.rate_limit_resume_button_text);
        dest.writeString(this.rate_limit_unlock_button_text);
        dest.writeInt(this.today_quick_start_nav_item_id);
        dest.writeTypedList(this.today_suggested_goals);
        dest.writeParcelable(this.quickStartNavItem, flags);
        // The boolean travels as an int, 1 for true and 0 for false, written last to match the
        // last read.
        dest.writeInt(this.rateLimitVisible ? 1 : 0);
    }

    /**
     * Leaves every field at its Java default (0, false or null), to be filled in afterwards.
     */
    public ActivityTrackerConfig() {}

    public ActivityTrackerConfig(Parcel in) {
        this.rate_limit_purchase_order_id = in.readInt();
        this.rate_limit_category_type_ids = in.createIntArray();
        this.rate_limit_background_attachment_id = in.readInt();
        this.rate_limit_questions_remaining_text = in.readString();
        this.rate_limit_resume_button_text = in.readString();
        this.rate_limit_unlock_button_text = in.readString();
        this.today_quick_start_nav_item_id = in.readInt();
        // The list is created before reading, so today_suggested_goals is never null after
        // unparceling, even when a null list was written.
        this.today_suggested_goals = new ArrayList<>();
        in.readTypedList(this.today_suggested_goals, StudyGoalOption.CREATOR);
        // NavigationItemAsset's class loader is supplied so the nested Parcelable can be
        // instantiated.
        this.quickStartNavItem = in.readParcelable(NavigationItemAsset.class.getClassLoader());
        // Any stored value other than 1 reads back as false.
        this.rateLimitVisible = in.readInt() == 1;
    }

    /**
     * Parcelable readers look this field up: createFromParcel delegates to the Parcel constructor,
     * and newArray allocates a typed array of the requested size.
     */
    public static final Parcelable.Creator<ActivityTrackerConfig> CREATOR = new Parcelable.Creator<ActivityTrackerConfig>() {
        @Override
        public ActivityTrackerConfig createFromParcel(Parcel source) {
            return new ActivityTrackerConfig(source);
        }

        @Override
        public ActivityTrackerConfig[] newArray(int size) {
            return new ActivityTrackerConfig[size];
        }
    };

    // endregion
}
