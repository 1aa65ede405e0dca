/*
 * Loads the groupings for the category type id set beforehand; if setCategoryTypeId was never
 * called, the id used is 0.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.GroupingAsset;

import java.util.ArrayList;

public class GroupingViewModel extends BaseViewModel<ArrayList<GroupingAsset>> {
    private int mCategoryTypeId;

    public void setCategoryTypeId(int categoryTypeId) {
        mCategoryTypeId = categoryTypeId;
    }

    @Override
    public ArrayList<GroupingAsset> doWork(@NonNull Context context) {
        return AssetHelper.loadGroupings(context, mCategoryTypeId);
    }
}
