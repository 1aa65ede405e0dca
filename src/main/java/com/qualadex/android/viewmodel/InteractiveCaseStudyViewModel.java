/*
 * Resolves the navigation item's resource id to a grouping and hands it to the case study helper,
 * returning its CaseStudyInfo. The navigation item must be set before doWork, which uses it
 * without a check.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.InteractiveCaseStudyHelper;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.NavigationItemAsset;

public class InteractiveCaseStudyViewModel extends BaseViewModel<InteractiveCaseStudyHelper.CaseStudyInfo> {
    private NavigationItemAsset mNavigationItemAsset;

    public void setNavigationItemAsset(NavigationItemAsset navigationItemAsset) {
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    public InteractiveCaseStudyHelper.CaseStudyInfo doWork(@NonNull Context context) {
        // The grouping is passed on exactly as loaded, null included, with no check here.
        GroupingAsset groupingAsset = AssetHelper.loadGrouping(context, mNavigationItemAsset.getResourceId());
        Debug.v("groupingAsset: %s", groupingAsset);
        return InteractiveCaseStudyHelper.loadCaseStudyInfo(context, groupingAsset);
    }
}
