/*
 * Builds a categories screen that uses a header adapter and, on resume, starts one of two guided
 * tours. The static factories decide whether the parent category is shown, then pass that flag,
 * the filter state and the command tag to setupInstance. setupAdapter later hands the flag, with
 * the inherited fragment manager, navigation item and filter state, to CategoriesHeaderAdapter.
 * The onboarding flag in the navigation item's extra bundle picks the tour.
 */
package com.qualadex.android.fragment;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.TourHelper;
import com.qualadex.android.adapter.CategoriesHeaderAdapter;
import com.qualadex.android.adapter.CategoriesItemAdapter;
import com.qualadex.android.model.FilterState;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Fragment to show Categories with a header adapter.
 */
public class CategoriesHeaderFragment extends CategoriesFragment {

    /**
     * Uses the item's name as command tag, no filter state and showTourTag true, so
     * displayParentCategory is always false for fragments made here.
     */
    public static CategoriesHeaderFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        return newInstance(navigationItemAsset, null, navigationItemAsset.getName(), true /*showTourTag*/);
    }

    @Override
    public void onResume() {
        super.onResume();

        Debug.v();

        // Bundle.getBoolean yields false when the key is absent, so items without the onboarding
        // flag take the question bank branch.
        if (mNavigationItemAsset.getExtraBundle().getBoolean("key_onboarding_flow"))
        {
            // Step 3 of the category_onboarding tour, anchored to the filters tag; the callback
            // handed in builds step 4, which points at the home destination and has no anchor tag,
            // then records the tooltips checklist action.
            TourHelper.checkForTour(mContext, () -> {
                Debug.v();

                // Destination for the final onboarding step.
                NavigationItemAsset contentHomeScreenAsset = new NavigationItemAsset();
                contentHomeScreenAsset.setName(mContext.getString(R.string.tour_category_onboarding_4_action));
                contentHomeScreenAsset.setNavigationDestination("home");

                // Tooltips Tour Completed
                TourHelper.checkForTour(mContext, "category_onboarding", mContext.getString(R.string.tour_category_onboarding_4_title), mContext.getString(R.string.tour_category_onboarding_4_text), contentHomeScreenAsset, null, true, 4);

                // Mark Tooltips Tour Completed
                ChecklistHelper.completedChecklistAction(mContext, "Complete Tooltips Tour");

            }, "category_onboarding", mContext.getString(R.string.tour_category_onboarding_3_title), mContext.getString(R.string.tour_category_onboarding_3_text), null, "tag_category_filters_dont_know", true, 3);
        }

        else {
            // Outside onboarding, step 1 of the question_bank tour is requested on the same anchor
            // tag.
            TourHelper.checkForTour(mContext, "question_bank", mContext.getString(R.string.tour_question_bank_1_title), mContext.getString(R.string.tour_question_bank_1_text), null, "tag_category_filters_dont_know", true, 1);
        }
    }

    /**
     * Create the Category Adapter.
     */
    @Override
    public CategoriesItemAdapter setupAdapter() {
        return new CategoriesHeaderAdapter(mContext, mFragmentManager, mNavigationItemAsset, mFilterState, mDisplayParentCategory);
    }

    static public CategoriesHeaderFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                       @Nullable FilterState filterState,
                                                       @NonNull String commandTag,
                                                       boolean showTourTag
                                                       ) {
        Debug.v();

        // True only if the destination is not a quiz, user quiz or scenario, the extras hold a
        // non-zero category id, and showTourTag is false. Example: a category destination with id
        // 12 and showTourTag false gives true; the same item with the key missing reads 0 and
        // gives false.
        boolean displayParentCategory = ((
                           !NavigationDestination.isQuiz(navigationItemAsset.getNavigationDestination()))
                        && (!NavigationDestination.isUserQuiz(navigationItemAsset.getNavigationDestination()))
                        && (!NavigationDestination.isScenario(navigationItemAsset.getNavigationDestination()))

                && (navigationItemAsset.getExtraBundle().getInt("extra_categories_category_id") != 0)

                         && (!showTourTag));

        CategoriesHeaderFragment fragment = new CategoriesHeaderFragment();
        setupInstance(navigationItemAsset, fragment, filterState, commandTag, displayParentCategory);
        return fragment;
    }
}
