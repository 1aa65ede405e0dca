/*
 * Collects the category trees a custom quiz can draw from, chosen by where the quiz builder was
 * opened. doWork reads the source destination and resource id from the navigation item's extras
 * and turns them into a set of category type ids. It then calls loadCategoryTypes to build sorted
 * parent categories with their children attached. With no source destination the result is empty.
 * If no type id can be resolved, it falls back to the types of all flashcard navigation items. The
 * final list goes to RateLimitHelper.checkRateLimit before it is returned.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.UiHelper;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Loads Custom Quiz Builder data
 */
public class CustomQuizBuilderViewModel extends BaseViewModel<ArrayList<CategoryInfo>> {

    private NavigationItemAsset mNavigationItemAsset;

    public void setNavigationItemAsset(NavigationItemAsset navigationItemAsset) {
        mNavigationItemAsset = navigationItemAsset;
    }

    /**
     * Builds a two-level tree. Categories for the given types are loaded with 0 as the parent
     * level, then each parent's own id is used to load its children into subcategoryInfos, and
     * grandchildren are not fetched. categoryTypeIds may be null.
     */
    private ArrayList<CategoryInfo> loadCategoryTypes(@NonNull Context context, @Nullable HashSet<Integer> categoryTypeIds) {
        Debug.v();

        // Load parent categories
        ArrayList<CategoryInfo> parentCategoryAssets =
                new ArrayList<>(AssetHelper.loadCategories(context,
                        categoryTypeIds,
                        String.valueOf(0),
                        null,
                        false,
                        false, false));

        Debug.v("parentCategoryAssets: %s", parentCategoryAssets.size());

        // Load child categories
        for (CategoryInfo categoryInfo : parentCategoryAssets) {
            categoryInfo.subcategoryInfos.addAll(AssetHelper.loadCategories(context,
                    categoryTypeIds,
                    String.valueOf(categoryInfo.getId()),
                    null,
                    false,
                    false, false));
            Debug.v("childCategoryAssets: %s", categoryInfo.subcategoryInfos.size());
        }

        // Sorting runs after the children are attached.
        UiHelper.sortCategoryInfos(context, parentCategoryAssets, false, true);

        return parentCategoryAssets;
    }

    @Override
    public ArrayList<CategoryInfo> doWork(@NonNull Context context) {
        Debug.v();

        // Get source navigation destination from extras bundle
        String sourceNavigationDestination = mNavigationItemAsset.getExtraBundle().getString("key_bundle_extra_custom_quiz_source_navigation_destination");
        // Bundle.getInt returns 0 when the key is absent, so 0 means no resource id was passed.
        int sourceResourceId = mNavigationItemAsset.getExtraBundle().getInt("key_bundle_extra_custom_quiz_source_resource_id");
        Debug.v("sourceNavigationDestination: %s, sourceResourceId: %d", sourceNavigationDestination, sourceResourceId);

        // Initialize our category types list
        ArrayList<CategoryInfo> categoryInfos = new ArrayList<>();

        if (sourceNavigationDestination != null) {
            // A LinkedHashSet keeps insertion order and drops duplicates. For example, grouping
            // types 7, 3, 7 lead to loads for 7 and then 3.
            final HashSet<Integer> categoryTypeIds = new LinkedHashSet<>();
            if (sourceNavigationDestination.equals("custom_quiz")) {
                // Set the specific category type passed in resource id
                if (sourceResourceId > 0) {
                    categoryTypeIds.add(sourceResourceId);
                }
            } else if (sourceNavigationDestination.equals("custom_quiz_grouping")) {
                // Load all category types for grouping
                ArrayList<CategoryTypeAsset> groupingCategoryTypeAssets = AssetHelper.loadGroupingCategoryTypeAssets(context, sourceResourceId);
                for (CategoryTypeAsset categoryTypeAsset : groupingCategoryTypeAssets) {
                    categoryTypeIds.add(categoryTypeAsset.getId());
                }
            }

            Debug.v("categoryTypeIds: %s", categoryTypeIds);

            // Also reached for "custom_quiz" with id 0, for a grouping with no types, and for any
            // other destination string.
            if (categoryTypeIds.size() == 0) {
                // No category type specified, use the category types of all flashcard navigation items
                ArrayList<NavigationItemAsset> flashcardCategoryNavigationItemAssets = AssetHelper.loadNavigationItems(context, new String[]{"flashcard_categories", "flashcards"});
                for (NavigationItemAsset flashcardCategoryNavigationItemAsset : flashcardCategoryNavigationItemAssets) {
                    categoryTypeIds.add(flashcardCategoryNavigationItemAsset.getResourceId());
                }

                categoryInfos.addAll(loadCategoryTypes(context, categoryTypeIds));
            } else {
                // Load each specified category type separately
                for (int categoryTypeId : categoryTypeIds) {
                    // Anonymous HashSet holding only this one id.
                    categoryInfos.addAll(loadCategoryTypes(context, new HashSet<Integer>() {{
                        add(categoryTypeId);
                    }}));
                }
            }
        }

        // The rate-limit check receives the assembled list even when it is empty.
        RateLimitHelper.checkRateLimit(context, mNavigationItemAsset.getNavigationDestination(), categoryInfos);

        return categoryInfos;
    }
}
