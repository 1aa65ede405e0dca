/*
 * Hosts upgrade options and links purchase choices to the fragment in the container. Every
 * attached CatalogPricingFragment reports selections to this activity, which passes them to the
 * current BaseUpgradeFragment's buy handler. Dismissing a dialog finishes the activity once the
 * back stack is empty.
 */
package com.qualadex.android.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.fragment.BaseUpgradeFragment;
import com.qualadex.android.fragment.CatalogPricingFragment;
import com.qualadex.android.model.PurchaseOrderAsset;

/**
 * Provides an Activity in which the user can view upgrade options.
 */

public class UpgradeActivity extends ViewActivity implements CatalogPricingFragment.AddOnItemsFragment.OnPurchaseSelectedListener, DialogInterface.OnDismissListener {

    @Override
    public int getContentView() {
        return R.layout.activity_upgrade;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listen for CatalogPricingFragment attach events
        mFragmentManager.addFragmentOnAttachListener((fragmentManager, fragment) -> {
            Debug.v("fragment: %s", fragment);
            // Only pricing fragments get the listener; other attached fragments are just logged.
            if (fragment instanceof CatalogPricingFragment) {
                ((CatalogPricingFragment) fragment).setOnPurchaseSelectedListener(UpgradeActivity.this);
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // While entries remain on the back stack, the activity stays open after the dialog closes.
        if (mFragmentManager.getBackStackEntryCount() == 0) {
            Debug.v("Finish activity after upgrade dialog dismissed");
            finish();
        }
    }

    @Override
    public void onPurchaseSelected(@NonNull PurchaseOrderAsset purchaseOrderAsset) {
        Debug.v();

        // The container fragment must be a BaseUpgradeFragment for this cast; if none is attached,
        // the selection is dropped.
        BaseUpgradeFragment fragment = (BaseUpgradeFragment) mFragmentManager.findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.onBuyButtonClick(purchaseOrderAsset);
        }
    }
}
