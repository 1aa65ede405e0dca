/*
 * Represents one purchase receipt, filled from API JSON, a cursor or a parcel and written back as
 * ContentValues for the purchase_receipts table. It extends BaseState, and the base mobile
 * creation time and deleted flag are added to the stored row next to the receipt's own columns.
 * Setters exist only for the order, platform, receipt text, payment method, purchase time and
 * expiry time; every other field is set only from JSON, a cursor or a parcel. Parcel writes and
 * reads follow the same field order after the base class part.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A purchase of a purchase order by the user: from the store, the web app or granted (e.g. a free
 * classification order). Times are in milliseconds; expires_at 0 means it never expires. An
 * unrealized receipt is a delayed-activation purchase the user has yet to activate.
 * Names chosen: API path and table "purchase_receipts"; columns id, user_id, purchase_order_id,
 * platform, platform_receipt, payment_method, purchased_at, starts_at, expires_at, unrealized,
 * trial_mode, mobile_created_at, deleted.
 */
@Api(path = "purchase_receipts")
public class PurchaseReceiptAsset extends BaseState {

    //region Members
    @Expose
    private int id;
    /**
     * No setter exists, so this stays 0 for a receipt built with the no-argument constructor.
     */
    @Expose
    private int user_id;
    @Expose
    private int purchase_order_id;
    @Expose
    private String platform;
    @Expose
    private String platform_receipt;
    @Expose
    private String payment_method;
    @Expose
    private long purchased_at;
    @Expose
    private long starts_at;
    @Expose
    private long expires_at;
    /**
     * Stored as an integer column and read back as true only when it equals 1.
     */
    @Expose
    private boolean unrealized;
    @Expose
    private boolean trial_mode;
    //endregion

    //region Constructor
    public PurchaseReceiptAsset() {}
    /**
     * Each column is read only when the cursor selected it. Any column left out keeps the field
     * default, such as 0 for the id or false for the flags.
     */
    public PurchaseReceiptAsset(Cursor cursor) {
        super(cursor);

        // An id of 0 marks a receipt without a server id, which changes what getContentValues
        // writes.
        int index = cursor.getColumnIndex("id");
        if (index != -1) {
            id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("user_id");
        if (index != -1) {
            user_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("purchase_order_id");
        if (index != -1) {
            purchase_order_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("platform");
        if (index != -1) {
            platform = cursor.getString(index);
        }

        index = cursor.getColumnIndex("platform_receipt");
        if (index != -1) {
            platform_receipt = cursor.getString(index);
        }

        index = cursor.getColumnIndex("payment_method");
        if (index != -1) {
            payment_method = cursor.getString(index);
        }

        index = cursor.getColumnIndex("purchased_at");
        if (index != -1) {
            // Read as a long because millisecond times exceed the int range.
            purchased_at = cursor.getLong(index);
        }

        index = cursor.getColumnIndex("starts_at");
        if (index != -1) {
            starts_at = cursor.getLong(index);
        }

        index = cursor.getColumnIndex("expires_at");
        if (index != -1) {
            expires_at = cursor.getLong(index);
        }

        index = cursor.getColumnIndex("unrealized");
        if (index != -1) {
            unrealized = cursor.getInt(index) == 1;
        }

        index = cursor.getColumnIndex("trial_mode");
        if (index != -1) {
            trial_mode = cursor.getInt(index) == 1;
        }
    }
    /**
     * Base state comes first in the parcel, then these fields in exactly the order writeToParcel
     * writes them.
     */
    public PurchaseReceiptAsset(Parcel in) {
        super(in);

        id = in.readInt();
        user_id = in.readInt();
        purchase_order_id = in.readInt();
        platform = in.readString();
        platform_receipt = in.readString();
        payment_method = in.readString();
        purchased_at = in.readLong();
        starts_at = in.readLong();
        expires_at = in.readLong();
        // Each boolean travels as one byte, 1 for true.
        unrealized = in.readByte() != 0;
        trial_mode = in.readByte() != 0;
    }
    //endregion

    //region Overridden Methods
    public static final Parcelable.Creator<PurchaseReceiptAsset> CREATOR = new Parcelable.Creator<PurchaseReceiptAsset>() {
        // Android looks up this static field by name to rebuild receipts from a Parcel.
        @Override
        public PurchaseReceiptAsset createFromParcel(Parcel in) {
            return new PurchaseReceiptAsset(in);
        }

        @Override
        public PurchaseReceiptAsset[] newArray(int size) {
            return new PurchaseReceiptAsset[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A receipt made on the device has no server id yet; id is written only once it has one.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        if (id != 0) {
            values.put("id", id);
        }
        // Always written, even when it is 0.
        values.put("user_id", user_id);
        values.put("purchase_order_id", purchase_order_id);
        values.put("platform", platform);
        values.put("platform_receipt", platform_receipt);
        values.put("payment_method", payment_method);
        values.put("purchased_at", purchased_at);
        values.put("starts_at", starts_at);
        values.put("expires_at", expires_at);
        // The flags are stored as integers, which the cursor constructor tests against 1.
        values.put("unrealized", unrealized);
        values.put("trial_mode", trial_mode);
        // The two BaseState values are stored as columns of this table.
        values.put("mobile_created_at", getMobileCreatedAt());
        values.put("deleted", isDeleted());

        return values;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.PurchaseReceipts.CONTENT_URI;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Super must write first because the reading constructor calls super before its own reads.
        super.writeToParcel(dest, flags);

        dest.writeInt(id);
        dest.writeInt(user_id);
        dest.writeInt(purchase_order_id);
        dest.writeString(platform);
        dest.writeString(platform_receipt);
        dest.writeString(payment_method);
        dest.writeLong(purchased_at);
        dest.writeLong(starts_at);
        dest.writeLong(expires_at);
        dest.writeByte((byte) (unrealized ? 1 : 0));
        dest.writeByte((byte) (trial_mode ? 1 : 0));
    }
    //endregion

    //region Getters
    public int getId() {
        return id;
    }
    public int getPurchaseOrderId() {
        return purchase_order_id;
    }
    public String getPlatform() {
        return platform;
    }
    public String getPaymentMethod() {
        return payment_method;
    }
    public long getPurchasedAt() {
        return purchased_at;
    }
    public long getStartsAt() {
        return starts_at;
    }
    /**
     * 0 means the receipt has no expiry, not an expiry at the start of the epoch.
     */
    public long getExpiresAt() {
        return expires_at;
    }
    public boolean isUnrealized() {
        return unrealized;
    }
    public boolean isTrialMode() {
        return trial_mode;
    }
    //endregion

    //region Setters
    public void setPurchaseOrderId(int purchase_order_id) {
        this.purchase_order_id = purchase_order_id;
    }
    public void setPlatform(String platform) {
        this.platform = platform;
    }
    public void setPlatformReceipt(String platform_receipt) {
        this.platform_receipt = platform_receipt;
    }
    public void setPaymentMethod(String payment_method) {
        this.payment_method = payment_method;
    }
    public void setPurchasedAt(long purchased_at) {
        this.purchased_at = purchased_at;
    }
    /**
     * Passing 0 marks the receipt as never expiring.
     */
    public void setExpiresAt(long expires_at) {
        this.expires_at = expires_at;
    }
    //endregion
}
