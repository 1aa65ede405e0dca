/*
 * Shows a dashboard widget as tiles, inflating its own tiles layout and leaving the list of
 * navigation items to the base class's setupView once the view exists.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;

public class WidgetTilesFragment extends WidgetNavItemsBaseFragment {
    public static WidgetTilesFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                  @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        // Logs the widget name and navigation group id. The base helper then packs both assets
        // into the fragment arguments.
        Debug.v("dashboard widget: %s; navigation group id: %s", dashboardWidgetAsset.getName(), dashboardWidgetAsset.getNavigationGroupId());
        WidgetTilesFragment fragment = new WidgetTilesFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    // LIFECYCLE
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_tiles, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Builds the tiles once the inflated view is available.
        setupView();
    }
}
