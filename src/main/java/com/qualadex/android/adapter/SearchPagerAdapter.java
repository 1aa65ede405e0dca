/*
 * Supplies one SearchResultsFragment page for each NavigationItemAsset held by BasePagerAdapter,
 * titling each tab with that asset's name. Page ids come from each asset's hashCode, and
 * containsItem checks the same hashes, so the two must stay in step.
 */
package com.qualadex.android.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.fragment.SearchResultsFragment;
import com.qualadex.android.model.NavigationItemAsset;

public class SearchPagerAdapter extends BasePagerAdapter {
    public SearchPagerAdapter(@NonNull FragmentActivity activity, @NonNull NavigationItemAsset navigationItemAsset) {
        super(activity, navigationItemAsset);
    }

    @Override
    public String getTabTitle(int position, boolean selected) {
        // The selected flag is ignored, and each asset is assumed to be a NavigationItemAsset.
        NavigationItemAsset asset = (NavigationItemAsset) getAssets().get(position);
        return asset.getName();
    }

    @Override
    public int getTabCustomView() {
        return R.layout.tab_item_view;
    }

    @Override
    @NonNull
    public Fragment createFragment(int position) {
        Debug.v(position);

        // Return the specified fragment.
        Fragment fragment = SearchResultsFragment.newInstance((NavigationItemAsset) getAssets().get(position));
        Debug.v("fragment: %s", fragment);

        return fragment;
    }

    @Override
    public boolean containsItem(long itemId) {
        // An item is present when one of the assets has the given hash code as its id.
        return mAssets.stream().anyMatch(page -> page.hashCode() == itemId);
    }

    @Override
    public long getItemId(int position) {
        // Two assets with equal hash codes get the same id.
        return mAssets.get(position).hashCode();
    }
}
