package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;

/**
 * Purchase order types model.
 */
@Api(path = "purchase_order_types")
public class PurchaseOrderTypeAsset extends BaseAsset {

    public static final String SUBSCRIPTION = "Subscription";
    public static final String TIERED_PRICING = "Tiered Pricing";
    public static final String ADD_ON = "Add On";
    public static final String TEST_SIMULATION = "Test Simulation";
    public static final String EXTENSION = "Extension";
    public static final String UNDEFINED = "undefined";

    public static final Creator<PurchaseOrderTypeAsset> CREATOR = new Creator<PurchaseOrderTypeAsset>() {
        @Override
        public PurchaseOrderTypeAsset createFromParcel(Parcel in) {
            return new PurchaseOrderTypeAsset(in);
        }

        @Override
        public PurchaseOrderTypeAsset[] newArray(int size) {
            return new PurchaseOrderTypeAsset[size];
        }
    };

    /**
     * Returns a fresh array on each call, so callers may change it without touching the constants.
     * TEST_SIMULATION and UNDEFINED are not part of this list.
     */
    public static String[] getSupportedPurchaseOrderTypes() {
        return new String[] { TIERED_PRICING, SUBSCRIPTION, ADD_ON, EXTENSION };
    }

    // *********************************************************************************************
    // Instance Variables
    // *********************************************************************************************

    @Expose
    private String name;

    // *********************************************************************************************
    // Constructors
    // *********************************************************************************************

    public PurchaseOrderTypeAsset() {
        super();
    }

    // *********************************************************************************************
    // Instance Methods
    // *********************************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        // The delete is matched on this asset's id alone. It yields a one-element list so that
        // callers can batch it with other operations.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // The URI is marked as coming from the sync adapter before the delete is built.
        operations.add(ContentProviderOperation
                .newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{ String.valueOf(this.id)} )
                .build());

        return operations;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Inserts every column that getContentValues supplies, which means the base columns plus
        // "name".
        operations.add(ContentProviderOperation
                .newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(this.getContentValues())
                .build());

        return operations;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        // No special contents such as file descriptors, so no flags are set.
        return 0;
    }

    // *********************************************************************************************
    // PurchaseOrderTypeAsset Overrides
    // *********************************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues m = super.getContentValues();
        // The key must match the "name" column that the Cursor constructor reads back.
        m.put("name", this.name);
        return m;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.PurchaseOrderTypes.CONTENT_URI;
    }

    /**
     * Returns user-friendly string representing this {@link PurchaseOrderTypeAsset} object.
     *
     * @return String representing this {@link PurchaseOrderTypeAsset} object.
     */
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields are written first, then name. The Parcel constructor reads them back in
        // the same order.
        super.writeToParcel(dest, flags);
        dest.writeString(this.name);
    }

    // *********************************************************************************************
    // Constructors
    // *********************************************************************************************

    /**
     * Creates a new instance of {@link PurchaseOrderTypeAsset} from the {@link Cursor} provided.
     *
     * @param cursor {@link Cursor} of data to instantiate a new {@link PurchaseOrderTypeAsset}
     *               instance from.
     */
    public PurchaseOrderTypeAsset(Cursor cursor) {
        super(cursor);

        // Leaves name null when the projection has no "name" column.
        int index = cursor.getColumnIndex("name");
        if (index != -1) {
            this.name = cursor.getString(index);
        }
    }

    /**
     * Creates a new instance of {@link PurchaseOrderTypeAsset} from the {@link Parcel} provided.
     *
     * @param in {@link Parcel} to instantiate a new {@link PurchaseOrderTypeAsset} instance from.
     */
    public PurchaseOrderTypeAsset(Parcel in) {
        // Reads exactly what writeToParcel wrote: the base fields, then name.
        super(in);
        this.name = in.readString();
    }
}
