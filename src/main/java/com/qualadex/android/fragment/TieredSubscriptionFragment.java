/*
 * Shows one subscription plan as a page with a buy button, price, billing period, trial note and
 * an HTML description. onCreate reads this page's plan, the plan the user already holds and the
 * page index from the arguments, and onViewCreated fills the fixed texts from them.
 * updateViewState sets the button, price, period and trial text, both when the view is built and
 * again whenever onPurchaseInfoReady fires. A button click passes both plans to the inherited buy
 * flow. Purchase updates go on to the base class only when this page is the one the hosting
 * activity currently shows.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.TieredSubscriptionActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.ui.ContentWebView;

import java.util.HashMap;
import java.util.List;

public class TieredSubscriptionFragment extends BaseUpgradeFragment {

    private static final String ARGS_INDEX = "args_index";

    private Button mButton;
    private ContentWebView mContentWebView;
    private TextView mDetails;
    private TextView mBillingDescription;
    private TextView mPeriod;
    private TextView mPrice;

    @Nullable
    private PurchaseOrderAsset mActivePurchaseOrderAsset;
    @Nullable
    private PurchaseOrderAsset mPurchaseOrderAsset;
    /**
     * Position of this page among its sibling pages; onPurchasesUpdated compares it with the
     * activity's current item.
     */
    private int mIndex;

    /**
     * Stores every input in the arguments bundle, so the fragment can be rebuilt from it; onCreate
     * reads the purchase-order keys and the index back out.
     */
    public static TieredSubscriptionFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                         @Nullable PurchaseOrderAsset purchaseOrderAsset,
                                                         @Nullable PurchaseOrderAsset activePurchaseOrderAsset,
                                                         int index) {
        Debug.v();
        final TieredSubscriptionFragment fragment = new TieredSubscriptionFragment();
        final Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable("args_purchase_order", purchaseOrderAsset);
        args.putParcelable("args_active_purchase_order", activePurchaseOrderAsset);
        args.putInt(ARGS_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns early when the fragment is not attached, since the steps below read string
     * resources. Nothing changes when there is no plan. When the plan's base pricing phase has no
     * formatted price, the button reads "not available" and is disabled. Otherwise the button
     * state, price, period and trial line are all rewritten, so calling this again simply
     * refreshes the page.
     */
    private void updateViewState() {
        Debug.v();
        if (!isAdded()) return;
        if (mPurchaseOrderAsset != null) {
            final SubscriptionHelper.Details details = new SubscriptionHelper.Details(mPurchaseOrderAsset.getProductDetails());
            if (details.basePlanPricingPhase != null && !TextUtils.isEmpty(details.basePlanPricingPhase.getFormattedPrice())) {
                final boolean nonRenewingSubscription = SubscriptionHelper.isNonRenewingSubscription(details.basePlanPricingPhase);
                final int trialDays = SubscriptionHelper.getTrialDays(details.trialPricingPhase);
                Debug.v("trialDays: %d", trialDays);
                // Three button cases, with the plans compared by reference: this page's plan is
                // the held one (disabled and dimmed), the user holds some other plan (offer to
                // switch), or the user holds none (offer to buy).
                if (mPurchaseOrderAsset == mActivePurchaseOrderAsset) {
                    mButton.setText(R.string.current_subscription);
                    mButton.setEnabled(false);
                    mButton.setAlpha(0.6f);
                } else if (mActivePurchaseOrderAsset != null) {
                    mButton.setText(mContext.getString(R.string.switch_to_x, mPurchaseOrderAsset.getName()));
                    mButton.setEnabled(true);
                    mButton.setAlpha(1.0f);
                } else {
                    // Example: with no held plan and 7 trial days the button reads "start your
                    // free trial"; with 0 trial days it reads "buy now risk free" for a
                    // non-renewing plan and "become a member" otherwise.
                    final int buyButtonTextRes = nonRenewingSubscription ? R.string.buy_now_risk_free : R.string.become_a_member;
                    mButton.setText(trialDays > 0 ? R.string.start_your_free_trial : buyButtonTextRes);
                    mButton.setEnabled(true);
                    mButton.setAlpha(1.0f);
                }
                mPrice.setText(details.basePlanPricingPhase.getFormattedPrice());
                final String subscriptionPeriod = SubscriptionHelper.getSubscriptionPeriod(mContext, details.basePlanPricingPhase, nonRenewingSubscription);
                // A non-renewing plan is shown as a price "for" its period; a renewing plan is
                // shown "per" period.
                mPeriod.setText(mContext.getString(nonRenewingSubscription ? R.string.for_period : R.string.per_period, subscriptionPeriod));
                if (trialDays > 0) {
                    mDetails.setVisibility(View.VISIBLE);
                    mDetails.setText(mContext.getString(R.string.your_first_x_days_are_free, trialDays));
                } else {
                    mDetails.setVisibility(View.GONE);
                }
            } else {
                mButton.setText(getString(R.string.not_available));
                mButton.setEnabled(false);
                mButton.setAlpha(0.6f);
                mDetails.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getPurchaseOrderTypeName() {
        return "Subscription";
    }

    /**
     * Only the view with id button starts a purchase, and only when this page has a plan.
     */
    @Override
    public void onClick(View view) {
        Debug.v("id: %d", view.getId());
        if (view.getId() == R.id.button) {
            if (mPurchaseOrderAsset != null) {
                onBuyButtonClick(mPurchaseOrderAsset, mActivePurchaseOrderAsset);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        final Bundle args = getArguments();
        if (args != null) {
            mPurchaseOrderAsset = args.getParcelable("args_purchase_order");
            mActivePurchaseOrderAsset = args.getParcelable("args_active_purchase_order");
            // Adds this page's plan to the inherited list of purchase orders.
            mPurchaseOrderAssets.add(mPurchaseOrderAsset);
            mIndex = args.getInt(ARGS_INDEX);
            // Analytics properties are the navigation item's extras, plus the plan id and name
            // when a plan exists. Because this runs in onCreate, the event fires again each time
            // the fragment is recreated.
            final HashMap<String, String> properties = new HashMap<>();
            Utils.addBundleExtras(mNavigationItemAsset, properties);
            if (mPurchaseOrderAsset != null) {
                properties.put(mContext.getString(R.string.property_purchase_order_id), String.valueOf(mPurchaseOrderAsset.getId()));
                properties.put(mContext.getString(R.string.property_purchase_order_name), String.valueOf(mPurchaseOrderAsset.getName()));
            }
            Analytics.trackEvent(mContext.getString(R.string.event_viewed_upgrade_screen), properties);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_tiered_subcription, container, false);
        return mView;
    }

    @Override
    public void onPurchaseInfoReady() {
        Debug.v();
        updateViewState();
    }

    /**
     * With three pages and the user on page 1, only the fragment whose index is 1 passes the
     * result to the base class, and the other pages ignore it. If the host is not a
     * TieredSubscriptionActivity, no result is passed on.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Debug.v();
        if (mContext instanceof TieredSubscriptionActivity) {
            final int currentItem = ((TieredSubscriptionActivity) mContext).getCurrentItem();
            Debug.v("currentItem: %d, index: %d", currentItem, mIndex);
            if (mIndex == currentItem) {
                super.onPurchasesUpdated(billingResult, purchases);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mContentWebView = view.findViewById(R.id.content_web_view);
        mButton = view.findViewById(R.id.button);
        mButton.setOnClickListener(this);
        mPrice = view.findViewById(R.id.price);
        mPeriod = view.findViewById(R.id.period);
        mDetails = view.findViewById(R.id.details);
        mBillingDescription = view.findViewById(R.id.billing_description);
        // A null description is replaced by an empty string before it is loaded into the web view.
        if (isAdded()) {
            if (mPurchaseOrderAsset != null) {
                view.setContentDescription(mPurchaseOrderAsset.getId() + ":" + mPurchaseOrderAsset.getName());
                mContentWebView.setContent(null, mPurchaseOrderAsset.getDescriptionHtml() != null ? mPurchaseOrderAsset.getDescriptionHtml() : "");
                mContentWebView.setContentDescription(mPurchaseOrderAsset.getDescriptionHtml());
                mBillingDescription.setText(mPurchaseOrderAsset.isOneTimeSub() ? R.string.one_time_payment_subscription : R.string.subscription_will_auto_renew);
                // Fills the page from whatever product details the plan already holds;
                // onPurchaseInfoReady runs this again later.
                updateViewState();
            }
        }
        setupLegalViews();
        // Product details are requested here only if the inherited billing client is already
        // connected.
        if (mBillingClient.isReady()) {
            getProductInfos();
        }
    }
}
