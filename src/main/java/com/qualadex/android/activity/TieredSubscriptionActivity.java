/*
 * Shows the available purchase orders as swipeable TieredSubscriptionFragment pages, with styled
 * tabs when there is more than one. onCreate wires the views and asks the view model to load. Each
 * list it delivers goes to updateUI, which sets the header title and builds a fresh pager adapter.
 * When there are several orders, updateUI attaches tabs, restyles them on selection and selects
 * the last one. Every page is told which order, if any, the user holds an active receipt for.
 */
package com.qualadex.android.activity;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.fragment.TieredSubscriptionFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.viewmodel.TieredSubscriptionPurchaseOrderViewModel;

import java.util.ArrayList;

public class TieredSubscriptionActivity extends ViewActivity {

    /**
     * Its LiveData delivers the purchase-order list that drives updateUI.
     */
    private TieredSubscriptionPurchaseOrderViewModel mTieredSubscriptionPurchaseOrderViewModel;

    private TextView    mHeaderTitle;
    private ViewPager2  mViewPager;
    private TabLayout   mTabLayout;

    /**
     * Generate {@link TieredSubscriptionFragment} fragments.
     */
    public static class TieredSubscriptionPagerAdapter extends FragmentStateAdapter {

        /**
         * The navigation item goes to every page unchanged; the order of the list sets the page
         * order and the page count.
         */
        private final NavigationItemAsset           mNavigationItemAsset;
        private final ArrayList<PurchaseOrderAsset> mPurchaseOrderAssets;

        public TieredSubscriptionPagerAdapter(@NonNull FragmentActivity activity, @NonNull NavigationItemAsset navigationItemAsset, @NonNull ArrayList<PurchaseOrderAsset> purchaseOrderAssets) {
            super(activity);
            mNavigationItemAsset = navigationItemAsset;
            mPurchaseOrderAssets = purchaseOrderAssets;
        }

        /**
         * Returns the first order in list order whose receipt has a positive id and is active at
         * the current time, or null if none qualifies. It runs again for every page created, so
         * each page reflects the moment it was built.
         */
        @Nullable
        private PurchaseOrderAsset getActivePurchaseOrder() {
            Debug.v();

            for (PurchaseOrderAsset purchaseOrderAsset : mPurchaseOrderAssets) {
                PurchaseReceiptAsset purchaseReceiptAsset = purchaseOrderAsset.getPurchaseReceipt();
                if (null != purchaseReceiptAsset) {
                    int purchaseReceiptId = purchaseReceiptAsset.getId();
                    if (0 < purchaseReceiptId) {
                        if (UserHelper.isPurchaseReceiptActive(purchaseReceiptAsset, System.currentTimeMillis())) {
                            return purchaseOrderAsset;
                        }
                    }
                }
            }

            return null;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // The page position indexes the order list directly and is also passed on to the
            // fragment.
            return TieredSubscriptionFragment.newInstance(mNavigationItemAsset, mPurchaseOrderAssets.get(position), getActivePurchaseOrder(), position);
        }

        @Override
        public int getItemCount() {
            return mPurchaseOrderAssets.size();
        }
    }

    @Override
    public int getContentView() {
        return R.layout.activity_tiered_subscription;
    }

    /**
     * Returns 0 before onCreate has found the pager.
     */
    public int getCurrentItem() {
        int result = 0;
        if (null != mViewPager) {
            result = mViewPager.getCurrentItem();
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        mHeaderTitle = findViewById(R.id.header_title);

        mViewPager = findViewById(R.id.view_pager);
        // Keeps one page on each side of the current one built.
        mViewPager.setOffscreenPageLimit(1);

        mTabLayout = findViewById(R.id.tabs);

        findViewById(R.id.close).setOnClickListener(v -> finish());

        // Update activity on view model changes
        mTieredSubscriptionPurchaseOrderViewModel = new ViewModelProvider(this).get(TieredSubscriptionPurchaseOrderViewModel.class);
        // Every delivery rebuilds the pager and tabs through updateUI.
        mTieredSubscriptionPurchaseOrderViewModel.getData().observe(this, purchaseOrderAssets -> TieredSubscriptionActivity.this.updateUI(purchaseOrderAssets));
        mTieredSubscriptionPurchaseOrderViewModel.loadData(mContext);
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
    }

    /**
     * Update {@link TabLayout.Tab} style based on user's selection.
     *
     * @param tab
     *          tab to be updated
     *
     * @param isSelected
     *          whether tab was selected by user
     */
    private void updateTab(@NonNull TabLayout.Tab tab, boolean isSelected) {
        Debug.v();

        View view = tab.getCustomView();
        if (null != view) {
            // A selected tab hides its shadows and uses the orange colour; an unselected one shows
            // them and uses the tertiary text colour.
            int visibility = isSelected ? View.GONE : View.VISIBLE;
            int textColor = ContextCompat.getColor(mContext, isSelected ? R.color.mastery_orange : R.color.text_tertiary_70_transparent);

            // Shadows are only needed around inactive tabs
            view.findViewById(R.id.shadow_left).setVisibility(visibility);
            view.findViewById(R.id.shadow_right).setVisibility(visibility);
            view.findViewById(R.id.shadow_bottom).setVisibility(visibility);

            // Tint background indicator
            LayerDrawable bg = (LayerDrawable) view.findViewById(R.id.tab_bg).getBackground();
            // The cast above assumes the tab background is a LayerDrawable; its indicator layer
            // gets the same tint as the text.
            if (null != bg) {
                Drawable bgTab = bg.findDrawableByLayerId(R.id.tab_indicator);
                if (null != bgTab) {
                    bgTab.setTint(textColor);
                }
            }

            // Tint text based on tab state
            TextView textView = view.findViewById(android.R.id.text1);
            if (null != textView) {
                textView.setTextColor(textColor);
            }
        }
    }

    /**
     * Initialize view pager and tabs when purchase orders are loaded.
     *
     * @param purchaseOrderAssets
     *          {@link ArrayList} of available {@link PurchaseOrderAsset} instances
     */
    private void updateUI(ArrayList<PurchaseOrderAsset> purchaseOrderAssets) {
        // Pick header title based on purchase orders.
        int titleRes = R.string.tiered_subscription_upgrade_screen_title;
        // One one-time subscription anywhere in the list switches to the simple title; the loop
        // stops at the first match.
        for (PurchaseOrderAsset purchaseOrderAsset : purchaseOrderAssets) {
            if (purchaseOrderAsset.isOneTimeSub()) {
                titleRes = R.string.tiered_subscription_upgrade_screen_title_simple;
                break;
            }
        }

        mHeaderTitle.setText(titleRes);

        // Create new pager adapter. Pager would automatically generate new {@link TieredSubscriptionFragment}
        // fragments for each {@link PurchaseOrderAsset} from {@link ArrayList} provided as creation argument.
        TieredSubscriptionPagerAdapter pagerAdapter = new TieredSubscriptionPagerAdapter((FragmentActivity) mContext, mNavigationItemAsset, purchaseOrderAssets);
        // Setting a new adapter rebuilds all pages from the newly delivered list.
        mViewPager.setAdapter(pagerAdapter);

        // Tabs appear only for two or more orders; a single order shows one page with the tabs
        // hidden.
        if (1 < purchaseOrderAssets.size()) {
            mTabLayout.setVisibility(View.VISIBLE);

            // Attach pager with tabs to automatically generate tabs based on fragments provided to pager.
            TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(mTabLayout, mViewPager, (tab, position) -> {
                Debug.v("position: %d", position);

                // Each tab item uses 'tiered_subscription_tab' layout.
                tab.setCustomView(LayoutInflater.from(mContext).inflate(R.layout.tiered_subscription_tab, null));
                // The mediator calls this once per page position, labelling each tab with that
                // order's name.
                tab.setText(purchaseOrderAssets.get(position).getName());
            });
            // attach builds one tab per adapter item and keeps tab and page selection in sync.
            tabLayoutMediator.attach();

            // Add custom callback to tabs to handle tabs styling when user changes tab selection.
            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    Debug.v(tab.getText());
                    updateTab(tab, false);
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Debug.v(tab.getText());
                    updateTab(tab, true);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    Debug.v();
                    // A reselected tab keeps the selected styling.
                    updateTab(tab, true);
                }
            });

            // By default go to the last tab.
            TabLayout.Tab defaultTab = mTabLayout.getTabAt(purchaseOrderAssets.size() - 1);
            // getTabAt returns null for an out-of-range index. With 3 orders, index 2 is selected,
            // and the listener above gives it the selected styling.
            if (null != defaultTab) {
                defaultTab.select();
            }
        }
        else {
            mTabLayout.setVisibility(View.GONE);
        }
    }
}
