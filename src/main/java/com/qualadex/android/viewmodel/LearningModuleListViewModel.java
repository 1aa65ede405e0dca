/*
 * Loads the learning modules for the navigation item's resource id, filtered by an int array of
 * category ids read from the item's extra bundle under the key constant below.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class LearningModuleListViewModel extends BaseViewModel<ArrayList<LearningModuleAsset>> {
    public static final String EXTRA_LEARNING_MODULES_CATEGORY_IDS = "extra_learning_modules_category_ids";

    private NavigationItemAsset mNavigationItemAsset;

    public void setNavigationItemAsset(NavigationItemAsset navigationItemAsset) {
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    public ArrayList<LearningModuleAsset> doWork(@NonNull Context context) {
        // Bundle.getIntArray returns null when the key is absent, and the loader then receives
        // null for the category ids.
        return AssetHelper.loadLearningModuleAssets(context, mNavigationItemAsset.getResourceId(), mNavigationItemAsset.getExtraBundle().getIntArray(LearningModuleListViewModel.EXTRA_LEARNING_MODULES_CATEGORY_IDS));
    }
}
