/*
 * Drives in-app purchases of upgrade plans through the Play Billing client. onCreate builds and
 * connects the client and sets the activity result to cancelled. Once setup succeeds,
 * getProductInfos queries product details for mPurchaseOrderAssets, attaches each result to its
 * purchase order and posts onPurchaseInfoReady to the subclass. A buy click launches the billing
 * flow, and the outcome returns through onPurchasesUpdated. That method processes valid purchases,
 * sets the result to OK, refreshes user and receipt data in the background and then resets the
 * activity. Lost connections are retried at most twice per fragment, and the client is closed in
 * onDestroy.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Callback;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.LoadingDialogFragment;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.sync.SyncUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclasses supply the purchase type name used by every product and purchase query, and are told
 * through onPurchaseInfoReady when product details have been requested.
 */
@SuppressWarnings("Convert2Lambda")
public abstract class BaseUpgradeFragment extends BaseFragment implements BillingClientStateListener,
        PurchasesUpdatedListener {
    // -----------------------------------------------------------------
    // ----                   PUBLIC VARIABLES                      ----
    // -----------------------------------------------------------------

    public static final String ARGS_PURCHASE_ORDER = "args_purchase_order";

    // -----------------------------------------------------------------
    // ----                  PRIVATE VARIABLES                      ----
    // -----------------------------------------------------------------

    static final String ARGS_ACTIVE_PURCHASE_ORDER = "args_active_purchase_order";

    /**
     * Created and connected in onCreate and closed in onDestroy; every billing call in this class
     * goes through it.
     */
    BillingClient mBillingClient;
    /**
     * Purchase orders to price. getProductInfos does nothing while this list is empty, and each
     * order receives the product details whose id matches its Google product id.
     */
    ArrayList<PurchaseOrderAsset> mPurchaseOrderAssets = new ArrayList<>();

    /**
     * Counts reconnection attempts from both the disconnect handler and the purchase retry. It is
     * never reset, so the client reconnects at most twice per fragment instance.
     */
    private int mReconnectCount = 0;

    /**
     * Type name passed to PurchaseHelper when building product-detail and purchase queries.
     */
    public abstract String getPurchaseOrderTypeName();

    /**
     * Starts the purchase flow of the given fragment.
     */
    public static void launchPurchaseFlow(final BaseUpgradeFragment fragment, final Activity activity,
                                              PurchaseOrderAsset purchaseOrderAsset,
                                              PurchaseOrderAsset oldPurchaseOrder, boolean retryPurchase) {
        // Used by the retry listener in purchaseItem to restart the flow with retryPurchase false,
        // so a second failure does not reconnect again.
        fragment.purchaseItem(activity, purchaseOrderAsset, oldPurchaseOrder, retryPurchase);
    }

    /**
     * Shared end of both success paths in onPurchasesUpdated. It logs the purchase, marks the
     * activity result OK and shows a verifying dialog. It then refreshes data on a worker thread
     * and finally resets the activity through the callback.
     */
    private void onPurchaseCompleted(@NonNull HashMap<String, String> analyticsProperties) {
        Debug.v();
        Analytics.trackEvent(mContext.getString(R.string.event_billing_service_purchase_response), analyticsProperties);
        if (null != mContext) {
            setResults(Activity.RESULT_OK);

            LoadingDialogFragment loadingFragment = LoadingDialogFragment.newInstance(
                    mContext.getString(R.string.verifying_purchase));
            loadingFragment.show(mContext);

            Callback callback = new Callback() {
                @Override
                public void onCompleted(final boolean success) {
                    Debug.v();
                    // The dialog is dismissed and the activity reset only while the activity is
                    // not finishing, since the refresh can end after the user has left.
                    if(!((Activity)mContext).isFinishing()) {
                        loadingFragment.cancel();
                        UserUtils.resetActivity(mContext);
                    }
                }
            };

            // A new single-thread executor is made for each completed purchase; the task shuts it
            // down itself once it is done.
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(() -> {
                Debug.v("Updating user and receipt data from api");
                try {
                    // When no user can be loaded, nothing is downloaded, but the callback still
                    // runs below.
                    final UserAsset userAsset = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));

                    if (userAsset != null) {
                        // Wait before downloading the updated user and receipt states
                        Thread.sleep(3000);
                        // User state is downloaded first and receipts second, one after the other
                        // on the worker thread.
                        SyncUtils.downloadStates(mContext, userAsset, UserAsset.class);
                        SyncUtils.downloadStates(mContext, userAsset, PurchaseReceiptAsset.class);
                    }
                } catch (Exception e) {
                    // Failures are ignored; the activity is reset either way
                }

                // The callback touches the dialog and the activity, so it is posted through
                // mHandler instead of running on the worker thread. It runs whether or not the
                // downloads succeeded.
                mHandler.post(() -> callback.onCompleted(true));

                executorService.shutdown();
            });
        }
    }

    private void purchaseItem(@NonNull final Activity activity, @NonNull PurchaseOrderAsset purchaseOrderAsset,
                              @Nullable PurchaseOrderAsset oldPurchaseOrder, boolean retryPurchase) {
        // The order must already carry product details from getProductInfos. Without details, a
        // product id and a product type, the method returns without launching or tracking
        // anything.
        final ProductDetails productDetails = purchaseOrderAsset.getProductDetails();

        Debug.v("productDetails: %s, purchaseOrderAsset: %s", productDetails, purchaseOrderAsset);
        if (null != productDetails && !TextUtils.isEmpty(productDetails.getProductId())
                && !TextUtils.isEmpty(productDetails.getProductType())) {
            BillingFlowParams.ProductDetailsParams productDetailsParams =
                    PurchaseHelper.buildProductDetailsParams(productDetails);

            BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams =
                    PurchaseHelper.buildSubscriptionUpdateParams(oldPurchaseOrder);

            // Changing plans needs update params built from the old order. When they cannot be
            // built, a toast says so and no flow is launched.
            if (oldPurchaseOrder != null && subscriptionUpdateParams == null) {
                Debug.v("Unable to change subscription. Missing old subscription data");
                Toast.makeText(mContext, R.string.cannot_modify_subscription, Toast.LENGTH_LONG).show();
                return;
            }

            BillingFlowParams billingFlowParams =
                    PurchaseHelper.buildBillingFlowParams(productDetailsParams, subscriptionUpdateParams);

            // A null from buildBillingFlowParams also ends the method without tracking.
            if (null != billingFlowParams) {
                final BillingResult responseCode = mBillingClient.launchBillingFlow(activity, billingFlowParams);

                Debug.v("Launch billing response: %d", responseCode.getResponseCode());

                // OK needs no work here because the purchase result arrives later in
                // onPurchasesUpdated. An already-owned item resets the activity through UserUtils.
                switch (responseCode.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        Debug.v("Attempted to purchase owned item. Resetting activity...");
                        UserUtils.resetActivity(activity);
                        break;
                    // Retrying relaunches the same purchase once, with retryPurchase false, only
                    // after setup returns OK. A failed setup, or a reconnect budget already spent
                    // in reconnectClient, ends the attempt.
                    case -1: {
                        // Reconnect and try the purchase once more
                        if (retryPurchase) {
                            reconnectClient(new BillingClientStateListener() {
                                @Override
                                public void onBillingServiceDisconnected() {
                                }

                                @Override
                                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        launchPurchaseFlow(BaseUpgradeFragment.this, activity, purchaseOrderAsset, oldPurchaseOrder, false);
                                    }
                                }
                            });
                        }
                    } break;
                }

                // Every launched flow is tracked with its response code and product id, whatever
                // the switch did.
                HashMap<String, String> analyticsProperties = new HashMap<>();
                analyticsProperties.put(mContext.getString(R.string.property_billing_service_purchase_response_code),
                        String.valueOf(responseCode.getResponseCode()));
                analyticsProperties.put(mContext.getString(R.string.property_product_id), productDetails.getProductId());
                Analytics.trackEvent(mContext.getString(R.string.event_billing_service_launch_purchase_flow_response),
                        analyticsProperties);
            }
        }
    }

    private void reconnectClient(@NonNull BillingClientStateListener listener) {
        // Once the count reaches 2, further calls do nothing and the listener is never called.
        if (mReconnectCount < 2) {
            mBillingClient.startConnection(listener);
            mReconnectCount++;
        }
    }

    private void setResults(final int results) {
        Debug.v("results: %d", results);
        final Activity activity = (Activity)mContext;
        // The activity's own intent is returned as the result data.
        activity.setResult(results, activity.getIntent());
    }

    public void getProductInfos() {
        Debug.v("purchaseOrders: %s", mPurchaseOrderAssets);
        // An empty order list or a null query skips the request, and then onPurchaseInfoReady is
        // not called.
        if (mPurchaseOrderAssets.size() != 0) {
            QueryProductDetailsParams queryProductDetailsParams =
                PurchaseHelper.buildQueryProductDetailsParams(mPurchaseOrderAssets, getPurchaseOrderTypeName());

            if (queryProductDetailsParams != null) {
                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    (billingResult, skuDetails) -> {
                        final int responseCode = billingResult.getResponseCode();

                        Debug.v("Response code: %d", responseCode);
                        final StringBuilder rawBillingData = new StringBuilder();

                        // Details are attached only on OK. Each details entry goes to the first
                        // order whose Google product id is equal; orders without a match keep
                        // their previous details.
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            for (ProductDetails details : skuDetails) {
                                rawBillingData.append(details.toString());
                                rawBillingData.append("; ");

                                // Attach the product details to the matching purchase order
                                for (PurchaseOrderAsset purchaseOrderAsset : mPurchaseOrderAssets) {
                                    if (details.getProductId().equals(purchaseOrderAsset.getGoogleProductId())) {
                                        purchaseOrderAsset.setProductDetails(details);
                                        break;
                                    }
                                }
                            }
                        }

                        // Always report the raw results
                        rawBillingData.append("Response code: ").append(responseCode);
                        HashMap<String, String> analyticsProperties = new HashMap<>();
                        // The raw data is the details strings joined by "; " and ending in the
                        // response code, so two products A and B give "A; B; Response code: 0".
                        analyticsProperties.put(mContext.getString(R.string.property_billing_raw_data), rawBillingData.toString());
                        Analytics.trackEvent(mContext.getString(R.string.event_billing_service_info_response), analyticsProperties);

                        // onPurchaseInfoReady is posted for every response, failures included, so
                        // some orders may still have no product details when it runs.
                        mHandler.post(this::onPurchaseInfoReady);
                    });
            }
        }
    }

    public abstract void onPurchaseInfoReady();

    // -----------------------------------------------------------------
    // ----           BillingClientStateListener METHODS           ----
    // -----------------------------------------------------------------

    @Override
    public void onBillingServiceDisconnected() {
        // Each disconnect uses one of the two reconnects. The fragment itself receives the setup
        // result, which starts another product query.
        reconnectClient(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Product details are requested only after a successful setup, so this also refreshes
        // prices after a reconnect.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            getProductInfos();
        }
    }

    public void onBuyButtonClick(@NonNull PurchaseOrderAsset purchaseOrderAsset) {
        Debug.v("purchaseOrderAsset: %s", purchaseOrderAsset);
        // A plain buy passes no old order, so no subscription change is built.
        onBuyButtonClick(purchaseOrderAsset, null);
    }

    @Override
    public void onClick(View v) {
        Debug.v(v.getId());
        // Both close buttons go through the back dispatcher, so closing behaves like a back press.
        if (v.getId() == R.id.btn_close || v.getId() == R.id.nrn_btn) {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // The fragment is also the purchases listener, so every purchase result lands in
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mContext).enablePendingPurchases().setListener(this).build();
        mBillingClient.startConnection(this);
        mTitle = mNavigationItemAsset.getName();

        // Default result is RESULT_CANCELED, it's up to this fragment to update the result
        setResults(Activity.RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ending the connection here pairs with startConnection in onCreate.
        mBillingClient.endConnection();
    }

    // -----------------------------------------------------------------
    // ----              PurchasesUpdatedListener METHODS                  ----
    // -----------------------------------------------------------------

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchaseList) {
        final int responseCode = billingResult.getResponseCode();
        Debug.v("responseCode: %d", responseCode);

        // The raw response is tracked first for every response code, with an empty string when the
        // list is null.
        HashMap<String, String> analyticsProperties = new HashMap<>();
        analyticsProperties.put(mContext.getString(R.string.property_billing_service_purchase_response_code),
                String.valueOf(responseCode));
        analyticsProperties.put(mContext.getString(R.string.property_billing_raw_data),
                null == purchaseList ? "" : purchaseList.toString());
        Analytics.trackEvent(mContext.getString(R.string.event_billing_service_raw_purchase_response), analyticsProperties);

        // Properties reported once a purchase completes
        HashMap<String, String> genericAnalyticsProperties = new HashMap<>();
        // The valid-purchase flag starts as false and becomes true only after a purchase is
        // processed successfully.
        genericAnalyticsProperties.put(mContext.getString(R.string.property_billing_service_valid_purchase_data),
                String.valueOf(false));
        genericAnalyticsProperties.put(mContext.getString(R.string.property_billing_service_purchase_response_code),
                String.valueOf(responseCode));
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK: {
                if (null != purchaseList) {
                    boolean success = false;
                    // The raw data, product id and order id of each purchase overwrite the earlier
                    // values, so with several purchases the last one is reported. success stays
                    // true once any purchase has been processed.
                    for (Purchase purchase : purchaseList) {
                        Debug.v("purchase: %s", purchase);
                        genericAnalyticsProperties.put(mContext.getString(R.string.property_billing_raw_data), purchase.toString());
                        genericAnalyticsProperties.put(mContext.getString(R.string.property_product_id), PurchaseHelper.getProductIdFromPurchase(purchase));
                        genericAnalyticsProperties.put(mContext.getString(R.string.property_order_id), purchase.getOrderId());
                        success |= PurchaseHelper.processPurchase(mContext, mBillingClient, purchase, mNavigationItemAsset.getExtraBundle(), false);
                        if (success) {
                            genericAnalyticsProperties.put(mContext.getString(R.string.property_billing_service_valid_purchase_data), String.valueOf(true));
                        }
                    }

                    // At least one of the purchases was valid
                    if (success) {
                        onPurchaseCompleted(genericAnalyticsProperties);
                    }
                }
            } break;
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                Debug.v("Purchase Canceled");

                // A canceled response may still hide a completed purchase, so check the recent purchases
                QueryPurchasesParams queryPurchasesParams = PurchaseHelper.buildQueryPurchasesParamsWithPurchaseType(getPurchaseOrderTypeName());

                // A null query skips the check, and nothing further is recorded for the cancel.
                if (null != queryPurchasesParams) {
                    mBillingClient.queryPurchasesAsync(queryPurchasesParams, (purchaseBillingResult, purchases) -> {
                        final int outerResponseCode = purchaseBillingResult.getResponseCode();
                        if (outerResponseCode == BillingClient.BillingResponseCode.OK) {
                            boolean success = false;
                            for (Purchase purchase : purchases) {
                                // Only purchases made in the last five minutes
                                if (System.currentTimeMillis() - purchase.getPurchaseTime() < 300000) {
                                    if (PurchaseHelper.processPurchase(mContext, mBillingClient, purchase, mNavigationItemAsset.getExtraBundle(), false)) {
                                        genericAnalyticsProperties.put(mContext.getString(R.string.property_billing_service_valid_purchase_data),
                                                String.valueOf(true));
                                        genericAnalyticsProperties.put(mContext.getString(R.string.property_product_id),
                                                PurchaseHelper.getProductIdFromPurchase(purchase));
                                        genericAnalyticsProperties.put(mContext.getString(R.string.property_order_id),
                                                purchase.getOrderId());
                                        // Marks the reported properties as recovered from the
                                        // cancel response.
                                        genericAnalyticsProperties.put(getString(R.string.property_caught_google_play_response_bug), String.valueOf(true));
                                        success = true;
                                    }
                                }
                            }

                            // At least one of the purchases was valid
                            if (success) {
                                onPurchaseCompleted(genericAnalyticsProperties);
                                // Returning here skips the interested-user flag below.
                                return;
                            }
                        }

                        // Mark the user as interested when no purchase went through
                        Debug.v("Set interested user shared pref");

                        // Reached when the query fails or no recent purchase is processed. The key
                        // ends with the active user, so user 7 gives a key ending in "_7".
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        prefs.edit()
                                .putBoolean(String.format("pref_show_preferred_po_interested_user_config_%1$s",
                                        UserHelper.getActiveUser(mContext)), true)
                                .apply();
                    });
                }

                break;
            }
        }
    }

    public void setupLegalViews() {
        Debug.v();
        // Either legal link may be missing from the layout; each one that is present opens its
        // page in a custom tab.
        final View privacyPolicyLink = mView.findViewById(R.id.privacy_policy);
        if (null != privacyPolicyLink) {
            privacyPolicyLink.setOnClickListener(v -> {
                String url = "https://company.example/privacy";
                Utils.openUrlInCustomTabs(mContext, url, mContext.getString(R.string.value_upgrade));
            });
        }
        final View eulaLink = mView.findViewById(R.id.terms_conditions);
        if (null != eulaLink) {
            eulaLink.setOnClickListener(v -> {
                String url = "https://company.example/eula";
                Utils.openUrlInCustomTabs(mContext, url, mContext.getString(R.string.value_upgrade));
            });
        }
    }

    public void trackSelectedPurchaseOrder(@NonNull PurchaseOrderAsset purchaseOrderAsset) {
        Debug.v();
        HashMap<String, String> purchaseOrderAnalyticsProperties = new HashMap<>();
        purchaseOrderAnalyticsProperties.put(getString(R.string.property_purchase_order_id),
                String.valueOf(purchaseOrderAsset.getId()));
        purchaseOrderAnalyticsProperties.put(getString(R.string.property_purchase_order_name),
                purchaseOrderAsset.getName());
        // Every non-null extra in the navigation item's bundle is added under its own key. Because
        // put replaces, an extra whose key matches the order id or name property overwrites that
        // value.
        BaseBundle bundle = mNavigationItemAsset.getExtraBundle();
        if (null != bundle) {
            for (final String key : bundle.keySet()) {
                final Object value = bundle.get(key);
                if (null != value) {
                    purchaseOrderAnalyticsProperties.put(key, value.toString());
                }
            }
        }
        Analytics.trackEvent(mContext.getString(R.string.event_selected_subscription_type),
                purchaseOrderAnalyticsProperties);
    }

    public void onBuyButtonClick(@NonNull PurchaseOrderAsset purchaseOrderAsset, @Nullable PurchaseOrderAsset oldPurchaseOrder) {
        Debug.v(purchaseOrderAsset);
        // The purchase always starts with retryPurchase true. The tracking below still runs when
        // purchaseItem returns early.
        purchaseItem(requireActivity(), purchaseOrderAsset, oldPurchaseOrder, true);

        HashMap<String, String> analyticsProperties = new HashMap<>();
        analyticsProperties.put(mContext.getString(R.string.property_purchase_order_id), String.valueOf(purchaseOrderAsset.getId()));
        Analytics.trackEvent(mContext.getString(R.string.event_started_purchase_transaction), analyticsProperties);
        Analytics.trackEvent(mContext.getString(R.string.event_upgrade_button_pressed), analyticsProperties);
    }
}
