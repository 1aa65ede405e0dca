/*
 * Lists the purchase orders of type "Subscription" as selectable rows and starts the purchase of
 * whichever row is selected. onCreate reads the current subscription and the arguments, then asks
 * the view model to load the list. updateData stores the list and fetches product details when
 * billing is ready. onPurchaseInfoReady then builds one row per order. The selection lives only in
 * each row's status view selected flag, which row clicks, the preselection and startPurchase all
 * read or write.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PreferredPOConfig;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.viewmodel.PurchaseOrderUpgradeViewModel;

import java.util.ArrayList;

public class SubscriptionOptionsFragment extends BaseUpgradeFragment {

    private PurchaseOrderUpgradeViewModel mPurchaseOrderUpgradeViewModel;

    /**
     * Comes from the navigation item's extra bundle; its listAttachmentId picks the header image.
     * It stays null when the fragment has no arguments.
     */
    private PreferredPOConfig mPreferredPOConfig;

    private ViewGroup mOptionsHolder;

    private ImageView mImageView;
    private Button mStartButton;

    private TextView mBillingDescription;

    /**
     * Used only to choose the preselected row, and only when there is no active subscription.
     */
    @Nullable
    private PurchaseOrderAsset mPreferredPurchaseOrderAsset;
    /**
     * Snapshot taken in onCreate. It sets the start button's label and enabled state for the
     * preferred row.
     */
    private PurchaseOrderAsset mActivePurchaseOrderAsset;

    /**
     * These argument keys must match the ones onCreate reads back. A null purchase order leaves no
     * preferred order, so preselection falls back to the active subscription or the first row.
     */
    public static SubscriptionOptionsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                          @Nullable PurchaseOrderAsset purchaseOrderAsset) {
        Debug.v();
        SubscriptionOptionsFragment subscriptionOptionsFragment = new SubscriptionOptionsFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable("args_purchase_order", purchaseOrderAsset);
        subscriptionOptionsFragment.setArguments(args);
        return subscriptionOptionsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        mActivePurchaseOrderAsset = SubscriptionHelper.getCurrentlySubscribedPurchaseOrder(mContext);

        Bundle args = getArguments();
        if (args != null) {
            mPreferredPurchaseOrderAsset = args.getParcelable("args_purchase_order");
            mPreferredPOConfig = mNavigationItemAsset.getExtraBundle().getParcelable("key_extra_preferred_po_config");
        }

        mPurchaseOrderUpgradeViewModel = new ViewModelProvider(this).get(PurchaseOrderUpgradeViewModel.class);
        // The observer is bound to the fragment's lifecycle, so updates arrive only once it is
        // started. By then onViewCreated has found the views that updateData's follow-up work
        // touches.
        mPurchaseOrderUpgradeViewModel.getData().observe(this, this::updateData);
        mPurchaseOrderUpgradeViewModel.loadData(mContext, getPurchaseOrderTypeName());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_subscription_options, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mImageView = mView.findViewById(R.id.purchase_order_image);
        // An attachment id of 0 means no image. Otherwise the view is blanked and any pending
        // Glide request is cleared before the new load, so an earlier image cannot linger. Nothing
        // is loaded if the attachment or its URL is missing.
        if (mPreferredPOConfig != null && mPreferredPOConfig.listAttachmentId != 0) {
            mImageView.setImageDrawable(null);
            Glide.with(mContext).clear(mImageView);

            AttachmentAsset listImageAttachment = AssetHelper.loadAttachment(mContext, mPreferredPOConfig.listAttachmentId);
            if (listImageAttachment != null) {
                String imageUrl = Utils.getImagePreviewUrl(mContext, listImageAttachment, 1);
                if (!TextUtils.isEmpty(imageUrl)) {
                    Glide.with(mContext).load(imageUrl).into(mImageView);
                }
            }
        }

        mOptionsHolder = view.findViewById(R.id.options_holder);
        mStartButton = view.findViewById(R.id.start_btn);
        // Stays disabled until updateSelectedView renders a preferred row and decides the state.
        mStartButton.setEnabled(false);
        mStartButton.setOnClickListener(v -> startPurchase());

        mBillingDescription = view.findViewById(R.id.billing_description);

        setupLegalViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
    }

    @Override
    public void onPurchaseInfoReady() {
        Debug.v();
        // With zero orders the holder is left as it was, including any rows built earlier.
        int purchaseOrderCount = mPurchaseOrderAssets.size();

        if (purchaseOrderCount > 0) {
            mOptionsHolder.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(mContext);

            // Preselect the active subscription, else the preferred one, else the first option
            BaseAsset activePurchaseOrder = mActivePurchaseOrderAsset != null ? mActivePurchaseOrderAsset : mPreferredPurchaseOrderAsset;
            // Matches by id. For example, an active id of 7 against list ids [3, 7, 9] gives index
            // 1. With no match, or no active or preferred order, the index stays 0 and the first
            // row is preselected.
            int preselectedIndex = 0;
            if (activePurchaseOrder != null) {
                for (int a = 0; a < mPurchaseOrderAssets.size(); a++) {
                    PurchaseOrderAsset purchaseOrderAsset = mPurchaseOrderAssets.get(a);
                    if (purchaseOrderAsset.getId() == activePurchaseOrder.getId()) {
                        preselectedIndex = a;
                        break;
                    }
                }
            }

            for (int a = 0; a < purchaseOrderCount; a++) {
                PurchaseOrderAsset purchaseOrderAsset = mPurchaseOrderAssets.get(a);
                View view = inflater.inflate(R.layout.view_subscription_option, mOptionsHolder, false);
                view.setTag(purchaseOrderAsset);
                view.setContentDescription(purchaseOrderAsset.getName());
                // Every row is cleared first, without tracking, and then the clicked row is
                // selected with tracking. This keeps exactly one status view selected and reports
                // only user choices.
                view.setOnClickListener(view1 -> {
                    Debug.v();
                    for (int b = 0; b < mOptionsHolder.getChildCount(); b++) {
                        View subscriptionView = mOptionsHolder.getChildAt(b);
                        PurchaseOrderAsset asset = (PurchaseOrderAsset) subscriptionView.getTag();
                        updateSelectedView(subscriptionView, asset, false, false);
                    }

                    PurchaseOrderAsset asset = (PurchaseOrderAsset) view1.getTag();
                    updateSelectedView(view1, asset, true, true);
                });
                // The preselection passes false for tracking, so building the list reports no
                // selection.
                updateSelectedView(view, purchaseOrderAsset, a == preselectedIndex, false);
                mOptionsHolder.addView(view);
            }
        }
    }

    /**
     * Finds the chosen order by scanning the rows for a selected status view. It re-reads the
     * current subscription at click time instead of using the onCreate snapshot. If no row is
     * selected, nothing happens.
     */
    private void startPurchase() {
        Debug.v();

        int childCount = mOptionsHolder.getChildCount();
        for (int a = 0; a < childCount; a++) {
            View child = mOptionsHolder.getChildAt(a);
            ImageView selectedView = child.findViewById(R.id.status_view);
            if (selectedView.isSelected()) {
                PurchaseOrderAsset purchaseOrderAsset = (PurchaseOrderAsset) child.getTag();
                PurchaseOrderAsset activePurchaseOrderAsset = SubscriptionHelper.getCurrentlySubscribedPurchaseOrder(mContext);
                onBuyButtonClick(purchaseOrderAsset, activePurchaseOrderAsset);
                break;
            }
        }
    }

    @Override
    public String getPurchaseOrderTypeName() {
        return "Subscription";
    }

    private void updateData(ArrayList<PurchaseOrderAsset> purchaseOrderAssets) {
        Debug.v("purchaseOrderAssets: %s", purchaseOrderAssets);
        mPurchaseOrderAssets = purchaseOrderAssets;

        // When billing is not ready, this only keeps the list and requests no product details.
        if (mBillingClient.isReady()) {
            getProductInfos();
        }
    }

    /**
     * Only a row rendered as preferred rewrites the billing text and the start button. After a
     * rebuild or click, they reflect the last preferred row. The title keeps its layout text when
     * the period text is empty.
     */
    private void updateSelectedView(@NonNull View view, @NonNull PurchaseOrderAsset purchaseOrderAsset, boolean isPreferred, boolean trackSelectedPurchaseOrder) {
        Debug.v();
        SubscriptionHelper.Details details = new SubscriptionHelper.Details(purchaseOrderAsset.getProductDetails());

        ImageView statusView = view.findViewById(R.id.status_view);
        statusView.setSelected(isPreferred);

        String subscriptionPeriodText = SubscriptionHelper.getSubscriptionPeriodText(mContext, details);
        Debug.v("subscriptionPeriodText: %s", subscriptionPeriodText);
        if (!TextUtils.isEmpty(subscriptionPeriodText)) {
            TextView periodText = view.findViewById(R.id.title);
            periodText.setText(subscriptionPeriodText);
        }

        if (isPreferred) {

            // A non-renewing base plan gets a one-time-payment description and the risk-free buy
            // label. Otherwise the text says the subscription auto-renews, with a membership
            // label.
            boolean nonRenewingSubscription = SubscriptionHelper.isNonRenewingSubscription(details.basePlanPricingPhase);
            int startButtonLabel = nonRenewingSubscription ? R.string.buy_now_risk_free : R.string.become_a_member;
            mBillingDescription.setText(nonRenewingSubscription ? R.string.one_time_payment_subscription : R.string.subscription_will_auto_renew);

            boolean isEnabled;

            // An active subscription overrides the label. If the row is the active plan, the
            // button shows current plan and is disabled; any other row shows change plan and is
            // enabled. With no active subscription, the button keeps the label chosen above and is
            // enabled.
            if (mActivePurchaseOrderAsset != null) {
                if (mActivePurchaseOrderAsset.equals(purchaseOrderAsset)) {
                    isEnabled = false;
                    startButtonLabel = R.string.current_plan;
                } else {
                    isEnabled = true;
                    startButtonLabel = R.string.change_plan;
                }
            } else {
                isEnabled = true;
            }
            mStartButton.setText(startButtonLabel);
            mStartButton.setEnabled(isEnabled);
        }
        if (trackSelectedPurchaseOrder) {
            trackSelectedPurchaseOrder(purchaseOrderAsset);
        }
    }
}
