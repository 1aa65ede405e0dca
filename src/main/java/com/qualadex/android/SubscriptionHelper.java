/*
 * Reads the user's owned subscription and the preferred order to offer from local assets, opens
 * the store's subscription management, and turns a store product's pricing phases into display
 * text. Details splits the first offer's phases into a trial (the first free phase) and a base
 * plan (the last paid one). The text methods then parse a phase's ISO-8601 billing period with
 * PERIOD, through period() into a unit letter and count, or through getTrialDays into an
 * approximate day total. All methods are static and share no mutable state.
 */
package com.qualadex.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.ProductDetails;
import com.google.gson.Gson;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.PreferredPOConfig;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseOrderTypeAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subscriptions: the user's current one, the preferred one to offer, and the texts of a store
 * product's pricing phases (billing periods are ISO-8601 periods such as P1W, P1M, P3M, P1Y).
 */
public final class SubscriptionHelper {

    /**
     * Each group is optional and captures the digits of years, months, weeks and days in that
     * order: "P1M" fills group 2 with "1", "P2W3D" fills groups 3 and 4. matches() needs the whole
     * string, so periods with a time part do not match; a bare "P" matches with every group null.
     */
    private static final Pattern PERIOD = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

    /**
     * Static helpers only; no instances.
     */
    private SubscriptionHelper() { }

    /**
     * The pricing phases of a subscription product's first offer: the free trial phase and the
     * base plan phase that follows it. Both are null for a product without subscription offers.
     */
    public static class Details {
        @Nullable
        public ProductDetails.PricingPhase basePlanPricingPhase;
        @Nullable
        public ProductDetails.PricingPhase trialPricingPhase;

        /**
         * Only the first offer is read. Phases are walked in order: a zero price makes a trial
         * candidate and only the first is kept, while every paid phase overwrites the base, so the
         * base ends as the last paid phase. [free P1W, paid P1M] gives trial P1W and base P1M.
         */
        public Details(@Nullable ProductDetails productDetails) {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails == null ? null
                    : productDetails.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                return;
            }
            for (ProductDetails.PricingPhase pricingPhase : offers.get(0).getPricingPhases().getPricingPhaseList()) {
                if (pricingPhase.getPriceAmountMicros() == 0) {
                    if (trialPricingPhase == null) {
                        trialPricingPhase = pricingPhase;
                    }
                } else {
                    basePlanPricingPhase = pricingPhase;
                }
            }
        }

        @NonNull
        @Override
        public String toString() {
            // Shows only the billing periods, for logging.
            return "Details{base=" + (basePlanPricingPhase == null ? null : basePlanPricingPhase.getBillingPeriod())
                    + ", trial=" + (trialPricingPhase == null ? null : trialPricingPhase.getBillingPeriod()) + "}";
        }
    }

    /**
     * @return The subscription order the active user holds (a trial included), the highest when
     * there are several.
     */
    @Nullable
    public static PurchaseOrderAsset getCurrentlySubscribedPurchaseOrder(@NonNull Context context) {
        // Null when the active user has no local user record.
        UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        return userAsset == null ? null : AssetHelper.loadPurchaseOrderHighestOwned(context.getContentResolver(), userAsset,
                PurchaseOrderTypeAsset.SUBSCRIPTION);
    }

    /**
     * @return The order of the default preferred-order config (product var preferred_po_default),
     * unless the user already holds it without trial.
     */
    @Nullable
    public static PurchaseOrderAsset getPreferredPurchaseOrderAsset(@NonNull Context context, @NonNull UserAsset userAsset) {
        PreferredPOConfig config;
        try {
            // Any parse failure of the product var ends in no preferred order rather than an
            // exception.
            config = new Gson().fromJson(AssetHelper.loadProductVar(context, context.getString(R.string.preferred_po_default), ""),
                    PreferredPOConfig.class);
        } catch (RuntimeException e) {
            // Gson's syntax errors are RuntimeExceptions, so they are caught here.
            Debug.w(e);
            return null;
        }
        // An id of 0 counts as no preferred order configured.
        if (config == null || config.purchase_order_id == 0) {
            return null;
        }
        // When any order this loader returns for the user has the configured id, nothing is
        // offered.
        for (PurchaseOrderAsset owned : AssetHelper.loadPurchaseOrdersOwned(context.getContentResolver(), userAsset, null,
                true, false, true, false, false)) {
            if (owned.getId() == config.purchase_order_id) {
                return null;
            }
        }
        // Still null when the configured order is not stored locally.
        return AssetHelper.loadPurchaseOrder(context.getContentResolver(), config.purchase_order_id);
    }

    /**
     * Opens the store's subscription management for the product.
     */
    public static void openManageSubscriptionScreen(@NonNull Context context, @Nullable String productId) {
        Debug.v("productId: %s", productId);
        Analytics.trackEvent(context.getString(R.string.event_selected_manage_subscriptions));
        // Product id and package are added only when the product id is known; otherwise the
        // general subscriptions page opens.
        Uri.Builder uri = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon();
        if (!TextUtils.isEmpty(productId)) {
            uri.appendQueryParameter("sku", productId).appendQueryParameter("package", context.getPackageName());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK or the
        // call throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // With no app to handle the view intent, the failure is only logged.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Debug.w(e);
        }
    }

    /**
     * @return "Expires <date>", or null for a receipt that never expires.
     */
    @Nullable
    public static String getExpiresAtString(@NonNull Context context, @NonNull PurchaseReceiptAsset purchaseReceiptAsset) {
        // An expiry of 0 marks a receipt that never expires.
        if (purchaseReceiptAsset.getExpiresAt() == 0) {
            return null;
        }
        // Shows date and year, without the time of day.
        return context.getString(R.string.expires_x, DateUtils.formatDateTime(context, purchaseReceiptAsset.getExpiresAt(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
    }

    /**
     * @return The plan's name by its billing period (weekly, monthly, yearly, every x months), or
     * null without a base plan.
     */
    @Nullable
    public static String getSubscriptionPeriodText(@NonNull Context context, @NonNull Details details) {
        // Only the base plan's period names the plan.
        int[] period = period(details.basePlanPricingPhase);
        if (period == null) {
            return null;
        }
        // A single period of week, month or year has its own name. P1M gives monthly and P3M every
        // 3 months; P2W, P1D or P2Y fall through and give null.
        if (period[1] == 1) {
            switch (period[0]) {
                case 'W':
                    return context.getString(R.string.weekly);
                case 'M':
                    return context.getString(R.string.monthly);
                case 'Y':
                    return context.getString(R.string.yearly);
            }
        }
        // Only multi-month periods get a counted name; other units return null here.
        return period[0] == 'M' ? context.getString(R.string.every_x_months, String.valueOf(period[1])) : null;
    }

    /**
     * @return The billing period as text: the unit ("month") for one renewing period, else count
     * and unit ("3 month(s)"); null without a known period.
     */
    @Nullable
    public static String getSubscriptionPeriod(@NonNull Context context, @Nullable ProductDetails.PricingPhase pricingPhase,
                                               boolean nonRenewing) {
        // null when the phase, its period or its parse is missing.
        int[] period = period(pricingPhase);
        if (period == null) {
            return null;
        }
        int count = period[1];
        // More than one day uses its own string: P7D gives x_days with "7".
        if (period[0] == 'D' && count > 1) {
            return context.getString(R.string.x_days, String.valueOf(count));
        }
        // period() only returns Y, M, W or D, so the default branch covers months.
        String unit;
        switch (period[0]) {
            case 'D':
                unit = context.getString(R.string.day);
                break;
            case 'W':
                unit = context.getString(R.string.week);
                break;
            case 'Y':
                unit = context.getString(R.string.year);
                break;
            default:
                unit = context.getString(R.string.month);
                break;
        }
        // One renewing period shows just the unit ("month"); a non-renewing one shows "1 month".
        if (count == 1) {
            return nonRenewing ? "1 " + unit : unit;
        }
        // More than one period appends "s" to the unit: P2W gives "2 weeks", P3M "3 months".
        return count + " " + unit + "s";
    }

    /**
     * @return "x days free, then <price> per <period>" for a product with a trial.
     */
    @NonNull
    public static String getSubscriptionTrialPeriodText(@NonNull Context context, @NonNull Details details, boolean alternate) {
        // Without a base plan the price and period parts are empty strings in the text.
        String price = details.basePlanPricingPhase == null ? "" : details.basePlanPricingPhase.getFormattedPrice();
        String period = getSubscriptionPeriod(context, details.basePlanPricingPhase, false);
        // The day count comes from the trial phase; alternate only selects the other string.
        return context.getString(alternate ? R.string.x_days_free_then_x_x_alt : R.string.x_days_free_then_x_x,
                String.valueOf(getTrialDays(details.trialPricingPhase)), price, period == null ? "" : period);
    }

    /**
     * @return Whether the phase is paid once and not renewed (a prepaid plan).
     */
    public static boolean isNonRenewingSubscription(@Nullable ProductDetails.PricingPhase pricingPhase) {
        // False for a missing phase.
        return pricingPhase != null && pricingPhase.getRecurrenceMode() == ProductDetails.RecurrenceMode.NON_RECURRING;
    }

    /**
     * @return The days of a (trial) phase over all its billing cycles; 0 for none.
     */
    public static int getTrialDays(@Nullable ProductDetails.PricingPhase pricingPhase) {
        if (pricingPhase == null) {
            return 0;
        }
        Matcher matcher = PERIOD.matcher(pricingPhase.getBillingPeriod());
        if (!matcher.matches()) {
            return 0;
        }
        // Units are approximated as 365, 30 and 7 days: P1W gives 7, P1M 30, P1Y2W 365 + 14 = 379.
        int days = number(matcher.group(1)) * 365 + number(matcher.group(2)) * 30 + number(matcher.group(3)) * 7 + number(matcher.group(4));
        // The period is multiplied by the billing cycle count, and a count of 0 counts as 1: P1W
        // over 2 cycles gives 14 days.
        return days * Math.max(1, pricingPhase.getBillingCycleCount());
    }

    /**
     * @return {unit ('D', 'W', 'M' or 'Y'), count} of the phase's billing period, or null.
     */
    @Nullable
    private static int[] period(@Nullable ProductDetails.PricingPhase pricingPhase) {
        // Unlike getTrialDays, a null billing period is tolerated here.
        if (pricingPhase == null || pricingPhase.getBillingPeriod() == null) {
            return null;
        }
        Matcher matcher = PERIOD.matcher(pricingPhase.getBillingPeriod());
        if (!matcher.matches()) {
            return null;
        }
        // The first filled group in Y, M, W, D order decides and later parts are ignored: "P1M2W"
        // gives {'M', 1}. The unit char is stored as its int value and compared to char literals
        // by callers.
        String units = "YMWD";
        for (int group = 1; group <= 4; group++) {
            if (matcher.group(group) != null) {
                return new int[]{units.charAt(group - 1), number(matcher.group(group))};
            }
        }
        // Reached when no group is filled, as with "P".
        return null;
    }

    /**
     * A missing group counts as 0; a digit run beyond the int range throws NumberFormatException.
     */
    private static int number(@Nullable String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }
}
