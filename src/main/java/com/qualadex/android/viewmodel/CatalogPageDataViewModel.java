/*
 * Loads the data shown next to one catalog page: call setCatalogPageAsset before doWork, which
 * attaches marquee assets to that page object and then follows its purchase order id to the
 * matching receipt, add-ons and extensions. Results are returned in a CatalogPageData holder that
 * is Parcelable, so its fields are written and read back in one fixed order. A missing page or a
 * missing purchase order gives a holder with empty lists and no receipt instead of null.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;

import java.util.ArrayList;

/**
 * Loads catalog page data
 */
public class CatalogPageDataViewModel extends BaseViewModel<CatalogPageDataViewModel.CatalogPageData> {

    /**
     * Page whose data doWork loads. doWork also sets marquee assets on this object, so the
     * caller's instance is changed in place.
     */
    private CatalogPageAsset mCatalogPageAsset;

    public void setCatalogPageAsset(CatalogPageAsset catalogPageAsset) {
        mCatalogPageAsset = catalogPageAsset;
    }

    @Override
    public CatalogPageData doWork(@NonNull Context context) {
        Debug.v();

        CatalogPageData catalogPageData = new CatalogPageData();

        Debug.v("mCatalogPageAsset: %s", mCatalogPageAsset);
        // With no page there is nothing to follow. The caller gets a holder with empty add-on and
        // extension lists and a null receipt, not null.
        if (mCatalogPageAsset == null) {
            return catalogPageData;
        }

        // Get catalog page marquee assets
        mCatalogPageAsset.setMarqueeAssets(AssetHelper.loadCatalogPageMarqueeAssets(context, mCatalogPageAsset.getId()));

        // Get purchase order from catalog page
        BaseAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrder(context.getContentResolver(), mCatalogPageAsset.getPurchaseOrderId());
        Debug.v("purchaseOrderAsset: %s", purchaseOrderAsset);
        // With no purchase order there is no receipt, add-on or extension to look up. The marquee
        // assets set above stay on the page.
        if (purchaseOrderAsset == null) {
            return catalogPageData;
        }

        // Get purchase receipt from purchase order
        PurchaseReceiptAsset purchaseReceiptAsset = AssetHelper.loadPurchaseReceiptCatalog(context, purchaseOrderAsset.getId(), false);
        Debug.v("purchaseReceiptAsset: %s", purchaseReceiptAsset);
        // The receipt may be null and is stored as is, so consumers must check it.
        catalogPageData.purchaseReceiptAsset = purchaseReceiptAsset;

        // Get add-ons for purchase order
        catalogPageData.addOns = AssetHelper.loadPurchaseOrderCatalogs(context, "Add On", purchaseOrderAsset.getId());

        // Get extensions for purchase order
        catalogPageData.extensions = AssetHelper.loadPurchaseOrderCatalogs(context, "Extension", purchaseOrderAsset.getId());

        // The add-on and extension lists are loaded separately, filtered by the catalog type
        // strings "Add On" and "Extension" for the same purchase order id.
        Debug.v("addOns: %s", catalogPageData.addOns);
        Debug.v("extensions: %s", catalogPageData.extensions);

        return catalogPageData;
    }

    /**
     * Result holder. The no-argument constructor starts both lists empty so consumers can iterate
     * them without null checks. The Parcel constructor instead keeps whatever createTypedArrayList
     * returns.
     */
    public static class CatalogPageData implements Parcelable {

        public PurchaseReceiptAsset purchaseReceiptAsset;
        public ArrayList<PurchaseOrderAsset> addOns;
        public ArrayList<PurchaseOrderAsset> extensions;

        public CatalogPageData() {
            addOns = new ArrayList<>();
            extensions = new ArrayList<>();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (receipt, then add-ons, then extensions) must match the read order
            // in CatalogPageData(Parcel). Changing one without the other would misread the parcel.
            dest.writeParcelable(purchaseReceiptAsset, flags);
            dest.writeTypedList(addOns);
            dest.writeTypedList(extensions);
        }

        public CatalogPageData(Parcel in) {
            // The PurchaseReceiptAsset class loader lets readParcelable find that type's CREATOR.
            purchaseReceiptAsset = in.readParcelable(PurchaseReceiptAsset.class.getClassLoader());
            addOns = in.createTypedArrayList(PurchaseOrderAsset.CREATOR);
            extensions = in.createTypedArrayList(PurchaseOrderAsset.CREATOR);
        }

        public static final Creator<CatalogPageData> CREATOR = new Creator<CatalogPageData>() {
            @Override
            public CatalogPageData createFromParcel(Parcel in) {
                return new CatalogPageData(in);
            }

            @Override
            public CatalogPageData[] newArray(int size) {
                return new CatalogPageData[size];
            }
        };
    }
}
