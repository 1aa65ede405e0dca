/*
 * Loads the scenario topic for the navigation item given through setArguments, which must run
 * first because doWork reads the item's resource id. Each call reloads it through AssetHelper.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

public class ScenarioReviewViewModel extends BaseViewModel<TopicAsset> {

    private NavigationItemAsset mNavigationItemAsset;

    /**
     * Only stores the item; nothing is loaded until doWork.
     */
    public void setArguments(@NonNull final NavigationItemAsset navigationItemAsset) {

        Debug.v("navigation item: %s", navigationItemAsset);

        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    public TopicAsset doWork(@NonNull Context context) {

        Debug.v();

        return AssetHelper.loadTopicAssetScenario(context, mNavigationItemAsset.getResourceId());
    }
}
