/*
 * Runs the startup work behind the splash screen and returns a SplashResults that says which
 * screens to show next. It rebuilds the App and FlashcardStatus singletons and loads the active
 * user. For a signed-in user it syncs states with the server and sets up the analytics identity,
 * study goal and to-do list. It then connects a BillingClient and blocks on a CountDownLatch until
 * the asynchronous purchase acknowledgement and trial lookups finish, or ten seconds pass. After
 * an optional minimum wait it decides the upgrade and onboarding-upgrade flags. setArguments must
 * be called before doWork for the launch flags to be read.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.apptimize.Apptimize;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.QuestionnaireHelper;
import com.qualadex.android.R;
import com.qualadex.android.SplashResults;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.App;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.PreferredPOConfig;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.sync.SyncUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SplashActivityViewModel extends BaseViewModel<SplashResults> {

    /**
     * Launch arguments read by doWork. They may be null; then the push, force-sync and AB-test
     * flags count as false and no result code is copied into the results.
     */
    private Bundle mArgs;

    public void setArguments(Bundle args) {
        mArgs = args;
    }

    @Override
    public SplashResults doWork(@NonNull Context context) {
        Debug.v();

        final long start = System.currentTimeMillis();
        SplashResults splashResults = new SplashResults();

        // Reinitialize app and flashcard status.
        App.destroy();
        // Calling destroy before getInstance forces fresh instances instead of reusing ones held
        // from an earlier run.
        App.getInstance(context);
        FlashcardStatus.destroy();
        FlashcardStatus.getInstance(context);

        // Load user.
        UserAsset user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));

        // Make sure sync account exists.
        SyncUtils.setupSyncAccount(context);

        PurchaseOrderHelper.getInstance(context).recreateNow();

        // Restore user (if their user record was reset).
        UserUtils.restoreUserForAppReset(context);

        // Everything in this block needs a stored active user. When user is null, only the
        // minimum-time wait and the popup-disabled check below run.
        if (user != null) {
            boolean bPushTrigger = false;
            boolean bForceSync = false;
            if (mArgs != null) {
                bPushTrigger = mArgs.getBoolean("args_message_notification");
                bForceSync = mArgs.getBoolean("args_force_sync");
            }
            Debug.v("pushNotificationTrigger: %b; forceSync: %b", bPushTrigger, bForceSync);

            // Verify that push was force sync or not a push.
            if (!bPushTrigger || bForceSync) {
                // Sync early for tester and previewer accounts to always be up to date.
                boolean shouldSyncOnStartup = user.isTester() || user.isPreviewer();
                Debug.v("shouldSyncOnStartup: %b", shouldSyncOnStartup);
                if (shouldSyncOnStartup) {
                    Debug.v("Starting sync");
                    SyncUtils.syncContent();
                }

                // Synchronize local states with server.
                Debug.v("States upload started");
                // Upload is issued before download, so local state changes are sent before the
                // server's states are fetched.
                SyncUtils.uploadStatesNetworkRequest(context, user);
                Debug.v("States upload completed");
                Debug.v("States download started");
                SyncUtils.downloadStatesNetworkRequest(context, user);
                Debug.v("States download completed");

                // Update sync logic.
                SyncUtils.updateSyncLogic(context, user);
            }

            // Reload user.
            user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
            // The user is loaded again after the sync block, so the checks below see any change
            // the sync wrote to the stored record. This second copy is used for the rest of the
            // method.
            if (user != null) {
                // Make sure properties are assigned.
                HashMap<String, String> attributesMap = new HashMap<>();
                if (mArgs != null) {
                    // Save user account result code.
                    String key = context.getString(R.string.property_result_code);
                    // Bundle.getInt returns 0 when the key is absent, so a launch without this
                    // argument stores 0 as the result code.
                    splashResults.userAccountResultCode = mArgs.getInt(key);

                    attributesMap.put(key, String.valueOf(splashResults.userAccountResultCode));
                }
                attributesMap.put(context.getString(R.string.first_name), user.getFirstName());

                // Make sure user identified for analytics with properties.
                Analytics.identify(context, attributesMap);

                // Make sure tester is opted-out of AB tests.
                if (user.isABTestOptOut()) {
                    Apptimize.disable();
                }

                // Make sure study goal set.
                if (StudyGoalHelper.getUserStudyGoal(context) <= 0) {
                    // Any stored goal of zero or less is replaced with a goal of 10.
                    StudyGoalHelper.setUserStudyGoal(context, 10, false);
                }

                // Schedule daily study push notification.
                StudyGoalHelper.schedulePushNotification(context);

                // Generate To-Do list asset for user.
                switch (splashResults.userAccountResultCode) {
                    // Only the three sign-up result codes generate the main to-do list. Any other
                    // code, including the 0 from missing arguments, falls through with no action.
                    case UserAccountActivity.RESULT_USER_SIGNED_UP:
                    case UserAccountActivity.RESULT_USER_SIGNED_UP_FACEBOOK:
                    case UserAccountActivity.RESULT_USER_SIGNED_UP_GOOGLE:
                        TodoListHelper.generateTodoList(context, "main", true);
                        break;
                }

                Debug.v("Checking onboarding questionnaire");
                // The questionnaire item is only computed when the reloaded user exists. Otherwise
                // the field is left as SplashResults created it.
                splashResults.questionnaireNavigationItem = QuestionnaireHelper.getQuestionnaireNavigationItem(context, user);
            }

            // The purchase order type name picks the billing work. "Subscription" adds
            // subscription acknowledgement and the trial lookup to the in-app acknowledgement,
            // which every app type runs.
            String typeName = App.getInstance(context).getPurchaseOrderTypeName();
            Debug.v("appType: %s", typeName);

            // Acknowledge all unacknowledged subscriptions and non-consumable purchases.
            Debug.v("Acknowledge purchases");
            try {
                // Check for optional sections to run: (subscription purchases, trial check).
                boolean bIsSubscription = "Subscription".equals(typeName);

                // Create a new countdown latch for all possible async tasks:
                // - acknowledge subs
                // - check trial
                // - acknowledge inapps
                int latchCount = bIsSubscription ? 3 : 1;
                // The latch count must equal the number of callbacks that each release one slot.
                // It is 3 for subscription apps (subscription acknowledgement, trial lookup,
                // in-app acknowledgement) and 1 otherwise (in-app only). If the count and the
                // callbacks drift apart, await either returns early or waits out the full timeout.
                CountDownLatch billingClientLatch = new CountDownLatch(latchCount);

                // Setup billing client connection state listener.
                Debug.v("Starting billing client");
                // The purchases-updated listener does nothing because this client only queries and
                // acknowledges purchases that already exist.
                final BillingClient billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener((billingResult, purchases) -> {
                    // Purchase updates are not handled here.
                }).build();

                // Acknowledge subscriptions.
                BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
                    // Counts the latch down count times and ends the billing connection just
                    // before the final slot reaches zero. Example for a subscription app: after
                    // two tasks release, the count is 1, so the third release calls endConnection
                    // and then countDown to 0, which wakes await. Extra countDown calls at zero
                    // have no effect on a CountDownLatch.
                    private void releaseLatch(int count) {
                        for (int i = 0; i < count; i++) {
                            if (billingClientLatch.getCount() == 1) {
                                // Close the billing client connection when finished before closing latch.
                                billingClient.endConnection();
                            }
                            billingClientLatch.countDown();
                        }
                    }

                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        // When setup fails, none of the queries start, so the else branch releases
                        // the whole count at once to keep await from waiting out the timeout.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Queue up future subscription tasks.
                            if (bIsSubscription) {
                                // Acknowledge subscriptions.
                                Debug.v("Acknowledge owned subscriptions");
                                QueryPurchasesParams params = PurchaseHelper.buildQueryPurchasesParamsWithProductType(BillingClient.ProductType.SUBS);
                                // Each returned subscription purchase goes to processPurchase. If
                                // there is at least one, the "start_free_trial" to-do item is
                                // updated. The slot is released whether or not the query returned
                                // OK.
                                billingClient.queryPurchasesAsync(params, (billingResult1, purchases) -> {
                                    if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        boolean bHasOwnedSubs = false;
                                        for (Purchase purchase : purchases) {
                                            // Acknowledge purchase.
                                            PurchaseHelper.processPurchase(context, billingClient, purchase, null, true);
                                            bHasOwnedSubs = true;
                                        }
                                        if (bHasOwnedSubs) {
                                            // Update to-do item to completed for starting free trial
                                            TodoListHelper.updateTodoListItemStatesForTodoItemType(context, "start_free_trial");
                                        }
                                    }
                                    // Release latch for current task.
                                    releaseLatch(1);
                                });

                                // Check subscription trials.
                                Debug.v("Check if user has any trial available");
                                QueryProductDetailsParams queryProductDetailsParams = PurchaseHelper.buildQueryProductDetailsParams(
                                        AssetHelper.loadAllPurchaseOrders(context.getContentResolver(), "Subscription"), "Subscription");
                                // When no params were built there is nothing to query, so the
                                // trial task's slot is released at once to keep the count
                                // consistent.
                                if (queryProductDetailsParams != null) {
                                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult12, productDetailsList) -> {
                                        if (billingResult12.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            // Get the list of available trials & save longest.
                                            int trialDays = 0;
                                            // Keeps the longest trial across all products that
                                            // have a trial pricing phase. For example, products
                                            // with 3 and 7 day trials store 7. If no product has a
                                            // trial, or the list is empty, 0 is stored. Nothing is
                                            // stored unless the response is OK.
                                            for (ProductDetails pd : productDetailsList) {
                                                SubscriptionHelper.Details details = new SubscriptionHelper.Details(pd);
                                                ProductDetails.PricingPhase pricingPhase = details.trialPricingPhase;
                                                if (pricingPhase != null) {
                                                    int tempTrialDays = SubscriptionHelper.getTrialDays(pricingPhase);
                                                    if (trialDays < tempTrialDays) {
                                                        trialDays = tempTrialDays;
                                                    }
                                                }
                                            }
                                            Debug.v("Trial Period %s", trialDays);
                                            App.getInstance(context).setSubscriptionTrialPeriod(trialDays);
                                        }
                                        // Release latch for current task.
                                        releaseLatch(1);
                                    });
                                } else {
                                    // Release latch for current task.
                                    releaseLatch(1);
                                }
                            }

                            // Acknowledge all non-consumable purchases.
                            Debug.v("Acknowledge owned in-app purchases");
                            QueryPurchasesParams params = PurchaseHelper.buildQueryPurchasesParamsWithProductType(BillingClient.ProductType.INAPP);
                            // In-app acknowledgement runs for every app type. It is the single
                            // task counted when the app is not a subscription type.
                            billingClient.queryPurchasesAsync(params, (billingResult13, purchases) -> {
                                if (billingResult13.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for (Purchase purchase : purchases) {
                                        // Acknowledge purchase.
                                        PurchaseHelper.processPurchase(context, billingClient, purchase, null, true);
                                    }
                                }
                                // Release latch for current task.
                                releaseLatch(1);
                            });
                        } else {
                            // Release latch for all tasks.
                            releaseLatch(latchCount);
                        }
                    }
                    // A disconnect releases the full count, so await does not wait out the
                    // timeout. If some tasks already released, the count-downs past zero do
                    // nothing.
                    @Override
                    public void onBillingServiceDisconnected() {
                        // Release latch for all tasks.
                        releaseLatch(latchCount);
                    }
                };

                // Start connection which will queue up all tasks.
                billingClient.startConnection(billingClientStateListener);

                // Wait for async tasks to complete with max timeout of 10 seconds.
                Debug.v("Waiting for billing client. Timeout 10 seconds");
                // Blocks this worker thread for at most 10 seconds. The return value of await is
                // ignored, so a timeout continues exactly like completion. Any exception from the
                // billing setup is logged and startup continues.
                billingClientLatch.await(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                Debug.v("BillingClient Error: %s", e);
            }
        }

        // Check for AB test - reviews.
        long minimumMSecs = mArgs != null && mArgs.getBoolean("args_ab_test_reviews") ? 4000 : 0;

        // Check for minimum time and sleep to maintain.
        long diff = minimumMSecs - (System.currentTimeMillis() - start);
        // Holds the splash until at least minimumMSecs have passed since start. With the AB flag
        // set and 1500 ms already elapsed, diff is 2500 and the thread sleeps 2500 ms. Without the
        // flag the minimum is 0, so diff is never positive.
        if (diff > 0) {
            try {
                Thread.sleep(diff);
            } catch (InterruptedException e) {
                // Ignore.
                Debug.v(e);
            }
        }

        if (user != null) {
            UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(context);
            Debug.v("upgradeStatus: %s", upgradeStatus.status);

            // Only consider the upgrade screen for users with an upgrade available.
            boolean bUpgradeScreenEnabled = !UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE.equals(upgradeStatus.status) &&
                    !UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP.equals(upgradeStatus.status);
            // The upgrade logic runs for every status except the two that mean there is no upgrade
            // to offer.
            if (bUpgradeScreenEnabled) {
                Debug.v("User is free, checking for upgrade pop up requirements");
                // getCreatedAt is multiplied by 1000, so it holds seconds. For a user created at
                // 1,000,000 s, the screen shows while the current time is before 1,086,400,000 ms.
                if (user.getCreatedAt() * 1000 + TimeUnit.HOURS.toMillis(24) > System.currentTimeMillis()) {
                    // Show upgrade screen during 1st 24 hours after user creation.
                    Debug.v("User is in the first 24 hour period. Display upgrade screen");
                    splashResults.showUpgrade = true;
                } else {
                    // Get interval for displaying upgrade screen.
                    String key = context.getString(R.string.display_upgrade_session_interval);
                    // Uses an interval of 3 when the product variable is not found.
                    int displayUpgradeSessionInterval = AssetHelper.loadProductVar(context, key, 3);
                    Debug.v("displayUpgradeSessionInterval: %d", displayUpgradeSessionInterval);

                    // Check if user session is at the right time interval to show.
                    if (displayUpgradeSessionInterval > 0) {
                        final int sessionCount = Analytics.getLocalyticsDimensionAsInt(Analytics.LocalyticsCustomDimensions.SESSION_COUNT);
                        Debug.v("sessionCount: %d", sessionCount);
                        // Shows on every Nth session. With interval 3, sessions 3, 6 and 9
                        // qualify, and so does a count of 0. An interval of 0 or less skips the
                        // check, which also avoids a modulo by zero.
                        if (sessionCount % displayUpgradeSessionInterval == 0) {
                            Debug.v("Display upgrade screen");
                            splashResults.showUpgrade = true;
                        }
                    }
                }

                // If user has an expired subscription purchase order, enable preferred po config.
                Debug.v("checking for lapsed trial/subscription");
                List<PurchaseOrderAsset> potentiallyExpiredTrials = PurchaseOrderHelper.getInstance(context).getPurchaseData().expiredPurchaseOrderAssets;
                // The first expired subscription order sets one per-user preference to true, and
                // the loop stops. Orders of other types are ignored.
                for (PurchaseOrderAsset purchaseOrderAsset : potentiallyExpiredTrials) {
                    if ("Subscription".equals(purchaseOrderAsset.getPurchaseOrderTypeName())) {

                        String prefKey = String.format("pref_show_preferred_po_interested_user_config_%1$s", user.getId());
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(prefKey, true).apply();
                        break;
                    }
                }

                com.qualadex.android.App appInstance = (com.qualadex.android.App) context.getApplicationContext();
                // Runs only when the upgrade screen is enabled. The application context must be
                // this app's App class, or the cast throws ClassCastException.
                appInstance.checkTimedUpgradePopupTest();
            }

            Debug.v("checking for user sign up onboarding flow");
            // Check if user signs up and have user specific onboarding flow.
            switch (splashResults.userAccountResultCode) {
                case UserAccountActivity.RESULT_USER_SIGNED_UP:
                case UserAccountActivity.RESULT_USER_SIGNED_UP_FACEBOOK:
                case UserAccountActivity.RESULT_USER_SIGNED_UP_GOOGLE:
                    // Launch upgrade screen for preferred purchase order.
                    Debug.v("checking for onboarding flow config");
                    // The onboarding upgrade is flagged only when the config parses to an object
                    // with a nonzero purchase_order_id. A null parse result leaves the flag off.
                    String preferredPOConfigJson = AssetHelper.loadProductVar(context, context.getString(R.string.onboarding_upgrade_screen), "");
                    PreferredPOConfig preferredPOConfig = new Gson().fromJson(preferredPOConfigJson, new TypeToken<PreferredPOConfig>() {}.getType());
                    Debug.v("preferredPOConfig: %s", preferredPOConfig);
                    if (preferredPOConfig != null && preferredPOConfig.purchase_order_id != 0) {
                        splashResults.showOnboardingUpgrade = true;
                    }
                    break;
            }
        }

        Debug.v("Checking for upgrade screen disabled flag");
        // This check runs last and for every user state, so the disabled setting overrides any
        // showUpgrade decided above. It does not clear showOnboardingUpgrade.
        if (UserHelper.isUpgradeScreenPopupDisabled(context)) {
            // Upgrade screen popup is disabled.
            splashResults.showUpgrade = false;
        }

        Debug.v("showUpgrade: %b, showOnboardingUpgrade: %b", splashResults.showUpgrade, splashResults.showOnboardingUpgrade);

        Debug.v("time: %dms", System.currentTimeMillis() - start);
        return splashResults;
    }

}
