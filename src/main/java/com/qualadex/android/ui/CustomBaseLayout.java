/*
 * Floats an upgrade button over the activity content when the user can still upgrade.
 * checkUpgradeFAB reads the upgrade status and loads the "fab_upgrade" product var only for users
 * who are not entitled. It creates the button the first time a usable config arrives, keeps it as
 * a child, and restyles it through applyConfig on every later call. A tap logs an analytics event
 * and, when the context is an Activity, opens the "upgrade" destination.
 */
package com.qualadex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PvarConfigUpgradeFab;

/**
 * Root layout of an activity that can float an upgrade button over the content. The button is
 * configured by the product var "fab_upgrade" (text, icon drawable name, colour, position "left",
 * "center" or "right", mini size) and shown only to users who can still upgrade.
 */
public class CustomBaseLayout extends FrameLayout {

    /**
     * Null until the first call with a usable config; the hide path checks for null because no
     * button may exist yet.
     */
    private ExtendedFloatingActionButton mUpgradeFab;

    public CustomBaseLayout(@NonNull Context context) {
        super(context);
    }

    public CustomBaseLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the upgrade button when the user is not entitled to everything, else hides it.
     */
    public void checkUpgradeFAB(@NonNull Context context) {
        UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(context);
        // Only these two statuses count as entitled; any other status goes on to load the config.
        boolean entitled = UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE.equals(upgradeStatus.status)
                || UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP.equals(upgradeStatus.status);
        PvarConfigUpgradeFab config = null;
        if (!entitled) {
            // A failure to load or parse the product var is logged and leaves config null, so the
            // button is hidden rather than the screen failing.
            try {
                config = AssetFactory.createAssetFromResponse(PvarConfigUpgradeFab.class,
                        AssetHelper.loadProductVar(context, context.getString(R.string.fab_upgrade), null));
            } catch (RuntimeException e) {
                Debug.v(e);
            }
        }
        Debug.v("entitled: %b, config: %s", entitled, config);

        // Reached both by entitled users and by an unusable config; a missing or empty text is
        // enough to hide the button.
        if (config == null || config.text == null || config.text.isEmpty()) {
            if (mUpgradeFab != null) {
                mUpgradeFab.setVisibility(GONE);
            }
            return;
        }
        // The button and its listener are set up once and reused, so repeated calls never add a
        // second view; the listener keeps the context from that first call.
        if (mUpgradeFab == null) {
            mUpgradeFab = new ExtendedFloatingActionButton(context);
            mUpgradeFab.setOnClickListener(v -> onUpgradeClick(context));
            addView(mUpgradeFab);
        }
        applyConfig(config);
        mUpgradeFab.setVisibility(VISIBLE);
    }

    private void applyConfig(@NonNull PvarConfigUpgradeFab config) {
        mUpgradeFab.setText(config.text);
        // getIdentifier returns 0 when no drawable has that name, and then the icon already on the
        // button is left as it is.
        int iconResId = config.icon == null ? 0 : getResources().getIdentifier(config.icon, "drawable", getContext().getPackageName());
        if (iconResId != 0) {
            mUpgradeFab.setIconResource(iconResId);
        }
        // Color.parseColor throws IllegalArgumentException for an unknown string; that is logged
        // and the previous tint stays.
        if (config.color != null) {
            try {
                mUpgradeFab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(config.color)));
            } catch (IllegalArgumentException e) {
                Debug.v(e);
            }
        }
        // COMPLEX_UNIT_PX is used because getDimension already returns pixels, so the size is not
        // scaled a second time.
        mUpgradeFab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(config.sizeMini ? R.dimen.fab_upgrade_text_size_mini : R.dimen.fab_upgrade_text_size));
        mUpgradeFab.setIconSize(getResources().getDimensionPixelSize(config.sizeMini ? R.dimen.fab_upgrade_icon_size_mini : R.dimen.fab_upgrade_icon_size));
        mUpgradeFab.setMinHeight(getResources().getDimensionPixelSize(config.sizeMini ? R.dimen.fab_upgrade_height_mini : R.dimen.fab_upgrade_height));

        // Any position other than "left" or "center", including null or "right", ends at END. For
        // example, null puts the button in the bottom end corner.
        int horizontalGravity = "left".equals(config.position) ? Gravity.START
                : "center".equals(config.position) ? Gravity.CENTER_HORIZONTAL : Gravity.END;
        // New params are built on every call, so a changed position or size replaces the old
        // layout.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | horizontalGravity);
        int marginHorizontal = getResources().getDimensionPixelSize(R.dimen.fab_upgrade_margin_horizontal);
        int marginVertical = getResources().getDimensionPixelSize(R.dimen.fab_upgrade_margin_vertical);
        params.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical);
        mUpgradeFab.setLayoutParams(params);
    }

    private void onUpgradeClick(@NonNull Context context) {
        Analytics.trackEvent(context.getString(R.string.event_tapped_on_fab_upgrade));
        // With a non-Activity context only the event is logged and no navigation happens.
        if (context instanceof Activity) {
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setNavigationDestination("upgrade");
            FragmentFactory.setFragment((Activity) context, navigationItemAsset);
        }
    }
}
