package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetPerformanceConfig;

import java.util.HashMap;

/**
 * Base for performance widgets: its header opens the progress screen, and subclasses can add an
 * upgrade footer.
 */
public abstract class WidgetPerformanceBase extends WidgetBaseFragment {

    @Nullable
    private WidgetPerformanceConfig mWidgetPerformanceConfig;

    /**
     * Create the onClick listener for the header of the widget that brings the user to the
     * NavigationItemAsset supplied by {@link #createNavigationItem()}.
     */
    public View.OnClickListener createClickListenerProgress() {
        return v -> {
            Debug.v();

            // Casting the context to Activity assumes the fragment is attached to an Activity.
            FragmentFactory.setFragment(((Activity) mContext), createNavigationItem());

            // Analytics
            final HashMap<String, String> properties = new HashMap<>();
            properties.put(mContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
            properties.put(mContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
            properties.put(mContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());

            Analytics.trackEvent(mContext.getString(R.string.event_viewed_widget), properties);
        };
    }

    /**
     * Create the onClick listener for the footer of the widget that brings the user to the upgrade screen.
     */
    public View.OnClickListener createClickListenerUpgrade() {
        return v -> {
            Debug.v();

            // Bring the user to the upgrade screen.
            FragmentFactory.showUpgradeScreen(mContext, null, mContext.getString(R.string.property_upgrade_screen_source_performance_widget), null, null);
        };
    }

    /**
     * Create the {@link NavigationItemAsset} that the header navigates to.
     * @return NavigationItemAsset
     */
    public NavigationItemAsset createNavigationItem() {
        Debug.v();

        final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("progress");

        // A grouping id takes precedence over a category type id; with neither, or no config, the
        // plain progress screen opens with no resource id.
        if (mWidgetPerformanceConfig != null) {
            if (mWidgetPerformanceConfig.grouping_id > 0) {
                navigationItemAsset.setNavigationDestination("progress_grouping");
                navigationItemAsset.setResourceId(mWidgetPerformanceConfig.grouping_id);
            } else if (mWidgetPerformanceConfig.category_type_id > 0) {
                // Send the category id with the progress screen
                navigationItemAsset.setNavigationDestination("progress");
                navigationItemAsset.setResourceId(mWidgetPerformanceConfig.category_type_id);
            }
        }

        Debug.v("navigationItemAsset(destination: %s, resourceId: %d)", navigationItemAsset.getNavigationDestination(), navigationItemAsset.getResourceId());

        return navigationItemAsset;
    }

    /**
     * Determines if the user lacks access to the "Progress" feature.
     * @return Boolean indicating whether the feature is locked.
     */
    public boolean isProgressLocked() {
        // Progress counts as unlocked only when the exact feature name "Progress" is among the
        // purchased features.
        return !PurchaseOrderHelper.getInstance(mContext).getPurchaseData().purchasedFeatures.contains("Progress");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        try {
            // Config parse failures are ignored, leaving the config null so navigation falls back
            // to the plain progress screen.
            mWidgetPerformanceConfig = AssetFactory.createAssetFromResponse(WidgetPerformanceConfig.class, mDashboardWidgetAsset.getConfig());
        } catch (Exception ignored) {
            // Do nothing
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Debug.v();
    }

    @Override
    public void onPause() {
        super.onPause();

        Debug.v();
    }

    /**
     * Subclasses must call super so the view is set up and the header gets its click listener.
     */
    @CallSuper
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v();

        setupView();

        mView.findViewById(R.id.header).setOnClickListener(createClickListenerProgress());
    }

}
