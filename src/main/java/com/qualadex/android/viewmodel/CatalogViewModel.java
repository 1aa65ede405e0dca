/*
 * Loads one catalog page for the active user, identified by the resource id of the navigation item
 * set through setNavigationItemAsset.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

/**
 * Loads a single catalog page
 */
public class CatalogViewModel extends BaseViewModel<CatalogPageAsset> {

    private NavigationItemAsset mNavigationItemAsset;

    public void setNavigationItemAsset(NavigationItemAsset navigationItemAsset) {
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    public CatalogPageAsset doWork(@NonNull Context context) {
        // Stays null unless both a navigation item is set and the active user loads, so callers
        // must handle a null result.
        CatalogPageAsset catalogPageAsset = null;

        if (mNavigationItemAsset != null) {
            // Pages are loaded per user, so a missing user record means no page is returned even
            // when a navigation item is set.
            UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
            if (userAsset != null) {
                // Load catalog page for the navigation item's resource
                catalogPageAsset = AssetHelper.loadCatalogPageAsset(context, mNavigationItemAsset.getResourceId(), userAsset.getId(), true);
            }
        }
        Debug.v("catalogPageAsset: %s", catalogPageAsset);
        return catalogPageAsset;
    }
}
