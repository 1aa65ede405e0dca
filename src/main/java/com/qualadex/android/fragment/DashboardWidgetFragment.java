package com.qualadex.android.fragment;

import android.app.Activity;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MessageHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.TrialCountDownTimer;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.ui.CustomCoordinatorLayout;
import com.qualadex.android.viewmodel.DashboardWidgetViewModel;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;

public class DashboardWidgetFragment extends BaseFragment implements CustomCoordinatorLayout.ViewActions {
    // ------------------------------
    // Fields
    // ------------------------------

    /**
     * The container view for the catalog banner.
     */
    private View mCatalogBannerContainer;

    /**
     * A countdown used to update the catalog banner while a catalog add-on runs out.
     */
    private CountDownTimer mCatalogBannerCountDownTimer;

    /**
     * The floating action menu layout used by the search widget.
     */
    private CustomCoordinatorLayout mCustomCoordinatorLayout;

    /**
     * The message icon that switches between the read and unread images.
     */
    private ImageView mMessagesIcon;

    /**
     * The view model that loads the dashboard widgets.
     */
    private DashboardWidgetViewModel mDashboardWidgetViewModel;

    // ------------------------------
    // Methods - Private
    // ------------------------------

    /**
     * Checks the visibility of the catalog banner based on whether there is an add-on for the
     * dashboard and whether the add-on is in a special state like expired or unrealized or expiring
     * soon, and if the banner should be shown based on details from the catalog.
     *
     * @param dashboard_id the id of the dashboard for which to check catalog add-ons
     */
    private void checkCatalogBannerVisibility(int dashboard_id) {
        Debug.v("dashboard_id: %d", dashboard_id);

        // The whole check only runs when purchase data has a catalog. Otherwise the banner is left
        // untouched rather than hidden, and any running timer keeps going.
        if (PurchaseOrderHelper.getInstance(mContext).getPurchaseData().catalogAsset != null) {
            PurchaseOrderAsset finalPurchaseOrderAsset = null;

            // Only the first catalog purchase order that lists this dashboard among its add-on
            // dashboards is used. Later matches are ignored.
            for (PurchaseOrderAsset purchaseOrderAsset : PurchaseOrderHelper.getInstance(mContext).getPurchaseData().catalogPurchaseOrderAssets) {
                int[] addOnDashboardIds = purchaseOrderAsset.getAppDashboardIds();

                Debug.v("appDashboardIds: %s", Arrays.toString(addOnDashboardIds));

                boolean containsId = ArrayUtils.contains(addOnDashboardIds, dashboard_id);

                Debug.v("containsId: %b", containsId);

                if (containsId) {
                    finalPurchaseOrderAsset = purchaseOrderAsset;

                    break;
                }
            }

            // Assign this fresh value for use in the timer inside of its callback.
            PurchaseOrderAsset finalValuePurchaseOrderAsset = finalPurchaseOrderAsset;

            Debug.v("finalPurchaseOrderAsset: %s", finalValuePurchaseOrderAsset);

            if (finalValuePurchaseOrderAsset != null) {
                PurchaseReceiptAsset purchaseReceiptAsset = AssetHelper.loadPurchaseReceiptCatalog(mContext,
                        finalValuePurchaseOrderAsset.getId(), false);

                Debug.v("purchaseReceiptAsset: %s", purchaseReceiptAsset);

                if (purchaseReceiptAsset != null) {
                    CatalogPageAsset catalogPageAsset = AssetHelper.loadCatalogPageAssetByPurchaseOrder(mContext, finalValuePurchaseOrderAsset.getId());

                    Debug.v("catalogPageAsset: %s", catalogPageAsset);

                    if (catalogPageAsset != null) {
                        long now = System.currentTimeMillis();
                        Date nowDate = new Date(now);
                        Date expiresDate = new Date(purchaseReceiptAsset.getExpiresAt());
                        boolean isExpired = expiresDate.before(nowDate);
                        int days;

                        Debug.v("isExpired: %b", isExpired);

                        // The unrealized state wins over the expiry state: a receipt that was
                        // bought but not started gets the start prompt, whatever its expiry time.
                        // If its purchase order cannot be loaded, the code falls through and hides
                        // the banner.
                        if (purchaseReceiptAsset.isUnrealized()) {
                            Debug.v("Unrealized purchase receipt");

                            PurchaseOrderAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrder(mContext.getContentResolver(), purchaseReceiptAsset.getPurchaseOrderId());

                            if (purchaseOrderAsset != null) {
                                applyCatalogBannerContent(this, catalogPageAsset, purchaseReceiptAsset, mContext.getString(R.string.catalog_want_to_start_your_x_day_access, purchaseOrderAsset.getDaysUntilExpiration()), mContext.getString(R.string.catalog_im_ready));

                                return;
                            }
                        } else if (isExpired) {
                            // A missing or empty template in any state means that state shows no
                            // banner, and control falls through to the hide call.
                            if (!TextUtils.isEmpty(finalValuePurchaseOrderAsset.getExpiredBannerTextTemplate())) {
                                // The variable name says "left", but for an expired add-on this is
                                // the time since expiry, and it is positive.
                                long millisecondsLeft = nowDate.getTime() - expiresDate.getTime();

                                // Truncating conversion plus one means any part of a day counts as
                                // a whole day, so the banner never reads "0 days". 2.5 days past
                                // expiry gives 2 + 1 = 3; 10 minutes past gives 0 + 1 = 1.
                                days = (int) TimeUnit.DAYS.convert(millisecondsLeft, TimeUnit.MILLISECONDS) + 1;
                                Debug.v("days: %s", days);

                                applyCatalogBannerContent(this, catalogPageAsset, purchaseReceiptAsset, CatalogHelper.getCatalogSubstitutedString(catalogPageAsset, finalValuePurchaseOrderAsset.getExpiredBannerTextTemplate(), mContext.getString(R.string.addon_banner_days, days)), finalValuePurchaseOrderAsset.getExpiredBannerActionText());

                                return;
                            }
                        } else {
                            if (!TextUtils.isEmpty(finalValuePurchaseOrderAsset.getExtendBannerTextTemplate())) {
                                long millisecondsLeft = expiresDate.getTime() - nowDate.getTime();

                                // Rounds the remaining time up to whole days the same way. 36
                                // hours left gives 1 + 1 = 2 days, so the static text is used;
                                // under 24 hours left gives 0 + 1 = 1, which goes to the live
                                // countdown below.
                                days = (int) TimeUnit.DAYS.convert(millisecondsLeft, TimeUnit.MILLISECONDS) + 1;
                                Debug.v("days: %s", days);

                                // The extend banner only appears once the rounded days fall within
                                // the add-on's configured window. Beyond it, control falls through
                                // to the code that hides the banner.
                                if (days <= finalValuePurchaseOrderAsset.getExtendBannerShowDays()) {
                                    // Two or more days show a fixed day count. A single day
                                    // switches to a countdown that redraws the text with hours,
                                    // minutes and seconds on every tick.
                                    if (days > 1) {
                                        Debug.v("static format - x days remaining");

                                        applyCatalogBannerContent(this, catalogPageAsset, purchaseReceiptAsset, CatalogHelper.getCatalogSubstitutedString(catalogPageAsset, finalValuePurchaseOrderAsset.getExtendBannerTextTemplate(), mContext.getString(R.string.addon_banner_days, days)), finalValuePurchaseOrderAsset.getExtendBannerActionText());
                                    } else {
                                        Debug.v("countdown format - hours, mins, secs format");

                                        // The timer runs for the exact milliseconds until expiry,
                                        // using the same "now" as the day calculation. The field
                                        // holds it so displayCatalogBanner(false) and onPause can
                                        // cancel it. Each call here creates a new timer and never
                                        // cancels the previous one.
                                        mCatalogBannerCountDownTimer = new TrialCountDownTimer(purchaseReceiptAsset.getExpiresAt() - now) {
                                            /**
                                             * {@inheritDoc}
                                             */
                                            @Override
                                            public void updateTimerView(@NonNull TimeHolder timeHolder) {
                                                // The callback reads the effectively final copies
                                                // captured above, so every tick renders the same
                                                // add-on, receipt and catalog page. It also goes
                                                // through the static helper so the target is always
                                                // this fragment instance.
                                                applyCatalogBannerContent(DashboardWidgetFragment.this, catalogPageAsset, purchaseReceiptAsset, CatalogHelper.getCatalogSubstitutedString(catalogPageAsset, finalValuePurchaseOrderAsset.getExtendBannerTextTemplate(), mContext.getString(R.string.addon_banner_timer, timeHolder.hours, timeHolder.minutes, timeHolder.seconds)), finalValuePurchaseOrderAsset.getExtendBannerActionText());
                                            }

                                            /**
                                             * {@inheritDoc}
                                             */
                                            @Override
                                            public void onFinish() {
                                                Debug.v("AddOn time is up");

                                                // The time has run out on this add-on so make sure no banners stay shown by rechecking.
                                                recheckCatalogBanner(DashboardWidgetFragment.this, dashboard_id);
                                            }
                                        }.start();
                                    }

                                    // The return skips the hide call below whenever the banner was
                                    // set up from either the static text or the countdown.
                                    // Reaching the end of the outer check without returning means
                                    // no banner applies, so it is hidden.
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            // hide banner
            displayCatalogBanner(false);
        }
    }

    /**
     * Adds any widgets in the given list to the container view.
     *
     * @param dashboardWidgets the list of widgets to add to the view
     */
    private void createWidgets(List<DashboardWidgetAsset> dashboardWidgets) {
        Debug.v("dashboardWidgets: %s", dashboardWidgets);

        for (DashboardWidgetAsset dashboardWidgetAsset : dashboardWidgets) {
            String widgetType = dashboardWidgetAsset.getWidgetType();

            Debug.v("widgetType: %s", widgetType);

            // Entries with a null or unknown widget type are skipped with no error.
            if (widgetType != null) {
                BaseFragment dashboardWidget = null;

                switch (widgetType) {
                    case "block":
                    case "carousel_deck":
                    case "showcase":
                        dashboardWidget = WidgetDeckFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "start":
                        dashboardWidget = WidgetStartFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    // This type only sets up the floating search button. dashboardWidget stays
                    // null, so no fragment is added.
                    case "search":
                        // This isn't a real widget but a marker that should cause search icons to
                        // appear on the page.
                        setupSearchWidget();

                        break;
                    case "carousel":
                        dashboardWidget = WidgetCarouselFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "resume":
                        dashboardWidget = WidgetResumeFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "catalog":
                        dashboardWidget = WidgetCatalogFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "tiles":
                        dashboardWidget = WidgetTilesFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "media_library":
                        dashboardWidget = WidgetMediaLibraryFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "possibility_of_passing":
                        dashboardWidget = WidgetPossibilityOfPassingFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "performance_overall":
                        dashboardWidget = WidgetPerformanceOverall.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "countdown":
                        dashboardWidget = WidgetCountdownFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "checklist":
                        dashboardWidget = WidgetChecklistFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "today":
                        dashboardWidget = WidgetActivityTrackerFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "question_of_the_day":
                        dashboardWidget = WidgetQuestionOfTheDayFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "custom_quiz":
                        dashboardWidget = WidgetCustomQuizFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "todo_list":
                        dashboardWidget = WidgetTodoListFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "streak_and_goal":
                        dashboardWidget = WidgetStreakAndGoalFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "social_proof":
                        dashboardWidget = WidgetSocialProofFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "messages_marquee":
                        dashboardWidget = WidgetMessagesMarqueeFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "rate_limit":
                        dashboardWidget = WidgetRateLimitFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "upgrade":
                        dashboardWidget = WidgetUpgradeFragment.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "performance_questions_answered":
                        dashboardWidget = WidgetPerformanceQuestionsAnswered.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                    case "performance_category":
                        dashboardWidget = WidgetPerformanceCategory.newInstance(mNavigationItemAsset, dashboardWidgetAsset);

                        break;
                }

                if (dashboardWidget != null) {
                    // Each widget goes into the shared holder in list order. Allowing state loss
                    // lets the LiveData callback add widgets even after the state is saved, and
                    // the add then fails silently. Every new data emission adds another set of
                    // widgets; the earlier ones are not removed.
                    mChildFragmentManager.beginTransaction()
                            .add(R.id.dashboard_widgets_holder, dashboardWidget, null)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Displays or hides the catalog add-on banner.
     *
     * @param show whether to display the banner ({@code true}) or not ({@code false})
     */
    private void displayCatalogBanner(boolean show) {
        Debug.v();

        if (show) {
            mCatalogBannerContainer.setVisibility(View.VISIBLE);
        } else {
            // Hiding also cancels the countdown so a later tick cannot make the banner visible
            // again through updateCatalogBannerContent.
            mCatalogBannerContainer.setVisibility(View.GONE);

            // Make sure the timer is stopped.
            if (mCatalogBannerCountDownTimer != null) {
                mCatalogBannerCountDownTimer.cancel();
            }
        }
    }

    /**
     * Recheck for a catalog banner to use updated text or links or to hide one that should no
     * longer be shown.
     *
     * @param dashboardWidgetFragment the object instance on which to make the changes
     * @param dashboard_id            the dashboard for which to check on behalf of
     */
    public static void recheckCatalogBanner(DashboardWidgetFragment dashboardWidgetFragment, int dashboard_id) {
        dashboardWidgetFragment.checkCatalogBannerVisibility(dashboard_id);
    }

    /**
     * Updates the catalog banner with the updated text or link on behalf of the given instance.
     *
     * @param dashboardWidgetFragment the object instance on which to make the changes
     * @param catalogPageAsset        catalog details
     * @param purchaseReceiptAsset    details of the user's purchase
     * @param text                    the updated message text
     * @param actionText              the updated action link text
     */
    public static void applyCatalogBannerContent(DashboardWidgetFragment dashboardWidgetFragment, CatalogPageAsset catalogPageAsset, PurchaseReceiptAsset purchaseReceiptAsset, CharSequence text, String actionText) {
        dashboardWidgetFragment.updateCatalogBannerContent(catalogPageAsset, purchaseReceiptAsset, text, actionText);
    }

    /**
     * Create an instance of the {@link DashboardWidgetFragment}.
     *
     * @param navigationItemAsset the {@link NavigationItemAsset} used to determine the content
     *                            of the container
     * @return the {@link DashboardWidgetFragment}
     */
    public static DashboardWidgetFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);

        DashboardWidgetFragment dashboardWidgetFragment = new DashboardWidgetFragment();
        Bundle args = new Bundle();

        args.putParcelable("key_navigation_item_asset", navigationItemAsset);

        dashboardWidgetFragment.setArguments(args);

        return dashboardWidgetFragment;
    }

    /**
     * Rechecks the catalog banner for this dashboard.
     */
    private void reloadBanners() {
        Debug.v();

        checkCatalogBannerVisibility(mNavigationItemAsset.getResourceId());
    }

    /**
     * Update the UI with the message icon based on whether there are any unread messages.
     */
    private void reloadMessages() {
        Debug.v();

        MessageHelper.loadMessages(mContext, false, (list, unreadExists, unreadCount) -> {
            Debug.v();

            // The unread icon needs at least one unread message and an unread count below 7. At 7
            // or more the plain icon is shown even though unread messages exist.
            boolean newMessages = unreadExists && unreadCount < 7L;

            Debug.v("hasNewMessages: %b", newMessages);

            mMessagesIcon.setImageResource(newMessages ? R.drawable.ic_message_unread : R.drawable.ic_message);

            // Check the loaded messages for important ones.
            MessageHelper.checkImportantMessages(mContext, list);
        });
    }

    /**
     * Enables the search widget by showing a search icon on the floating action button.
     */
    private void setupSearchWidget() {
        Debug.v();

        if (mCustomCoordinatorLayout != null) {
            // Without the coordinator layout in the view, the search marker does nothing. The
            // first argument is passed to the layout as is.
            mCustomCoordinatorLayout.setupMenu(CustomCoordinatorLayout.MENU_TYPE_FAB, null, this);
            mCustomCoordinatorLayout.setFabIcon(R.drawable.icon_search, Utils.getSearchWidgetColor(mContext));
        }
    }

    /**
     * Set up the toolbar so the title is correct and the icons work.
     */
    private void setupToolbar() {
        Debug.v();

        TextView dashboardTitle = mView.findViewById(R.id.dashboard_title);

        dashboardTitle.setText(mNavigationItemAsset.getName());

        mMessagesIcon = mView.findViewById(R.id.dashboard_icon_messages);

        mMessagesIcon.setOnClickListener(view -> {
            Debug.v();

            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();

            navigationItemAsset.setNavigationDestination("messages");

            FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
        });
        mView.findViewById(R.id.dashboard_icon_settings)
                .setOnClickListener(view -> {
                    Debug.v();

                    NavigationItemAsset navigationItemAsset = new NavigationItemAsset();

                    navigationItemAsset.setNavigationDestination("user_account");
                    // The key value 106 is handed to the account screen through the extra bundle.
                    // Its meaning is set by the receiving screen.
                    navigationItemAsset.getExtraBundle().putInt("key_user_action", 106);

                    FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
                });
    }

    /**
     * Update the catalog banner with the updated content.
     *
     * @param catalogPageAsset     catalog details
     * @param purchaseReceiptAsset details of the user's purchase
     * @param text                 the message to display inside the messaging area
     * @param actionText           the message to display at the right end of the messaging area
     */
    private void updateCatalogBannerContent(@NonNull CatalogPageAsset catalogPageAsset, @NonNull PurchaseReceiptAsset purchaseReceiptAsset, @NonNull CharSequence text, @Nullable String actionText) {
        Debug.v();

        // Nothing happens before onViewCreated has found the container. That can occur if a banner
        // update comes before the view exists.
        if (mCatalogBannerContainer != null) {
            TextView textView = mCatalogBannerContainer.findViewById(R.id.text);

            textView.setText(text);

            // Make pseudo-link clearly underlined.
            TextView actionTextView = mCatalogBannerContainer.findViewById(R.id.action_text);
            // OR-ing keeps the existing paint flags, and repeated updates leave the underline set
            // once.
            actionTextView.setPaintFlags(actionTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            actionTextView.setText(actionText);

            // update listener
            mCatalogBannerContainer.setOnClickListener(v -> {
                Debug.v();

                Map<String, String> eventProperties = new HashMap<>();

                // Add details about the location of this widget.
                eventProperties.put(getString(R.string.property_source_id), String.valueOf(mNavigationItemAsset.getResourceId()));
                eventProperties.put(getString(R.string.property_source_name), mNavigationItemAsset.getName());
                eventProperties.put(getString(R.string.property_source_type), mNavigationItemAsset.getNavigationDestination());

                if (purchaseReceiptAsset.isUnrealized()) {
                    // A copy of the properties goes to the dialog, so the properties added after
                    // this branch never reach it.
                    CatalogHelper.displayActivatePurchaseReceiptDialog(mContext, purchaseReceiptAsset, new HashMap<>(eventProperties), available -> {
                        if (Boolean.TRUE.equals(available)) {
                            CatalogHelper.openDashboard((Activity) mContext, mNavigationItemAsset.getResourceId());
                        }
                    });
                } else {
                    // Open the catalog upgrade screen and record where the banner links to.
                    Uri deeplinkUri = Utils.createDeeplinkUri(CatalogHelper.openCatalogUpgradeScreen(mContext, catalogPageAsset, 1));
                    long timeLeftInMilliseconds = purchaseReceiptAsset.getExpiresAt() - System.currentTimeMillis();
                    long seconds;

                    // Clamped at zero, so a click after expiry reports 0 seconds left instead of a
                    // negative value.
                    if (timeLeftInMilliseconds > 0L) {
                        seconds = TimeUnit.MILLISECONDS.toSeconds(timeLeftInMilliseconds);
                    } else {
                        seconds = 0L;
                    }

                    eventProperties.put(getString(R.string.property_time_left_on_banner), String.valueOf(seconds));
                    eventProperties.put(getString(R.string.property_link_link_destination), deeplinkUri.toString());
                }

                eventProperties.put(getString(R.string.property_text), text.toString());

                Analytics.trackEvent(getString(R.string.event_selected_banner), eventProperties);
            });

            displayCatalogBanner(true);
        }
    }

    // ------------------------------
    // Methods - Interface
    // ------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void onButtonAssetTrayClick() {
        Debug.v();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onButtonPrimaryClick() {
        Debug.v();

        Utils.openSearchViaWidget(mContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onButtonSecondaryClick(@NonNull AssetAssociable assetAssociable) {
        Debug.v();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to this fragment and observed with the fragment as lifecycle
        // owner. Data that arrives before the view exists still triggers createWidgets, which adds
        // child fragments through the child manager.
        mDashboardWidgetViewModel = new ViewModelProvider(this).get(DashboardWidgetViewModel.class);

        mDashboardWidgetViewModel.setArguments(getArguments());
        mDashboardWidgetViewModel.getData()
                .observe(this, this::createWidgets);
        // The load starts in onCreate, before onViewCreated, so any search marker in the widget
        // list only takes effect if mCustomCoordinatorLayout is set by the time the data is
        // delivered.
        mDashboardWidgetViewModel.loadData(mContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Debug.v();

        return mView = inflater.inflate(R.layout.fragment_dashboard_widget, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMenuItemSelected(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

        // Make sure the timer is stopped.
        if (mCatalogBannerCountDownTimer != null) {
            mCatalogBannerCountDownTimer.cancel();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        Debug.v();

        // When the view is resumed, run an update to all of the visible components.
        reloadBanners();
        reloadMessages();

        Map<String, String> eventProperties = new HashMap<>();

        eventProperties.put(getString(R.string.property_nav_item_name), mNavigationItemAsset.getName());

        Analytics.trackEvent(getString(R.string.event_viewed_dashboard), eventProperties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v();

        mCustomCoordinatorLayout = view.findViewById(R.id.floating_action_menu_view);
        mCatalogBannerContainer = view.findViewById(R.id.catalog_banner);

        // setupToolbar must run after onCreateView has set mView, because it looks up views there.
        setupToolbar();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendMenuAnalytics(int eventName) {
        Debug.v();
    }
}
