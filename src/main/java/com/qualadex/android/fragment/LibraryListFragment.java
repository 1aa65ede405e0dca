/*
 * Shows the library list for one pair of tags, a primary and a secondary, both read from the
 * navigation item's extra bundle. onCreate builds a LibraryListViewPagerAdapter and a
 * fragment-scoped LibraryListViewModel given both tags, and subscribes the adapter to the view
 * model's data. onViewCreated connects that adapter to a ViewPager2 and a TabLayout. Each onResume
 * reloads the data and sets a title built from both tag names, and a floating button opens search;
 * the other floating menu callbacks do nothing.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.LibraryListViewPagerAdapter;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.ui.CustomCoordinatorLayout;
import com.qualadex.android.viewmodel.LibraryListViewModel;

public class LibraryListFragment extends BaseFragment implements CustomCoordinatorLayout.ViewActions {

    /**
     * Public so that code building the navigation item's extra bundle stores the two tags under
     * the same keys that onCreate reads.
     */
    public static final String ARGS_PRIMARY_TAG = "args_primary_tag";
    public static final String ARGS_SECONDARY_TAG = "args_secondary_tag";

    private LibraryListViewModel mLibraryListViewModel;
    private LibraryListViewPagerAdapter mLibraryListViewPagerAdapter;
    private TagAsset mPrimaryTagAsset;
    private TagAsset mSecondaryTagAsset;

    public static LibraryListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);

        LibraryListFragment libraryListFragment = new LibraryListFragment();
        libraryListFragment.setArguments(arguments);
        return libraryListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extraBundle = mNavigationItemAsset.getExtraBundle();
        // The tags come from the navigation item's extra bundle, not from this fragment's own
        // arguments; a missing key leaves the field null.
        mPrimaryTagAsset = extraBundle.getParcelable(ARGS_PRIMARY_TAG);
        mSecondaryTagAsset = extraBundle.getParcelable(ARGS_SECONDARY_TAG);

        // ViewPager Adapter
        mLibraryListViewPagerAdapter = new LibraryListViewPagerAdapter(mContext);

        // ViewModel
        mLibraryListViewModel = new ViewModelProvider(this).get(LibraryListViewModel.class);
        // Both tags are passed before observing and before the first loadData call in onResume.
        mLibraryListViewModel.setArguments(mPrimaryTagAsset, mSecondaryTagAsset);
        // Bound to the fragment lifecycle because the adapter is created once in onCreate and
        // reused by every view of this fragment.
        mLibraryListViewModel.getData().observe(this, libraryListAssetArrayList -> mLibraryListViewPagerAdapter.updateData(libraryListAssetArrayList));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_library_list, container, false);
        return mView;
    }

    /**
     * Reloads the pager data on every resume, then fills the library_list_title format with the
     * primary tag name as the first argument and the secondary as the second. Both tags must be
     * present, because getName is called on each.
     */
    @Override
    public void onResume() {
        super.onResume();
        mLibraryListViewModel.loadData(mContext);

        // Title Update
        setToolbarTitle(getString(R.string.library_list_title, mPrimaryTagAsset.getName(), mSecondaryTagAsset.getName()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // View Pager Adapter
        ViewPager2 viewPager2 = view.findViewById(R.id.view_pager);
        // Keeps one neighbouring page on each side created.
        viewPager2.setOffscreenPageLimit(1);
        // Unlike LibraryFragment, swiping stays enabled here, so pages change by swipe as well as
        // by tab tap.
        viewPager2.setAdapter(mLibraryListViewPagerAdapter);

        // Tab Layout
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // Tab labels come from the adapter's getTabTitle for each position. The mediator rebuilds
        // them whenever the adapter reports a data change.
        new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> tab.setText(mLibraryListViewPagerAdapter.getTabTitle(position))).attach();

        // Floating Action Menu
        CustomCoordinatorLayout customCoordinatorLayout = view.findViewById(R.id.floating_action_menu_view);
        // The menu view is optional in the layout; without it no search button is set up.
        if (customCoordinatorLayout != null) {
            customCoordinatorLayout.setupMenu(CustomCoordinatorLayout.MENU_TYPE_FAB, null, this);
            customCoordinatorLayout.setFabIcon(R.drawable.icon_search, Utils.getSearchWidgetColor(mContext));
        }
    }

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
}
