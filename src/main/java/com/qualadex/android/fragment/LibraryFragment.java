/*
 * Hosts the library's top-level tabs: a ViewPager2 with one LibraryAssetsFragment page per primary
 * tag, tab labels taken from the tag names, and a floating search button. A fragment-scoped
 * LibraryPrimaryTagsViewModel loads the tags once in onCreate. onViewCreated builds a new pager
 * adapter for each view and feeds it the tags through an observer bound to the view's lifecycle,
 * while TabLayoutMediator keeps the tabs and pages in step. Analytics events fire on each resume
 * and on each tab selection; the other menu and tab callbacks do nothing.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.ui.CustomCoordinatorLayout;
import com.qualadex.android.viewmodel.LibraryPrimaryTagsViewModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Library Fragment to display the main library items.
 */
public class LibraryFragment extends BaseFragment implements CustomCoordinatorLayout.ViewActions, TabLayout.OnTabSelectedListener {

    private LibraryPrimaryTagsViewModel mLibraryPrimaryTagsViewModel;
    private LibraryViewPagerAdapter mLibraryViewPagerAdapter;

    public static LibraryFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);

        LibraryFragment libraryFragment = new LibraryFragment();
        libraryFragment.setArguments(arguments);
        return libraryFragment;
    }

    //region Create & Destroy
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ViewModel
        mLibraryPrimaryTagsViewModel = new ViewModelProvider(this).get(LibraryPrimaryTagsViewModel.class);
        // Loading here rather than in onResume fetches the tag list once per fragment instance. A
        // re-created view receives the value the view model's LiveData already holds.
        mLibraryPrimaryTagsViewModel.loadData(mContext);
    }
    //endregion

    //region Lifecycle
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_library, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update analytics
        HashMap<String, String> params = new HashMap<>();
        // Sends the navigation item's name under the nav-item property, so one viewed event is
        // tracked each time the screen resumes.
        params.put(getString(R.string.property_nav_item_name), mNavigationItemAsset.getName());
        Analytics.trackEvent(getString(R.string.event_viewed_dashboard), params);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // ViewPager
        mLibraryViewPagerAdapter = new LibraryViewPagerAdapter(this);
        // A new adapter is made for each view, so the observer uses getViewLifecycleOwner and is
        // removed when that view is destroyed. On a re-created view, LiveData hands its last tag
        // list straight to the new adapter.
        mLibraryPrimaryTagsViewModel.getData().observe(getViewLifecycleOwner(), primaryTagAssetArrayList ->
                mLibraryViewPagerAdapter.updateData(primaryTagAssetArrayList));
        ViewPager2 viewPager2 = view.findViewById(R.id.view_pager);
        // One page on each side of the current one is kept created. Pages further away are
        // destroyed and later rebuilt through createFragment.
        viewPager2.setOffscreenPageLimit(1);
        // Swiping is off, so pages change only when a tab is tapped and the mediator moves the
        // pager to that tab's position.
        viewPager2.setUserInputEnabled(false);
        viewPager2.setAdapter(mLibraryViewPagerAdapter);

        // Tab Layout
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // Tab selection drives the parent-tag analytics event in onTabSelected.
        tabLayout.addOnTabSelectedListener(this);
        // The mediator rebuilds the tabs whenever the adapter reports a change. After updateData
        // with three tags, for example, there are three tabs in list order, each labelled with its
        // tag's name.
        new TabLayoutMediator(tabLayout, viewPager2, (tab, position) ->
                tab.setText(mLibraryViewPagerAdapter.getTabTitle(position))).attach();

        // Floating Action Menu
        CustomCoordinatorLayout customCoordinatorLayout = view.findViewById(R.id.floating_action_menu_view);
        // The menu view is optional in the layout; without it there is no search button and
        // nothing else changes.
        if (customCoordinatorLayout != null) {
            customCoordinatorLayout.setupMenu(CustomCoordinatorLayout.MENU_TYPE_FAB, null, this);
            customCoordinatorLayout.setFabIcon(R.drawable.icon_search, Utils.getSearchWidgetColor(mContext));
        }
    }
    //endregion

    //region FAM
    @Override
    public void onButtonAssetTrayClick() {
        // No implementation needed
    }

    @Override
    public void onButtonPrimaryClick() {
        Utils.openSearchViaWidget(mContext);
    }

    @Override
    public void onButtonSecondaryClick(@NonNull AssetAssociable assetAssociable) {
        // No Implementation needed
    }

    @Override
    public void onMenuItemSelected(@NonNull NavigationItemAsset navigationItemAsset) {
        // No Implementation needed
    }

    @Override
    public void sendMenuAnalytics(int eventName) {
        // No Implementation needed
    }
    //endregion

    //region Tabs
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // No Implementation needed
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Update analytics
        HashMap<String, String> params = new HashMap<>();
        // The tab text was set from getTabTitle, which returns a String, so this cast holds. A tag
        // without a name leaves null text, which HashMap stores as a null value.
        params.put(mContext.getString(R.string.property_parent_tag), (String) tab.getText());
        Analytics.trackEvent(mContext.getString(R.string.event_selected_parent_tag), params);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // No Implementation needed
    }
    //endregion

    public static class LibraryViewPagerAdapter extends FragmentStateAdapter {
        /**
         * Starts empty, so until the first data arrives the pager has zero pages and no tabs.
         */
        private ArrayList<TagAsset> mPrimaryTagAssets = new ArrayList<>();

        //region Create
        public LibraryViewPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }
        //endregion

        //region Lifecycle
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Each page receives its tag through the new fragment's arguments; position runs from
            // 0 to the list size minus one.
            return LibraryAssetsFragment.newInstance(mPrimaryTagAssets.get(position));
        }

        @Override
        public int getItemCount() {
            return mPrimaryTagAssets.size();
        }
        //endregion

        //region Data
        @Nullable
        public String getTabTitle(int position) {
            // Follows the same index range as createFragment; the mediator calls it for each
            // position it lays out.
            return mPrimaryTagAssets.get(position).getName();
        }

        public void updateData(@NonNull ArrayList<TagAsset> primaryTagAssets) {
            // The list reference is replaced, not copied. notifyDataSetChanged makes the pager
            // rebuild its pages and the mediator rebuild its tabs.
            mPrimaryTagAssets = primaryTagAssets;
            notifyDataSetChanged();
        }
        //endregion
    }
}
