package com.qualadex.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.fragment.UpgradeOptionFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

/**
 * Pager adapter for the tiers upgrade screen.
 *
 */
public class TiersUpgradeAdapter extends BasePagerAdapter {

    /**
     * Members.
     */
    private final Context mContext;

    /**
     * Constructor that takes and stores a reference to the activity context & navigation item.
     *
     * @param activity          The host activity.
     * @param navigationItemAsset   The navigation item.
     */
    public TiersUpgradeAdapter(@NonNull FragmentActivity activity, @NonNull NavigationItemAsset navigationItemAsset) {
        super(activity, navigationItemAsset);
        mContext = activity;

        Debug.v();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Debug.v(position);
        // Assumes every asset in the pager is a PurchaseOrderAsset; another type would fail the
        // cast here and in getTabTitle.
        return UpgradeOptionFragment.newInstance(mNavigationItemAsset, (PurchaseOrderAsset) getAssets().get(position), position);
    }

    @Override
    public int getTabCustomView() {

        // Return the view for the upgrade option tabs.
        return R.layout.tab_item_view_upgrade;
    }

    @Nullable
    @Override
    public Drawable getTabDrawable(int position, boolean current) {

        // Assume a default resource to use.
        int resourceId = R.drawable.upgrade_option_tab_icon;

        // Get the user's current upgrade status.
        UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(mContext);

        // If this is the first position of the pager adapter.
        if (position == 0 && !upgradeStatus.status.equals(UserHelper.UpgradeStatus.Status.TRIAL_ACTIVE)) {

            // This position is the current registration type. Display a highlighted icon.
            resourceId = R.drawable.upgrade_option_tab_icon_current;
        }

        // Return the relevant drawable for the icon.
        return ContextCompat.getDrawable(mContext, resourceId);
    }

    @Override
    public String getTabTitle(int position, boolean current) {
        Debug.v(position);

        // Get a displayable name for the registration type.
        PurchaseOrderAsset purchaseOrderAsset = (PurchaseOrderAsset) getAssets().get(position);
        return purchaseOrderAsset.getName();
    }
}
