/*
 * Builds the data for an upgrade banner widget: doWork converts the config of the widget given to
 * setDashboardWidgetAsset into a WidgetUpgradeConfig, copies its texts, and then decides
 * displayBanner. That decision uses the active user, the configured purchase order, the user's
 * catalog page for that order and the user's upgrade status. An icon URL is loaded only when the
 * banner is shown, so setDashboardWidgetAsset has to be called before doWork for any content to
 * appear.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.WidgetUpgradeConfig;

import java.util.Objects;

/**
 * Handles data generation for FragmentWidgetUpgrade
 */
public class WidgetUpgradeViewModel extends BaseViewModel<WidgetUpgradeViewModel.BuyWidgetData> {

    /**
     * Widget whose config doWork converts; if it is unset, getConfig fails inside doWork's try
     * block and doWork returns a default BuyWidgetData with the banner hidden.
     */
    private DashboardWidgetAsset mDashboardWidgetAsset;

    /**
     * Shows the banner for every upgrade status except NO_UPGRADE_AVAILABLE and
     * NOT_UPGRADEABLE_APP; a null status also yields true, because the constants' equals returns
     * false for null.
     */
    private boolean displayBannerForBaseSubscription(@NonNull final Context context) {
        Debug.v();

        final UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(context);
        Debug.v("status: %s", upgradeStatus.status);

        return !UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE.equals(upgradeStatus.status) &&
                !UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP.equals(upgradeStatus.status);
    }

    /**
     * Decides the banner from the catalog page's paid receipt expiry, except for users of the
     * tiered subscription classification, who get the base subscription rule instead.
     */
    private boolean displayBannerForCatalog(
            @NonNull final Context context,
            @NonNull final UserAsset userAsset,
            @NonNull final CatalogPageAsset catalogPageAsset) {
        Debug.v();

        final String productVarIdRoadmapFirst = context.getString(R.string.tiered_subscription_classification_id);
        // The product var defaults to 0 when absent, and the > 0 check below then turns the tiered
        // branch off.
        final int classificationIdRoadmapFirst = AssetHelper.loadProductVar(context, productVarIdRoadmapFirst, 0);
        if (classificationIdRoadmapFirst > 0 &&
                userAsset.getClassificationId() == classificationIdRoadmapFirst) {
            // users of the tiered subscription classification are checked against the base subscription
            return displayBannerForBaseSubscription(context);
        }

        // The expiry is a boxed value, so null (never paid) must be handled before the comparisons
        // below unbox it; null shows the banner and 0 hides it.
        if (catalogPageAsset.getPurchaseReceiptExpiresAtPaid() == null) {
            return true;
        }
        if (catalogPageAsset.getPurchaseReceiptExpiresAtPaid() == 0) {
            return false;
        }
        // Treated as epoch milliseconds: for example, an expiry of 1000 with the current time far
        // above it gives true, and an expiry equal to now also counts as expired.
        return catalogPageAsset.getPurchaseReceiptExpiresAtPaid() <= System.currentTimeMillis();
    }

    public void setDashboardWidgetAsset(final DashboardWidgetAsset dashboardWidgetAsset) {
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    @Override
    public BuyWidgetData doWork(@NonNull final Context context) {
        final BuyWidgetData buyWidgetData = new BuyWidgetData();

        // Any exception during conversion, including a missing widget asset, is only logged and
        // leaves the config null.
        WidgetUpgradeConfig widgetUpgradeConfig = null;
        try {
            widgetUpgradeConfig = AssetFactory.createAssetFromResponse(
                    WidgetUpgradeConfig.class,
                    mDashboardWidgetAsset.getConfig());
        } catch (final Exception e) {
            Debug.w(e);
        }

        Debug.v("widgetUpgradeConfig: %s", widgetUpgradeConfig);

        // Without a config the result keeps its defaults: banner hidden, texts, order and icon URL
        // null.
        if (widgetUpgradeConfig == null) {
            Debug.v("buyWidgetData: %s", buyWidgetData);
            return buyWidgetData;
        }

        buyWidgetData.title = widgetUpgradeConfig.title;
        buyWidgetData.description = widgetUpgradeConfig.description;
        buyWidgetData.buttonText = widgetUpgradeConfig.button_text;

        // When no user loads, displayBanner stays false, which also skips the icon lookup further
        // down.
        final UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        if (userAsset != null) {
            // Only a positive purchase_order_id refers to an order; zero or below falls back to
            // the upgrade status check.
            if (widgetUpgradeConfig.purchase_order_id > 0) {
                final PurchaseOrderAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrder(
                        context.getContentResolver(),
                        widgetUpgradeConfig.purchase_order_id);
                // The order is stored even when it is null and whatever the banner decision turns
                // out to be.
                buyWidgetData.purchaseOrderAsset = purchaseOrderAsset;
                Debug.v("purchaseOrderAsset: %s", purchaseOrderAsset);
                if (purchaseOrderAsset != null) {
                    // The catalog page is looked up per order and per user, so another user's
                    // purchase does not affect this one.
                    final CatalogPageAsset catalogPageAsset = AssetHelper.loadCatalogPageAssetByPurchaseOrder(
                            context,
                            purchaseOrderAsset.getId(),
                            userAsset.getId());
                    Debug.v("catalogPageAsset: %s", catalogPageAsset);
                    if (catalogPageAsset != null) {
                        // Display banner if catalogPage exists and it is expired.
                        buyWidgetData.displayBanner = displayBannerForCatalog(
                                context,
                                userAsset,
                                catalogPageAsset);
                    } else {
                        // Display banner based on base subscription.
                        buyWidgetData.displayBanner = displayBannerForBaseSubscription(context);
                    }
                } else {
                    // Display banner based on base subscription.
                    buyWidgetData.displayBanner = displayBannerForBaseSubscription(context);
                }
            } else {
                // Display banner based on base subscription.
                buyWidgetData.displayBanner = displayBannerForBaseSubscription(context);
            }
        }

        // The icon loads only for a shown banner with a positive attachment id; in every other
        // case iconUrl stays null.
        if (buyWidgetData.displayBanner &&
                widgetUpgradeConfig.icon_attachment_id > 0) {
            final AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(
                    context,
                    widgetUpgradeConfig.icon_attachment_id);
            Debug.v("attachmentAsset: %s", attachmentAsset);
            if (attachmentAsset != null) {
                buyWidgetData.iconUrl = attachmentAsset.getSmallPreservedRatioUrl();
            }
        }

        Debug.v("buyWidgetData: %s", buyWidgetData);
        return buyWidgetData;
    }

    public static class BuyWidgetData {
        public boolean displayBanner;

        @Nullable
        public PurchaseOrderAsset purchaseOrderAsset;

        @Nullable
        public String iconUrl;

        @Nullable
        public String title;

        @Nullable
        public String description;

        @Nullable
        public String buttonText;

        /**
         * Compares all six fields, and hashCode below hashes the same six fields so the two stay
         * consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final BuyWidgetData that = (BuyWidgetData) o;
            return displayBanner == that.displayBanner &&
                    Objects.equals(purchaseOrderAsset, that.purchaseOrderAsset) &&
                    Objects.equals(iconUrl, that.iconUrl) &&
                    Objects.equals(title, that.title) &&
                    Objects.equals(description, that.description) &&
                    Objects.equals(buttonText, that.buttonText);
        }

        @Override
        public int hashCode() {
            return Objects.hash(displayBanner, purchaseOrderAsset, iconUrl, title, description, buttonText);
        }

        @NonNull
        @Override
        public String toString() {
            return "BuyWidgetData{" +
                    "displayBanner=" + displayBanner +
                    ", purchaseOrderAsset=" + purchaseOrderAsset +
                    ", iconUrl='" + iconUrl + '\'' +
                    ", title='" + title + '\'' +
                    ", description='" + description + '\'' +
                    ", buttonText='" + buttonText + '\'' +
                    '}';
        }
    }
}
