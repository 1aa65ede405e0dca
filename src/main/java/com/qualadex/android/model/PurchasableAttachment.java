/*
 * Represents the link between a purchase order and an attachment as one row of two columns.
 * Purchasable builds the insert from getContentValues and getDatabaseUri here. The delete selects
 * by the same pair of columns through the same sync-adapter URI, so a row is removed by exactly
 * the values it was inserted with.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;

/**
 * The Api annotation gives the "purchasables" path, the parameter purchasable=attachment and
 * deltas set to false. Parcelling and equality are inherited unchanged.
 */
@Api(path = "purchasables", params = "purchasable=attachment", deltas = false)
public class PurchasableAttachment extends Purchasable {

    ///////////////////////////////////////////////////////////////////////////
    // Creator
    ///////////////////////////////////////////////////////////////////////////

    public static final Parcelable.Creator<PurchasableAttachment> CREATOR = new Parcelable.Creator<PurchasableAttachment>() {
        @Override
        public PurchasableAttachment createFromParcel(Parcel in) {
            return new PurchasableAttachment(in);
        }

        @Override
        public PurchasableAttachment[] newArray(int size) {
            return new PurchasableAttachment[size];
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public PurchasableAttachment() {
        super();
    }

    /**
     * Private because CREATOR is the only way instances are rebuilt from a Parcel; the
     * superclasses do all the reading.
     */
    private PurchasableAttachment(Parcel in) {
        super(in);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parcelable
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // No fields of its own, so this only delegates and the superclasses define the Parcel
        // layout.
        super.writeToParcel(dest, flags);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Database
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public ContentValues getContentValues() {
        // A fresh ContentValues, not the superclass's, so only the purchase order id and
        // attachment id are written.
        ContentValues contentValues = new ContentValues();
        contentValues.put("purchase_order_id", purchase_order_id);
        // The inherited id is written to the attachment_id column.
        contentValues.put("attachment_id", id);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        // Shared by the inherited insert and the delete below, so both act on the same table.
        return DatabaseContract.PurchaseOrdersAttachments.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The ids are converted with String.valueOf for the placeholders. For example,
        // purchase_order_id 3 and id 15 bind "3" and "15".
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("purchase_order_id=? AND attachment_id=?", new String[]{String.valueOf(purchase_order_id), String.valueOf(id)})
                .build());
        return operations;
    }
}
