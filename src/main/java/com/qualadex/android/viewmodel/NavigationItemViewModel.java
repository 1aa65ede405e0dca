/*
 * Loads the navigation items of one group, chosen through setNavigationGroupAssetId, and fills in
 * each item's counts before returning the list. The group id stays 0 until the setter runs.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class NavigationItemViewModel extends BaseViewModel<ArrayList<NavigationItemAsset>> {

    private int mNavigationGroupAssetId;

    public void setNavigationGroupAssetId(int id) {
        mNavigationGroupAssetId = id;
    }

    @Override
    public ArrayList<NavigationItemAsset> doWork(@NonNull Context context) {
        ArrayList<NavigationItemAsset> navigationItemAssets =
                AssetHelper.loadNavigationItemsByGroupIdWithOwnership(context, mNavigationGroupAssetId, null);
        // Counts are set on each item in place, one helper call per item, so the returned list
        // already carries them.
        for (NavigationItemAsset navigationItemAsset : navigationItemAssets) {
            AssetHelper.setNavItemCounts(context, navigationItemAsset);
        }
        return navigationItemAssets;
    }
}
