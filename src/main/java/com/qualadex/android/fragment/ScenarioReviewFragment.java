/*
 * Shows the review of a scenario: the base class loads both the flashcards and the scenario topic,
 * and this class shows the topic in a scenario box along with the score and average answer time.
 * updateScenario and updateStats run whenever data arrives or the view state is restored, and each
 * one skips its work until onViewCreated has found the views. The toolbar title is reset to the
 * navigation item's name on every resume.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ScenarioBoxView;

public class ScenarioReviewFragment extends ReviewFragment {
    /** Public Static Methods. */
    public static ScenarioReviewFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        ScenarioReviewFragment fragment = new ScenarioReviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** Private Properties. */
    private ScenarioBoxView mScenarioBoxView;
    /**
     * Shows the correct count over the total count through stats_format.
     */
    private TextView mScoreValue;
    /**
     * Shows the average time per flashcard as minutes and seconds through time_format.
     */
    private TextView mTimeValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.v();
        mView = inflater.inflate(R.layout.fragment_review_scenario, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
        setToolbarTitle(mNavigationItemAsset.getName());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Debug.v();
        mScenarioBoxView = view.findViewById(R.id.scenario_box);
        mScoreValue = view.findViewById(R.id.score_value);
        mTimeValue = view.findViewById(R.id.time_value);
    }

    /** ReviewFragment. */
    @Override
    public void updateFlashcards() {
        // The base adapter already shows the flashcards; this screen needs nothing more from the
        // hook.
        Debug.v();
    }

    @Override
    public void updateScenario() {
        Debug.v();
        // The topic can arrive before the view exists; the call is then dropped and made again
        // once the view is created.
        if (mScenarioBoxView != null) {
            // The category passed to the scenario box is a new CategoryAsset holding only the
            // navigation item's resource id and name.
            CategoryAsset categoryAsset = new CategoryAsset();
            categoryAsset.setId(mNavigationItemAsset.getResourceId());
            categoryAsset.setName(mNavigationItemAsset.getName());
            mScenarioBoxView.setScenarioBox(mTopicAsset, categoryAsset, null);
        }
    }

    @Override
    public void updateStats() {
        Debug.v();
        if (mFlashcards != null && mTimeValue != null && mScoreValue != null) {
            int totalFlashcards = mFlashcards.size();
            int correctFlashcards = 0;
            long totalTimeInSeconds = 0;
            for (FlashcardAsset flashcardAsset : mFlashcards) {
                FlashcardState flashcardState = flashcardAsset.getFlashcardState();
                // Flashcards without a state add nothing to the score or time but still count in
                // the total; for example, 4 cards, one without a state and 2 correct, give 2 of 4.
                if (flashcardState != null) {
                    if (Boolean.TRUE.equals(flashcardState.getCorrect())) {
                        correctFlashcards++;
                    }
                    totalTimeInSeconds += flashcardState.getTimeInSeconds();
                }
            }

            long averageTimePerQuestion = 0;

            if (totalFlashcards != 0) {
                // Long division truncates: 250 seconds over 2 cards averages 125.
                averageTimePerQuestion = totalTimeInSeconds / totalFlashcards;
            }

            // An average of 125 seconds is passed to time_format as 2 minutes and 5 seconds.
            mTimeValue.setText(getString(R.string.time_format, (averageTimePerQuestion / 60), (averageTimePerQuestion % 60)));
            mScoreValue.setText(getString(R.string.stats_format, correctFlashcards, totalFlashcards));
        }
    }
}
