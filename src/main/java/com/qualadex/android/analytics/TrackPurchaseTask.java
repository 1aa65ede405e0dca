/*
 * Reports one completed purchase, held in mAnalyticsInfo, to several tracking services. The
 * currency, product id, price, order id and purchase order name are read from eventProperties
 * using keys taken from string resources, while priceCents carries the amount in cents. Facebook,
 * Localytics, the other SDK, Firebase and Crashlytics are called only when sAnalytics reports them
 * set up, whereas AppsFlyer and Apptimize are called on every run. processTask is the entry point
 * and skips everything when no purchase info is set.
 */
package com.qualadex.android.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.apptimize.Apptimize;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.localytics.androidx.Localytics;
import com.fentetec.mobile.sdk.FentetecMobile;
import com.fentetec.mobile.sdk.enums.EventSource;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class TrackPurchaseTask extends BaseAnalyticsTask {

    private void executePurchase() {
        Debug.v();

        // Purchase information
        String currency =
            mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_currency));
        // Cents are turned into major units for Facebook only, e.g. 499 becomes 4.99f; every other
        // service below receives priceCents or the raw price property.
        float itemPrice = (float) mAnalyticsInfo.priceCents / 100.0f;

        // Facebook
        if (sAnalytics.mFacebookLogger != null) {
            // Log the purchase using Facebook.
            Currency currencyCode;
            // Currency.getInstance throws for a null or unknown code, and the default locale's
            // currency is used then, so a purchase is still logged to Facebook with a bad currency
            // property.
            try {
                currencyCode = Currency.getInstance(currency);
            } catch (Exception e) {
                Debug.e(e);
                currencyCode = Currency.getInstance(Locale.getDefault());
            }
            sAnalytics.mFacebookLogger.logPurchase(new BigDecimal(itemPrice), currencyCode);

            // Also log purchase as an event.
            sAnalytics.mFacebookLogger.logEvent(mContext.getString(R.string.event_track_charge));
        }

        // Localytics
        if (sAnalytics.isLocalyticsInitialized()) {
            String productId =
                mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_product_id));
            // The product id is resolved to a purchase order asset; when no asset is found, both
            // id and name keep the value_na string.
            PurchaseOrderAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrder(mContext.getContentResolver(),
                productId);

            String purchaseOrderId = mContext.getString(R.string.value_na);
            String purchaseOrderName = mContext.getString(R.string.value_na);

            if (purchaseOrderAsset != null) {
                purchaseOrderId = String.valueOf(purchaseOrderAsset.getId());
                purchaseOrderName = purchaseOrderAsset.getName();
            }

            // Localytics receives the amount in cents, e.g. 499, and the full property map
            // alongside the order name and id.
            Localytics.tagPurchased(purchaseOrderName, purchaseOrderId, null,
                mAnalyticsInfo.priceCents, mAnalyticsInfo.eventProperties);
        }

        // Fentetec
        if (sAnalytics.isFentetecInitialized()) {
            FentetecMobile fentetecMobile = new FentetecMobile();
            fentetecMobile.logEvent(EventSource.SOURCE_LOCALYTICS,
                mContext.getString(R.string.event_localytics_purchased));
        }

        // Firebase
        if (sAnalytics.mFirebaseAnalytics != null) {
            // The product id may be null here; it is only sanitised for the item id, while the raw
            // currency string is stored as is.
            String productId =
                mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_product_id));

            Bundle firebaseEventParams = new Bundle();

            firebaseEventParams.putString(FirebaseAnalytics.Param.ITEM_ID,
                Analytics.getFirebaseEventValidValue(productId, false));
            // VALUE and PRICE both hold the cent amount as a long, e.g. 499, not the converted
            // 4.99.
            firebaseEventParams.putLong(FirebaseAnalytics.Param.VALUE, mAnalyticsInfo.priceCents);
            firebaseEventParams.putLong(FirebaseAnalytics.Param.PRICE, mAnalyticsInfo.priceCents);
            firebaseEventParams.putString(FirebaseAnalytics.Param.CURRENCY, currency);

            // Two events are logged with the same parameters: the generic charge event, and one
            // whose name adds "_" and the product id, so each product can be counted separately.
            sAnalytics.mFirebaseAnalytics.logEvent(
                Analytics.getFirebaseEventValidValue(mContext.getString(R.string.event_track_charge),
                    true), firebaseEventParams);
            sAnalytics.mFirebaseAnalytics.logEvent(
                Analytics.getFirebaseEventValidValue(mContext.getString(R.string.event_track_charge) + "_" +
                    productId, true), firebaseEventParams);
        }

        // Appsflyer
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();

        // This block has no set-up check, so it runs on every purchase.
        appsFlyerLib.setCurrencyCode(currency);

        Map<String, Object> eventValue = new HashMap<>();

        eventValue.put(AFInAppEventParameterName.CURRENCY, currency);
        // PRICE and REVENUE both carry the price property string as read, and QUANTITY is fixed at
        // 1 below.
        eventValue.put(AFInAppEventParameterName.PRICE,
            mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_price)));
        eventValue.put(AFInAppEventParameterName.REVENUE,
            mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_price)));
        eventValue.put(AFInAppEventParameterName.CONTENT_ID,
            mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_product_id)));
        eventValue.put(AFInAppEventParameterName.QUANTITY, 1);
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE,
            mContext.getString(R.string.event_track_charge));
        eventValue.put(AFInAppEventParameterName.RECEIPT_ID,
            mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_order_id)));

        appsFlyerLib.logEvent(mContext, AFInAppEventType.PURCHASE, eventValue);

        // Crashlytics
        if (sAnalytics.isCrashlyticsInitialized()) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(mContext.getString(R.string.event_track_charge));
        }

        // Apptimize
        Apptimize.track(mContext.getString(R.string.event_apptimize_purchased),
            mAnalyticsInfo.priceCents);
        // A second Apptimize event appends a space and the purchase order name from the
        // properties, giving per-order counts next to the total above.
        Apptimize.track(mContext.getString(R.string.event_apptimize_purchased) + " " +
            mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_purchase_order_name)),
            mAnalyticsInfo.priceCents);
    }

    @Override
    protected void processTask() {
        Debug.v();

        if (mAnalyticsInfo != null) {
            executePurchase();
        }
    }

    TrackPurchaseTask(@NonNull final Context context) {
        super(context);
    }
}
