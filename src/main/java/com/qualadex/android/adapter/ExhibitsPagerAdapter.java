/*
 * Pages through the base adapter's assets, building an ExhibitFragment for each position from the
 * navigation item and that position's asset. Each tab uses the tab_item_view layout and shows the
 * asset's topic title.
 */
package com.qualadex.android.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.fragment.ExhibitFragment;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

public class ExhibitsPagerAdapter extends BasePagerAdapter {

    /********************************************
     * Initialization
     ********************************************/

    public ExhibitsPagerAdapter(@NonNull final FragmentActivity activity,
                                   @NonNull final NavigationItemAsset navigationItemAsset) {
        super(activity, navigationItemAsset);
    }

    /**************************************
     * FragmentStateAdapter
     **************************************/

    @Override
    @NonNull
    public Fragment createFragment(int position) {
        // The position indexes getAssets directly, and its entry is cast to BaseAsset.
        return ExhibitFragment.newInstance(mNavigationItemAsset, (BaseAsset) getAssets().get(position));
    }

    /********************************************
     * Methods
     ********************************************/

    @Override
    public int getTabCustomView() {
        return R.layout.tab_item_view;
    }

    @Override
    public String getTabTitle(int position, boolean isFocused) {
        // Every asset must be a TopicAsset for this cast; the focus flag doesn't change the title.
        final String tabTitle = ((TopicAsset) getAssets().get(position)).getTitle();
        Debug.v("title: %s", tabTitle);
        return tabTitle;
    }
}
