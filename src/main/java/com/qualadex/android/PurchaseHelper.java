/*
 * Bridges the Google Play Billing client and the service. Builders turn purchase orders into
 * product queries and billing flow parameters, including a prorated change from a held
 * subscription whose token is read back from its stored receipt. processPurchase checks a
 * completed store purchase against the local order and user, posts a receipt built from it, and
 * acknowledges the purchase only after the service's answer reports no rejected receipt.
 * activatePurchaseReceipt posts an activation and stores the returned receipt.
 */
package com.qualadex.android;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseOrderTypeAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Store purchases. Nothing here grants anything: a store purchase is sent to the service as a
 * purchase receipt, and only the receipts the service keeps (downloaded by the sync) give the
 * user an order. A purchase is acknowledged in the store only once the service has taken its
 * receipt.
 * Paths: POST purchase_receipts (the receipt; the answer's "rejected" counts receipts not taken),
 * POST purchase_receipts/<id>/activate.
 */
public final class PurchaseHelper {

    /**
     * Base of both service paths; requests append purchase_receipts and
     * purchase_receipts/<id>/activate to it.
     */
    private static final String API = "https://api.example/api/v3/";

    private PurchaseHelper() { }

    @NonNull
    public static QueryPurchasesParams buildQueryPurchasesParamsWithProductType(@NonNull String productType) {
        return QueryPurchasesParams.newBuilder().setProductType(productType).build();
    }

    @Nullable
    public static QueryPurchasesParams buildQueryPurchasesParamsWithPurchaseType(@Nullable String purchaseOrderTypeName) {
        // A null order type name gives no product type and so no query.
        String productType = getProductType(purchaseOrderTypeName);
        return productType == null ? null : buildQueryPurchasesParamsWithProductType(productType);
    }

    /**
     * @return The query of the orders' store products, null when none of them is sold in the store.
     */
    @Nullable
    public static QueryProductDetailsParams buildQueryProductDetailsParams(@NonNull List<PurchaseOrderAsset> purchaseOrderAssets,
                                                                         @Nullable String purchaseOrderTypeName) {
        String productType = getProductType(purchaseOrderTypeName);
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (PurchaseOrderAsset purchaseOrderAsset : purchaseOrderAssets) {
            // Orders without a store product id are skipped; with a null type name no order
            // qualifies, so the result is null.
            if (productType != null && !TextUtils.isEmpty(purchaseOrderAsset.getGoogleProductId())) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(purchaseOrderAsset.getGoogleProductId())
                        .setProductType(productType)
                        .build());
            }
        }
        return products.isEmpty() ? null : QueryProductDetailsParams.newBuilder().setProductList(products).build();
    }

    /**
     * Subscriptions are store subscriptions, every other order type a one-time product.
     */
    @Nullable
    private static String getProductType(@Nullable String purchaseOrderTypeName) {
        if (purchaseOrderTypeName == null) {
            return null;
        }
        // Only the exact SUBSCRIPTION name maps to SUBS; any other name, including an unknown one,
        // maps to INAPP.
        return PurchaseOrderTypeAsset.SUBSCRIPTION.equals(purchaseOrderTypeName) ? BillingClient.ProductType.SUBS
                : BillingClient.ProductType.INAPP;
    }

    @Nullable
    public static String getProductIdFromPurchase(@NonNull Purchase purchase) {
        List<String> products = purchase.getProducts();
        // Only the first product of the purchase is used; a purchase listing none gives null.
        return products.isEmpty() ? null : products.get(0);
    }

    @NonNull
    public static BillingFlowParams.ProductDetailsParams buildProductDetailsParams(@NonNull ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        // One-time products have no subscription offers, so only subscriptions get an offer token,
        // always that of the first offer listed.
        if (offers != null && !offers.isEmpty()) {
            builder.setOfferToken(offers.get(0).getOfferToken());
        }
        return builder.build();
    }

    /**
     * @return The change from the held subscription order, or null without one (or without its
     * store purchase token).
     */
    @Nullable
    public static BillingFlowParams.SubscriptionUpdateParams buildSubscriptionUpdateParams(@Nullable PurchaseOrderAsset oldPurchaseOrderAsset) {
        // A missing old order and a receipt without a readable token both end in null, which
        // buildBillingFlowParams treats as a plain purchase.
        String purchaseToken = oldPurchaseOrderAsset == null ? null : getPurchaseToken(oldPurchaseOrderAsset.getPurchaseReceipt());
        if (purchaseToken == null) {
            return null;
        }
        // With time proration the unused time of the old subscription is credited toward the new
        // one, which takes effect at once.
        return BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(purchaseToken)
                .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                .build();
    }

    @Nullable
    public static BillingFlowParams buildBillingFlowParams(@NonNull BillingFlowParams.ProductDetailsParams productDetailsParams,
                                                           @Nullable BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams) {
        // The flow always buys exactly one product.
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams));
        // Only a subscription change carries update parameters; without them the flow is a new
        // purchase.
        if (subscriptionUpdateParams != null) {
            builder.setSubscriptionUpdateParams(subscriptionUpdateParams);
        }
        return builder.build();
    }

    /**
     * The store purchase token kept in a store receipt (its platform receipt is the purchase's
     * original JSON).
     */
    @Nullable
    private static String getPurchaseToken(@Nullable PurchaseReceiptAsset purchaseReceiptAsset) {
        if (purchaseReceiptAsset == null) {
            return null;
        }
        try {
            // The receipt is serialized back to JSON and its platform_receipt field read; for a
            // store receipt that field holds the purchase's original JSON as a string, set in
            // processPurchase.
            JsonElement platformReceipt = JsonParser.parseString(AssetFactory.createJsonFromAsset(purchaseReceiptAsset))
                    .getAsJsonObject().get("platform_receipt");
            // That string is parsed a second time to reach the purchaseToken inside it.
            JsonObject purchase = platformReceipt == null || platformReceipt.isJsonNull() ? null
                    : JsonParser.parseString(platformReceipt.getAsString()).getAsJsonObject();
            return purchase == null || !purchase.has("purchaseToken") ? null : purchase.get("purchaseToken").getAsString();
        } catch (RuntimeException e) {
            // Any parse error or unexpected shape, such as a platform receipt that is not a JSON
            // object, gives null rather than an exception.
            Debug.v("no store receipt: %s", e);
            return null;
        }
    }

    /**
     * Checks a store purchase and sends its receipt to the service; once the service has taken
     * it, the purchase is acknowledged in the store. The user gets the order only through the
     * receipt the service keeps.
     *
     * @param extras           The extras of the screen the purchase was made on.
     * @param ownedAtStartup   Whether the purchase was found among the owned purchases at start.
     * @return Whether the purchase is a completed purchase of a known order.
     */
    public static boolean processPurchase(@NonNull final Context context, @NonNull final BillingClient billingClient,
                                          @NonNull final Purchase purchase, @Nullable Bundle extras, boolean ownedAtStartup) {
        Debug.v("purchase: %s, ownedAtStartup: %b, extras: %s", purchase.getOrderId(), ownedAtStartup, extras);
        final String productId = getProductIdFromPurchase(purchase);
        final PurchaseOrderAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrder(context.getContentResolver(), productId);
        final UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        // Purchases still pending, of unknown products, or made with no loaded user are reported
        // as failed verifications and get no receipt; String.valueOf turns a missing product id
        // into the text null.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchaseOrderAsset == null || userAsset == null) {
            Analytics.trackEvent(context.getString(R.string.event_billing_service_purchase_verification_failed),
                    Collections.singletonMap(context.getString(R.string.property_product_id), String.valueOf(productId)));
            return false;
        }
        // Because acknowledgement follows only a taken receipt, an acknowledged purchase returns
        // true without posting again.
        if (purchase.isAcknowledged()) {
            // Its receipt was taken by the service before.
            return true;
        }

        PurchaseReceiptAsset purchaseReceiptAsset = new PurchaseReceiptAsset();
        purchaseReceiptAsset.setPurchaseOrderId(purchaseOrderAsset.getId());
        purchaseReceiptAsset.setPlatform(context.getString(R.string.api_purchase_receipt_platform_android));
        purchaseReceiptAsset.setPaymentMethod(context.getString(R.string.api_purchase_receipt_payment_method_google_play));
        // The whole original purchase JSON, token included, becomes the platform receipt;
        // getPurchaseToken later reads the token back from it.
        purchaseReceiptAsset.setPlatformReceipt(purchase.getOriginalJson());
        // Both times are milliseconds since the epoch: the store's purchase time and the device's
        // clock at creation.
        purchaseReceiptAsset.setPurchasedAt(purchase.getPurchaseTime());
        purchaseReceiptAsset.setMobileCreatedAt(System.currentTimeMillis());

        // The receipt is posted as the active user. A failed post leaves the purchase
        // unacknowledged, so a later call with the same purchase posts a new receipt.
        new NetworkClient.Builder(context)
                .setUrl(API + "purchase_receipts")
                .setMethod(NetworkClient.Method.POST)
                .setUserAsset(userAsset)
                .setRequestBody(AssetFactory.createJsonFromAsset(purchaseReceiptAsset))
                .setCallback(new NetworkClient.Callback() {
                    @Override
                    public void success(Response response) {
                        // An answer that succeeds at the network level but counts rejected
                        // receipts is handled as a failure, and the purchase is not acknowledged.
                        if (countRejected(response) > 0) {
                            failed(response);
                            return;
                        }
                        Analytics.trackEvent(context.getString(R.string.event_pushed_new_purchase_receipt),
                                Collections.singletonMap(context.getString(R.string.property_product_id), productId));
                        // Acknowledging tells the store the purchase was delivered. The result
                        // code is only logged, so a failed acknowledgement is left for a later
                        // call to retry.
                        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken()).build(),
                                billingResult -> Debug.v("acknowledged: %d", billingResult.getResponseCode()));
                    }

                    @Override
                    public void failed(Response response) {
                        Debug.v("receipt not taken: %s", response);
                        // Both network failures and rejected receipts end here with the
                        // verification-failed event.
                        Analytics.trackEvent(context.getString(R.string.event_billing_service_purchase_verification_failed),
                                Collections.singletonMap(context.getString(R.string.property_product_id), productId));
                    }
                })
                .buildAndExecute();
        // True only means the purchase passed the checks above; it does not wait for or reflect
        // the service's answer.
        return true;
    }

    private static int countRejected(@NonNull Response response) {
        try {
            JsonElement answer = JsonParser.parseString(response.content == null ? "" : response.content);
            // The rejected field counts receipts the service did not take, e.g. {"rejected": 1}
            // gives 1. A missing field, a non-object answer, a non-numeric count or unparsable
            // content counts as 0.
            return answer.isJsonObject() && answer.getAsJsonObject().has("rejected") ? answer.getAsJsonObject().get("rejected").getAsInt() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Activates a purchase made for later activation; the service answers with the receipt, now
     * started, which is stored as synced.
     */
    public static void activatePurchaseReceipt(@NonNull final Context context, @NonNull PurchaseReceiptAsset purchaseReceiptAsset,
                                               @NonNull final NetworkClient.Callback callback) {
        Debug.v("receipt: %d", purchaseReceiptAsset.getId());
        // For receipt id 42 the path is purchase_receipts/42/activate; the request runs as the
        // active user.
        new NetworkClient.Builder(context)
                .setUrl(API + "purchase_receipts/" + purchaseReceiptAsset.getId() + "/activate")
                .setMethod(NetworkClient.Method.POST)
                .setUserAsset(AssetHelper.loadUser(context, UserHelper.getActiveUser(context)))
                .setCallback(new NetworkClient.Callback() {
                    @Override
                    public void success(Response response) {
                        // The response body is parsed into a receipt; if that yields null nothing
                        // is stored, yet the caller still gets success.
                        PurchaseReceiptAsset activated = AssetFactory.createAssetFromResponse(PurchaseReceiptAsset.class, response.content);
                        if (activated != null) {
                            activated.setSynced(true);
                            // The flag is set before the insert so the stored row carries it.
                            context.getContentResolver().insert(activated.getDatabaseUri(), activated.getContentValues());
                        }
                        // The caller's callback runs after the receipt is stored, so it can read
                        // the activated receipt back.
                        callback.success(response);
                    }

                    @Override
                    public void failed(Response response) {
                        callback.failed(response);
                    }
                })
                .buildAndExecute();
    }
}
