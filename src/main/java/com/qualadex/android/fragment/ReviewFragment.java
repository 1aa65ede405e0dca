/*
 * Base for review screens that list reviewed flashcards; subclasses fill their own stats and
 * scenario views. onCreate picks view models by navigation destination. Each view model's LiveData
 * observer stores the loaded flashcards, holder or topic in shared protected fields, pushes the
 * flashcards into the adapter and calls the abstract update hooks. The adapter and fields live as
 * long as the fragment while its views are recreated, so onViewStateRestored replays the hooks
 * from the stored data. On destroy, a review analytics event is sent, carrying the category id for
 * every destination except quiz grouping.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.ReviewAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.CustomQuizReviewViewModel;
import com.qualadex.android.viewmodel.FlashcardAssetsViewModel;
import com.qualadex.android.viewmodel.ScenarioReviewViewModel;

import java.util.ArrayList;
import java.util.HashMap;

abstract class ReviewFragment extends BaseFragment {
    /**
     * Set by the custom quiz review observer here; subclasses may also set it.
     */
    protected CategoryInfoHolder mCategoryInfoHolder;
    /**
     * Null until a view model delivers; onViewStateRestored uses null to tell whether anything has
     * loaded.
     */
    protected ArrayList<FlashcardAsset> mFlashcards;
    protected ReviewAdapter mAdapter;
    protected RecyclerView mRecyclerView;
    /**
     * Loaded only for scenario reviews and null otherwise.
     */
    protected TopicAsset mTopicAsset;

    /**
     * Private Methods
     */
    private void initCustomQuizReviewViewModel() {
        // Custom quiz reviews get the flashcards and the category holder together from one view
        // model and, unlike the flashcard path, do not call updateStats.
        Debug.v();
        CustomQuizReviewViewModel viewModel = new ViewModelProvider(this).get(CustomQuizReviewViewModel.class);
        viewModel.setArguments(mNavigationItemAsset);
        // The adapter is filled before updateFlashcards, so subclass code sees the list and the
        // adapter in step; the content description exposes the item count to accessibility
        // services.
        viewModel.getData().observe(this, data -> {
            Debug.v();
            mCategoryInfoHolder = data.categoryInfoHolder;
            mFlashcards = data.flashcardAssets;
            mAdapter.updateFlashcards(mFlashcards);
            mRecyclerView.setContentDescription("List length: " + mAdapter.getItemCount());
            updateFlashcards();
        });
        viewModel.loadData(mContext);
    }

    private void initFlashcardAssetsViewModel() {
        Debug.v();
        FlashcardAssetsViewModel viewModel = new ViewModelProvider(this).get(FlashcardAssetsViewModel.class);
        viewModel.setArguments(mNavigationItemAsset);
        viewModel.getData().observe(this, flashcardAssets -> {
            Debug.v();
            mFlashcards = flashcardAssets;
            mAdapter.updateFlashcards(mFlashcards);
            mRecyclerView.setContentDescription("List length: " + mAdapter.getItemCount());
            // updateStats runs before updateFlashcards on each delivery.
            updateStats();
            updateFlashcards();
        });
        viewModel.loadData(mContext);
    }

    private void initScenarioReviewViewModel() {
        ScenarioReviewViewModel viewModel = new ViewModelProvider(this).get(ScenarioReviewViewModel.class);
        viewModel.setArguments(mNavigationItemAsset);
        // Scenario reviews register this observer alongside the flashcard one; each delivery
        // replaces mTopicAsset and calls updateScenario.
        viewModel.getData().observe(this, topicAsset -> {
            Debug.v();
            mTopicAsset = topicAsset;
            updateScenario();
        });
        viewModel.loadData(mContext);
    }

    /**
     * BaseFragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        // The adapter is created before any view model starts, so observer callbacks can always
        // fill it; it is kept across view recreation.
        mAdapter = new ReviewAdapter(mContext, mNavigationItemAsset);

        String destination = mNavigationItemAsset.getNavigationDestination();
        // A destination outside these four starts no view model, which leaves the list empty.
        switch (destination) {
            case "internal_quiz_review": {
                initFlashcardAssetsViewModel();
                break;
            }
            case "internal_scenario_review": {
                initFlashcardAssetsViewModel();
                initScenarioReviewViewModel();
                break;
            }
            case "internal_quiz_grouping_review": {
                initFlashcardAssetsViewModel();
                break;
            }
            case "internal_custom_quiz_review": {
                initCustomQuizReviewViewModel();
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        HashMap<String, String> additionalProperties = new HashMap<>();
        // Grouping reviews are tracked without a category id property.
        if (!"internal_quiz_grouping_review".equals(mNavigationItemAsset.getNavigationDestination())) {
            additionalProperties.put(getString(R.string.property_quiz_category_id), String.valueOf(mNavigationItemAsset.getResourceId()));
        }
        Analytics.trackEvent(getString(R.string.event_reviewed_quiz), additionalProperties);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v();
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.addItemDecoration(new RecyclerViewListDivider(mContext));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        mRecyclerView.setAdapter(null);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The observers are tied to the fragment and do not fill a recreated view, so it is filled
        // here, once the subclass has bound its views in onViewCreated.
        if (mTopicAsset != null) {
            updateScenario();
        }
        // Stats and flashcards are replayed together, in the same order the flashcard observer
        // calls them.
        if (mFlashcards != null) {
            updateStats();
            updateFlashcards();
        }
    }

    /**
     * Public Methods
     */
    public abstract void updateFlashcards();
    public abstract void updateScenario();
    public abstract void updateStats();
}
