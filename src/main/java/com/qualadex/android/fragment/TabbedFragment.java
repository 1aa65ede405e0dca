/*
 * Hosts one child fragment, which FragmentFactory picks for the navigation item, inside a
 * container layout. It also lets a caller pop the child back stack before handling back itself.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;

public class TabbedFragment extends BaseFragment {

    public static TabbedFragment newInstance(@NonNull final NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);

        final TabbedFragment fragment = new TabbedFragment();
        final Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true only when the child manager exists and has entries, and a pop has been queued.
     * A false result tells the caller to handle back itself. popBackStack runs asynchronously.
     */
    public boolean navigateBack() {
        Debug.v();

        boolean processed = false;

        if (mChildFragmentManager != null && mChildFragmentManager.getBackStackEntryCount() > 0) {
            mChildFragmentManager.popBackStack();
            processed = true;
        }

        Debug.v(processed);
        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_tabbed_container, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The child is added only on first creation, because after recreation the child fragment
        // manager restores it and adding it again would duplicate it. commitAllowingStateLoss lets
        // the commit go ahead even after state has been saved.
        if (savedInstanceState == null) {
            final Fragment fragment = FragmentFactory.getFragment(mContext, mNavigationItemAsset);
            if (fragment != null) {
                mChildFragmentManager
                        .beginTransaction()
                        .replace(R.id.container, fragment)
                        .commitAllowingStateLoss();
            }
        }
    }
}
