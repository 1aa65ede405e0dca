/*
 * Shows a dashboard card with the user's daily streak and today's study-goal progress, backed by
 * ActivityTrackerViewModel. onCreate parses the widget's streak/goal config and starts observing
 * the view model, and each onResume reloads data, which arrives in renderData. Tapping the streak
 * card opens an info dialog. Tapping the goal card opens a study-goal dialog, whose string result
 * leads to the study goal screen, the upgrade screen, or a data reload.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.DailyStreakHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.dialog.BaseDialogFragment;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.dialog.StudyGoalDialogFragment;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetStreakGoalConfig;
import com.qualadex.android.viewmodel.ActivityTrackerViewModel;

public class WidgetStreakAndGoalFragment extends WidgetBaseFragment {
    private ActivityTrackerViewModel mActivityTrackerViewModel;

    private View mStreakView;
    private TextView mStreakTextView;
    private View mDailyGoalView;
    private TextView mDailyGoalTextView;

    private WidgetStreakGoalConfig mWidgetStreakGoalConfig;

    public static WidgetStreakAndGoalFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                          @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
        WidgetStreakAndGoalFragment fragment = new WidgetStreakAndGoalFragment();
        // Uses the base class helper to store both assets as arguments. The base onCreate is
        // expected to restore mDashboardWidgetAsset before this class reads it.
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        try {
            // A parse failure is only logged and leaves the config null. The streak dialog then
            // falls back to its default text.
            mWidgetStreakGoalConfig = AssetFactory.createAssetFromResponse(WidgetStreakGoalConfig.class, mDashboardWidgetAsset.getConfig());
        } catch (Exception e) {
            Debug.w(e);
        }

        //---- NEW MVVM STUFF ----
        mActivityTrackerViewModel = new ViewModelProvider(this).get(ActivityTrackerViewModel.class);
        mActivityTrackerViewModel.setDashboardWidgetAsset(mDashboardWidgetAsset);
        // renderData runs for every emission while the fragment's lifecycle is at least started.
        mActivityTrackerViewModel.getData().observe(this, this::renderData);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_streak_and_goal, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // Reloaded on every resume, so progress made on other screens shows up on return.
        reloadData();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v();

        mStreakView = view.findViewById(R.id.card_streak);
        mStreakTextView = view.findViewById(R.id.streak_text);
        mDailyGoalView = view.findViewById(R.id.card_daily_goal);
        mDailyGoalTextView = view.findViewById(R.id.daily_goal_text);
    }

    private void reloadData() {
        Debug.v();

        mActivityTrackerViewModel.loadData(mContext);
    }

    public void renderData(@NonNull ActivityTrackerViewModel.Data data) {
        Debug.v();

        // Render the streak text
        final int dailyStreak = DailyStreakHelper.getDailyStreak(mContext, data.questionsAnsweredCounts);
        // The singular string is used only for exactly 1 day, so 0 uses the plural form.
        mStreakTextView.setText(mContext.getString(dailyStreak == 1 ? R.string.streak_x_day_singular : R.string.streak_x_day_plural, dailyStreak));

        // Daily Goal
        mDailyGoalTextView.setText(mContext.getString(R.string.study_goal_x_x, data.studyGoalCompletedToday, data.dailyStudyGoal));

        // Listeners are set again on each render, so the goal dialog always uses the data from the
        // latest emission.
        mStreakView.setOnClickListener(v -> {
            Debug.v();

            String subTitle = getString(R.string.streak_dialog_text);
            // A non-empty streak_info_body from the widget config replaces the default dialog
            // text.
            if (mWidgetStreakGoalConfig != null && !TextUtils.isEmpty(mWidgetStreakGoalConfig.streak_info_body)) {
                subTitle = mWidgetStreakGoalConfig.streak_info_body;
            }

            // Pop-up
            new CustomDialogFragment.Builder(mContext)
                    .setTitle(R.string.streak_dialog_title)
                    .setSubTitle(subTitle)
                    .setNeutralButton(android.R.string.ok, null)
                    .create()
                    .show();
        });

        mDailyGoalView.setOnClickListener(v -> {
            Debug.v();

            // Study goal dialog
            BaseDialogFragment studyGoalDialog = StudyGoalDialogFragment.newInstance(data.activityTrackerConfig.today_suggested_goals);
            studyGoalDialog.setOnDismissListener(action -> {
                Debug.v("Result: %s", action);
                // A dismissal without a String result is ignored, and strings other than the three
                // cases below fall through the switch without effect.
                if (!(action instanceof String)) {
                    return;
                }

                switch ((String) action) {
                    case "profile": {
                        // Navigate to study goal screen
                        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                        navigationItemAsset.setNavigationDestination("internal_study_goal");
                        FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
                        break;
                    }
                    case "upgrade": {
                        // Navigate to upgrade screen
                        FragmentFactory.showUpgradeScreen(mContext, mContext.getString(R.string.property_upgrade_screen_source_choose_goal_modal), null);
                        break;
                    }
                    case "success": {
                        // Reload the data
                        reloadData();
                        break;
                    }
                }
            });
            // Assumes the hosting context is a FragmentActivity, since the dialog needs one to be
            // shown.
            studyGoalDialog.show((FragmentActivity) mContext);
        });
    }
}
