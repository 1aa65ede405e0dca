/*
 * Shows a catalog page's purchasable add-ons and extensions as a marquee pager over a one- or
 * two-tab pager, where each tab is an AddOnItemsFragment that lists priced cards with a buy
 * button. onCreate hands the CatalogPageAsset to a CatalogPageDataViewModel and observes it. Each
 * data update refills the inherited purchase-order list, requests product info if billing is
 * ready, and rebuilds the UI. onPurchaseInfoReady rebuilds it again and logs a view event. A
 * card's button reports its PurchaseOrderAsset through OnPurchaseSelectedListener, which this
 * fragment pushes into each child as it attaches. An unrealized receipt in the data triggers a
 * delayed activation dialog.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.ProductDetails;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.CatalogMarqueeAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.viewmodel.CatalogPageDataViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CatalogPricingFragment extends BaseUpgradeFragment {

    /**
     * Argument key for the CatalogPageAsset; the navigation item sits beside it under the literal
     * key "key_navigation_item_asset".
     */
    private static final String KEY_CATALOG_PAGE = "key_catalog_page";

    private CatalogPageAsset mCatalogPageAsset;
    private CatalogPageDataViewModel mCatalogPageDataViewModel;
    private CatalogPageDataViewModel.CatalogPageData mCatalogPageData;
    private ViewPager2 mViewPagerSlides;
    private TabLayout mPageIndicator;
    private ViewPager2 mViewPager;
    private TabLayout mTabLayout;

    private View mTabHolder;

    /**
     * Initial page of the packages pager, read from the navigation item's extra bundle;
     * Bundle.getInt yields 0 (the add-ons tab) when the key is absent.
     */
    private int mTabIndex = 0;
    /**
     * Filled once in onCreate from the navigation item's extras and sent with the
     * viewed-upgrade-screen event each time onPurchaseInfoReady runs.
     */
    private final HashMap<String, String> mAnalyticsProperties = new HashMap<>();

    private AddOnItemsFragment.OnPurchaseSelectedListener mOnPurchaseSelectedListener;
    /**
     * Last tab position handled by trackTabSelected; it starts at -1 so the first selection, at
     * any position, is counted.
     */
    private int mActiveTabIndex = -1;

    /**
     * Packs both assets into the arguments so they survive fragment re-creation; onCreate reads
     * the catalog page back from KEY_CATALOG_PAGE.
     */
    public static CatalogPricingFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull CatalogPageAsset catalogPageAsset) {
        Debug.v();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable(KEY_CATALOG_PAGE, catalogPageAsset);

        CatalogPricingFragment fragment = new CatalogPricingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getPurchaseOrderTypeName() {
        return "Tiered Pricing";
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // ViewPager2's FragmentStateAdapter built from a Fragment adds its pages through this
        // child manager, so every created or restored AddOnItemsFragment receives the listener
        // here. The listener is needed because the child keeps it only in a field, not in its
        // arguments. The field is read when each child attaches, so children attached after
        // setOnPurchaseSelectedListener get the new value.
        getChildFragmentManager().addFragmentOnAttachListener((fragmentManager, childFragment) -> {
            Debug.v("childFragment: %s", childFragment);

            if (childFragment instanceof AddOnItemsFragment) {
                AddOnItemsFragment addOnItemsFragment = (AddOnItemsFragment) childFragment;
                addOnItemsFragment.setOnPurchaseSelectedListener(mOnPurchaseSelectedListener);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Without arguments mCatalogPageAsset stays null, and both the view model and
        // onViewCreated use it; newInstance always supplies it.
        Bundle args = getArguments();
        if (args != null) {
            mCatalogPageAsset = args.getParcelable(KEY_CATALOG_PAGE);
        }

        // Get the tab index from the extra bundle
        mTabIndex = mNavigationItemAsset.getExtraBundle().getInt("extra_bundle_add_on_tab_index");
        Debug.v("mTabIndex: %d, mCatalogPageAsset: %s", mTabIndex, mCatalogPageAsset);

        // Copies the navigation item's extras into the analytics map once; tab switches later
        // build their own property maps.
        Utils.addBundleExtras(mNavigationItemAsset, mAnalyticsProperties);

        // Add the view model
        mCatalogPageDataViewModel = new ViewModelProvider(this).get(CatalogPageDataViewModel.class);

        // Set the catalog page asset
        mCatalogPageDataViewModel.setCatalogPageAsset(mCatalogPageAsset);

        // Observe the data on the view model
        mCatalogPageDataViewModel.getData().observe(this, this::onUpdateData);

        // Load the data
        mCatalogPageDataViewModel.loadData(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_addon_pricing, container, false);
        return mView;
    }

    @Override
    public void onPurchaseInfoReady() {
        Debug.v();
        // The callback can arrive after this fragment has been detached; getString and the view
        // fields would then be unusable, so nothing runs.
        if (isAdded()) {
            updateUI();
            Analytics.trackEvent(mContext.getString(R.string.event_viewed_upgrade_screen), mAnalyticsProperties);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Cached for updateUI, which runs again on every data update and purchase-info callback.
        mViewPagerSlides = mView.findViewById(R.id.marquee);
        mPageIndicator = mView.findViewById(R.id.marquee_page_indicator);
        mViewPager = mView.findViewById(R.id.packages);
        mTabHolder = mView.findViewById(R.id.tabs_holder);
        mTabLayout = mView.findViewById(R.id.tabs);

        // Close button
        view.findViewById(R.id.btn_close).setOnClickListener(this);

        // Product name
        TextView productNameTextView = view.findViewById(R.id.product_name);
        productNameTextView.setText(mCatalogPageAsset.getTitle());
    }

    /**
     * Takes effect for children that attach afterwards, through the attach listener registered in
     * onAttach.
     */
    public void setOnPurchaseSelectedListener(@Nullable AddOnItemsFragment.OnPurchaseSelectedListener onPurchaseSelectedListener) {
        Debug.v();
        mOnPurchaseSelectedListener = onPurchaseSelectedListener;
    }

    /**
     * Replaces the inherited order list with add-ons first, then extensions. For example, two
     * add-ons and one extension give three entries at indexes 0, 1 and 2.
     */
    private void onUpdateData(CatalogPageDataViewModel.CatalogPageData catalogPageData) {
        mCatalogPageData = catalogPageData;

        mPurchaseOrderAssets.clear();
        mPurchaseOrderAssets.addAll(mCatalogPageData.addOns);
        mPurchaseOrderAssets.addAll(mCatalogPageData.extensions);

        // Fetch the product info now if the billing client is already ready
        if (mBillingClient.isReady()) {
            // When billing is not ready this request is skipped, yet updateUI still runs, so cards
            // whose assets carry no product details show disabled buttons.
            getProductInfos();
        }

        updateUI();
    }

    private void updateUI() {
        Debug.v();

        // With nothing to sell, the pagers are left unset and the activation dialog is not
        // offered.
        if(mPurchaseOrderAssets == null || mPurchaseOrderAssets.size() <= 0){
            return;
        }

        // Each call builds new adapters and mediators, so a second call replaces the pages and
        // recreates the child fragments from the latest data.
        CatalogMarqueeAdapter catalogMarqueeAdapter = new CatalogMarqueeAdapter(mContext, mCatalogPageAsset.getMarqueeAssets());

        mViewPagerSlides.setAdapter(catalogMarqueeAdapter);
        // The empty configuration leaves the indicator tabs without text, so they act as page
        // dots.
        new TabLayoutMediator(mPageIndicator, mViewPagerSlides, (tab, position) -> {

        }).attach();

        final PackagesAdapter packagesAdapter = new PackagesAdapter(this, mCatalogPageAsset, mCatalogPageData);
        mViewPager.setAdapter(packagesAdapter);
        // ViewPager2 clamps the index to the page count. For example, a stored index of 1 with no
        // extensions lands on page 0.
        mViewPager.setCurrentItem(mTabIndex, false);

        // Uses the same test as PackagesAdapter.getItemCount, so the tab strip is hidden exactly
        // when the pager has only one page.
        if (hideExtensions(mCatalogPageData)) {
            mTabHolder.setVisibility(View.GONE);
        } else {
            mTabHolder.setVisibility(View.VISIBLE);
            // Track when the tabs are switched
            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Debug.v();
                    trackTabSelected(tab);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            // Each tab's label comes from the adapter's getTabTitle for the same position, so tab
            // labels and page contents stay aligned.
            new TabLayoutMediator(mTabLayout, mViewPager,
                    (tab, position) -> tab.setText(packagesAdapter.getTabTitle(position))
            ).attach();
        }

        PurchaseReceiptAsset unrealizedPurchaseReceipt = mCatalogPageData.purchaseReceiptAsset;
        // A receipt that is present but not yet realized prompts activation; the delay comes from
        // the upgrade_activate_purchase_delay integer resource.
        if (unrealizedPurchaseReceipt != null && unrealizedPurchaseReceipt.isUnrealized()) {
            // Delay presentation of the activate dialog
            mHandler.postDelayed(() -> {

                final String sourceName = getString(R.string.value_add_on_upgrade_screen);
                final String sourceType = sourceName; // Keep them in sync.
                final HashMap<String, String> extraProperties = new HashMap<>();
                extraProperties.put(getString(R.string.property_source_name), sourceName);
                extraProperties.put(getString(R.string.property_source_type), sourceType);

                // Only Boolean.TRUE opens the dashboard; false, null, or a missing dashboard asset
                // finish the host activity instead. Both branches cast mContext to Activity.
                CatalogHelper.displayActivatePurchaseReceiptDialog(mContext, mCatalogPageData.purchaseReceiptAsset, extraProperties, (marketingCodeActivated) -> {
                    // Upon activation, bring the user to the dashboard of the asset
                    if (Boolean.TRUE.equals(marketingCodeActivated)) {
                        final BaseAsset asset = AssetHelper.loadCatalogAppDashboardAsset(mContext, mCatalogPageAsset.getId());
                        if (asset != null) {
                            CatalogHelper.openDashboard((Activity) mContext, asset.getId());
                            return;
                        }
                    }

                    ((Activity) mContext).finish();
                });

            }, getResources().getInteger(R.integer.upgrade_activate_purchase_delay));
        }
    }

    /**
     * Shared by updateUI and PackagesAdapter; an empty extensions list means one page and no tabs.
     */
    private static boolean hideExtensions(@NonNull CatalogPageDataViewModel.CatalogPageData catalogPageData) {
        return catalogPageData.extensions.isEmpty();
    }

    /**
     * Skips repeat reports of the same position, for example a second selection of tab 0 while 0
     * is already active. Before tracking, it writes the purchase-screen value into the navigation
     * item's extra bundle, so this event's properties and any later ones built from that bundle
     * carry it. Positions other than 0 and 1 update the index but leave event at 0, so nothing is
     * sent.
     */
    private void trackTabSelected(@NonNull TabLayout.Tab tab) {
        Debug.v();

        final int position = tab.getPosition();
        // Only track when the tab is changing
        if (mActiveTabIndex != position) {
            mActiveTabIndex = position;
        } else {
            return;
        }

        @StringRes int event = 0;

        // Look for the respective extension or add-on tab
        switch (position) {
            case 0: {
                event = R.string.event_viewed_add_on_tab;
                mNavigationItemAsset.getExtraBundle().putString(getString(R.string.property_purchase_screen), getString(R.string.value_add_on));
                break;
            }

            case 1: {
                event = R.string.event_viewed_extensions_tab;
                mNavigationItemAsset.getExtraBundle().putString(getString(R.string.property_purchase_screen), getString(R.string.value_extension));
                break;
            }
        }

        // Track the event on the respective tab
        if (event != 0) {
            HashMap<String, String> properties = new HashMap<>();
            Utils.addBundleExtras(mNavigationItemAsset, properties);
            Analytics.trackEvent(getString(event), properties);
        }
    }

    /**
     * One page of the packages pager: position 0 lists the add-ons and position 1 the extensions,
     * each as a card with name, price and buy button.
     */
    public static class AddOnItemsFragment extends Fragment {

        private static final String ARGS_CATALOG_PAGE_DATA = "args_catalog_page_data";
        private static final String ARGS_CATALOG_PAGE = "args_catalog_page";
        private static final String ARGS_POSITION = "args_position";

        private CatalogPageDataViewModel.CatalogPageData mCatalogPageData;
        private CatalogPageAsset mCatalogPageAsset;

        private int mPosition;

        /**
         * Held only in memory; a restored instance gets it again from the parent's attach
         * listener.
         */
        private OnPurchaseSelectedListener mOnPurchaseSelectedListener;

        /**
         * The framework re-creates fragments through this no-argument constructor and restores
         * state from the arguments.
         */
        public AddOnItemsFragment() {
        }

        /**
         * Builds the AddOnItemsFragment to show either the add-ons or the extensions.
         *
         * @param position          Use 0 to show the add-ons or 1 to show the extensions
         * @param catalogPageAsset     The CatalogPageAsset
         * @param catalogPageData Catalog Page data
         * @return AddOnItemsFragment
         */
        public static AddOnItemsFragment newInstance(int position, @NonNull CatalogPageAsset catalogPageAsset, @NonNull CatalogPageDataViewModel.CatalogPageData catalogPageData) {
            Debug.v();

            Bundle args = new Bundle();
            args.putInt(ARGS_POSITION, position);
            args.putParcelable(ARGS_CATALOG_PAGE_DATA, catalogPageData);
            args.putParcelable(ARGS_CATALOG_PAGE, catalogPageAsset);

            AddOnItemsFragment fragment = new AddOnItemsFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            Debug.v();

            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                mPosition = args.getInt(ARGS_POSITION);
                mCatalogPageAsset = args.getParcelable(ARGS_CATALOG_PAGE);
                mCatalogPageData = args.getParcelable(ARGS_CATALOG_PAGE_DATA);
            }
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            Debug.v();

            // Create the main parent view
            return inflater.inflate(R.layout.fragment_addon_items, container, false);
        }

        @Override

        public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {

            // Show the info text on the extensions tab when there is no purchase receipt
            if (mPosition == 1 && mCatalogPageData.purchaseReceiptAsset == null) {
                ((TextView) view.findViewById(R.id.info)).setText(Html.fromHtml(getString(R.string.addon_requires_addon_purchase, mCatalogPageAsset.getTitle() == null ? "" : mCatalogPageAsset.getTitle()), Html.FROM_HTML_MODE_LEGACY));
            }

            // Cards are appended here in list order, one per purchase order asset.
            ViewGroup parentView = view.findViewById(R.id.cards_holder);

            // Any position other than 0 or 1 keeps this empty list, so no cards are added.
            List<PurchaseOrderAsset> showInList = new ArrayList<>();
            switch (mPosition) {
                case 0: {
                    showInList = mCatalogPageData.addOns;
                    break;
                }
                case 1: {
                    showInList = mCatalogPageData.extensions;
                    break;
                }
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());

            for (final PurchaseOrderAsset purchaseOrderAsset : showInList) {

                // Create the instance of addon_items
                View item = inflater.inflate(R.layout.item_addon_card, parentView, false);

                // Set the name
                ((TextView) item.findViewById(R.id.name)).setText(purchaseOrderAsset.getName());

                ProductDetails productDetails = purchaseOrderAsset.getProductDetails();
                Debug.v("productDetails: %s", productDetails);
                final TextView price = item.findViewById(R.id.price);
                final Button button = item.findViewById(R.id.button);

                // Example: a product with 1990000 price micros on the extensions tab and a null
                // receipt gives false. Its button is disabled and the price text keeps the layout
                // default.
                final boolean canPurchase;
                if (productDetails != null && productDetails.getOneTimePurchaseOfferDetails() != null && productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() > 0) {
                    // Add-ons can always be purchased; extensions only with an existing purchase receipt.
                    canPurchase = mCatalogPageData.purchaseReceiptAsset != null || mPosition != 1;
                } else {
                    // Ensure that in the absence of productDetails we cannot purchase anything
                    canPurchase = false;
                }

                // The price is set only for purchasable cards; a disabled card shows no formatted
                // price.
                if (canPurchase) {
                    price.setText(productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    button.setEnabled(true);
                    button.setAlpha(1f);
                } else {
                    button.setEnabled(false);
                    button.setAlpha(0.3f);
                }

                // Reads the field at click time, so a listener set after the cards were built is
                // still used; with none set the click does nothing.
                button.setOnClickListener(v -> {
                    Debug.v("onPurchaseSelectedListener: %s", mOnPurchaseSelectedListener);
                    // Notify the listener of the selected purchase
                    if (mOnPurchaseSelectedListener != null) {
                        mOnPurchaseSelectedListener.onPurchaseSelected(purchaseOrderAsset);
                    }
                });

                // Add the item view to the parent
                parentView.addView(item);
            }
        }

        public void setOnPurchaseSelectedListener(@Nullable OnPurchaseSelectedListener onPurchaseSelectedListener) {
            Debug.v();
            mOnPurchaseSelectedListener = onPurchaseSelectedListener;
        }

        public interface OnPurchaseSelectedListener {
            void onPurchaseSelected(@NonNull final PurchaseOrderAsset purchaseOrderAsset);
        }

    }

    /**
     * Pages for the packages pager; both pages receive the same CatalogPageAsset and data object
     * passed in by updateUI.
     */
    public static class PackagesAdapter extends FragmentStateAdapter {

        Context mContext;

        CatalogPageAsset mCatalogPageAsset;
        CatalogPageDataViewModel.CatalogPageData mCatalogPageData;

        public PackagesAdapter(@NonNull Fragment fragment, @NonNull CatalogPageAsset catalogPageAsset, @NonNull CatalogPageDataViewModel.CatalogPageData catalogPageData) {
            super(fragment);
            // Null when the fragment is not attached, in which case getTabTitle returns null for
            // every position.
            mContext = fragment.getContext();
            mCatalogPageAsset = catalogPageAsset;
            mCatalogPageData = catalogPageData;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // The page position is passed straight through as the child's list selector (0
            // add-ons, 1 extensions).
            return AddOnItemsFragment.newInstance(position, mCatalogPageAsset, mCatalogPageData);
        }

        @Override
        public int getItemCount() {
            // One page when there are no extensions, otherwise two; this must match the tab strip
            // visibility chosen in updateUI.
            return hideExtensions(mCatalogPageData) ? 1 : 2;
        }

        @Nullable
        public String getTabTitle(int position) {
            // Stays null for positions other than 0 and 1 and when no context is held.
            String tabTitle = null;
            if (mContext != null) {
                if (position == 0) {
                    tabTitle = mContext.getString(R.string.addon_packages);
                } else if (position == 1) {
                    tabTitle = mContext.getString(R.string.addon_extensions);
                }
            }
            return tabTitle;
        }
    }
}
