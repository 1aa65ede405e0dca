package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * Displays an adapter for inner dashboards. It will display
 * the correct tab/dashboard based on the passed in preferred dashboard id.
 *
 * @see FragmentFactory
 * @see TabbedFragment
 */
public class TabbedInnerFragment extends TabbedFragment {

    /**
     * Key in the asset's extra bundle holding the list of inner dashboards shown as tabs.
     */
    public static final String BUNDLE_EXTRA_INNER_DASHBOARDS = "bundle_extra_inner_dashboards";
    public static final String BUNDLE_EXTRA_PREFERRED_DASHBOARD_ID = "bundle_extra_preferred_dashboard_id";

    private AddOnAdapter mAddOnAdapter;
    /**
     * Zero when the arguments carry no preferred id; getPreferredIndex then falls back to the
     * first tab unless a dashboard matches zero.
     */
    private int mPreferredDashboardId;

    public TabbedInnerFragment() {}

    public class AddOnAdapter extends FragmentStateAdapter {

        private final ArrayList<NavigationItemAsset> mNavigationItemAssets;

        public AddOnAdapter(@NonNull Fragment fragment, @NonNull ArrayList<NavigationItemAsset> navigationItemAssets) {
            super(fragment);
            Debug.v();
            mNavigationItemAssets = navigationItemAssets;
        }

        @Override
        @NonNull
        public Fragment createFragment(int position) {
            // A null from the factory is replaced by an empty Fragment because createFragment must
            // never return null. The tab still appears, just with no content.
            Fragment fragment = FragmentFactory.getFragment(mContext, mNavigationItemAssets.get(position));
            return (fragment == null) ? new Fragment() : fragment;
        }

        @Override
        public int getItemCount() {
            // A missing inner dashboard list yields zero tabs instead of a crash.
            return (mNavigationItemAssets == null) ? 0 : mNavigationItemAssets.size();
        }

        @Nullable
        public String getTabTitle(int position) {
            return mNavigationItemAssets.get(position).getName();
        }
    }

    /**
     * The asset is stored under the key the base class reads into mNavigationItemAsset. Its extra
     * bundle must carry BUNDLE_EXTRA_INNER_DASHBOARDS.
     */
    public static TabbedInnerFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, int preferredDashboardId) {
        Debug.v("navigationItemAsset: %s, preferredDashboardId: %d", navigationItemAsset, preferredDashboardId);
        TabbedInnerFragment fragment = new TabbedInnerFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putInt(BUNDLE_EXTRA_PREFERRED_DASHBOARD_ID, preferredDashboardId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        Bundle args = getArguments();
        if (args != null) {
            mPreferredDashboardId = args.getInt(BUNDLE_EXTRA_PREFERRED_DASHBOARD_ID);
        }
        Debug.v("navigationItem: %s, preferredDashboardId: %d", mNavigationItemAsset, mPreferredDashboardId);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_tabbed_addon_container, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v("savedInstanceState: %s", savedInstanceState);
        // The adapter, the tab mediator and the initial tab selection are set up every time the
        // view is created, including after recreation with saved state.
        ArrayList<NavigationItemAsset> assets = mNavigationItemAsset.getExtraBundle().getParcelableArrayList(BUNDLE_EXTRA_INNER_DASHBOARDS);
        Debug.v("assets: %s", assets);
        mAddOnAdapter = new AddOnAdapter(this, assets);
        final TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        final ViewPager2 viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(mAddOnAdapter);
        // The mediator pulls each tab's text from the adapter, so tab order always matches
        // page order.
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> {
                    tab.setText(mAddOnAdapter.getTabTitle(position));
                }).attach();

        // Select user's currently preferred dashboard tab.
        int preferredIndex = getPreferredIndex(assets);
        Debug.v("preferredIndex: %d", preferredIndex);
        // Posted so the jump runs after the pager has laid out its pages. Setting it
        // synchronously right after setAdapter may not take effect.
        viewPager.post(() -> {
            viewPager.setCurrentItem(preferredIndex);
            // From then on the tab that is showing is the preferred one (see getShownDashboardId).
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    requireArguments().putInt(BUNDLE_EXTRA_PREFERRED_DASHBOARD_ID, assets.get(position).getResourceId());
                }
            });
        });
    }

    /** The id of the inner dashboard that is showing, or that is to show once the pager is laid out. */
    public int getShownDashboardId() {
        return requireArguments().getInt(BUNDLE_EXTRA_PREFERRED_DASHBOARD_ID);
    }

    /**
     * Returns the index of the user's preferred dashboard.
     *
     * @param dashboards dashboards shown as tabs
     * @return index of the preferred dashboard, or 0 if none matches
     */
    private int getPreferredIndex(@NonNull ArrayList<NavigationItemAsset> dashboards) {
        Debug.v();
        // The first match wins. If several dashboards count as preferred, the lowest index is
        // chosen.
        for (int i = 0; i < dashboards.size(); i++) {
            NavigationItemAsset dashboard = dashboards.get(i);
            if (Utils.isPreferredDashboard(dashboard, mPreferredDashboardId)) {
                return i;
            }
        }
        // With no match, or an empty list, the first tab is shown.
        return 0;
    }
}
