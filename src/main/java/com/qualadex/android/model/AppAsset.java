/*
 * Holds an app-wide settings record: product contact details, store and social links, trial and
 * rate-limiting settings, and the ids of a theme and a purchase order type. The cursor constructor
 * reads columns by name, so it accepts rows from PROJECTION, where the theme CSS and the purchase
 * order type name arrive as aliased columns of joined tables. Those two joined values stay in
 * memory and are not written by getContentValues, which feeds the insert operation; the delete
 * operation matches on id. Parceling goes through BaseAsset alone, and subscriptionTrialPeriod
 * changes only through its setter.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;

/**
 * The annotation ties this asset to the API path "app", with deltas set to false.
 */
@Api(path = "app", deltas = false)
public class AppAsset extends BaseAsset {
    /**
     * The cursor constructor and PROJECTION share these alias names, so both refer to the joined
     * columns by the same key.
     */
    public static final String THEME_CONTENT_CSS = "theme_content_css";
    public static final String PURCHASE_ORDER_TYPE_NAME = "purchase_order_type_name";

    /**
     * Selects app columns plus two columns from themes and purchase_order_types. The query using
     * it must bring those tables in through joins, or SQLite rejects the qualified names. The
     * joined columns are renamed to the constants above so the cursor constructor can find them.
     */
    public static final String[] PROJECTION = {
            "app.id",
            "app.name",
            "app.product_name",
            "app.product_email",
            "app.product_phone",
            "app.product_website",
            "app.google_play_link",
            "app.facebook_link",
            "app.twitter_link",
            "app.default_trial_duration",
            "app.last_forced_mobile_data_reset_at",
            "app.purchase_order_type_id",
            "app.theme_id",
            "app.rate_limiting_cycle_day",
            "app.rate_limiting_cycle_credits",

            // Theme
            "themes.content_css AS " + THEME_CONTENT_CSS,

            // Purchase order type
            "purchase_order_types.name AS " + PURCHASE_ORDER_TYPE_NAME
    };

    /**
     * Each exposed field has a same-named column that the cursor constructor reads and
     * getContentValues writes.
     */
    @Expose
    private String name;
    @Expose
    private String product_name;
    @Expose
    private String product_email;
    @Expose
    private String product_phone;
    @Expose
    private String product_website;
    @Expose
    private String google_play_link;
    @Expose
    private String facebook_link;
    @Expose
    private String twitter_link;
    @Expose
    private int default_trial_duration;
    /**
     * Kept as a long and read with getLong, so values beyond the int range survive the trip
     * through the cursor.
     */
    @Expose
    private long last_forced_mobile_data_reset_at;
    /**
     * The JSON key "purchase_order_type" maps onto this field, while the column is named
     * purchase_order_type_id.
     */
    @Expose
    @SerializedName("purchase_order_type")
    private int purchase_order_type_id;
    @Expose
    private int theme_id;
    @Expose
    private int rate_limiting_cycle_day;
    @Expose
    private int rate_limiting_cycle_credits;

    // Joins
    private String theme_content_css;
    /**
     * Set from the joined PURCHASE_ORDER_TYPE_NAME column or through its setter; it is not exposed
     * and not part of getContentValues.
     */
    private String purchase_order_type_name;

    /**
     * Trial period for subscription
     */
    private int subscriptionTrialPeriod;

    /**
     * Default constructor for {@link AppAsset} class.
     */
    public AppAsset() {
        super();
    }

    /**
     * Cursor based constructor for {@link AppAsset} class.
     *
     * @param cursor A populated {@link Cursor} object.
     */
    public AppAsset(Cursor cursor) {
        // Each lookup returns -1 when the cursor lacks that column, and the field then keeps its
        // default, so a cursor without the joins still loads the app columns.
        super(cursor);

        int columnIndex;

        columnIndex = cursor.getColumnIndex("name");
        if (columnIndex != -1) {
            setName(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("product_name");
        if (columnIndex != -1) {
            setProductName(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("product_email");
        if (columnIndex != -1) {
            setProductEmail(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("product_phone");
        if (columnIndex != -1) {
            setProductPhone(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("product_website");
        if (columnIndex != -1) {
            setProductWebsite(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("google_play_link");
        if (columnIndex != -1) {
            setGooglePlayLink(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("facebook_link");
        if (columnIndex != -1) {
            setFacebookLink(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("twitter_link");
        if (columnIndex != -1) {
            setTwitterLink(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("default_trial_duration");
        if (columnIndex != -1) {
            setDefaultTrialDuration(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("last_forced_mobile_data_reset_at");
        if (columnIndex != -1) {
            // Assigned directly because the class has no setter for this field.
            last_forced_mobile_data_reset_at = cursor.getLong(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("purchase_order_type_id");
        if (columnIndex != -1) {
            setPurchaseOrderTypeId(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("theme_id");
        if (columnIndex != -1) {
            setThemeId(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("rate_limiting_cycle_day");
        if (columnIndex != -1) {
            setRateLimitingCycleDay(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("rate_limiting_cycle_credits");
        if (columnIndex != -1) {
            setRateLimitingCycleCredits(cursor.getInt(columnIndex));
        }

        // Joins
        columnIndex = cursor.getColumnIndex(THEME_CONTENT_CSS);
        // This column is only present when the select aliases themes.content_css to this name, as
        // PROJECTION does.
        if (columnIndex != -1) {
            setThemeContentCss(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex(PURCHASE_ORDER_TYPE_NAME);
        if (columnIndex != -1) {
            setPurchaseOrderTypeName(cursor.getString(columnIndex));
        }
    }

    /**
     * Parcel based constructor for {@link AppAsset} class.
     *
     * @param parcel A populated {@link Parcel} object.
     */
    public AppAsset(Parcel parcel) {
        // Reads only what BaseAsset wrote, so this class's fields stay at their defaults after
        // unparceling, in step with writeToParcel.
        super(parcel);
    }

    /**
     * The {@link Parcelable.Creator} that instantiates {@link AppAsset} objects.
     */
    public static final Parcelable.Creator<AppAsset> CREATOR = new Parcelable.Creator<AppAsset>() {
        @Override
        public AppAsset createFromParcel(Parcel parcel) {
            return new AppAsset(parcel);
        }

        @Override
        public AppAsset[] newArray(int size) {
            return new AppAsset[size];
        }
    };

    /* Methods */

    @NonNull
    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        // Builds one delete that matches the row by id, on the URI as returned by
        // setUriAsCalledFromSyncAdapter.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation delete = ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[] { String.valueOf(getId()) })
                .build();
        operations.add(delete);

        return operations;
    }

    @NonNull
    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        // Builds one insert whose values come from getContentValues, so the join-only fields are
        // not inserted.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation insertAnswer = ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build();
        operations.add(insertAnswer);

        return operations;
    }

    @Override
    public int describeContents() {
        // No special contents such as file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes only the base state; the parcel constructor reads nothing beyond it.
        super.writeToParcel(parcel, flags);
    }

    @NonNull
    @Override
    public ContentValues getContentValues() {
        // Starts from the base class values and adds the app table columns under the names the
        // cursor constructor reads. The theme CSS and the purchase order type name are left out
        // because they come from other tables.
        ContentValues contentValues = super.getContentValues();
        contentValues.put("name", getName());
        contentValues.put("product_name", getProductName());
        contentValues.put("product_email", getProductEmail());
        contentValues.put("product_email", getProductEmail());
        contentValues.put("product_phone", getProductPhone());
        contentValues.put("product_website", getProductWebsite());
        contentValues.put("google_play_link", getGooglePlayLink());
        contentValues.put("facebook_link", getFacebookLink());
        contentValues.put("twitter_link", getTwitterLink());
        contentValues.put("default_trial_duration", getDefaultTrialDuration());
        contentValues.put("last_forced_mobile_data_reset_at", getLastForcedMobileDataResetAt());
        contentValues.put("purchase_order_type_id", getPurchaseOrderTypeId());
        contentValues.put("theme_id", getThemeId());
        contentValues.put("rate_limiting_cycle_day", getRateLimitingCycleDay());
        contentValues.put("rate_limiting_cycle_credits", getRateLimitingCycleCredits());

        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        // Both operation builders target this app URI.
        return DatabaseContract.App.CONTENT_URI;
    }

    public int getDefaultTrialDuration() {
        return default_trial_duration;
    }

    public String getFacebookLink() {
        return facebook_link;
    }

    public String getGooglePlayLink() {
        return google_play_link;
    }

    public long getLastForcedMobileDataResetAt() {
        return last_forced_mobile_data_reset_at;
    }

    public String getName() {
        return name;
    }

    public String getProductEmail() {
        return product_email;
    }

    public String getProductName() {
        return product_name;
    }

    public String getProductPhone() {
        return product_phone;
    }

    public String getProductWebsite() {
        return product_website;
    }

    public int getPurchaseOrderTypeId() {
        return purchase_order_type_id;
    }

    /**
     * Returns the literal "undefined" when the joined name is null or empty, so callers get a
     * non-null string. For example, null gives "undefined", while a stored name is returned as it
     * is.
     */
    public String getPurchaseOrderTypeName() {
        if (TextUtils.isEmpty(purchase_order_type_name)) {
            return "undefined";
        } else {
            return purchase_order_type_name;
        }
    }

    public int getRateLimitingCycleCredits() {
        return rate_limiting_cycle_credits;
    }

    public int getRateLimitingCycleDay() {
        return rate_limiting_cycle_day;
    }

    /**
     * Not loaded from the cursor or stored in ContentValues. It holds whatever
     * setSubscriptionTrialPeriod last set, or 0 by default.
     */
    public int getSubscriptionTrialPeriod() {
        return subscriptionTrialPeriod;
    }

    /**
     * Null unless the cursor carried the THEME_CONTENT_CSS alias or the setter was called.
     */
    public String getThemeContentCss() {
        return theme_content_css;
    }

    public int getThemeId() {
        return theme_id;
    }

    public String getTwitterLink() {
        return twitter_link;
    }

    public void setDefaultTrialDuration(int default_trial_duration) {
        this.default_trial_duration = default_trial_duration;
    }

    public void setFacebookLink(String facebook_link) {
        this.facebook_link = facebook_link;
    }

    public void setGooglePlayLink(String google_play_link) {
        this.google_play_link = google_play_link;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProductEmail(String product_email) {
        this.product_email = product_email;
    }

    public void setProductName(String product_name) {
        this.product_name = product_name;
    }

    public void setProductPhone(String product_phone) {
        this.product_phone = product_phone;
    }

    public void setProductWebsite(String product_website) {
        this.product_website = product_website;
    }

    /**
     * Changing the id does not refresh purchase_order_type_name, which is filled from the join
     * when the record is loaded.
     */
    public void setPurchaseOrderTypeId(int purchase_order_type_id) {
        this.purchase_order_type_id = purchase_order_type_id;
    }

    public void setPurchaseOrderTypeName(String purchase_order_type_name) {
        this.purchase_order_type_name = purchase_order_type_name;
    }

    public void setRateLimitingCycleCredits(int rate_limiting_cycle_credits) {
        this.rate_limiting_cycle_credits = rate_limiting_cycle_credits;
    }

    public void setRateLimitingCycleDay(int rate_limiting_cycle_day) {
        this.rate_limiting_cycle_day = rate_limiting_cycle_day;
    }

    public void setSubscriptionTrialPeriod(int subscriptionTrialPeriod){
        this.subscriptionTrialPeriod = subscriptionTrialPeriod;
    }

    /**
     * Sets only the in-memory copy; getContentValues does not write this value.
     */
    public void setThemeContentCss(String theme_content_css) {
        this.theme_content_css = theme_content_css;
    }

    /**
     * Changing the id does not refresh theme_content_css, which comes from the join when the
     * record is loaded.
     */
    public void setThemeId(int theme_id) {
        this.theme_id = theme_id;
    }

    public void setTwitterLink(String twitter_link) {
        this.twitter_link = twitter_link;
    }
}
