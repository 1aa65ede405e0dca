package com.qualadex.android;

import com.qualadex.android.model.NavigationItemAsset;

/**
 * Implemented by a host that wants to hear of the navigation item chosen in a list.
 */
public interface NavigationItemsCallback {

    /**
     * @param navigationItemAsset - The chosen item.
     */
    void onNavigationItemSelected(NavigationItemAsset navigationItemAsset);
}
