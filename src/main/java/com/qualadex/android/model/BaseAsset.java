/*
 * Base for synced assets: it keeps the asset id, a deleted flag and two purchase flags, and
 * declares the hooks subclasses implement to map themselves to database rows and content-provider
 * batches. The purchase flags are not written by getContentValues. They come from the setters or
 * from cursor columns named by PURCHASE_ORDER_FREE and PURCHASE_ORDER_PREMIUM_PURCHASED, such as
 * the ones AppDashboardAsset's subqueries produce. Subclass cursor and Parcel constructors call
 * these constructors first, so the shared fields come before the subclass's own.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.AssetType;

import java.util.ArrayList;
import java.util.Objects;

public abstract class BaseAsset extends Asset implements Syncable {

    // Projection extension
    public static final String ID = "id";
    /**
     * Column aliases the cursor constructor looks up. A query that wants the purchase flags must
     * name its result columns exactly this way.
     */
    public static final String PURCHASE_ORDER_FREE = "purchase_order_free";
    public static final String PURCHASE_ORDER_PREMIUM_PURCHASED = "purchase_order_premium_purchased";

    @Expose
    protected int id;
    @Expose
    protected boolean deleted;

    // Derived values
    protected boolean purchase_order_free;
    protected boolean purchase_order_premium_purchased;

    public BaseAsset() { }

    /**
     * Each value is taken only if its column exists. The flags count as true only when the column
     * holds 1, so the 0 or 1 result of an EXISTS subquery maps directly onto them.
     */
    public BaseAsset(@NonNull Cursor cursor) {
        int columnIndex = cursor.getColumnIndex(ID);
        if (columnIndex != -1) {
            id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(PURCHASE_ORDER_FREE);
        if (columnIndex != -1) {
            purchase_order_free = (cursor.getInt(columnIndex) == 1);
        }

        columnIndex = cursor.getColumnIndex(PURCHASE_ORDER_PREMIUM_PURCHASED);
        if (columnIndex != -1) {
            purchase_order_premium_purchased = (cursor.getInt(columnIndex) == 1);
        }
    }

    /**
     * Reads the id and then the two flags as single bytes, in the order writeToParcel writes them.
     */
    public BaseAsset(@NonNull Parcel in) {
        id = in.readInt();
        purchase_order_free = in.readByte() != 0;
        purchase_order_premium_purchased = in.readByte() != 0;
    }

    /**
     * Starts the values map with id, so subclasses must call this through super for the id column
     * to be present.
     */
    @CallSuper
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ID, id);
        return contentValues;
    }

    public abstract Uri getDatabaseUri();

    public abstract ArrayList<ContentProviderOperation> createInsertDatabaseOperations();

    public abstract ArrayList<ContentProviderOperation> createDeleteDatabaseOperations();

    /** Assets are not highlightable by default. */
    @Override
    public boolean isHighlightable() {
        return false;
    }

    @Override
    @Nullable
    public String getType() {
        // Reads the AssetType annotation at run time from the concrete class. A subclass without
        // that annotation reports null.
        AssetType annotation = this.getClass().getAnnotation(AssetType.class);
        if (annotation != null) {
            return annotation.type();
        }
        return null;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPurchaseOrderPremiumPurchased(boolean purchase_order_purchased_premium) {
        this.purchase_order_premium_purchased = purchase_order_purchased_premium;
    }

    public boolean isPurchaseOrderPremiumPurchased() {
        return purchase_order_premium_purchased;
    }

    public boolean isPurchaseOrderFree(@NonNull Context context) {
        return purchase_order_free;
    }

    public void setPurchaseOrderFree(boolean purchase_order_free) {
        this.purchase_order_free = purchase_order_free;
    }

    /**
     * Any BaseAsset with the same id and the same two purchase flags counts as equal here.
     * AppDashboardAsset adds an exact class check and its own fields on top.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o instanceof BaseAsset) {
            BaseAsset that = (BaseAsset) o;
            return id == that.id &&
                    purchase_order_free == that.purchase_order_free &&
                    purchase_order_premium_purchased == that.purchase_order_premium_purchased;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                id,
                purchase_order_free,
                purchase_order_premium_purchased);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // Each flag is one byte, 1 for true and 0 for false.
        dest.writeByte((byte)(purchase_order_free ? 1 : 0));
        dest.writeByte((byte)(purchase_order_premium_purchased ? 1 : 0));
    }
}
