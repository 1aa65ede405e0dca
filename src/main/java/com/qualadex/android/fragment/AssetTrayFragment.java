/*
 * Shows one grouping's child groupings as swipeable tabs. onCreate reads the grouping id from the
 * arguments and asks the view model to load data. onViewCreated wires the view model's LiveData
 * into a ViewPager2 adapter and attaches a TabLayoutMediator that inflates a custom tab view for
 * each position. Selecting a tab switches its text to bold. While the tray is marked opened
 * through setIsOpened, selecting a tab also reports an analytics event naming the tab, the parent
 * grouping and the tab's own grouping id.
 */
package com.qualadex.android.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.viewmodel.AssetTrayTabsViewModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The asset tray that displays tabs for a grouping asset.
 */
public class AssetTrayFragment extends BaseFragment {

    private AssetTrayTabsViewModel mAssetTrayTabsViewModel;

    private AssetTrayViewPagerAdapter mAssetTrayViewPagerAdapter;

    private TabLayout mTabLayout;

    private int mGroupingId;

    /**
     * Set only through setIsOpened. While it is false, trackTabViewed sends nothing, so tab
     * selections made while the tray is closed are never reported.
     */
    private boolean bIsOpened;

    /**
     * The id is stored under KEY_ID and read back in onCreate as the parent grouping id.
     */
    public static AssetTrayFragment newInstance(final int id) {
        Debug.v();
        final AssetTrayFragment f = new AssetTrayFragment();
        final Bundle args = new Bundle();
        args.putInt(KEY_ID, id);
        f.setArguments(args);
        return f;
    }

    private void trackTabViewed(final int position) {
        Debug.v("Is opened: %s", bIsOpened);

        // TabLayout reports -1 for the selected position when no tab is selected, for example
        // before any data has loaded. The position check skips tracking in that case.
        if (bIsOpened && (position >= 0)) {
            final String tabName = mAssetTrayViewPagerAdapter.getTabTitle(position);
            Debug.v("Tab Name: %s", tabName);

            final HashMap<String, String> properties = new HashMap<>();
            properties.put(getString(R.string.property_tab_name), tabName);
            properties.put(getString(R.string.property_parent_asset_id), String.valueOf(mGroupingId));
            properties.put(getString(R.string.property_parent_asset_type), "Grouping");
            properties.put(getString(R.string.property_asset_id), String.valueOf(mAssetTrayViewPagerAdapter.getTabGroupingId(position)));

            Analytics.trackEvent(getString(R.string.event_viewed_tab_on_asset_tray), properties);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Get arguments.
        final Bundle args = getArguments();
        if (args != null) {
            // Without arguments, mGroupingId keeps its default of 0 and that value is passed to
            // loadData.
            mGroupingId = args.getInt(KEY_ID);
        }

        // Initialize view model.
        mAssetTrayTabsViewModel = new ViewModelProvider(this).get(AssetTrayTabsViewModel.class);

        // Load data.
        mAssetTrayTabsViewModel.loadData(mContext, mGroupingId);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        Debug.v();

        // Inflate view.
        mView = inflater.inflate(R.layout.fragment_asset_tray, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull final View v, @Nullable final Bundle savedInstanceState) {
        Debug.v();

        // Setup view pager adapter and observe for any changes in tab settings.
        mAssetTrayViewPagerAdapter = new AssetTrayViewPagerAdapter(this);
        // Observing with the view lifecycle owner removes the observer when the view is destroyed.
        // Each emission replaces the adapter's whole tab list.
        mAssetTrayTabsViewModel.getData().observe(getViewLifecycleOwner(), mAssetTrayViewPagerAdapter::updateData);

        // Setup view pager.
        final ViewPager2 viewPager = v.findViewById(R.id.view_pager);
        // Keeps up to two pages on each side of the current one created, so nearby tabs do not
        // rebuild their content on every swipe.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(mAssetTrayViewPagerAdapter);

        // Setup tab layout and attach it to the view pager.
        mTabLayout = v.findViewById(R.id.tab_layout);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            private void setTypeFace(final TabLayout.Tab tab, final int typeFace) {
                final View view = tab.getCustomView();
                if (view != null) {
                    final TextView textView = view.findViewById(R.id.asset_tray_tab_text);
                    // Typeface.create with NORMAL derives a plain variant of the current family.
                    // The style argument then applies the requested weight, so repeated select and
                    // unselect calls do not stack styles.
                    textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL), typeFace);
                }
            }

            // Converts the Text of the selected tab to bold Typeface.
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                setTypeFace(tab, Typeface.BOLD);
                trackTabViewed(tab.getPosition());
            }

            // Converts the Text of the unselected tab to normal Typeface.
            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
                setTypeFace(tab, Typeface.NORMAL);
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
                // Do nothing
            }
        });
        // The mediator calls this lambda for every position each time the adapter's data changes.
        // Each tab's custom view is inflated again from scratch, so the title and new-content
        // badge always reflect the current list.
        new TabLayoutMediator(mTabLayout, viewPager, (tab, position) -> {
            // Create inflater for custom tab layout.
            LayoutInflater inflater = LayoutInflater.from(mContext);

            // Inflate and get custom tab layout, set expected parent in case we need to inflate from XML.
            View customTabLayout = inflater.inflate(R.layout.asset_tray_tab, tab.view, false);

            // Set tab name.
            TextView textView = customTabLayout.findViewById(R.id.asset_tray_tab_text);
            // Tab names are treated as HTML, so markup in a name is rendered rather than shown as
            // text.
            textView.setText(Html.fromHtml(mAssetTrayViewPagerAdapter.getTabTitle(position), Html.FROM_HTML_MODE_COMPACT));

            // Set new content notification.
            final View newContentView = customTabLayout.findViewById(R.id.asset_tray_tab_new_content);
            // The badge is shown only when the tab's display type matches "new_content"; otherwise
            // it is removed from layout.
            newContentView.setVisibility(mAssetTrayViewPagerAdapter.hasNewContent(position) ? View.VISIBLE : View.GONE);

            // Set final custom view.
            tab.setCustomView(customTabLayout);
        }).attach();
    }

    public void setIsOpened(final boolean isOpened)
    {
        this.bIsOpened = isOpened;

        if (isOpened) {
            // Opening the tray does not change the selection, so the tab already selected is
            // reported here.
            trackTabViewed(mTabLayout.getSelectedTabPosition());
        }
    }

    /**
     * Adapter for view pager.
     */
    public static class AssetTrayViewPagerAdapter extends FragmentStateAdapter {

        /**
         * Tabs to display.
         */
        private ArrayList<GroupingAsset> tabs;

        /**
         * The list starts empty, so the pager shows no pages until updateData delivers tabs.
         */
        public AssetTrayViewPagerAdapter (@NonNull Fragment fragment) {
            super(fragment);
            tabs = new ArrayList<>();
        }

        @NonNull
        @Override
        public Fragment createFragment(final int position) {
            return AssetTrayTabFragment.newInstance(tabs.get(position).getAssets());
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }

        @Override
        public long getItemId(final int position) {
            // Pages are keyed by grouping asset id rather than by position. FragmentStateAdapter
            // then uses containsItem to decide which existing page fragments to keep after the
            // list changes.
            return tabs.get(position).getId();
        }

        @Override
        public boolean containsItem(final long itemId) {
            // A linear scan over the tabs. A grouping id that is no longer in the list returns
            // false, which lets the pager discard that tab's fragment.
            for (final GroupingAsset tab : tabs) {
                if (tab.getId() == itemId) {
                    return true;
                }
            }
            return false;
        }

        public int getTabGroupingId(final int position) {
            return tabs.get(position).getId();
        }

        @Nullable
        public String getTabTitle(final int position) {
            return tabs.get(position).getName();
        }

        public boolean hasNewContent(final int position) {
            // Comparing from the literal side returns false when the display type is null, and the
            // match ignores case.
            return "new_content".equalsIgnoreCase(tabs.get(position).getAssetAssociationDisplayType());
        }

        public void updateData(@NonNull final ArrayList<GroupingAsset> tabs) {
            // The new list is held by reference. notifyDataSetChanged rebinds every page and makes
            // the mediator rebuild all tabs.
            this.tabs = tabs;
            notifyDataSetChanged();
        }
    }

}
