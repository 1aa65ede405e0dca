package com.qualadex.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class WelcomeOfferUpgradeScreenHelper {
    /**
     * JSON-serializeable representation of expected JSON configuration.
     * <p>
     * JSON will be parsed using Google GSON.
     */
    public static class Config {

        /**
         * Note: If fields are missing from the JSON, they will have their default values
         * (i.e. null or zero values), which are considered disabled.
         */
        public int purchase_order_id; // Default to disabled
        public int attachment;
        public String titleText = null; // Default to disabled
        public String footerText = null; // Default to disabled
        public String bannerText = null; // Default to disabled
        public int hours = 0; // Default to disabled
        /**
         * Start time for the welcome offer,
         * used to give all users the same amount of time to use the welcome offer upgrade screen offer.
         */
        public long offerStartTimeMillis = 0; // This will be set from the shared preferences in displayWelcomeOfferUpgradeScreenConfig()

        /**
         * @return A String form of the fields in Config.
         */
        @Override
        @NonNull
        public String toString() {
            return "Config{" +
                    "purchase_order_id=" + purchase_order_id +
                    ", attachment=" + attachment +
                    ", titleText='" + titleText + '\'' +
                    ", footerText='" + footerText + '\'' +
                    ", bannerText='" + bannerText + '\'' +
                    ", hours=" + hours +
                    '}';
        }
    }

    /**
     * A {@link String} {@link SharedPreferences} key prefix format specifier for
     * the timer used to give all users the same amount of time to upgrade when first visiting the welcome offer upgrade screen.
     */
    private static final String SHARED_PREFS_WELCOME_OFFER_UPGRADE_SCREEN_USER_X = "shared_prefs_welcome_offer_upgrade_screen_user_%1$s";

    /**
     * Open the welcome offer upgrade screen for display to the current user.
     *
     * @param context to perform operation with.
     */
    public static void openUpgradeScreen(@NonNull final Context context) {
        Debug.v();
        // Without an Activity nothing opens, since the fragment needs one.
        if (context instanceof Activity) {
            final WelcomeOfferUpgradeScreenHelper.Config config = WelcomeOfferUpgradeScreenHelper.getConfig(context);
            if (config != null) {
                openUpgradeScreen(context, config);
            }
        }
    }

    /**
     * Open the welcome offer upgrade screen for the specified config.
     *
     * @param context to perform operation with.
     * @param config  of the welcome offer upgrade screen.
     */
    public static void openUpgradeScreen(@NonNull final Context context, @NonNull final Config config) {
        Debug.v();
        if (context instanceof Activity) {
            final ContentResolver contentResolver = context.getContentResolver();
            final PurchaseOrderAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrder(contentResolver, config.purchase_order_id);
            // Nothing opens when the purchase order is not found in local storage.
            if (purchaseOrderAsset != null) {
                final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                // This destination is replaced two lines below; only the resource id and the last
                // destination are kept.
                navigationItemAsset.setNavigationDestination("purchase_order");
                navigationItemAsset.setResourceId(config.purchase_order_id);
                navigationItemAsset.setNavigationDestination("internal_upgrade_fragment_subs_preferred");
                final Bundle extraBundle = navigationItemAsset.getExtraBundle();
                extraBundle.putParcelable("key_extra_bundle_asset", purchaseOrderAsset);
                FragmentFactory.setFragment((Activity) context, navigationItemAsset);
                Debug.v("Starting upgrade screen");
            }
        }
    }

    /**
     * Sets the start time of the welcome offer for the active user.
     *
     * @param context to perform operation with.
     * @param welcomeOfferStartTimeMillis to set for the welcome offer.
     */
    public static void setWelcomeOfferStartTime(@NonNull final Context context, final long welcomeOfferStartTimeMillis) {
        Debug.v();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .putLong(String.format(Locale.getDefault(), SHARED_PREFS_WELCOME_OFFER_UPGRADE_SCREEN_USER_X, UserHelper.getActiveUser(context)), welcomeOfferStartTimeMillis)
                .apply();
    }

    /**
     * Determines whether the welcome offer upgrade screen should be displayed and returns the {@link Config} used to display it.
     *
     * @param context to perform operation with.
     * @return {@link Config} used to display the config, or null if the screen should not be displayed.
     */
    @Nullable
    public static Config displayWelcomeOfferUpgradeScreenConfig(@NonNull final Context context) {
        Debug.v();
        final Integer user = UserHelper.getActiveUser(context);
        return displayWelcomeOfferUpgradeScreenConfig(context, getConfig(context), user);
    }

    /**
     * Determines whether the welcome offer upgrade screen should be displayed for the specified user and returns the {@link Config} used to display it.
     *
     * @param context to perform operation with.
     * @param user    to check for display of welcome offer upgrade screen to.
     * @return {@link Config} used to display the config, or null if the screen should not be displayed.
     */
    @Nullable
    public static Config displayWelcomeOfferUpgradeScreenConfig(@NonNull final Context context, final int user) {
        Debug.v();
        return displayWelcomeOfferUpgradeScreenConfig(context, getConfig(context), user);
    }

    /**
     * Determines whether the welcome offer upgrade screen should be displayed for the specified {@link Config} and returns the {@link Config} used to display it.
     *
     * @param context to perform operation with.
     * @param config   of the welcome offer upgrade screen.
     * @return {@link Config} used to display the config, or null if the screen should not be displayed.
     */
    @VisibleForTesting
    @Nullable
    public static Config displayWelcomeOfferUpgradeScreenConfig(@NonNull final Context context, @Nullable final Config config) {
        Debug.v();
        final Integer user = UserHelper.getActiveUser(context);
        return displayWelcomeOfferUpgradeScreenConfig(context, config, user);
    }

    /**
     * Determines whether the welcome offer upgrade screen should be displayed for the specified {@link Config} and user and returns the {@link Config} used to display it.
     *
     * @param context to perform operation with.
     * @param config   of the welcome offer upgrade screen.
     * @param user     to check for display of welcome offer upgrade screen to.
     * @return {@link Config} used to display the config, or null if the screen should not be displayed.
     */
    @VisibleForTesting
    @Nullable
    public static Config displayWelcomeOfferUpgradeScreenConfig(@NonNull final Context context, @Nullable final Config config, final int user) {
        Debug.v();
        if (config != null) {

            // Load the start time of the offer for the user
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // With no stored start time this is 0, so the offer ended long ago and the screen is
            // not shown.
            config.offerStartTimeMillis = sharedPreferences.getLong(String.format(Locale.getDefault(), SHARED_PREFS_WELCOME_OFFER_UPGRADE_SCREEN_USER_X, user), 0);

            // Ensure time remaining is more than 0 seconds, otherwise the config is disabled
            long elapsedTime = getRemainingTime(config);
            // Despite its name, this value is the time still remaining; the screen shows only
            // while some remains.
            if (elapsedTime > 0) {
                // Check user hasn't purchased already
                final PurchaseReceiptAsset purchaseReceiptAsset = AssetHelper.loadPurchaseReceiptActive(context, config.purchase_order_id);
                Debug.v("purchaseReceiptAsset: %s", purchaseReceiptAsset);
                if (purchaseReceiptAsset == null) {

                    // Check upgrade status is available
                    final UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(context);
                    Debug.v("upgradeStatus: %s", upgradeStatus.status);
                    // Also requires that no active receipt exists for this purchase order and that
                    // an upgrade is still possible.
                    if (!UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE.equals(upgradeStatus.status) && !UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP.equals(upgradeStatus.status)) {
                        return config;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the remaining time, or 0 if the timer has expired.
     *
     * @param config of the welcome offer upgrade screen.
     * @return The remaining time, or 0 if the timer has expired.
     */
    public static long getRemainingTime(@NonNull Config config) {
        // Example: a start at 1,000,000 ms with 2 hours gives an end of 8,200,000 ms; at 5,000,000
        // ms that leaves 3,200,000 ms. After the end it stays 0, and with 0 hours it is always 0.
        return Math.max(0, (config.offerStartTimeMillis + (TimeUnit.HOURS.toMillis(config.hours))) - System.currentTimeMillis());
    }

    /**
     * Get the {@link Config} parsed from the welcome offer upgrade screen JSON configuration.
     *
     * @param context to perform operation with.
     * @return {@link Config} parsed from the welcome offer upgrade screen JSON configuration,
     * or null if no valid JSON configuration is available.
     */
    @Nullable
    public static Config getConfig(@NonNull final Context context) {
        Debug.v();
        final String configJsonString = ApptimizeHelper.getWelcomeOfferUpgradeScreenConfig(context);
        return getConfig(context, configJsonString);
    }

    /**
     * Get the {@link Config} parsed from the given welcome offer upgrade screen JSON configuration.
     *
     * @param context to perform operation with.
     * @param configJsonString the welcome offer upgrade screen JSON configuration.
     * @return {@link Config} parsed from the welcome offer upgrade screen JSON configuration,
     * or null if no valid JSON configuration is available.
     */
    @Nullable
    public static Config getConfig(@NonNull final Context context, @Nullable final String configJsonString) {
        Debug.v();
        Config config = null;
        if (configJsonString != null) {
            final Gson gson = new Gson();
            config = gson.fromJson(configJsonString, Config.class);

            // Clear the config if it's not valid
            if (config == null || config.purchase_order_id <= 0) {
                config = null;
            }
        }
        Debug.v("config: %s", config);
        return config;
    }

    /**
     * Returns the welcome offer {@link Config} if its purchase order is the given one, otherwise null.
     */
    @Nullable
    public static Config isWelcomeOfferPurchaseOrder(@NonNull final Context context, final int purchaseOrderId) {
        Debug.v("purchaseOrderId: %d", purchaseOrderId);
        final Config welcomeOfferUpgradePurchaseOrder = getConfig(context);
        // Returns the config itself, not a boolean; null means the id does not match or no valid
        // config exists.
        if (welcomeOfferUpgradePurchaseOrder != null && welcomeOfferUpgradePurchaseOrder.purchase_order_id == purchaseOrderId) {
            return welcomeOfferUpgradePurchaseOrder;
        }
        return null;
    }

}
