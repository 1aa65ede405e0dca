/*
 * Represents the link between a purchase order and a navigation item as a two-column row. The
 * insert comes from Purchasable, using getContentValues and getDatabaseUri here. The delete
 * selects on the same two columns through the same sync-adapter URI, so a link is removed by the
 * values it was inserted with.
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
 * The Api annotation gives the "purchasables" path, the parameter purchasable=navigation_item and
 * deltas set to false. State, parcelling and equality come from Purchasable and BaseAsset.
 */
@Api(path = "purchasables", params = "purchasable=navigation_item", deltas = false)
public class PurchasableNavigationItem extends Purchasable {

    ///////////////////////////////////////////////////////////////////////////
    // Creator
    ///////////////////////////////////////////////////////////////////////////

    public static final Parcelable.Creator<PurchasableNavigationItem> CREATOR = new Parcelable.Creator<PurchasableNavigationItem>() {
        @Override
        public PurchasableNavigationItem createFromParcel(Parcel in) {
            return new PurchasableNavigationItem(in);
        }

        @Override
        public PurchasableNavigationItem[] newArray(int size) {
            return new PurchasableNavigationItem[size];
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public PurchasableNavigationItem() {
        super();
    }

    /**
     * Private because instances are rebuilt from a Parcel only through CREATOR; all reading
     * happens in the superclasses.
     */
    private PurchasableNavigationItem(Parcel in) {
        super(in);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parcelable
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This class has no fields, so the Parcel layout is entirely the superclasses' and this
        // only delegates.
        super.writeToParcel(dest, flags);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Database
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public ContentValues getContentValues() {
        // Starts from an empty ContentValues, not the superclass's, so only these two columns are
        // written.
        ContentValues contentValues = new ContentValues();
        contentValues.put("purchase_order_id", purchase_order_id);
        // The inherited id is written to the navigation_item_id column.
        contentValues.put("navigation_item_id", id);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        // The inherited insert uses this URI as well, so inserts and deletes target one table.
        return DatabaseContract.PurchaseOrdersNavigationItems.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The ids are bound as strings. With purchase_order_id 5 and id 11, the arguments are "5"
        // and "11", the same pair the insert stored.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("purchase_order_id=? AND navigation_item_id=?", new String[]{String.valueOf(purchase_order_id), String.valueOf(id)})
                .build());
        return operations;
    }
}
