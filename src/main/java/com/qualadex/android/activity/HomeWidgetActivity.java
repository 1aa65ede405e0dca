/*
 * Runs the home screen: a bottom navigation bar built from navigation assets supplied by a view
 * model, a container that shows the fragment for the selected item, and a trial banner driven by
 * the user's upgrade status. The view model observer stores the assets and calls
 * updateBottomNavigation, which rebuilds the menu and selects a tab; the selection then reaches
 * onNavigationItemSelected, which swaps the container fragment or hands the item to
 * FragmentFactory. A content observer on purchase receipts and user data calls updateUserContent,
 * which refreshes the upgrade status, the banner countdown and the navigation data. First creation
 * also handles the launch deeplink, splash results and Play in-app update checks, while onResume
 * handles prompts such as the notification modal and the share popups. mPreferredDashboardId is
 * shared state: a deeplink or a rebuild sets it, and selectTabIndex clears it once it actually
 * changes the selected tab.
 */
package com.qualadex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.qualadex.android.ApptimizeHelper;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.NotificationHelper;
import com.qualadex.android.R;
import com.qualadex.android.ShareHelper;
import com.qualadex.android.SplashResults;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.TourHelper;
import com.qualadex.android.TrialCountDownTimer;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserHelper.UpgradeStatus;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.dialog.ShareFreeTrialDialog;
import com.qualadex.android.fragment.TabbedFragment;
import com.qualadex.android.fragment.TabbedInnerFragment;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.viewmodel.BottomNavigationViewModel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own bottom bar listener and as the Play install state listener; the latter is
 * registered only when a flexible update flow starts.
 */
public class HomeWidgetActivity extends BaseActivity implements
        NavigationBarView.OnItemSelectedListener, InstallStateUpdatedListener {

    //======================================================================================================
    // Constants
    //======================================================================================================

    public static final String KEY_DASHBOARD_INDEX = "key_dashboard_index";

    //======================================================================================================
    // Data Members
    //======================================================================================================

    private BottomNavigationView mBottomNavigationView;

    /**
     * Source of the navigation assets; each value its LiveData publishes replaces
     * mBottomNavigationItemsAssets and rebuilds the menu.
     */
    private BottomNavigationViewModel mBottomNavigationViewModel;

    /**
     * Holds the fragment for the selected tab; its content description is set to that tab's title
     * on each supported selection.
     */
    private View mContainer;

    private View mTrialBannerContainer;

    private TextView mTrialDetails;

    private TextView mTrialMemberCta;

    /**
     * Only one countdown runs at a time: checkTrialBannerStatus cancels the old one before
     * starting another, and onPause cancels it.
     */
    private CountDownTimer mTrialCountDownTimer;

    /**
     * Registered in onCreate for both the receipts and user URIs, and unregistered in onDestroy.
     */
    private ContentObserver mContentObserver;

    /**
     * Snapshot from UserHelper.getUpgradeStatus, taken in onCreate, onResume and on content
     * changes; the banner, share popup and trial analytics all read it and dereference it without
     * a null check, except checkShareFreeTrialABTest.
     */
    private UpgradeStatus mUpgradeStatus;

    /**
     * Resource id of the dashboard to show, 0 meaning none. A "dashboard" deeplink or the
     * dashboard shown during a rebuild sets it; TabbedInnerFragment receives it; selectTabIndex
     * resets it to 0 once it changes the selection.
     */
    private int mPreferredDashboardId;

    /**
     * Keyed by menu item id; insertion order becomes tab order and the KEY_DASHBOARD_INDEX values.
     * The view model observer replaces the whole map.
     */
    private LinkedHashMap<Integer, NavigationItemAsset> mBottomNavigationItemsAssets = new LinkedHashMap<>();

    /**
     * Starts disabled and is enabled only while the selected tab is not the first one, so back on
     * the first tab falls through to default handling.
     */
    private OnBackPressedCallback mOnBackPressedCallback;

    /**
     * Created anew by each checkForAppUpdate call and null before the first, which is why
     * onDestroy and requestInstallUpdate check it.
     */
    private AppUpdateManager mAppUpdateManager;

    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the activity is started; update flow results go to processAppUpdateLauncherResult.
     */
    private final ActivityResultLauncher<IntentSenderRequest> mAppUpdateLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(), this::processAppUpdateLauncherResult);

    //======================================================================================================
    // Constructors
    //======================================================================================================

    public HomeWidgetActivity() {

    }

    //======================================================================================================
    // Utility Methods
    //======================================================================================================

    private void checkForAppUpdate(boolean afterRejection) {
        // afterRejection is true only when the user cancelled an update flow; then only a critical
        // update reacts, through a blocking dialog, instead of the normal priority chain.
        Debug.v("Checking for app update.");

        mAppUpdateManager = AppUpdateManagerFactory.create(mContext);

        // The info arrives asynchronously and only the success path is handled, so a failed lookup
        // does nothing.
        mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            Debug.v("Update availability: %s; Update version code: %s",
                    appUpdateInfo.updateAvailability(),
                    appUpdateInfo.availableVersionCode());

            switch (appUpdateInfo.updateAvailability()) {
                case UpdateAvailability.UNKNOWN:
                case UpdateAvailability.UPDATE_NOT_AVAILABLE:
                    Debug.v("No app updates");
                    break;
                // An update the app started earlier is still running: a high priority one resumes
                // the immediate flow, otherwise a finished download leads to the restart snackbar.
                case UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS:
                    Debug.v("Update in progress. Continuing...");
                    if (isHighPriorityUpdate(appUpdateInfo)) {
                        requestAppUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE);
                    } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        requestInstallUpdate();
                    }
                    break;
                // Worked cases: priority 5 with IMMEDIATE allowed starts the immediate flow;
                // priority 2, 5 stale days and FLEXIBLE allowed starts the flexible flow; after a
                // rejection only priority 5 shows the required-update dialog, and anything lower
                // is left alone.
                case UpdateAvailability.UPDATE_AVAILABLE:
                    Debug.v("Update available. Priority: %s", appUpdateInfo.updatePriority());
                    if (afterRejection) {
                        if (isCriticalUpdate(appUpdateInfo)) {
                            notifyUpdateRequired(appUpdateInfo);
                        }
                    } else if (isHighPriorityUpdate(appUpdateInfo)) {
                        requestAppUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE);
                    } else if (notifyOfStaleUpdate(appUpdateInfo)) {
                        // Registered before the flow starts so the DOWNLOADED state reaches
                        // onStateUpdate, which offers the restart.
                        mAppUpdateManager.registerListener(this);
                        requestAppUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE);
                    }
                    break;
            }
        });
    }

    /**
     * Acts on the launch navigation asset in mNavigationItemAsset; its destination must be
     * non-null because a switch on a null String throws NullPointerException.
     */
    private void checkForDeeplinks() {
        Debug.v("Deeplink: %s", mNavigationItemAsset);
        String destination = mNavigationItemAsset.getNavigationDestination();

        switch (destination) {
            case "login":
            case "home":
            case "home_reference":
            case "internal_landing":
                Debug.v("Already on home screen.");
                break;
            // No break here on purpose: the dashboard id is recorded so the later menu rebuild
            // selects that dashboard, then control falls through to start the deeplink like any
            // other destination.
            case "dashboard":
                Debug.v("Dashboard");
                mPreferredDashboardId = mNavigationItemAsset.getResourceId();
            default:
                FragmentFactory.startDeeplinkNavigationItem(this, mNavigationItemAsset);
        }
    }

    /**
     * Each check returns early, so the modal shows only when the general channel is off, the user
     * is eligible and the cool-down has finished.
     */
    private void checkNotificationsEnabled() {
        Debug.v();
        if(NotificationHelper.isGeneralChannelEnabled(mContext)) {
            return;
        }

        if(!NotificationHelper.isEligibleForDashboardNotificationModal(mContext)) {
            return;
        }

        if(!NotificationHelper.isNotificationModalCoolDownFinished(mContext)) {
            return;
        }

        // One map is shared by every callback below; the title added once the dialog is created is
        // therefore also sent with the later button events.
        HashMap<String, String> analyticsProperties = new HashMap<>();
        analyticsProperties.put(getString(R.string.property_source_type), getString(R.string.value_dashboard));

        new CustomDialogFragment.Builder(mContext)
                .setCancelable(false)
                .setProductVarTypeId(R.string.modal_config_push_notification_dashboard)
                .setIcon(R.drawable.ic_calendar_clock)
                .setIconHeight(R.dimen.modal_icon_size)
                .setCloseIcon(true)
                .setTitle(R.string.news_you_can_use)
                .setSubTitle(R.string.turn_on_notifications)
                .setOnDialogCreatedListener(customDialogFragment -> {
                    analyticsProperties.put(getString(R.string.property_title_text), customDialogFragment.getTitle());
                    Analytics.trackEvent(getString(R.string.event_viewed_premessage_modal), analyticsProperties);
                })
                .setPositiveButton(getString(R.string.yes),
                        (dialog, which) -> {
                            // Starts the permission or settings request for the general channel
                            // and restarts the cool-down only when the user says yes.
                            NotificationHelper.startNotificationsRequest(this, "hlt_notification_channel_general");
                            NotificationHelper.resetNotificationModalCoolDown(mContext);
                            Analytics.trackEvent(getString(R.string.event_selected_yes_on_premessage_modal), analyticsProperties);
                        })
                .setNeutralButton(R.string.not_right_now,
                        (dialog, which) -> Analytics.trackEvent(getString(R.string.event_dismissed_premessage_modal), analyticsProperties))
                .create()
                .show();

        // Runs as soon as the dialog is shown, not on a button press, so eligibility is cleared
        // and the cool-down state updated whichever button the user picks.
        NotificationHelper.setEligibleForDashboardNotificationModal(mContext, false);
        NotificationHelper.updateNotificationModalCoolDownState(mContext);
    }

    private void checkShareAppMessage() {
        ShareHelper.checkHomeShareMessage(this);
    }

    /**
     * Runs on every resume but shows at most two popups per user, the second no sooner than three
     * days after the first.
     */
    private void checkShareFreeTrialABTest() {
        Debug.v();

        if(mUpgradeStatus == null) {
            return;
        }

        // Check AB test configuration is explicitly enabled...
        //
        if(!ApptimizeHelper.enableShareFreeTrial(mContext)) {
            return;
        }

        // Check user has no actionable upgrade...
        //
        if(!UpgradeStatus.Status.NO_UPGRADE_AVAILABLE.equals(mUpgradeStatus.status)) {
            // Only users with no upgrade available continue.
            return;
        }

        // Check the app is upgradeable...
        //
        if(UpgradeStatus.Status.NOT_UPGRADEABLE_APP.equals(mUpgradeStatus.status)) {
            return;
        }

        Debug.v("user is paid check when it was purchased");

        // Beyond that status, a paid non-trial active purchase order with a receipt is required.
        PurchaseOrderAsset highestNonTrialPO = mUpgradeStatus.highestNonTrialActivePurchaseOrder;

        if(highestNonTrialPO == null) {
            return;
        }

        if(highestNonTrialPO.getPurchaseReceipt() == null) {
            return;
        }

        long timePurchased = highestNonTrialPO.getPurchaseReceipt().getPurchasedAt();
        long timeNow = System.currentTimeMillis();

        Debug.v("timePurchased: %s, timeNow: %s", timePurchased, timeNow);

        // ------------------------------------------------------------------------------------------
        // Conditions passed!
        // ------------------------------------------------------------------------------------------

        int activeUserId = UserHelper.getActiveUser(mContext);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Keys embed the active user id, so each user on the device keeps its own schedule; each
        // stored value is the show time in milliseconds, with 0 meaning not yet shown.
        String preferenceKey1 = String.format("share_free_trial_reminder_user_%1$s_1", activeUserId);
        String preferenceKey2 = String.format("share_free_trial_reminder_user_%1$s_2", activeUserId);

        long dialogTime1 = prefs.getLong(preferenceKey1, 0);
        long dialogTime2 = prefs.getLong(preferenceKey2, 0);

        // Check show first popup...
        //
        if(dialogTime1 == 0) {
            ShareFreeTrialDialog.display(mFragmentManager);

            prefs.edit().putLong(preferenceKey1, timeNow).apply();

            Analytics.trackEvent(getString(R.string.event_viewed_ab_share_popup_1_from_home_screen));
        }
        // Check show second popup, more than 3 days after the first one...
        //
        else if((dialogTime2 == 0) && ((dialogTime1 + TimeUnit.DAYS.toMillis(3)) < timeNow)) {
            ShareFreeTrialDialog.display(mFragmentManager);

            prefs.edit().putLong(preferenceKey2, timeNow).apply();

            Analytics.trackEvent(getString(R.string.event_viewed_ab_share_popup_2_from_home_screen));
        }
    }

    /**
     * Reads the results the splash screen put in the intent; missing bundle or results mean
     * nothing to do.
     */
    private void checkSplashScreenResults() {
        Debug.v();

        Bundle intentExtras = getIntent().getBundleExtra("key_intent_extra");

        if(intentExtras == null) {
            return;
        }

        SplashResults results = intentExtras.getParcelable("args_splash_results");

        Debug.v("splashResults: %s", results);

        if(results == null) {
            return;
        }

        // ------------------------------------------------------------------------------------------
        // Conditions passed!
        // ------------------------------------------------------------------------------------------

        if(results.showOnboardingUpgrade) {
            showOnboardingUpgradeScreen();
        } else if(results.showUpgrade) {
            showUpgradeScreen();
        }
    }

    /**
     * Requires mUpgradeStatus to be set, since it is dereferenced directly; shows, colors or hides
     * the banner depending on trial state.
     */
    private void checkTrialBannerStatus() {
        Debug.v();

        if(mUpgradeStatus.status == UpgradeStatus.Status.TRIAL_ACTIVE) {
            Debug.v("Trial Active");

            // An active trial is expected to have a highest trial purchase order with a receipt;
            // its expiry time drives the countdown.
            long trialEnded = mUpgradeStatus.highestTrialActivePurchaseOrder.getPurchaseReceipt().getExpiresAt();

            // Only one countdown may run at a time
            if(mTrialCountDownTimer != null) {
                mTrialCountDownTimer.cancel();
            }

            // Runs for the remaining milliseconds; on finish refreshUserContent reloads the
            // status, so the banner moves to the expired state or hides.
            mTrialCountDownTimer = new TrialCountDownTimer(trialEnded - System.currentTimeMillis()) {
                @Override
                public void onFinish() {
                    Debug.v("Trial Time's Up");
                    refreshUserContent(HomeWidgetActivity.this);
                }

                @Override
                public void updateTimerView(@NonNull TimeHolder timeHolder) {
                    Debug.v("Trial Time Remaining: %s", timeHolder.toString());

                    long hours = timeHolder.hours;

                    // With a day or more left, days are hours divided by 24 plus one; 30 hours
                    // gives 30 / 24 = 1, plus 1, so 2 days. Under 24 hours it shows hours, minutes
                    // and seconds.
                    if(hours >= 24) {
                        long days = (hours / 24) + 1;

                        mTrialDetails.setText(getString(R.string.x_remain_of_full_free_access, getString(R.string.x_days, days)));
                    } else {
                        mTrialDetails.setText(getString(R.string.x_remain_of_full_free_access, getString(R.string.x_hr_y_min_z_sec, hours, timeHolder.minutes, timeHolder.seconds)));
                    }
                }
            }.start();

            mTrialMemberCta.setTextColor(ContextCompat.getColor(mContext, R.color.accent_three));
            mTrialBannerContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.nav_item_5));
            mTrialBannerContainer.setVisibility(View.VISIBLE);
        } else if(mUpgradeStatus.status == UpgradeStatus.Status.TRIAL_EXPIRED ||
                (mUpgradeStatus.status == UpgradeStatus.Status.UPGRADE_AVAILABLE && mUpgradeStatus.latestTrialExpiredPurchaseOrder != null)) {
            // Expired Free Trial
            //
            Debug.v("Trial Expired and user can upgrade");

            // Also reached when an upgrade is available and a past trial has expired; the product
            // var defaults to false, which hides the banner.
            boolean showExpiredTrialBanner = AssetHelper.loadProductVar(mContext, getString(R.string.show_expired_trial_banner), false);

            Debug.v("showExpiredTrialBanner: %b", showExpiredTrialBanner);

            if(showExpiredTrialBanner) {
                mTrialDetails.setText(getString(R.string.your_full_access_has_expired));
                mTrialMemberCta.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                mTrialBannerContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.accent_two));
                mTrialBannerContainer.setVisibility(View.VISIBLE);
            } else {
                mTrialBannerContainer.setVisibility(View.GONE);
            }
        } else {
            Debug.v("Trial Not Available");
            mTrialBannerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Tags each item view with its asset's destination; it relies on the i-th child of the menu
     * view matching the i-th menu item and returns quietly if the bar's first child is not a
     * BottomNavigationMenuView.
     */
    private void createMenuTags() {
        Debug.v();

        View child = mBottomNavigationView.getChildAt(0);

        if(!(child instanceof BottomNavigationMenuView)) {
            return;
        }

        final BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) child;

        // ------------------------------------------------------------------------------------------
        // Conditions passed!
        // ------------------------------------------------------------------------------------------

        Menu menu = mBottomNavigationView.getMenu();

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            NavigationItemAsset asset = mBottomNavigationItemsAssets.get(item.getItemId());

            if(asset == null) {
                continue;
            }

            View itemView = bottomNavigationMenuView.getChildAt(i);

            if(itemView != null) {
                itemView.setTag(asset.getNavigationDestination());
            }
        }
    }

    /**
     * Icon ids become drawable names: an active icon id of 12 looks up "nav_icon_12". An id of 0
     * returns 0 directly; a failed lookup (0) falls back to the default icon only for the
     * unselected state, so selected callers can detect the miss.
     */
    @DrawableRes
    private int getMenuIconResourceId(@NonNull Context context, @NonNull NavigationItemAsset asset, boolean selected) {
        int resourceId = selected ? asset.getActiveNavigationIconId() : asset.getNavigationIconId();

        if(resourceId != 0) {
            resourceId = Utils.getResourceDrawableFromString(context, "nav_icon_" + resourceId);

            if ((resourceId == 0) && !selected) {
                resourceId = R.drawable.icon_btn_default;
            }
        }

        return resourceId;
    }

    /**
     * Priority 5 is the top of the Play update priority scale (0 to 5), and an immediate flow must
     * also be allowed.
     */
    private boolean isCriticalUpdate(@NonNull AppUpdateInfo appUpdateInfo) {
        return appUpdateInfo.updatePriority() == 5 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
    }

    /**
     * Priorities 4 and 5 qualify, provided an immediate flow is allowed.
     */
    private boolean isHighPriorityUpdate(@NonNull AppUpdateInfo appUpdateInfo) {
        return appUpdateInfo.updatePriority() > 3 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
    }

    /**
     * Unknown staleness (null) or more than three days triggers a flexible prompt if allowed; 3
     * days gives false, 4 days depends on FLEXIBLE being allowed.
     */
    private boolean notifyOfStaleUpdate(@NonNull AppUpdateInfo appUpdateInfo) {
        boolean shouldNotify;

        Integer stalenessDays = appUpdateInfo.clientVersionStalenessDays();

        // Determine whether user should be notified of an update
        if (stalenessDays == null || stalenessDays > 3) {
            shouldNotify = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);
        } else {
            shouldNotify = false;
        }

        return shouldNotify;
    }

    /**
     * Cannot be cancelled; "later" calls finishAffinity, closing this activity and those below it
     * in the task, so the user must update or leave.
     */
    private void notifyUpdateRequired(@NonNull AppUpdateInfo appUpdateInfo) {
        new CustomDialogFragment.Builder(mContext)
                .setTitle(R.string.update_required)
                .setSubTitle(R.string.critical_update_required)
                .setPositiveButton(R.string.update_now, (dialog, which) -> requestAppUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE))
                .setNegativeButton(R.string.later, (dialog, which) -> finishAffinity())
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * A cancel re-checks with afterRejection true, so only a critical update prompts again; other
     * result codes are only logged.
     */
    private void processAppUpdateLauncherResult(ActivityResult activityResult) {
        Debug.v(activityResult);

        if ((mContext == null) || (activityResult == null)) {
            return;
        }

        Debug.v("App Update Activity Response: %s", activityResult.getResultCode());

        switch (activityResult.getResultCode()) {
            case Activity.RESULT_OK:
                Debug.v("User accepted app update");
                break;
            case Activity.RESULT_CANCELED:
                Debug.v("User rejected app update");
                checkForAppUpdate(true);
                break;
        }
    }

    /**
     * Results come back through the view model observer registered in onCreate, which rebuilds the
     * menu.
     */
    private void reloadNavigation() {
        Debug.v();

        mBottomNavigationViewModel.loadData(mContext);
    }

    /**
     * Any exception from starting the flow is printed and swallowed, leaving the app running
     * without the update.
     */
    private void requestAppUpdate(@NonNull AppUpdateInfo appUpdateInfo, @AppUpdateType int updateType) {
        Debug.v("Requesting app update type code: %s", updateType);

        try {
            AppUpdateOptions appUpdateOptions = AppUpdateOptions.newBuilder(updateType).build();

            mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, mAppUpdateLauncher, appUpdateOptions);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown indefinitely; "yes" calls completeUpdate, which installs the downloaded update and
     * restarts the app.
     */
    private void requestInstallUpdate() {
        Debug.v("Request install update");

        if ((mContext == null) || (mAppUpdateManager == null)) {
            return;
        }

        Snackbar snackbar = Snackbar.make(mCoordinatorLayout, mContext.getString(R.string.an_update_has_just_been_downloaded_restart_now), Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(mContext.getString(R.string.yes), view -> mAppUpdateManager.completeUpdate());

        snackbar.show();
    }

    /**
     * selectTabIndex is a tab position as stored under KEY_DASHBOARD_INDEX by
     * updateBottomNavigation, not a menu item id; assets without that extra read -1 and never
     * match a position of 0 or more.
     */
    private void selectTabIndex(int selectTabIndex, boolean forceSelect) {
        Debug.v("selectIndex: %b", selectTabIndex);
        boolean itemSelected = false;

        int selectedItemId = mBottomNavigationView.getSelectedItemId();

        Debug.v("selectedItemId: %d", selectedItemId);

        if(mBottomNavigationItemsAssets.size() <= 0) {
            Debug.v("itemSelected: %b", itemSelected);
            return;
        }

        // ------------------------------------------------------------------------------------------
        // Conditions passed!
        // ------------------------------------------------------------------------------------------

        for (Map.Entry<Integer, NavigationItemAsset> entry : mBottomNavigationItemsAssets.entrySet()) {
            int itemId = entry.getKey();
            NavigationItemAsset asset = entry.getValue();

            // The asset stores a navigation "index" which is a simple counter.
            //
            int assetIndex = asset.getExtraBundle().getInt(KEY_DASHBOARD_INDEX, -1);

            if(assetIndex != selectTabIndex) {
                continue;
            }

            // Selecting a different item, or any item when forced, goes through setSelectedItemId,
            // which calls onNavigationItemSelected; example: tab 1 already selected and not forced
            // leaves everything, mPreferredDashboardId included, unchanged.
            if((selectedItemId != itemId) || forceSelect) {
                mBottomNavigationView.setSelectedItemId(itemId);
                itemSelected = true;

                // We've used the selected dashboard (if set).
                //
                mPreferredDashboardId = 0;
            }

            break;
        }

        Debug.v("itemSelected: %b", itemSelected);
    }

    /**
     * Reports the selected item's id, name, group id and the group name kept in its extra bundle.
     */
    private void sendAnalytics(@NonNull NavigationItemAsset navigationItemAsset) {
        HashMap<String, String> analyticsProperties = new HashMap<>();

        analyticsProperties.put(mContext.getString(R.string.property_nav_item_id), String.valueOf(navigationItemAsset.getId()));
        analyticsProperties.put(mContext.getString(R.string.property_nav_item_name), navigationItemAsset.getName());
        analyticsProperties.put(mContext.getString(R.string.property_nav_group_id), String.valueOf(navigationItemAsset.getNavigationGroupId()));
        analyticsProperties.put(mContext.getString(R.string.property_nav_group_name), navigationItemAsset.getExtraBundle().getString("key_navigation_group_name"));

        Analytics.trackEvent(getString(R.string.event_selected_nav_item), analyticsProperties);
    }

    /**
     * Destination and resource id stay null when nothing is selected or the item has no stored
     * asset, and a resource id of 0 is also reported as null.
     */
    private void sendTrialBannerAnalytics() {
        HashMap<String, String> analyticsProperties = new HashMap<>();

        String destination = null;
        String resourceId = null;

        int selectedItemId = mBottomNavigationView.getSelectedItemId();

        if(selectedItemId != 0) {
            NavigationItemAsset asset = mBottomNavigationItemsAssets.get(selectedItemId);

            if(asset != null) {
                destination = asset.getNavigationDestination();

                if(asset.getResourceId() != 0) {
                    resourceId = String.valueOf(asset.getResourceId());
                }
            }
        }

        analyticsProperties.put(getString(R.string.property_destination), destination);
        analyticsProperties.put(getString(R.string.property_resource_id), resourceId);

        long timeLeftInTrial = 0;

        if(mUpgradeStatus.highestTrialActivePurchaseOrder != null) {
            // Milliseconds until the active trial expires; stays 0 when there is no active trial
            // purchase order.
            timeLeftInTrial = mUpgradeStatus.highestTrialActivePurchaseOrder.getPurchaseReceipt().getExpiresAt() - System.currentTimeMillis();
        }

        analyticsProperties.put(getString(R.string.property_time_left_in_trial), String.valueOf(timeLeftInTrial));

        Analytics.trackEvent(getString(R.string.event_selected_trial_banner), analyticsProperties);
    }

    /**
     * When the requested state has no icon, which can only happen for the selected state, the
     * unselected icon is used instead.
     */
    private void setMenuIcon(@NonNull Context context, @NonNull MenuItem item, @NonNull NavigationItemAsset asset, boolean checked) {
        int resourceId = getMenuIconResourceId(context, asset, checked);

        if(resourceId == 0) {
            resourceId = getMenuIconResourceId(context, asset, false);
        }

        item.setIcon(resourceId);
    }

    /**
     * On selection every item with a known asset is first reset to its unselected icon, so exactly
     * one item shows an active icon.
     */
    private void setupBottomNavigationMenuItem(@NonNull Context context, @NonNull MenuItem item, @NonNull NavigationItemAsset asset, boolean selected) {
        Debug.v("menuItem: %s, selected: %b", item, selected);

        if(selected) {
            // Set the currently selected state to false for all items...
            //
            Menu menu = mBottomNavigationView.getMenu();

            for (int i = 0, size = menu.size(); i < size; i++) {
                MenuItem previouslySelectedItem = menu.getItem(i);

                NavigationItemAsset previouslySelectedAsset = mBottomNavigationItemsAssets.get(previouslySelectedItem.getItemId());

                if(previouslySelectedAsset != null) {
                    setMenuIcon(context, previouslySelectedItem, previouslySelectedAsset, false);
                }
            }
        }

        // Set the currently selected state...
        //
        setMenuIcon(context, item, asset, selected);
    }

    /**
     * Opens the purchase order form flagged for onboarding, with app launch as its analytics
     * source.
     */
    private void showOnboardingUpgradeScreen() {
        Debug.v();

        NavigationItemAsset orderForm = new NavigationItemAsset();
        orderForm.setNavigationDestination("purchase_order");
        orderForm.getExtraBundle().putBoolean("key_extra_preferred_po_onboarding", true);
        orderForm.getExtraBundle().putString(getString(R.string.property_source_type), getString(R.string.property_upgrade_screen_source_app_launch));
        FragmentFactory.setFragment(this, orderForm);
    }

    /**
     * Acts only when the active user's asset loads; opens the preferred purchase order if one
     * exists, and either way marks the upgrade popup as viewed.
     */
    private void showUpgradeScreen() {
        Debug.v();

        UserAsset userAsset = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        if(userAsset != null) {
            BaseAsset preferredPOAsset = SubscriptionHelper.getPreferredPurchaseOrderAsset(mContext, userAsset);

            if (preferredPOAsset != null) {
                NavigationItemAsset orderForm = new NavigationItemAsset();
                orderForm.setNavigationDestination("purchase_order");
                orderForm.setResourceId(preferredPOAsset.getId());
                orderForm.getExtraBundle().putString(getString(R.string.property_source_type), getString(R.string.property_upgrade_screen_source_app_launch));
                FragmentFactory.setFragment(this, orderForm);
            } else {
                // Fall back to the upgrade screen when there is no preferred purchase order
                FragmentFactory.showUpgradeScreen(mContext);
            }

            UserHelper.setViewedUpgradeScreenPopup(mContext);
        }
    }

    //======================================================================================================
    // Static Methods
    //======================================================================================================

    public static void selectDashboardTab(@NonNull HomeWidgetActivity activity, int selectTabIndex, boolean forceSelect) {
        // Lets callers holding the activity switch tabs by position, since selectTabIndex is
        // private.
        activity.selectTabIndex(selectTabIndex, forceSelect);
    }

    public static void refreshUserContent(@NonNull HomeWidgetActivity activity) {
        // Used by the content observer and the trial countdown to reload status, banner and
        // navigation in that order.
        activity.updateUserContent();
    }

    //======================================================================================================
    // Methods
    //======================================================================================================

    @Override
    public boolean displayToolbarTitle() {
        return false;
    }

    @Override
    public int getContentView() {
        // The layout must provide the bottom_navigation, trial_banner, details, member_cta and
        // container ids that onCreate looks up.
        return R.layout.activity_home_widget;
    }

    /**
     * Rebuilds the whole menu from mBottomNavigationItemsAssets and reselects a tab; it runs on
     * each view model update and once on first creation.
     */
    private void updateBottomNavigation() {
        Debug.v();

        Menu menu = mBottomNavigationView.getMenu();
        // A rebuild (e.g. the user or receipts changed) keeps the selected item when it is still there.
        int selectedItemId = mBottomNavigationView.getSelectedItemId();
        // ... and the inner dashboard showing in it, unless a deeplink asks for a dashboard.
        mFragmentManager.executePendingTransactions();
        Fragment shownFragment = mFragmentManager.findFragmentById(R.id.container);
        if (mPreferredDashboardId == 0 && shownFragment instanceof TabbedInnerFragment) {
            mPreferredDashboardId = ((TabbedInnerFragment) shownFragment).getShownDashboardId();
        }

        // The menu is emptied before the size checks, so an empty asset map leaves an empty,
        // hidden bar.
        menu.clear();

        int menuSize = mBottomNavigationItemsAssets.size();
        int maxMenuSize = mBottomNavigationView.getMaxItemCount();

        Debug.v("menuSize: %d, maxMenuSize: %d", menuSize, maxMenuSize);

        // The bar is shown only with two or more items; a single item still gets a menu entry and
        // a selected fragment.
        if(menuSize > 1) {
            mBottomNavigationView.setVisibility(View.VISIBLE);
        } else {
            mBottomNavigationView.setVisibility(View.GONE);
        }

        if(menuSize <= 0 || maxMenuSize <= 0) {
            return;
        }

        // ------------------------------------------------------------------------------------------
        // Conditions passed!
        // ------------------------------------------------------------------------------------------

        int dashboardIndex = 0;
        // This stays 0 when no asset matches mPreferredDashboardId or the selected item, so the
        // first tab is selected by default.
        int preferredDashboardIndex = 0;

        for (Map.Entry<Integer, NavigationItemAsset> entry : mBottomNavigationItemsAssets.entrySet()) {
            // Post-decrement caps the items at getMaxItemCount; with a maximum of 5 and 7 assets,
            // only the first 5 become tabs.
            if((maxMenuSize--) <= 0) {
                break;
            }

            int id = entry.getKey();

            NavigationItemAsset navigationItemAsset = entry.getValue();

            // A preferred dashboard match wins over the previous selection; the previous selection
            // counts only when no dashboard is preferred.
            if(Utils.isPreferredDashboard(navigationItemAsset, mPreferredDashboardId)) {
                Debug.v("isPreferredDashboard index: %d", dashboardIndex);
                preferredDashboardIndex = dashboardIndex;
            } else if (id == selectedItemId && mPreferredDashboardId == 0) {
                preferredDashboardIndex = dashboardIndex;
            }

            // The position is written into the asset's own bundle, where selectTabIndex reads it
            // back to map positions to item ids.
            navigationItemAsset.getExtraBundle().putInt(KEY_DASHBOARD_INDEX, dashboardIndex);

            // The menu order equals the position, so getOrder() == 0 identifies the first tab when
            // onNavigationItemSelected sets up back handling.
            MenuItem item = menu.add(
                    Menu.NONE,
                    id,
                    dashboardIndex,
                    navigationItemAsset.getName());

            setupBottomNavigationMenuItem(mContext, item, navigationItemAsset, false);

            dashboardIndex++;
        }

        // Forced so the container fragment is recreated even when the same item id is selected
        // again. Example: ids 10, 20, 30 with 20 selected and no preferred dashboard give position
        // 1, which reselects 20.
        selectTabIndex(preferredDashboardIndex, true);

        // Tags are set only after the item views exist for the new menu.
        createMenuTags();
    }

    private void updateUpgradeStatus() {
        Debug.v();

        mUpgradeStatus = UserHelper.getUpgradeStatus(mContext);

        Debug.v("upgradeStatus: %s", mUpgradeStatus.status);
    }

    /**
     * Status must be refreshed before the banner reads it; the navigation reload then rebuilds the
     * menu through the observer.
     */
    private void updateUserContent() {
        Debug.v();

        updateUpgradeStatus();

        checkTrialBannerStatus();

        reloadNavigation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v("savedInstanceState: %s", savedInstanceState);

        mBottomNavigationView = findViewById(R.id.bottom_navigation);

        // Every tab selection, including those made by setSelectedItemId, is routed to
        // onNavigationItemSelected.
        mBottomNavigationView.setOnItemSelectedListener(this);

        mTrialBannerContainer = findViewById(R.id.trial_banner);

        mTrialBannerContainer.setOnClickListener(view -> {
            // A banner tap opens the upgrade screen with the trial banner as source, then reports
            // the selected tab and the time left in the trial.
            FragmentFactory.showUpgradeScreen(mContext, getString(R.string.property_upgrade_screen_source_home_trial_banner), null);

            sendTrialBannerAnalytics();
        });

        mTrialDetails = findViewById(R.id.details);
        mTrialMemberCta = findViewById(R.id.member_cta);
        mContainer = findViewById(R.id.container);

        // ------------------------------------------------------------------------------------------
        // ViewModel Initialization

        mBottomNavigationViewModel = new ViewModelProvider(this).get(BottomNavigationViewModel.class);

        // LiveData delivers values only while this activity is at least started, and hands the
        // latest value to the observer when it becomes active.
        mBottomNavigationViewModel
                .getData()
                .observe(this, assets -> {
                    Debug.v();

                    mBottomNavigationItemsAssets = assets;

                    updateBottomNavigation();
                });

        // ------------------------------------------------------------------------------------------
        // Observer Setup

        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Debug.v("Data updated (selfChange: %b, uri: %s)", selfChange, uri);

                refreshUserContent(HomeWidgetActivity.this);
            }
        };

        // notifyForDescendants is false for receipts, so only changes to that exact URI fire; the
        // user registration below passes true and also reacts to child URIs.
        mContext.getContentResolver().registerContentObserver(
                DatabaseContract.PurchaseReceipts.CONTENT_URI, false, mContentObserver);

        mContext.getContentResolver().registerContentObserver(
                DatabaseContract.User.CONTENT_URI, true, mContentObserver);

        // ------------------------------------------------------------------------------------------

        // Initial data updates
        //
        updateUpgradeStatus();
        reloadNavigation();

        // Only on first creation: after a restore the fragments are kept, so deeplinks, update
        // checks, share messages and splash upgrade screens are not repeated.
        if(savedInstanceState == null) {
            checkForDeeplinks();

            checkForAppUpdate(false);

            checkShareAppMessage();

            // Builds from the map as it stands now; the observer rebuilds the menu again once
            // navigation data arrives.
            updateBottomNavigation();

            checkSplashScreenResults();
        }

        // Lets the current TabbedFragment step back within itself first; otherwise back returns to
        // the first tab, whose selection disables this callback again.
        mOnBackPressedCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                Fragment fragment = mFragmentManager.findFragmentById(R.id.container);

                if (fragment instanceof TabbedFragment) {

                    TabbedFragment tabbedFragment = (TabbedFragment) fragment;

                    boolean canGoBack = tabbedFragment.navigateBack();

                    Debug.v("canGoBack: %b", canGoBack);

                    if (canGoBack) {
                        return;
                    }
                }

                // Return to the first dashboard tab...
                //
                selectDashboardTab(HomeWidgetActivity.this, 0, false);
            }
        };

        getOnBackPressedDispatcher().addCallback(this, mOnBackPressedCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Debug.v();

        // Both URI registrations share this observer, so one call removes them.
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);

        if(mAppUpdateManager != null) {
            // The listener may never have been registered, which happens only when a flexible flow
            // started.
            mAppUpdateManager.unregisterListener(this);
        }
    }

    /**
     * Returns true only for destinations shown inside a tab, so the bar highlights only those;
     * other destinations open through FragmentFactory and the previous item stays selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        Debug.v("menuItem: %s", menuItem);

        NavigationItemAsset asset = mBottomNavigationItemsAssets.get(menuItem.getItemId());

        boolean supported = false;

        if(asset != null) {
            // Works on the asset built from the stored one by the two-argument constructor; the
            // extras added below go into that asset.
            NavigationItemAsset copyOfAsset = new NavigationItemAsset(mContext, asset);

            String destination = copyOfAsset.getNavigationDestination();

            Debug.v("destination: %s", destination);

            supported = NavigationDestination.isNavigationItemSupportedInsideTab(destination);

            Debug.v("supported: %b", supported);

            if(supported) {
                setupBottomNavigationMenuItem(mContext, menuItem, copyOfAsset, true);

                TabbedFragment tabbedFragment;

                // Dashboard groups get the inner tabbed fragment, which receives the preferred
                // dashboard id so a deeplinked or previously shown dashboard is shown.
                if("dashboard_group".equals(copyOfAsset.getNavigationDestination())) {
                    tabbedFragment = TabbedInnerFragment.newInstance(copyOfAsset, mPreferredDashboardId);
                } else {
                    tabbedFragment = TabbedFragment.newInstance(copyOfAsset);
                }

                mFragmentManager.beginTransaction()
                        .replace(R.id.container, tabbedFragment)
                        .commitAllowingStateLoss();

                mContainer.setContentDescription(menuItem.getTitle());

                // Back handling is taken over only away from the first tab, whose order is 0.
                mOnBackPressedCallback.setEnabled(menuItem.getOrder() != 0);
            } else {
                if (NavigationDestination.isUpgradeDestination(destination)) {
                    // Marks upgrade destinations so the purchase order screen uses the buy now
                    // configuration.
                    copyOfAsset.getExtraBundle().putInt("key_extra_preferred_po_config_res", R.string.preferred_po_via_buy_now);
                }

                FragmentFactory.setFragment((Activity) mContext, copyOfAsset);
            }

            sendAnalytics(copyOfAsset);
        }

        return supported;
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();

        // The countdown is restarted on resume through checkTrialBannerStatus.
        if(mTrialCountDownTimer != null) {
            mTrialCountDownTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // Status and banner are refreshed on every resume because purchases or trial expiry may
        // have changed while paused.
        updateUpgradeStatus();
        checkTrialBannerStatus();

        // Tour: bookmarks
        //
        TourHelper.checkForTour(mContext, "topic_bookmarks", mContext.getString(R.string.tour_topic_bookmarks_2_title), mContext.getString(R.string.tour_topic_bookmarks_2_text), null, "bookmarks", false, 2);

        Analytics.syncAnalyticsData(this);

        // Both prompts below apply their own eligibility and timing rules, so calling them on each
        // resume shows each one only when due.
        checkNotificationsEnabled();

        checkShareFreeTrialABTest();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        Debug.v();

        // Tags the home dashboards screen for analytics whenever the toolbar is set up.
        Analytics.tagScreen(getString(R.string.screen_tag_home_dashboards));
    }

    @Override
    public void onStateUpdate(@NonNull InstallState state) {
        Debug.v("Install status: %s; Install error code: %s", state.installStatus(), state.installErrorCode());

        switch (state.installStatus()) {
            case InstallStatus.DOWNLOADED:
                requestInstallUpdate();
                break;
            case InstallStatus.FAILED:
                Debug.v("App update failed. Error code: %s", state.installErrorCode());
                break;
            case InstallStatus.CANCELED:
                Debug.v("User cancelled app update.");
                break;
        }
    }
}
