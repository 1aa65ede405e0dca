/*
 * Produces the category shown for a navigation item. setArguments must run before doWork, which
 * reads the navigation item directly. For a user-quiz destination it builds a category in memory
 * from the given id and the item's name without a lookup. Otherwise it loads the stored category
 * by id, and that load may yield null.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

public class CategoryAssetViewModel extends BaseViewModel<CategoryAsset> {

    private NavigationItemAsset mNavigationItemAsset;
    /**
     * Used as the id of the built category in the user-quiz case and as the lookup key otherwise.
     */
    private int mCategoryId;

    public void setArguments(@NonNull NavigationItemAsset navigationItemAsset, int categoryId) {
        mNavigationItemAsset = navigationItemAsset;
        mCategoryId = categoryId;
    }

    @Override
    public CategoryAsset doWork(@NonNull Context context) {
        CategoryAsset categoryAsset = null;

        // For example, a user quiz with id 12 gives a new CategoryAsset with id 12 named after the
        // navigation item, and nothing is read from storage.
        if (NavigationDestination.isUserQuiz(mNavigationItemAsset.getNavigationDestination())) {
            Debug.v("Custom quiz");

            // For custom quiz, don't need to load any data
            categoryAsset = new CategoryAsset();
            categoryAsset.setId(mCategoryId);
            categoryAsset.setName(mNavigationItemAsset.getName());
        } else {
            // Get category asset passed in from arguments
            categoryAsset = AssetHelper.loadCategory(context, mCategoryId, false, false);
        }

        Debug.v("categoryAsset: %s", categoryAsset);
        return categoryAsset;
    }
}
