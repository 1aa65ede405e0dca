/*
 * Shows one purchase option: an optional image, an HTML description and tagline, and a buy button
 * labelled with the store's formatted one-time price. newInstance packs the purchase order,
 * navigation item and position into the arguments. onCreate reads them back and adds the order to
 * the inherited mPurchaseOrderAssets list. onViewCreated fills the views and calls getProductInfos
 * once the billing client is ready, and onPurchaseInfoReady re-runs updateButtonState. The owned
 * position hides the buy button and swaps the tagline for owned-version text, and the position
 * survives recreation through saved state.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.ProductDetails;
import com.bumptech.glide.Glide;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.ui.ContentWebView;

import java.util.HashMap;

/**
 * Use {@link UpgradeOptionFragment#newInstance(NavigationItemAsset, PurchaseOrderAsset, int)} to create an instance of this class.
 */
public class UpgradeOptionFragment extends BaseUpgradeFragment {
    // Defines a standalone purchase order position.
    public static final int PURCHASE_ORDER_POSITION_STANDALONE = -1;

    // Defines the owned (current version owned) purchase order position.
    public static final int PURCHASE_ORDER_POSITION_OWNED = 0;

    /**
     * Used both as the argument key and as the saved-state key, so after recreation the saved
     * value replaces the argument in onCreate.
     */
    private static final String KEY_POSITION = "key_position";

    private ImageView mUpgradeImageView;
    private ContentWebView mDescriptionHtml;
    private ContentWebView mTaglineHtml;
    private Button mBuyButton;

    private PurchaseOrderAsset mPurchaseOrderAsset;
    private int mPosition;

    /**
     * Creates a new instance of this class with the given arguments.
     */
    public static UpgradeOptionFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                    @NonNull PurchaseOrderAsset purchaseOrderAsset,
                                                    int position) {
        // Log.
        Debug.v(purchaseOrderAsset);

        // Create fragment.
        UpgradeOptionFragment fragment = new UpgradeOptionFragment();

        // Attach arguments.
        Bundle args = new Bundle();
        // These key strings must match the ones read back later; "key_id" is read in onCreate, and
        // the navigation item key is not read anywhere in this class.
        args.putParcelable("key_id", purchaseOrderAsset);
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extract arguments.
        Bundle args = getArguments();
        if (args != null) {
            mPosition = args.getInt(KEY_POSITION);
            mPurchaseOrderAsset = args.getParcelable("key_id");
            // Registers the order in the inherited list. If the arguments are missing,
            // mPurchaseOrderAsset stays null, and onResume and onViewCreated then skip their
            // detail work.
            mPurchaseOrderAssets.add(mPurchaseOrderAsset);
        }

        // Check for saved state override.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(KEY_POSITION);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.v();

        // Inflate the layout for this fragment.
        mView = inflater.inflate(R.layout.fragment_upgrade_option, container, false);

        return mView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Debug.v("id: %d", id);

        // Only the buy button is given this listener in onViewCreated; any other id falls through
        // and does nothing.
        if (id == R.id.buy_button) {
            // Handle purchase for selected option.
            onBuyButtonClick(mPurchaseOrderAsset);
        }
    }

    @Override
    public String getPurchaseOrderTypeName() {
        return "Tiered Pricing";
    }

    @Override
    public void onPurchaseInfoReady() {
        Debug.v();

        // Update button.
        updateButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Analytics is sent on every resume, with the order id and name plus the navigation item's
        // extras merged in by Utils.addBundleExtras.
        if (mPurchaseOrderAsset != null) {
            // Analytics - viewed upgrade screen.
            HashMap<String, String> properties = new HashMap<>();
            properties.put(getString(R.string.property_purchase_order_id), String.valueOf(mPurchaseOrderAsset.getId()));
            properties.put(getString(R.string.property_purchase_order_name), mPurchaseOrderAsset.getName());
            Utils.addBundleExtras(mNavigationItemAsset, properties);
            Analytics.trackEvent(getString(R.string.event_viewed_upgrade_screen), properties);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Debug.v();

        // Save state.
        outState.putInt(KEY_POSITION, mPosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Setup variables to views.
        mUpgradeImageView = view.findViewById(R.id.upgrade_image);
        // The image stays hidden unless the order has a non-empty image URL further down.
        mUpgradeImageView.setVisibility(View.GONE);
        mDescriptionHtml = view.findViewById(R.id.description_html);
        mTaglineHtml = view.findViewById(R.id.tagline_html);
        mBuyButton = view.findViewById(R.id.buy_button);

        // Attach listener(s).
        mBuyButton.setOnClickListener(this);

        // Show details for the purchase order.
        if (isAdded() && mPurchaseOrderAsset != null) {
            view.setContentDescription(mPurchaseOrderAsset.getName());

            // Get display metrics.
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // Load upgrade image (if available).
            String upgradeImageUrl = mPurchaseOrderAsset.getUpgradeImageUrl();
            if (!TextUtils.isEmpty(upgradeImageUrl)) {
                // Glide loads whatever path Utils returns, while the content description keeps the
                // raw URL.
                String imagePath = Utils.getImagePathWithUrlAsDefault(mContext, upgradeImageUrl);
                Debug.v("Loading image: %s", imagePath);
                mUpgradeImageView.setVisibility(View.VISIBLE);
                mUpgradeImageView.setContentDescription(upgradeImageUrl);
                Glide.with(mContext)
                        .load(imagePath)
                        .into(mUpgradeImageView);
            }

            // Load description into webview.
            mDescriptionHtml.setContent(mPurchaseOrderAsset, mPurchaseOrderAsset.getDescriptionHtml());

            // Load tagline into webview.
            String tagline = mPurchaseOrderAsset.getTaglineHtml();
            // For example, position 0 (PURCHASE_ORDER_POSITION_OWNED) hides the button and shows
            // the current-version text. Position -1 (standalone) or any positive position keeps
            // the order's own tagline and the buy button.
            if (mPosition == PURCHASE_ORDER_POSITION_OWNED) {
                // Hide buy button.
                mBuyButton.setVisibility(View.GONE);

                // Set a smaller text size for current version pricing.
                int defaultTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.text_copy);
                // Turns the pixel dimension back into a density-independent size. For example, 42
                // px at scaledDensity 3.0 gives 14, and the int cast truncates any fraction.
                int textSize = (int)(defaultTextSize / metrics.scaledDensity);
                mTaglineHtml.setTextSize(textSize);

                // Set tagline to "Current Version Owned" text.
                tagline = getString(R.string.current_version_html);
            }
            final int color = ContextCompat.getColor(mContext, R.color.text_primary);
            // Masking drops the alpha byte so the web content gets a six-digit hex colour. For
            // example, 0xFF212121 becomes "#212121".
            mTaglineHtml.setTextColor(String.format("#%06X", (0xFFFFFF & color)));
            mTaglineHtml.setContent(mPurchaseOrderAsset, tagline);

            // Update button.
            updateButtonState();
        }

        // mBillingClient is inherited. When it is not ready here, the details query is left to
        // whatever the base class does later.
        if (mBillingClient.isReady()) {
            // Query product details.
            getProductInfos();
        }
    }

    private void updateButtonState() {
        if (isAdded()) {
            // Assumes mPurchaseOrderAsset is set, since it is dereferenced without a check. The
            // isAdded guard keeps getString from running while the fragment is detached.
            ProductDetails productDetails = mPurchaseOrderAsset.getProductDetails();
            // The button is enabled only when a one-time offer with a non-empty formatted price
            // exists. A product with no one-time offer, or details not yet fetched, shows "not
            // available" and disables the button.
            if ((productDetails != null) &&
                (productDetails.getOneTimePurchaseOfferDetails() != null) &&
                !TextUtils.isEmpty(productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice())) {
                mBuyButton.setText(productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                mBuyButton.setEnabled(true);
            } else {
                mBuyButton.setText(getString(R.string.not_available));
                mBuyButton.setEnabled(false);
            }
        }
    }
}
