/*
 * Builds the Data shown by an activity tracker dashboard widget. doWork parses the widget config
 * set through setDashboardWidgetAsset into an ActivityTrackerConfig, then fills that config in
 * place. It loads the attachment, purchase order and quick start navigation item whose ids are
 * positive, decides whether the rate limit block is visible, and adds three default suggested
 * goals when the config has none. It then reads the daily answered counts, the user's study goal
 * and today's answered count into the same Data object and returns it. The widget asset is the
 * only state kept between calls.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.ActivityTrackerConfig;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.model.StudyGoalOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;

public class ActivityTrackerViewModel extends BaseViewModel<ActivityTrackerViewModel.Data> {

    /**
     * Result of one doWork call, with every field set there; studyGoalCompletedToday stays 0 when
     * no count exists for today.
     */
    public static class Data {
        public ActivityTrackerConfig activityTrackerConfig;
        public HashMap<String, Integer> questionsAnsweredCounts;
        public int dailyStudyGoal;
        public int studyGoalCompletedToday;

        /**
         * Equality rests on dailyStudyGoal, the config and the counts map, and the map is compared
         * through Utils.hashMapEquals.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (object == null || getClass() != object.getClass()) return false;
            Data data = (Data) object;
            return dailyStudyGoal == data.dailyStudyGoal &&
                    Objects.equals(activityTrackerConfig, data.activityTrackerConfig) &&
                    Utils.hashMapEquals(questionsAnsweredCounts, data.questionsAnsweredCounts);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares.
            return Objects.hash(dailyStudyGoal, activityTrackerConfig, questionsAnsweredCounts);
        }
    }

    /**
     * Source of the widget config; it must be set before doWork runs.
     */
    private DashboardWidgetAsset mDashboardWidgetAsset;

    public void setDashboardWidgetAsset(@NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    @Override
    public Data doWork(@NonNull Context context) {
        Data data = new Data();
        // A null widget asset or a config that cannot be parsed throws inside this try and is only
        // logged, so the code below always works on a config, at worst the default one.
        try {
            data.activityTrackerConfig = AssetFactory.createAssetFromResponse(ActivityTrackerConfig.class, mDashboardWidgetAsset.getConfig());
        } catch (Exception e) {
            Debug.w(e);
        }
        // Covers both a parse that threw and a parse that returned null.
        if (data.activityTrackerConfig == null) {
            data.activityTrackerConfig = new ActivityTrackerConfig();
        }

        // Load attachment
        if (data.activityTrackerConfig.rate_limit_background_attachment_id > 0) {
            data.activityTrackerConfig.rateLimitBackgroundAttachmentAsset =
                    AssetHelper.loadAttachment(context, data.activityTrackerConfig.rate_limit_background_attachment_id);
        }

        // Load PO
        if (data.activityTrackerConfig.rate_limit_purchase_order_id > 0) {
            data.activityTrackerConfig.rateLimitPurchaseOrderAsset =
                    AssetHelper.loadPurchaseOrder(context.getContentResolver(), data.activityTrackerConfig.rate_limit_purchase_order_id);
        }

        // Prepare visibility
        if ((data.activityTrackerConfig.rateLimitPurchaseOrderAsset != null)) {
            // Visibility is true when the purchase order maps to a catalog page that is not
            // purchased at the current time; when the order or its page is missing, visibility
            // follows displayWidgetForSubscriptionUser instead.
            CatalogPageAsset catalogPageAsset = CatalogHelper.getCatalogPageForAssetTypePurchaseOrder(
                    context, data.activityTrackerConfig.rateLimitPurchaseOrderAsset, UserHelper.getActiveUser(context));
            Debug.v("catalogPageAsset: %s", catalogPageAsset);
            if (catalogPageAsset != null) {
                final long currentTimeMillis = System.currentTimeMillis();
                // The purchase check uses the current clock, so a purchase that holds right now
                // hides the block.
                data.activityTrackerConfig.rateLimitVisible = !CatalogHelper.isCatalogPurchased(catalogPageAsset, currentTimeMillis);
            } else {
                // No catalog page found, fall back to the user's upgrade status
                data.activityTrackerConfig.rateLimitVisible = displayWidgetForSubscriptionUser(context);
            }
        } else {
            // No purchase order, visibility depends on the user's upgrade status
            data.activityTrackerConfig.rateLimitVisible = displayWidgetForSubscriptionUser(context);
        }

        // Load navigation item
        if (data.activityTrackerConfig.today_quick_start_nav_item_id > 0) {
            data.activityTrackerConfig.quickStartNavItem =
                    AssetHelper.loadNavigationItem(context, data.activityTrackerConfig.today_quick_start_nav_item_id);
        }

        // Reused for each default option, but each add gets a new instance, so the list holds
        // three distinct objects.
        StudyGoalOption studyGoalOption;

        // Populate default suggested goals
        if (data.activityTrackerConfig.today_suggested_goals == null) {
            // Defaults are added only when the list is null, and an empty list from the config is
            // kept as it is. The three options ask for 10, 20 and 30 questions, each with a
            // localized time estimate.
            data.activityTrackerConfig.today_suggested_goals = new ArrayList<>();

            studyGoalOption = new StudyGoalOption();
            studyGoalOption.goal = 10;
            studyGoalOption.time_estimate = context.getString(R.string.study_goal_default_option_10);
            data.activityTrackerConfig.today_suggested_goals.add(studyGoalOption);

            studyGoalOption = new StudyGoalOption();
            studyGoalOption.goal = 20;
            studyGoalOption.time_estimate = context.getString(R.string.study_goal_default_option_20);
            data.activityTrackerConfig.today_suggested_goals.add(studyGoalOption);

            studyGoalOption = new StudyGoalOption();
            studyGoalOption.goal = 30;
            studyGoalOption.time_estimate = context.getString(R.string.study_goal_default_option_30);
            data.activityTrackerConfig.today_suggested_goals.add(studyGoalOption);
        }

        // Load daily questions answered counts
        data.questionsAnsweredCounts = AssetHelper.loadQuestionsAnsweredCounts(context.getContentResolver(), null);

        // Load user daily goal
        data.dailyStudyGoal = StudyGoalHelper.getUserStudyGoal(context);

        // Load today completed questions count
        QuestionsAnsweredCountState questionsAnsweredCountState =
                AssetHelper.loadQuestionsAnsweredCountForDate(context.getContentResolver(), Calendar.getInstance(), null);
        // Calendar.getInstance() gives the current moment in the default time zone, so this is
        // today's count; when there is no record, the field keeps its default of 0.
        if (questionsAnsweredCountState != null) {
            data.studyGoalCompletedToday = questionsAnsweredCountState.getCount();
        }

        Debug.v("widgetActivityTrackerConfig: %s", data.activityTrackerConfig);
        Debug.v("questionsAnsweredCounts: %s", data.questionsAnsweredCounts);
        Debug.v("dailyStudyGoal: %s", data.dailyStudyGoal);
        Debug.v("studyGoalCompletedToday: %s", data.studyGoalCompletedToday);

        return data;
    }

    /**
     * Returns true for every upgrade status other than NO_UPGRADE_AVAILABLE, and logs the
     * decision.
     */
    private boolean displayWidgetForSubscriptionUser(@NonNull Context context) {
        final boolean display = UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE != UserHelper.getUpgradeStatus(context).status;
        Debug.v("displayWidgetForSubscriptionUser: %b", display);
        return display;
    }
}
