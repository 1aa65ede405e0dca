/*
 * Represents the link between a purchase order and an app dashboard as one row of two columns. The
 * insert comes from Purchasable, which uses getContentValues and getDatabaseUri here. The delete
 * selects the row by the same two columns, using the same sync-adapter URI.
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
 * The Api annotation gives the "purchasables" path, the parameter purchasable=app_dashboard and
 * deltas set to false. The parcelled form and equality come entirely from Purchasable and
 * BaseAsset.
 */
@Api(path = "purchasables", params = "purchasable=app_dashboard", deltas = false)
public class PurchasableAppDashboard extends Purchasable {

    ///////////////////////////////////////////////////////////////////////////
    // Creator
    ///////////////////////////////////////////////////////////////////////////

    public static final Parcelable.Creator<PurchasableAppDashboard> CREATOR = new Parcelable.Creator<PurchasableAppDashboard>() {
        @Override
        public PurchasableAppDashboard createFromParcel(Parcel in) {
            return new PurchasableAppDashboard(in);
        }

        @Override
        public PurchasableAppDashboard[] newArray(int size) {
            return new PurchasableAppDashboard[size];
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public PurchasableAppDashboard() {
        super();
    }

    /**
     * Private because instances are rebuilt from a Parcel only through CREATOR; all reading
     * happens in the superclasses.
     */
    private PurchasableAppDashboard(Parcel in) {
        super(in);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parcelable
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds no fields, so the parcelled form is exactly what the superclasses write.
        super.writeToParcel(dest, flags);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Database
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public ContentValues getContentValues() {
        // Starts from an empty ContentValues instead of the superclass's, so the row holds only
        // these two columns.
        ContentValues contentValues = new ContentValues();
        contentValues.put("purchase_order_id", purchase_order_id);
        // The inherited id fills the app_dashboard_id column of the link row.
        contentValues.put("app_dashboard_id", id);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        // The inherited insert uses this URI too, so inserts and deletes target the same table.
        return DatabaseContract.PurchaseOrdersAppDashboards.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Binds the two ids as strings to the placeholders. With purchase_order_id 7 and id 42,
        // the arguments are "7" and "42", matching the pair the insert wrote.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("purchase_order_id=? AND app_dashboard_id=?", new String[]{String.valueOf(purchase_order_id), String.valueOf(id)})
                .build());
        return operations;
    }
}
