/*
 * Hosts an interactive case study whose info a ViewModel loads for the navigation item; each
 * delivery replaces the held info and opens its start topic through FragmentFactory. The public
 * methods setCurrentTopic, updateUI and trackInteractiveCaseStudyEvent read and change that info,
 * so they need a first delivery before they are called. The grouping id list tells whether a topic
 * is the first one, the last one or one in between. caseStudyState is a bit set that updateUI
 * writes and that tracking and back handling read.
 */
package com.qualadex.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.InteractiveCaseStudyHelper;
import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.viewmodel.InteractiveCaseStudyViewModel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

public class InteractiveCaseStudyActivity extends BaseActivity {

    private InteractiveCaseStudyViewModel mInteractiveCaseStudyViewModel;
    private InteractiveCaseStudyHelper.CaseStudyInfo mCaseStudyInfo;
    private View mCompletedView;

    /**
     * These are bit flags rather than plain values, so a state can hold several at once; for
     * example, NOT_STARTED with STARTED or-ed in is 3.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CaseStudyState {
        int NOT_STARTED = 0x01;
        int STARTED = 0x02;
        int COMPLETED = 0x04;
    }

    /**
     * These static helpers take the activity and are used from the back-press callback to reach
     * its info and its tracking.
     */
    public static InteractiveCaseStudyHelper.CaseStudyInfo getCaseStudyInfo(InteractiveCaseStudyActivity activity) {
        return activity.mCaseStudyInfo;
    }

    public static void trackCaseStudyEvent(InteractiveCaseStudyActivity activity, int event) {
        activity.trackEvent(event);
    }

    /**
     * The grouping id and title are added only when a grouping asset exists, and the current
     * topic's id and path only for the abandon event; the event name is the string resource.
     */
    private void trackEvent(@StringRes int event) {
        Debug.v();

        HashMap<String, String> properties = new HashMap<>();
        if (mCaseStudyInfo.groupingAsset != null) {
            properties.put(getString(R.string.property_grouping_id), String.valueOf(mCaseStudyInfo.groupingAsset.getId()));
            properties.put(getString(R.string.property_grouping_title), mCaseStudyInfo.groupingAsset.getName());
        }

        // add asset id and path
        if (event == R.string.event_abandoned_case_study && mCaseStudyInfo.currentTopicAsset != null) {

            TopicAsset currentTopic = mCaseStudyInfo.currentTopicAsset;
            properties.put(getString(R.string.property_abandoned_asset_id), String.valueOf(currentTopic.getId()));
            properties.put(getString(R.string.property_abandoned_asset_path), currentTopic.getPath());
        }

        Analytics.trackEvent(getString(event), properties);
    }

    @Override
    public int getContentView() {
        return R.layout.activity_interactive_case_study;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v("Case study: %s", mNavigationItemAsset);

        setHomeAsUpIndicator(R.drawable.ic_fab_close);

        mCompletedView = findViewById(R.id.ics_complete);

        // The observer is registered with this activity as lifecycle owner before loadData is
        // requested, and each value it gets goes to updateData.
        mInteractiveCaseStudyViewModel = new ViewModelProvider(this).get(InteractiveCaseStudyViewModel.class);
        mInteractiveCaseStudyViewModel.setNavigationItemAsset(mNavigationItemAsset);
        mInteractiveCaseStudyViewModel.getData()
                .observe(this, caseStudyInfo -> updateData(caseStudyInfo));

        mInteractiveCaseStudyViewModel.loadData(mContext);


        // --- Update todolist status ---
        TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext, "view_asset",
                "interactive_case_study", mNavigationItemAsset.getResourceId());

        // If the STARTED bit is set, a confirmation dialog appears, and only yes logs the abandon
        // event and closes; cancel keeps the activity open. Any other state closes at once.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Debug.v("state: %d", getCaseStudyInfo(InteractiveCaseStudyActivity.this).caseStudyState);

                if ((getCaseStudyInfo(InteractiveCaseStudyActivity.this).caseStudyState & CaseStudyState.STARTED) == CaseStudyState.STARTED) {
                    new CustomDialogFragment.Builder(mContext)
                            .setTitle(R.string.are_you_sure_you_want_to_close_this_case_study)
                            .setSubTitle(R.string.well_save_your_progress_so_you_can_continue_later)
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                Debug.v("User abandoned ics");
                                trackCaseStudyEvent(InteractiveCaseStudyActivity.this, R.string.event_abandoned_case_study);

                                finish();
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create()
                            .show();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void inflateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // no-op
    }

    /**
     * Runs for each value the ViewModel emits. It replaces the info the other methods read and
     * shows the start topic by passing a topic-destination item that carries the start topic asset
     * under key_extra_bundle_asset.
     */
    private void updateData(final InteractiveCaseStudyHelper.CaseStudyInfo caseStudyInfo) {
        Debug.v("CaseStudyInfo: %s", caseStudyInfo);

        mCaseStudyInfo = caseStudyInfo;

        NavigationItemAsset nia = new NavigationItemAsset();
        nia.setNavigationDestination("topic");
        nia.getExtraBundle().putParcelable("key_extra_bundle_asset", caseStudyInfo.startTopicAsset);
        FragmentFactory.setFragment(InteractiveCaseStudyActivity.this, nia);
    }

    /**
     * The topic stored here is the one an abandon event reports.
     */
    public void setCurrentTopic(TopicAsset topic) {
        Debug.v("topic: %s", topic);
        mCaseStudyInfo.currentTopicAsset = topic;
    }

    /**
     * indexOf gives -1 for an id missing from groupingTopicIds. Moving to the last topic logs
     * completion. Leaving the first topic logs start, resume or restart, with the bits checked in
     * that order, so state 3 counts as started. With ids [10, 20, 30], moving from 20 to 30 logs
     * completed, and from 10 to 20 with NOT_STARTED logs started.
     */
    public void trackInteractiveCaseStudyEvent(int currentGroupingId, int nextGroupingId) {
        Debug.v();

        int currentTopicIndex = mCaseStudyInfo.groupingTopicIds.indexOf(currentGroupingId);
        int nextTopicIndex = mCaseStudyInfo.groupingTopicIds.indexOf(nextGroupingId);

        Debug.v("currentGroupingId: %d, nextGroupingId: %d, state: %d", currentTopicIndex, nextTopicIndex, mCaseStudyInfo.caseStudyState);

        if (nextTopicIndex == mCaseStudyInfo.groupingTopicIds.size() - 1) {
            Debug.v("User completed ics");
            trackEvent(R.string.event_completed_case_study);
        } else if (currentTopicIndex == 0) {
            if ((mCaseStudyInfo.caseStudyState & CaseStudyState.NOT_STARTED) == CaseStudyState.NOT_STARTED) {
                Debug.v("User started ics");
                trackEvent(R.string.event_started_case_study);
            } else if ((mCaseStudyInfo.caseStudyState & CaseStudyState.STARTED) == CaseStudyState.STARTED) {
                Debug.v("User resumed ics");
                trackEvent(R.string.event_resumed_case_study);
            } else if ((mCaseStudyInfo.caseStudyState & CaseStudyState.COMPLETED) == CaseStudyState.COMPLETED) {
                Debug.v("User restarted ics");
                trackEvent(R.string.event_restarted_case_study);
            }
        }
    }

    /**
     * On the last topic, this shows the completed view, records the checklist action and sets the
     * state to COMPLETED alone, which drops any other bits. On the first topic, the view shows
     * only if the COMPLETED bit is set. Any other index, including -1, hides it.
     */
    public void updateUI(int groupingId) {
        int currentTopicIndex = mCaseStudyInfo.groupingTopicIds.indexOf(groupingId);
        Debug.v("groupingIndex: %d, state: %d", currentTopicIndex, mCaseStudyInfo.caseStudyState);

        if (currentTopicIndex == mCaseStudyInfo.groupingTopicIds.size() - 1) {
            Debug.v("Show completed view on end topic");
            mCompletedView.setVisibility(View.VISIBLE);

            mCaseStudyInfo.caseStudyState = CaseStudyState.COMPLETED;
            ChecklistHelper.completedChecklistAction(mContext, "Complete Interactive Case Study");

        } else if (currentTopicIndex == 0) {
            if ((mCaseStudyInfo.caseStudyState & CaseStudyState.COMPLETED) == CaseStudyState.COMPLETED) {
                Debug.v("Show completed view on start topic");
                mCompletedView.setVisibility(View.VISIBLE);
            } else {
                Debug.v("Hide completed view on start topic");
                mCompletedView.setVisibility(View.GONE);
            }
        } else {
            Debug.v("Hide completed view on ICS topic");
            // After a completion, this or-s STARTED into COMPLETED, giving 6, so a later back
            // press asks for confirmation again.
            mCompletedView.setVisibility(View.GONE);

            // mark the case study as started
            mCaseStudyInfo.caseStudyState |= CaseStudyState.STARTED;
        }
    }
}
