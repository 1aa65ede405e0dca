/*
 * Builds and caches a snapshot of what the active user holds and can buy, once per process. Held
 * orders give the bought features, the attachment ids and the add-on catalog. The app's
 * upgrade-screen orders, minus those held without trial, give what is still for sale, and ended
 * receipts of orders no longer held give the expired list. getPurchaseData builds the snapshot on
 * first use. A content observer on receipts, orders and the user table drops it so the next call
 * rebuilds it, and recreateNow rebuilds it at once. sortCategoryInfos reads the singleton's
 * context, so getInstance must have run before it.
 */
package com.qualadex.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.App;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.Feature;
import com.qualadex.android.model.ParentCategoryInfo;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseOrderTypeAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * What the active user owns and can buy, read from the user's purchase receipts and kept until
 * the receipts, orders or user change (or recreateNow is called).
 * Features: the four features of {@link Feature} come with any paid top-level order held
 * without trial; free and trial users have none.
 */
public class PurchaseOrderHelper {

    private static PurchaseOrderHelper sInstance;

    private final Context mContext;
    /**
     * The observer clears this on the main thread and builders on any thread write it, so volatile
     * makes a cleared or new snapshot visible everywhere. Null means the next getPurchaseData call
     * rebuilds.
     */
    @Nullable
    private volatile Data mData;

    /**
     * The active user's purchase data.
     */
    public static class Data {
        /** Feature names ({@link Feature}) the user has bought. */
        public HashSet<String> purchasedFeatures = new HashSet<>();
        /** The held top-level order whose add-ons make the catalog, null when it has none. */
        public BaseAsset catalogAsset;
        /** The add-on orders of the catalog. */
        public List<PurchaseOrderAsset> catalogPurchaseOrderAssets = new ArrayList<>();
        /** The app's paid orders the user can still buy, in their order. */
        public ArrayList<PurchaseOrderAsset> availableOrderAssets = new ArrayList<>();
        /** The app's purchase order type. */
        public String purchaseOrderTypeName;
        /** Orders the user had receipts of that have all ended. */
        public List<PurchaseOrderAsset> expiredPurchaseOrderAssets = new ArrayList<>();
        /** Attachments of the orders the user holds. */
        public HashSet<Integer> purchasedAttachmentsIds = new HashSet<>();
    }

    public static synchronized PurchaseOrderHelper getInstance(@NonNull Context context) {
        if (sInstance == null) {
            // The application context is kept so the process-wide instance does not hold on to an
            // activity; the given context is used only when it has none.
            sInstance = new PurchaseOrderHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    private PurchaseOrderHelper(@NonNull Context context) {
        mContext = context;
        // One observer serves all three tables, and the main-looper Handler runs onChange on the
        // main thread. Clearing instead of rebuilding defers the database reads to the next
        // getPurchaseData call.
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                mData = null;
            }
        };
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.registerContentObserver(DatabaseContract.PurchaseReceipts.CONTENT_URI, true, observer);
        contentResolver.registerContentObserver(DatabaseContract.PurchaseOrders.CONTENT_URI, true, observer);
        contentResolver.registerContentObserver(DatabaseContract.User.CONTENT_URI, true, observer);
    }

    /**
     * Reads the purchase data again now.
     */
    public void recreateNow() {
        mData = createData();
    }

    @NonNull
    public Data getPurchaseData() {
        // The field is read once into a local, so a clear by the observer between the check and
        // the return cannot make this return null. Two threads arriving together may each build;
        // either snapshot is complete.
        Data data = mData;
        if (data == null) {
            data = createData();
            mData = data;
        }
        return data;
    }

    @NonNull
    private Data createData() {
        Debug.v();
        ContentResolver contentResolver = mContext.getContentResolver();
        Data data = new Data();
        data.purchaseOrderTypeName = App.getInstance(mContext).getPurchaseOrderTypeName();
        UserAsset userAsset = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));

        // ownedIds holds every held order, trial included, and keeps held orders out of the
        // expired list. ownedWithoutTrialIds holds only fully bought ones and keeps them out of
        // the orders for sale, so an order held on trial is still offered.
        HashSet<Integer> ownedIds = new HashSet<>();
        HashSet<Integer> ownedWithoutTrialIds = new HashSet<>();
        for (PurchaseOrderAsset purchaseOrderAsset : AssetHelper.loadPurchaseOrdersOwned(contentResolver, userAsset, null,
                true, true, true, false, false)) {
            boolean trial = purchaseOrderAsset.getPurchaseReceipt().isTrialMode();
            ownedIds.add(purchaseOrderAsset.getId());
            if (!trial) {
                ownedWithoutTrialIds.add(purchaseOrderAsset.getId());
            }
            // Attachments count for trial and free orders too.
            if (purchaseOrderAsset.getAttachmentIds() != null) {
                for (int attachmentId : purchaseOrderAsset.getAttachmentIds()) {
                    data.purchasedAttachmentsIds.add(attachmentId);
                }
            }
            if (purchaseOrderAsset.getParentId() == 0) {
                if (!trial && !purchaseOrderAsset.isFree()) {
                    data.purchasedFeatures.addAll(Arrays.asList(Feature.PROGRESS, Feature.CUSTOM_QUIZZES,
                            Feature.POSSIBLITY_OF_PASSING, Feature.ADVANCED_FLASHCARD_STATS));
                }
                // The first top-level order in load order that has add-ons becomes the catalog,
                // trial or free ones included. When none has add-ons, catalogAsset stays null and
                // the add-on list stays empty.
                if (data.catalogAsset == null) {
                    ArrayList<PurchaseOrderAsset> addOns = AssetHelper.loadPurchaseOrderCatalogs(mContext,
                            PurchaseOrderTypeAsset.ADD_ON, purchaseOrderAsset.getId());
                    if (!addOns.isEmpty()) {
                        data.catalogAsset = purchaseOrderAsset;
                        data.catalogPurchaseOrderAssets = addOns;
                    }
                }
            }
        }

        // Without an order type name no orders are listed for sale.
        if (data.purchaseOrderTypeName != null) {
            for (PurchaseOrderAsset purchaseOrderAsset : AssetHelper.loadPurchaseOrdersUpgradeScreen(contentResolver, data.purchaseOrderTypeName)) {
                if (!ownedWithoutTrialIds.contains(purchaseOrderAsset.getId())) {
                    data.availableOrderAssets.add(purchaseOrderAsset);
                }
            }
        }

        if (userAsset != null) {
            HashSet<Integer> expiredIds = new HashSet<>();
            long now = System.currentTimeMillis();
            for (PurchaseReceiptAsset purchaseReceiptAsset : AssetHelper.loadPurchaseReceipts(contentResolver, userAsset, false)) {
                int purchaseOrderId = purchaseReceiptAsset.getPurchaseOrderId();
                // An expiresAt of 0 means no end. Because && stops early, expiredIds.add runs only
                // for ended receipts of orders not held now, and it returns false for an order
                // already seen, so each order appears once with the first ended receipt met.
                // Example: two ended receipts for unheld order 5 load order 5 once, with the first
                // receipt. An id whose order fails to load stays in expiredIds and is not tried
                // again.
                if (purchaseReceiptAsset.getExpiresAt() != 0 && purchaseReceiptAsset.getExpiresAt() <= now
                        && !ownedIds.contains(purchaseOrderId) && expiredIds.add(purchaseOrderId)) {
                    PurchaseOrderAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrder(contentResolver, purchaseOrderId);
                    if (purchaseOrderAsset != null) {
                        // The ended receipt is set on the loaded order so callers can read its end
                        // time from it.
                        purchaseOrderAsset.setPurchaseReceipt(purchaseReceiptAsset);
                        data.expiredPurchaseOrderAssets.add(purchaseOrderAsset);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Sorts in place so owned (free or purchased) categories come before locked ones, keeping
     * their order within each group; ownership is the one the categories were read with for the
     * user of the purchase data. Without grouping, parent entries are dropped; recursive also
     * sorts the subcategories (one level, without grouping).
     */
    public static void sortCategoryInfos(@NonNull ArrayList<CategoryInfo> categoryInfos, @NonNull Data data,
                                         boolean sortedGrouped, boolean sortedRecursive) {
        Context context = sInstance.mContext;
        ArrayList<CategoryInfo> owned = new ArrayList<>();
        ArrayList<CategoryInfo> locked = new ArrayList<>();
        // Relative order within each group is kept: [A locked, B free, C purchased, D locked]
        // becomes [B, C, A, D]. Parent entries skipped here are dropped before the recursion, so
        // their subcategories are not sorted.
        for (CategoryInfo categoryInfo : categoryInfos) {
            if (!sortedGrouped && categoryInfo instanceof ParentCategoryInfo) {
                continue;
            }
            if (categoryInfo.isPurchaseOrderFree(context) || categoryInfo.isPurchaseOrderPremiumPurchased()) {
                owned.add(categoryInfo);
            } else {
                locked.add(categoryInfo);
            }
            if (sortedRecursive) {
                // Grouping and recursion are off for the subcategories, so parent entries among
                // them are dropped and the descent stops after one level.
                sortCategoryInfos(categoryInfo.subcategoryInfos, data, false, false);
            }
        }
        // The list is refilled in place so callers holding the same list see the new order.
        categoryInfos.clear();
        categoryInfos.addAll(owned);
        categoryInfos.addAll(locked);
    }
}
