/*
 * Shows the results of a quiz review: a title and category label, a performance stats view, and
 * the list of reviewed flashcards that ReviewFragment fills. For a single quiz review it also
 * loads the quiz's category through CategoriesViewModel. Each loaded holder goes through
 * updateCategoriesData, which sets the title and parent category and refreshes the stats view. For
 * a quiz grouping review, the title is the navigation item's name, the longest streak is hidden,
 * and updateFlashcards computes the score and average time from the flashcards.
 * mCategoryInfoHolder and mParentCategoryInfo are shared by the base observers, this class's
 * observer and the view setup.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.PerformanceStatsView;
import com.qualadex.android.viewmodel.CategoriesViewModel;

public class QuizReviewFragment extends ReviewFragment {
    /** Public Static Methods. */
    public static QuizReviewFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);

        // Storing the asset in the arguments lets it survive the fragment being recreated by the
        // system.
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        QuizReviewFragment fragment = new QuizReviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** Private Properties. */
    private CategoriesViewModel mCategoriesViewModel;
    /**
     * Set from the first entry of the category holder in updateQuizTitle; it is still null when
     * onViewCreated first feeds the stats view if no category data has arrived.
     */
    private CategoryInfo mParentCategoryInfo;

    private PerformanceStatsView mPerformanceStatsView;

    private TextView mQuizCategory;
    private TextView mQuizTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base onCreate has already started the flashcard view models for this destination;
        // this adds the category load on top of them.
        String destination = mNavigationItemAsset.getNavigationDestination();

        // Category data is only loaded for a single quiz review
        if (destination.equals("internal_quiz_review")) {
            // The category id passed to loadData is this navigation item's resource id, placed in
            // the extra bundle of a separate NavigationItemAsset built from it.
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset(mContext, mNavigationItemAsset);
            navigationItemAsset.getExtraBundle().putInt("extra_categories_category_id", mNavigationItemAsset.getResourceId());

            mCategoriesViewModel = new ViewModelProvider(this).get(CategoriesViewModel.class);

            // The observer is bound to the fragment's lifecycle, so LiveData delivers only while
            // the fragment is started; each delivery replaces the holder and updates the title and
            // stats.
            mCategoriesViewModel.getData().observe(this, data -> {
                updateCategoriesData(data);
            });

            mCategoriesViewModel.loadData(mContext, navigationItemAsset, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_review_quiz, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(getString(R.string.quiz_results));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mQuizCategory = view.findViewById(R.id.lbl_quiz_category);
        mQuizTitle = view.findViewById(R.id.lbl_quiz_title);
        mPerformanceStatsView = view.findViewById(R.id.performance_stats);
        // Feeds the stats view with whatever category data is present now; each later
        // updateCategoriesData call feeds it again.
        mPerformanceStatsView.setData(mNavigationItemAsset, mCategoryInfoHolder, mParentCategoryInfo, false, true);

        // For a grouping review, the navigation item's name replaces the category-based title, and
        // the streak is hidden both in the stats view and in its label.
        if ("internal_quiz_grouping_review".equals(mNavigationItemAsset.getNavigationDestination())) {
            mQuizTitle.setText(mNavigationItemAsset.getName());

            mPerformanceStatsView.setLongestStreakVisible(false);
            view.findViewById(R.id.lbl_longest_streak).setVisibility(View.GONE);
        }
    }

    /** ReviewFragment. */
    @Override
    public void updateFlashcards() {
        Debug.v();
        // Re-applies the current holder; for a custom quiz review, this is the one the base
        // observer set just before calling this method.
        updateCategoriesData(mCategoryInfoHolder);

        if ("internal_quiz_grouping_review".equals(mNavigationItemAsset.getNavigationDestination())) {
            // Correct count and time are taken from the FlashcardAssets themselves
            int totalFlashcards = mFlashcards.size();
            int correctFlashcards = 0;
            int totalTimeInSeconds = 0;
            for (FlashcardAsset flashcardAsset : mFlashcards) {
                // A null getCorrect counts as not correct.
                if (Boolean.TRUE.equals(flashcardAsset.getCorrect())) {
                    correctFlashcards++;
                }
                totalTimeInSeconds += flashcardAsset.getTimeInSeconds();
            }

            int averageTimePerQuestion = 0;

            if (totalFlashcards != 0) {
                // Integer division truncates: 5 cards taking 62 seconds in total give an average
                // of 12 seconds.
                averageTimePerQuestion = totalTimeInSeconds / totalFlashcards;
            }

            // Only the grouping review starts the animation here; other destinations leave the
            // stats view with the data given to setData.
            mPerformanceStatsView.startPerformanceSectionAnimations(correctFlashcards, totalFlashcards, 0, averageTimePerQuestion, null);
        }
    }

    @Override
    public void updateScenario() {
        Debug.v();
    }

    @Override
    public void updateStats() {
        Debug.v();
    }

    /** Private Methods. */
    private void updateCategoriesData(CategoryInfoHolder categoryInfoHolder) {
        // Stores the holder for later updateFlashcards and view setup calls before deriving the
        // title from it.
        mCategoryInfoHolder = categoryInfoHolder;
        updateQuizTitle();

        mPerformanceStatsView.setData(mNavigationItemAsset, mCategoryInfoHolder, mParentCategoryInfo, false, true);
    }

    private void updateQuizTitle() {
        Debug.v();
        // A null or empty holder changes nothing, so the labels keep their text and
        // mParentCategoryInfo keeps its last value.
        if (mCategoryInfoHolder == null || mCategoryInfoHolder.categoryInfoList.size() == 0) {
            return;
        }

        boolean hasZeroProgress = false;
        // Only the first entry of the list is used, and it is passed to getRootCategory as a
        // CategoryAsset.
        mParentCategoryInfo = mCategoryInfoHolder.categoryInfoList.get(0);
        if (mParentCategoryInfo != null) {
            CategoryAsset rootCategoryAsset = getRootCategory(mParentCategoryInfo);
            // If Top Level has same Name, then hide category name
            if (rootCategoryAsset.getName() != null && rootCategoryAsset.getName().equals(mParentCategoryInfo.getName())) {
                // hasZeroProgress only marks that the root and the first entry share a name; for
                // example, a top-level category is its own root, so its name would otherwise
                // appear twice.
                hasZeroProgress = true;
            }
            mQuizTitle.setText(mParentCategoryInfo.getName());

            if (hasZeroProgress) {
                mQuizCategory.setVisibility(View.GONE);
            } else {
                // Otherwise the category label shows the top-level category's name.
                mQuizCategory.setText(rootCategoryAsset.getName());
            }
        }
    }

    /**
     * Follows parent ids recursively until a category has parent id 0 or its parent cannot be
     * loaded, and returns the last category reached. For example, category 30 with parent 12,
     * whose own parent is 0, returns category 12. Each step runs an AssetHelper load on the
     * calling thread.
     */
    private CategoryAsset getRootCategory(@NonNull CategoryAsset currentParentCategory) {
        int parentCategoryId = currentParentCategory.getParentCategoryId();
        if (parentCategoryId != 0) {
            CategoryAsset categoryAsset = AssetHelper.loadCategory(mContext, parentCategoryId, false, false);
            if (categoryAsset != null) {
                return getRootCategory(categoryAsset);
            }
        }
        return currentParentCategory;
    }
}
