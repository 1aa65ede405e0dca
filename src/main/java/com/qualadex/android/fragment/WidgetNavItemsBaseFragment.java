package com.qualadex.android.fragment;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.WidgetAdapter;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.WidgetViewModel;

import java.util.ArrayList;

/**
 * Base for widgets listing navigation items in a RecyclerView, refreshed from a view model on
 * every resume.
 */
public abstract class WidgetNavItemsBaseFragment extends WidgetBaseFragment {
    private WidgetViewModel mWidgetViewModel;
    private WidgetAdapter mWidgetAdapter;
    /**
     * Null when the subclass layout has no recycler_view; subclasses that use it assume the id
     * exists.
     */
    RecyclerView mRecyclerView;

    /**
     * Load in the data and update the corresponding views.
     */
    public void loadData() {
        // Refresh the view model data.
        mWidgetViewModel.loadData(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created in onCreate so setupView can attach it when the view exists and
        // it survives view recreation.
        mWidgetAdapter = new WidgetAdapter(mContext, mDashboardWidgetAsset.getWidgetType());

        // Create view model.
        setupViewModel();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadData();
    }

    @Override
    public void setupView() {
        super.setupView();

        mRecyclerView = mView.findViewById(R.id.recycler_view);

        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(mWidgetAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
    }

    /**
     * Create the view model.
     */
    public void setupViewModel() {
        // Create a new view model with arguments.
        mWidgetViewModel = new ViewModelProvider(this).get(WidgetViewModel.class);
        mWidgetViewModel.setArguments(mNavigationItemAsset, mDashboardWidgetAsset.getNavigationGroupId(), true);
        // The observer uses the fragment lifecycle, so updates may arrive while no view exists;
        // the adapter copes because it outlives the view.
        mWidgetViewModel.getData().observe(this, this::updateWidgetAdapterData);
    }

    /**
     * Update adapter.
     * @param navigationItemAssets The list of assets to display.
     */
    public void updateWidgetAdapterData(ArrayList<NavigationItemAsset> navigationItemAssets) {
        Debug.v("navigation items: %s", navigationItemAssets);

        // A null result keeps the previous items instead of clearing the list.
        if (navigationItemAssets != null) {
            mWidgetAdapter.setNavigationItemAssets(navigationItemAssets);
        }
    }
}
