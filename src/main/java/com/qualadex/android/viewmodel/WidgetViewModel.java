/*
 * Loads the navigation items of one navigation group for a widget. setArguments has to be called
 * before doWork, supplying the parent navigation item, the group id and whether counts are wanted.
 * doWork loads the group's items without the ids hidden for tiered users, copies the parent's
 * dashboard name extra onto each item and, if requested, fills in each item's counts.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles data loading for {@link FragmentWidget} objects.
 */
public class WidgetViewModel extends BaseViewModel<ArrayList<NavigationItemAsset>> {
    NavigationItemAsset mNavigationItemAsset;
    boolean mIncludeNavItemCounts;
    private int mNavigationGroupAssetId;

    public void setArguments(@NonNull NavigationItemAsset navigationItemAsset, int navigationGroupAssetId, boolean includeNavItemCounts) {
        mNavigationItemAsset = navigationItemAsset;
        mNavigationGroupAssetId = navigationGroupAssetId;
        mIncludeNavItemCounts = includeNavItemCounts;
    }

    @Override
    public ArrayList<NavigationItemAsset> doWork(@NonNull Context context) {

        ArrayList<NavigationItemAsset> navigationItemAssets = null;

        // A group id of 0 means no group was set; doWork then returns null rather than an empty
        // list.
        if (mNavigationGroupAssetId != 0) {
            final List<Integer> deniedNavGroupsTieredUsers = Utils.getHiddenNavItemIdsTieredUsers(context);
            navigationItemAssets = AssetHelper.loadNavigationItemsByGroupIdWithOwnership(context, mNavigationGroupAssetId, deniedNavGroupsTieredUsers);

            for (NavigationItemAsset navigationItemAsset : navigationItemAssets) {
                Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, navigationItemAsset);

                if (mIncludeNavItemCounts) {
                    AssetHelper.setNavItemCounts(context, navigationItemAsset);
                }
            }
        }

        return navigationItemAssets;
    }
}
