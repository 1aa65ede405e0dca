/*
 * Shows a dashboard widget with a horizontally scrolling day picker, a daily streak line and one
 * of two cards for the chosen day. onCreate builds the calendar adapter and the view model and
 * observes its data. Each delivery stores the data in mData, refreshes the calendar counts, and
 * redraws the card and streak. onResume asks the view model to reload, and picking a day updates
 * mCurrentSelectionTimestamp and redraws the card from the stored data. The rate limit card is
 * shown when rate limiting is enabled and the config makes it visible; otherwise a progress card
 * compares answers with the daily goal.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.qualadex.android.DailyStreakHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.ActivityTrackerCalendarAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.BaseDialogFragment;
import com.qualadex.android.dialog.StudyGoalDialogFragment;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.ui.GroupPagerSnapHelper;
import com.qualadex.android.ui.ProgressRing;
import com.qualadex.android.viewmodel.ActivityTrackerViewModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import org.apache.commons.lang3.time.DateFormatUtils;

public class WidgetActivityTrackerFragment extends BaseFragment {

    /**
     * The number of days in a single page of the date picker.
     */
    private static final int CALENDAR_DATE_GROUP_SIZE = 7;

    /**
     * Argument key for the {@link DashboardWidgetAsset}.
     */
    private static final String ARGS_DASHBOARD_WIDGET = "args_dashboard_widget";

    /**
     * Reference to the title TextView that displays the current date.
     */
    private TextView mDateTitle;

    /**
     * Reference to the streak TextView.
     */
    private TextView mStreak;

    /**
     * Reference to the rate limit card.
     */
    private CardView mRateLimitCard;

    /**
     * Reference to the progress card.
     */
    private CardView mProgressCard;

    /**
     * The DashboardWidgetAsset for this {@link BaseFragment}.
     */
    private DashboardWidgetAsset mDashboardWidgetAsset;

    /**
     * The CalendarAdapter instance.
     */
    private ActivityTrackerCalendarAdapter mActivityTrackerCalendarAdapter;

    /**
     * The current selected date timestamp.
     */
    private long mCurrentSelectionTimestamp = System.currentTimeMillis();

    /**
     * The ActivityTrackerViewModel instance.
     */
    private ActivityTrackerViewModel mActivityTrackerViewModel;

    /**
     * The Data instance.
     */
    private ActivityTrackerViewModel.Data mData;

    /**
     * Returns the current selection's questions answered count.
     */
    private int getCurrentSelectionQuestionCount() {
        // The count map is keyed by the date string from QuestionsAnsweredCountState, so the
        // selected timestamp must be formatted the same way to find its day.
        String selectionTime = QuestionsAnsweredCountState.getFormattedDate(mCurrentSelectionTimestamp);
        Integer count = mData.questionsAnsweredCounts.get(selectionTime);
        // A day with no entry counts as zero answers; mData must already be set when this runs.
        return count != null ? count : 0;
    }

    /**
     * Static accessor that the scroll listener in onViewCreated uses to reach the adapter.
     */
    public static ActivityTrackerCalendarAdapter getCalendarAdapter(@NonNull WidgetActivityTrackerFragment fragment) {
        return fragment.mActivityTrackerCalendarAdapter;
    }

    /**
     * Puts both assets in the arguments; the widget asset is read back in onCreate, while the
     * navigation item goes under a literal key that this class does not read itself.
     */
    public static WidgetActivityTrackerFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                            @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        WidgetActivityTrackerFragment fragment = new WidgetActivityTrackerFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable(ARGS_DASHBOARD_WIDGET, dashboardWidgetAsset);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Refresh the widget.
     */
    private void refreshViews() {
        // Results come back through the observer registered in onCreate, which redraws the
        // calendar, the card and the streak.
        mActivityTrackerViewModel.loadData(mContext);
    }

    /**
     * Setup the questions answered card.
     */
    private void renderQuestionsAnsweredCard() {
        // Only one of the two cards is visible at a time; renderRateLimitCard does the reverse.
        mRateLimitCard.setVisibility(View.GONE);
        mProgressCard.setVisibility(View.VISIBLE);

        int questionCount = getCurrentSelectionQuestionCount();

        // The ring, goal text and status icon change only for a positive goal, so a goal of zero
        // never divides. Example: 15 answers with a goal of 20 gives 100f * 15 / 20 = 75.0; 30
        // answers gives 150.0, so values above 100 are passed on.
        if (mData.dailyStudyGoal > 0) {
            ProgressRing progressRing = mView.findViewById(R.id.progress_ring);
            progressRing.setProgress(100f * questionCount / mData.dailyStudyGoal, false);

            TextView detailTitle = mView.findViewById(R.id.detail_title);
            detailTitle.setVisibility(View.VISIBLE);
            detailTitle.setText(getString(R.string.goal_x_questions, mData.dailyStudyGoal));

            ImageView statusIcon = mView.findViewById(R.id.status_icon);
            // Meeting or passing the goal shows the correct icon in its own colours; below the
            // goal the unselected icon is tinted black.
            if (questionCount >= mData.dailyStudyGoal) {
                statusIcon.setImageResource(R.drawable.ic_radio_correct);
                statusIcon.clearColorFilter();
            } else {
                statusIcon.setImageResource(R.drawable.ic_radio_unselected);
                statusIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.black));
            }
        }

        TextView progressNumber = mView.findViewById(R.id.progress_number);
        // Pads to at least two digits, so 7 shows as "07" and 123 stays "123"; Locale.US keeps the
        // digits ASCII.
        progressNumber.setText(String.format(Locale.US, "%02d", questionCount));

        // A new listener replaces the old one on each render, and it reads mData only when
        // clicked, so it uses the latest config.
        mProgressCard.setOnClickListener(v -> {
            // Launch the configured quick start navigation item.
            NavigationItemAsset assetToLaunch = mData.activityTrackerConfig.quickStartNavItem;
            if (assetToLaunch != null) {
                Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, assetToLaunch);
                // The cast requires the fragment's context to be an Activity.
                FragmentFactory.setFragment((Activity) mContext, mData.activityTrackerConfig.quickStartNavItem);
                Analytics.trackEvent(getString(R.string.event_started_practice_questions_from_today_widget));
            }
        });

        // Only today's card is clickable and raised; past days are shown flat and disabled.
        if (DateUtils.isToday(mCurrentSelectionTimestamp)) {
            mProgressCard.setEnabled(true);
            mProgressCard.setCardElevation(getResources().getDimensionPixelSize(R.dimen.global_elevation));
        } else {
            mProgressCard.setEnabled(false);
            mProgressCard.setCardElevation(0);
        }
    }

    /**
     * Setup the rate limit card.
     */
    private void renderRateLimitCard() {
        mRateLimitCard.setVisibility(View.VISIBLE);
        mProgressCard.setVisibility(View.GONE);

        TextView countView = mView.findViewById(R.id.count);

        // Today shows remaining credits from RateLimitHelper, while a past day shows that day's
        // answered count from the loaded data.
        int count = DateUtils.isToday(mCurrentSelectionTimestamp)
                ? RateLimitHelper.getInstance(mContext).getCurrentCredits()
                : getCurrentSelectionQuestionCount();
        countView.setText(String.valueOf(count));

        TextView textView = mView.findViewById(R.id.text);
        String text = DateUtils.isToday(mCurrentSelectionTimestamp)
                ? mData.activityTrackerConfig.rate_limit_questions_remaining_text
                : getString(R.string.questions_answered);
        textView.setText(text);

        ImageView backgroundView = mView.findViewById(R.id.background);
        AttachmentAsset rateLimitBackgroundAttachmentAsset = mData.activityTrackerConfig.rateLimitBackgroundAttachmentAsset;
        if (rateLimitBackgroundAttachmentAsset != null) {
            String imagePreviewUrl = Utils.getImagePreviewUrl(mContext, rateLimitBackgroundAttachmentAsset, 1);
            // The tag holds the URL last loaded into this view, so re-rendering with the same URL
            // skips another Glide load, and an empty URL loads nothing.
            if (!Objects.equals(backgroundView.getTag(), imagePreviewUrl) && !TextUtils.isEmpty(imagePreviewUrl)) {
                backgroundView.setTag(imagePreviewUrl);
                Glide.with(mContext)
                        .load(imagePreviewUrl)
                        .into(backgroundView);
            }
        } else {
            // Resource 0 clears the image when the config has no background.
            backgroundView.setImageResource(0);
        }

        // A past day always counts as having no credits, so its button takes the unlock path.
        final boolean hasCredits = DateUtils.isToday(mCurrentSelectionTimestamp)
                && RateLimitHelper.getInstance(mContext).hasRemainingCredits();

        MaterialButton button = mView.findViewById(R.id.button);
        button.setBackgroundResource(hasCredits
                ? R.drawable.btn_mastery_green
                : R.drawable.btn_mastery_orange
        );
        button.setIconResource(hasCredits
                ? R.drawable.ic_rate_limit_question
                : R.drawable.ic_rate_limit_lock
        );
        button.setText(hasCredits
                ? mData.activityTrackerConfig.rate_limit_resume_button_text
                : mData.activityTrackerConfig.rate_limit_unlock_button_text
        );
        // Each click collects the analytics properties, then either opens questions or the upgrade
        // screen, and logs one event either way.
        button.setOnClickListener(v -> {
            Debug.v();

            HashMap<String, String> extras = new HashMap<>();
            extras.put(mContext.getString(R.string.property_dashboard_id), String.valueOf(mNavigationItemAsset.getResourceId()));
            extras.put(mContext.getString(R.string.property_dashboard_title), mNavigationItemAsset.getName());
            extras.put(mContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
            extras.put(mContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
            extras.put(mContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());

            if (hasCredits) {
                // Zero means no category. When the list is null or empty, or the picked ID is 0,
                // nothing is opened, but the event is still logged with destination ID "0".
                int categoryTypeId = 0;
                int[] ids = mData.activityTrackerConfig.rate_limit_category_type_ids;
                if (ids != null && ids.length > 0) {
                    // Example: for IDs {4, 9, 12}, nextInt(3) returns 0, 1 or 2 and selects one of
                    // them at random.
                    categoryTypeId = ids[new Random().nextInt(mData.activityTrackerConfig.rate_limit_category_type_ids.length)];
                }
                if (categoryTypeId != 0) {
                    NavigationItemAsset assetToLaunch = new NavigationItemAsset();
                    assetToLaunch.setNavigationDestination("internal_rete_limit_questions");
                    assetToLaunch.setResourceId(categoryTypeId);
                    Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, assetToLaunch);
                    FragmentFactory.setFragment((Activity) mContext, assetToLaunch);
                }

                extras.put(mContext.getString(R.string.property_destination), "internal_rete_limit_questions");
                extras.put(mContext.getString(R.string.property_destination_id), String.valueOf(categoryTypeId));
            } else {
                // Opens the upgrade screen with the configured purchase order; the destination ID
                // is recorded only when that order is not null.
                FragmentFactory.showUpgradeScreen(
                        mContext,
                        mData.activityTrackerConfig.rateLimitPurchaseOrderAsset,
                        mContext.getString(R.string.property_upgrade_screen_source_rate_limit_widget),
                        String.valueOf(mDashboardWidgetAsset.getId()),
                        null
                );

                extras.put(mContext.getString(R.string.property_destination), "purchase_order");
                if (mData.activityTrackerConfig.rateLimitPurchaseOrderAsset != null) {
                    extras.put(mContext.getString(R.string.property_destination_id), String.valueOf(mData.activityTrackerConfig.rateLimitPurchaseOrderAsset.getId()));
                }
            }

            Analytics.trackEvent(mContext.getString(R.string.event_selected_rate_limit_widget), extras);
        });
    }

    /**
     * Setup the card to show the rate limit card or questions answered card.
     */
    private void setupCardView() {
        // Render the rate limit card if rate limiting is enabled and the config makes it visible.
        if (RateLimitHelper.getInstance(mContext).isRateLimitEnabled() &&
                mData.activityTrackerConfig.rateLimitVisible) {
            renderRateLimitCard();
        } else {
            // Otherwise, render the questions answered card instead.
            renderQuestionsAnsweredCard();
        }
    }

    private void setupDailyStreak() {
        // The streak is computed from the same per-day count map that feeds the calendar.
        int streak = DailyStreakHelper.getDailyStreak(mContext, mData.questionsAnsweredCounts);
        CharSequence streakText = DailyStreakHelper.getDailyStreakText(mContext, streak);
        mStreak.setText(streakText);
    }

    /**
     * The refresh icon sits at the end edge of the title, and the title is clickable only while
     * the icon shows, which is when a day other than today is selected.
     */
    private void showResetDateIcon(boolean show) {
        mDateTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                show ? R.drawable.ic_refresh : 0,
                0
        );
        mDateTitle.setClickable(show);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Later steps read the widget asset without a null check, so the fragment needs
            // arguments such as those set by newInstance.
            mDashboardWidgetAsset = args.getParcelable(ARGS_DASHBOARD_WIDGET);
        }

        // Created in onCreate rather than with the view, so the adapter survives view recreation;
        // onDestroyView detaches it for that reason.
        mActivityTrackerCalendarAdapter = new ActivityTrackerCalendarAdapter(mContext, CALENDAR_DATE_GROUP_SIZE);

        // Create the activity tracker view model.
        mActivityTrackerViewModel = new ViewModelProvider(this).get(ActivityTrackerViewModel.class);
        // ViewModelProvider(this) returns the same view model across configuration changes, so the
        // asset is set again on each onCreate.
        mActivityTrackerViewModel.setDashboardWidgetAsset(mDashboardWidgetAsset);
        // Observes with the fragment as lifecycle owner, not the view; the handler writes to views
        // bound in onViewCreated.
        mActivityTrackerViewModel.getData().observe(this, data -> {
            mData = data;
            mActivityTrackerCalendarAdapter.updateCalendar(mData.questionsAnsweredCounts);
            setupCardView();
            setupDailyStreak();
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // mView is shared with the render methods, which look up the card children through it.
        mView = inflater.inflate(R.layout.fragment_widget_activity_tracker, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data reloads on every resume, and each result redraws through the observer.
        refreshViews();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The description is the widget ID followed by the name in parentheses, e.g. 42 and
        // "Today" give "42(Today)", and an empty name gives "42()".
        view.setContentDescription(mDashboardWidgetAsset.getId() + "(" + (TextUtils.isEmpty(mDashboardWidgetAsset.getName()) ? "" : mDashboardWidgetAsset.getName()) + ")");

        mDateTitle = view.findViewById(R.id.title);
        mStreak = view.findViewById(R.id.streak);
        mRateLimitCard = view.findViewById(R.id.rate_limit_card);
        mProgressCard = view.findViewById(R.id.progress_card);

        // On a new selection, today shows the widget name, while another day shows a "MMMM d" date
        // such as "March 5" plus the reset icon. Only the card is redrawn, not the streak.
        mActivityTrackerCalendarAdapter.setSelectionUpdatedCallback(timestamp -> {
            boolean isToday = DateUtils.isToday(timestamp);
            mCurrentSelectionTimestamp = timestamp;
            if (isToday) {
                mDateTitle.setText(mDashboardWidgetAsset.getName());
            } else {
                mDateTitle.setText(DateFormatUtils.format(timestamp, "MMMM d"));
            }
            showResetDateIcon(!isToday);
            setupCardView();
        });

        // The reversed horizontal layout puts position 0 at the end edge, with higher positions
        // toward the start; the reset click scrolls back to position 0.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, true);
        // The snap helper pages in groups of seven, matching the group size given to the adapter.
        GroupPagerSnapHelper groupPagerSnapHelper = new GroupPagerSnapHelper(CALENDAR_DATE_GROUP_SIZE);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mActivityTrackerCalendarAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // -1 means no snap has been recorded, so the first settled scroll always counts as a
            // page change.
            private int currentSnapPosition = -1;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Reaching the last adapter position asks the adapter to add the previous week, so
                // older days load as the user scrolls.
                if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    WidgetActivityTrackerFragment.getCalendarAdapter(WidgetActivityTrackerFragment.this).loadPreviousWeek();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The event is logged only when scrolling settles on a different page, not for
                    // each scroll that returns to the same one.
                    int nextSnapPosition = groupPagerSnapHelper.getNextSnapPosition();
                    if (currentSnapPosition != nextSnapPosition) {
                        currentSnapPosition = nextSnapPosition;
                        Analytics.trackEvent(recyclerView.getContext().getString(R.string.event_adjusted_date_picker_in_today_widget));
                    }
                }
            }
        });
        groupPagerSnapHelper.attachToRecyclerView(recyclerView);

        mDateTitle.setText(mDashboardWidgetAsset.getName());
        // Reset scrolls back to position 0, restores the widget name, hides the icon and resets
        // the adapter's calendar.
        mDateTitle.setOnClickListener(view1 -> {
            recyclerView.scrollToPosition(0);
            mDateTitle.setText(mDashboardWidgetAsset.getName());
            showResetDateIcon(false);
            mActivityTrackerCalendarAdapter.resetCalendar();
        });
        showResetDateIcon(false);

        // The edit link appears only when a study goal config exists.
        if (StudyGoalHelper.getStudyGoalConfig(mContext) != null) {
            TextView editGoal = view.findViewById(R.id.view_all);
            editGoal.setText(R.string.edit);
            editGoal.setVisibility(View.VISIBLE);
            editGoal.setOnClickListener(v -> {
                // Clicks are ignored until data has arrived, because the dialog needs the
                // suggested goals from the config.
                if (mData != null) {
                    BaseDialogFragment fragment = StudyGoalDialogFragment.newInstance(mData.activityTrackerConfig.today_suggested_goals);
                    fragment.setOnDismissListener((result) -> {
                        Debug.v("Result: %s", result);
                        // "success" reloads the data, "profile" opens the study goal screen and
                        // "upgrade" shows the upgrade screen; any other or non-string result does
                        // nothing.
                        if (result instanceof String) {
                            switch ((String) result) {
                                case "success":
                                    refreshViews();
                                    break;
                                case "profile":
                                    NavigationItemAsset navItemAsset = new NavigationItemAsset();
                                    navItemAsset.setNavigationDestination("internal_study_goal");
                                    FragmentFactory.setFragment((Activity) mContext, navItemAsset);
                                    break;
                                case "upgrade":
                                    FragmentFactory.showUpgradeScreen(
                                            mContext,
                                            mContext.getString(R.string.property_upgrade_screen_source_choose_goal_modal),
                                            null
                                    );
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    // The cast requires the context to be a FragmentActivity.
                    fragment.show((FragmentActivity) mContext);
                    Analytics.trackEvent(getString(R.string.event_viewed_edit_study_goal_from_widget));
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        ((RecyclerView) mView.findViewById(R.id.recycler_view)).setAdapter(null);
    }

}
