package com.qualadex.android.viewmodel;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.List;

public class DashboardWidgetViewModel extends BaseViewModel<List<DashboardWidgetAsset>> {
    private NavigationItemAsset mNavigationItemAsset;

    public void setArguments(@Nullable Bundle args) {
        Debug.v("args: %s", args);
        if (args != null) {
            // Arguments without this key leave the field null, which makes doWork return an empty
            // list.
            mNavigationItemAsset = args.getParcelable("key_navigation_item_asset");
        }
    }

    @Override
    public List<DashboardWidgetAsset> doWork(@NonNull Context context) {
        Debug.v();
        List<DashboardWidgetAsset> dashboardWidgetAssets = new ArrayList<>();
        if (mNavigationItemAsset != null) {
            if (NavigationDestination.isHome(mNavigationItemAsset.getNavigationDestination())) {
                // Load all widgets for the home page...
                dashboardWidgetAssets = AssetHelper.loadDashboardWidgetAssets(context);
            } else if (NavigationDestination.isDashboard(mNavigationItemAsset.getNavigationDestination())) {
                // Load specific widgets by resource id...
                dashboardWidgetAssets = AssetHelper.loadDashboardWidgetAssets(context, mNavigationItemAsset.getResourceId());
            }
        }

        List<DashboardWidgetAsset> resultAssets = new ArrayList<>(dashboardWidgetAssets);

        // Drop checklist widgets whenever a todo_list widget is also present...
        for (DashboardWidgetAsset check : resultAssets) {
            if ("checklist".equals(check.getWidgetType())) {
                for (DashboardWidgetAsset item : resultAssets) {
                    if ("todo_list".equals(item.getWidgetType())) {
                        dashboardWidgetAssets.remove(check);
                        break;
                    }
                }
            }
        }
        Debug.v("widgetAssets: %s", dashboardWidgetAssets.size());

        return dashboardWidgetAssets;
    }
}
