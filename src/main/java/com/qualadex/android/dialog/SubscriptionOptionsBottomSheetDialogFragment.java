/*
 * Hosts a subscription options screen inside a bottom sheet. newInstance stores the navigation
 * item in the arguments. onViewCreated labels the container for accessibility, then adds a
 * SubscriptionOptionsFragment built from the inherited mNavigationItemAsset and the purchase order
 * asset in its extra bundle.
 */
package com.qualadex.android.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.R;
import com.qualadex.android.fragment.SubscriptionOptionsFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

/**
 * Dialog wrapper for `SubscriptionOptionsFragment`.
 */

public class SubscriptionOptionsBottomSheetDialogFragment extends BaseBottomSheetDialogFragment {
    public static SubscriptionOptionsBottomSheetDialogFragment newInstance(@NonNull NavigationItemAsset activityNavigationItemAsset) {
        SubscriptionOptionsBottomSheetDialogFragment subscriptionOptionsBottomSheetDialogFragment = new SubscriptionOptionsBottomSheetDialogFragment();

        // Fill in Bundle.
        Bundle arguments = new Bundle();
        // Stored as a parcelable in the arguments, so the item survives re-creation together with
        // the fragment.
        arguments.putParcelable("key_navigation_item", activityNavigationItemAsset);
        subscriptionOptionsBottomSheetDialogFragment.setArguments(arguments);

        return subscriptionOptionsBottomSheetDialogFragment;
    }

    @Override
    public int getContainerView() {
        return 0;
    }

    @Override
    public void onViewCreated(@NonNull View containerView) {
        // Set the content description for a11y automation.
        containerView.setContentDescription(containerView.getContext().getString(R.string.activity_upgrade));

        // Inject Subscription Options fragment in if it doesn't exist already.
        FragmentManager fragmentManager = getChildFragmentManager();
        // After re-creation the child manager restores the child fragment by itself, so this check
        // stops a second copy from being added to the container.
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment == null) {
            // Expects the extra bundle to hold a PurchaseOrderAsset under this key; a value of any
            // other type makes the cast fail.
            fragment = SubscriptionOptionsFragment.newInstance(mNavigationItemAsset, ((PurchaseOrderAsset) mNavigationItemAsset.getExtraBundle().getParcelable("key_extra_bundle_asset")));
            fragmentManager
                    .beginTransaction()
                    .add(R.id.container, fragment)
                    .commitAllowingStateLoss();
        }
    }
}
