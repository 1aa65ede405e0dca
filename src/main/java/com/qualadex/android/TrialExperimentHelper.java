package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.localytics.androidx.Localytics;

import java.util.ArrayList;

public class TrialExperimentHelper {

    /**
     * Name of the trial experiment.
     */
    public static final String EXPERIMENT_STRING = "android_ab_text_trial_experiment";

    /**
     * JSON-serializeable {@link TrialExperimentConfig} representation of expected JSON configuration.
     * JSON will be parsed using Google GSON.
     */
    public static class TrialExperimentConfig {
        // Note: These default to 0/null (disabled) so if/when they're missing from the JSON configuration, this helper will get 0/null
        // These fields are public, because GSON ignores private fields, unless configured to include them.
        // These fields are not final, per GSON requirements.
        public boolean allow_tracking;
        public String message_start;
        public String message_end;
        public int number_of_days;
        public int preferred_purchase_order_id;
    }

    /**
     * Get the {@link TrialExperimentConfig} parsed from the {@link #EXPERIMENT_STRING} JSON configuration.
     *
     * @param context to perform operation with.
     * @return {@link TrialExperimentConfig} parsed from the {@link #EXPERIMENT_STRING} JSON configuration,
     * or null if no valid JSON configuration is available for {@link #EXPERIMENT_STRING}.
     */
    @Nullable
    public static TrialExperimentConfig getTrialExperimentConfig(@NonNull final Context context) {
        Debug.v();
        TrialExperimentConfig trialExperimentConfig = null;
        final String configJsonString = ApptimizeHelper.getTrialExperimentConfig(context);
        if (configJsonString != null) {
            final Gson gson = new Gson();
            trialExperimentConfig = gson.fromJson(configJsonString, TrialExperimentConfig.class);
        }

        // Treat null/invalid field values as disabled.
        boolean enabled = trialExperimentConfig != null && trialExperimentConfig.number_of_days > 0;

        if(!enabled){
            trialExperimentConfig = null;
        }

        return trialExperimentConfig;
    }

    /**
     * Checks to see if the {@link #EXPERIMENT_STRING} experiment is enabled or not for this device.
     *
     * @param context to perform operation with.
     * @return true if the {@link #EXPERIMENT_STRING} experiment is enabled, otherwise false.
     */
    public static boolean isExperimentEnabled(@NonNull final Context context) {
        // Parses the JSON again on each call; enabled means the config was found and has a
        // positive number_of_days.
        boolean enabled = (getTrialExperimentConfig(context) != null);
        Debug.v("enabled: %b", enabled);
        return enabled;
    }

    /**
     * Track the purchase receipt and upgrade status data of the active user as Localytics profile attributes.
     *
     * @param context to perform operation under.
     * @param upgradeStatus for the current upgrade evaluation.
     * @param trialExperimentConfig the configuration for this A/B test.
     */
    public static void trackData(@NonNull Context context, @NonNull UserHelper.UpgradeStatus upgradeStatus, @NonNull TrialExperimentConfig trialExperimentConfig){
        Debug.v();
        // Nothing is sent unless the config allows it and Localytics is up, and there must also be
        // a loaded active user.
        if(trialExperimentConfig.allow_tracking){
            boolean localyticsInitialized = Analytics.getInstance().isLocalyticsInitialized();
            Debug.v("localyticsInitialized: %b", localyticsInitialized);
            if (localyticsInitialized) {
                int user = UserHelper.getActiveUser(context);
                final UserAsset userAsset = AssetHelper.loadUser(context, user);
                if (userAsset != null) {
                    int freeUser = 0;
                    ArrayList<PurchaseReceiptAsset> purchaseReceiptAssets = AssetHelper.loadPurchaseReceipts(context.getContentResolver(), userAsset, false);
                    long currentTimeInMillis = System.currentTimeMillis();
                    int expiredCount = 0;
                    int purchaseReceiptCount = purchaseReceiptAssets.size();
                    // Any status other than these two counts as a free user, so 1 means an upgrade
                    // is still possible.
                    if(!UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE.equals(upgradeStatus.status) && !UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP.equals(upgradeStatus.status)){
                        freeUser = 1;
                    }
                    for (PurchaseReceiptAsset purchaseReceiptAsset : purchaseReceiptAssets) {
                        Debug.v("purchase_receipt: %s", purchaseReceiptAsset);
                        long expiresAtInMillis = purchaseReceiptAsset.getExpiresAt();
                        // A receipt with expiresAt of 0 never counts as expired, but it is still
                        // part of the total.
                        if (expiresAtInMillis != 0L) {
                            if (currentTimeInMillis > expiresAtInMillis) {
                                expiredCount++;
                            }
                        }
                    }

                    Debug.v("total: %s, expired: %s, freeUser: %s, upgradeStatus: %s", purchaseReceiptCount, expiredCount, freeUser, upgradeStatus.status);
                    // Set the profile attributes via Localytics
                    Localytics.setProfileAttribute("AB_LIVE_TEST_TRIAL Total Purchase Receipts", purchaseReceiptCount);
                    Localytics.setProfileAttribute("AB_LIVE_TEST_TRIAL Expired Purchase Receipts", expiredCount);
                    // Sent as a long, so the attribute holds a number of 0 or 1.
                    Localytics.setProfileAttribute("AB_LIVE_TEST_TRIAL User is free", (long) freeUser);
                    Localytics.setProfileAttribute("AB_LIVE_TEST_TRIAL Upgrade Status", String.valueOf(upgradeStatus.status));
                }
            }
        }
    }
}
