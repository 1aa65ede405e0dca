/*
 * Abstract base for assets linked to a purchase order; it adds purchase_order_id to BaseAsset and
 * includes it in equality and hashing. It also builds the insert operation from getContentValues
 * and getDatabaseUri, both of which every shown subclass overrides. Subclasses supply their own
 * delete operations, which select the same columns their insert writes.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

public abstract class Purchasable extends BaseAsset {

    ///////////////////////////////////////////////////////////////////////////
    // Data
    ///////////////////////////////////////////////////////////////////////////

    @Expose
    protected int purchase_order_id;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public Purchasable() {
        super();
    }

    public Purchasable(Parcel in) {
        super(in);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parcelable
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public int describeContents() {
        // No special contents such as file descriptors.
        return 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Getter / Setter Methods
    ///////////////////////////////////////////////////////////////////////////

    public int getPurchaseOrderId() {
        return purchase_order_id;
    }

    public void setPurchaseOrderId(int id) {
        this.purchase_order_id = id;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Database
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        // Builds a list holding one insert, with the URI passed through
        // DatabaseContractHelper.setUriAsCalledFromSyncAdapter. The values come from the subclass,
        // so a PurchasableCategory with purchase_order_id 7 and id 42 inserts purchase_order_id=7,
        // category_id=42.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overridden Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so a PurchasableCategory never equals a PurchasableAttachment even
        // when both ids match.
        if (o == null || getClass() != o.getClass()) return false;
        // BaseAsset's own equality must hold before the purchase order id is checked.
        if (!super.equals(o)) return false;
        Purchasable that = (Purchasable) o;
        return purchase_order_id == that.purchase_order_id;
    }

    @Override
    public int hashCode() {
        // Combines BaseAsset's hash with the purchase order id, the same parts that equals
        // compares.
        return Objects.hash(super.hashCode(), purchase_order_id);
    }
}
