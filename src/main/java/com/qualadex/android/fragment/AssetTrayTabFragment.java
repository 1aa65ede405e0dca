package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;

/**
 * The fragment for a tab in the asset tray.
 */
public class AssetTrayTabFragment extends BaseFragment {

    /**
     * Arguments key for the parceled asset list passed to newInstance.
     */
    private static final String KEY_TAB_ASSETS = "key_tab_assets";

    /**
     * The assets for this tab.
     */
    private ArrayList<? extends BaseAsset> mAssets;

    /**
     * The list is stored as parcelables, so every asset must be a Parcelable BaseAsset.
     */
    public static AssetTrayTabFragment newInstance(final ArrayList<? extends BaseAsset> assets) {
        final AssetTrayTabFragment f = new AssetTrayTabFragment();
        final Bundle args = new Bundle();
        args.putParcelableArrayList(KEY_TAB_ASSETS, assets);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get arguments.
        final Bundle args = getArguments();
        if (args != null) {
            // Stays null when there are no arguments; onViewCreated then adds nothing.
            mAssets = args.getParcelableArrayList(KEY_TAB_ASSETS);
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {

        // Inflate view.
        mView = inflater.inflate(R.layout.fragment_asset_tray_tab, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull final View v, @Nullable final Bundle savedInstanceState) {
        // Populate the assets if they were passed in.
        if (mAssets != null) {
            // Child fragments restored from saved state, or left from an earlier view, are removed
            // first so that assets are not added twice on view recreation.
            Fragment fragment = mChildFragmentManager.findFragmentById(R.id.assets_holder);
            while (fragment != null) {
                // Each removal is executed synchronously, so the lookup then returns the next
                // fragment still in the holder, if any.
                mChildFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
                fragment = mChildFragmentManager.findFragmentById(R.id.assets_holder);
            }

            for (final BaseAsset asset : mAssets) {
                // Build a fragment for the asset based on the type.
                Fragment assetFragment = null;
                // Only topic assets produce a fragment; every other asset type is skipped without
                // a placeholder.
                if (asset instanceof TopicAsset) {
                    // Create navigation item asset to be passed into fragment factory.
                    final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                    navigationItemAsset.setNavigationDestination("topic");
                    navigationItemAsset.setResourceId(asset.getId());
                    // Tells the topic fragment it is shown embedded inside the tray instead of as
                    // a full screen.
                    navigationItemAsset.getExtraBundle().putBoolean("key_embedded", true);

                    // Build the topic fragment.
                    assetFragment = FragmentFactory.getFragment(mContext, navigationItemAsset);
                }

                // FragmentFactory may return null for an unknown destination; such assets are
                // skipped.
                if (assetFragment != null) {
                    // Add the fragment to the holder.
                    mChildFragmentManager.beginTransaction()
                            .add(R.id.assets_holder, assetFragment)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

}
