/*
 * Generic FragmentStateAdapter base that keeps an in-memory list of assets, one page per asset.
 * setAssets replaces the list and addAssets appends to it. hasNext and hasPrevious check whether
 * neighbouring pages exist, and tab title, drawable and custom view hooks return nothing by
 * default. Creating the fragments is left to subclasses.
 */
package com.qualadex.android.adapter;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.qualadex.android.Debug;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public abstract class BasePagerAdapter<T extends Asset> extends FragmentStateAdapter {
    protected NavigationItemAsset mNavigationItemAsset;

    ArrayList<T> mAssets = new ArrayList<>();

    public BasePagerAdapter(@NonNull FragmentActivity fragmentActivity, @NonNull NavigationItemAsset navigationItemAsset) {
        super(fragmentActivity);

        mNavigationItemAsset = navigationItemAsset;
    }

    public void setAssets(@NonNull ArrayList<T> assets) {
        Debug.v();
        // Keeps the caller's list by reference and refreshes all pages.
        mAssets = assets;
        notifyDataSetChanged();
    }

    public void addAssets(@NonNull ArrayList<T> assets) {
        Debug.v();
        // The start index is taken before addAll so the insert notice covers exactly the new
        // pages; for example, 5 pages plus 3 new ones reports insertions at 5 to 7.
        int startPosition = getItemCount();
        mAssets.addAll(assets);
        notifyItemRangeInserted(startPosition, assets.size());
    }

    @NonNull
    public ArrayList<T> getAssets() {
        return mAssets;
    }

    @Override
    public int getItemCount() {
        return mAssets.size();
    }

    public boolean hasNext(int position) {
        Debug.v();
        // For example, position 4 of 5 pages gives false, because index 5 does not exist.
        return (position + 1) < getItemCount();
    }

    public boolean hasPrevious(int position) {
        Debug.v();
        return position > 0;
    }

    /*
     * Methods for setting optional tab titles.
     */
    @Nullable
    public String getTabTitle(int position, boolean selected) {
        return null;
    }

    @Nullable
    public Drawable getTabDrawable(int position, boolean selected) {
        return null;
    }

    public int getTabCustomView() {
        return 0;
    }
}
