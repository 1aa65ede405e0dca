/*
 * Shows catalog cards from a view model in a horizontal list and hides the whole widget while that
 * list is empty. The adapter is created once in onCreate and fed by the view model's observer.
 * onViewCreated binds the adapter to the list and makes the header open the catalog destination,
 * carrying analytics source properties. onDestroyView unbinds it, and onResume triggers each load.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.adapter.WidgetCatalogAdapter;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.StartSnapHelper;
import com.qualadex.android.viewmodel.WidgetCatalogViewModel;

import java.util.HashMap;

public class WidgetCatalogFragment extends WidgetBaseFragment {
    /**
     * Created in onCreate rather than with the view, so its data survives view recreation.
     */
    private WidgetCatalogAdapter mWidgetCatalogAdapter;
    private WidgetCatalogViewModel mWidgetCatalogViewModel;

    public static WidgetCatalogFragment newInstance(final @NonNull NavigationItemAsset navigationItemAsset,
                                                    final @NonNull DashboardWidgetAsset dashboardWidgetAsset) {

        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
        WidgetCatalogFragment widgetCatalogFragment = new WidgetCatalogFragment();
        WidgetBaseFragment.setArguments(widgetCatalogFragment, navigationItemAsset, dashboardWidgetAsset);
        return widgetCatalogFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Debug.v();
        // Must exist before onViewCreated, which reads its item count and binds it to the list.
        mWidgetCatalogAdapter = new WidgetCatalogAdapter(mContext, mDashboardWidgetAsset);
        mWidgetCatalogViewModel = new ViewModelProvider(this).get(WidgetCatalogViewModel.class);
        mWidgetCatalogViewModel.setDashboardWidgetAsset(mDashboardWidgetAsset);
        // Each emission replaces the adapter's data, then shows the widget only if there is at
        // least one item and hides it with GONE when the list is empty.
        mWidgetCatalogViewModel.getData().observe(this, catalogViewModels -> {
            mWidgetCatalogAdapter.updateData(catalogViewModels);
            if (catalogViewModels.size() > 0) {
                mView.setVisibility(View.VISIBLE);
            } else {
                mView.setVisibility(View.GONE);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_widget_catalog, container, false);
        return mView;
    }

    @Override
    public void onResume() {

        super.onResume();
        mWidgetCatalogViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {

        setupView();

        // Initial visibility comes from the adapter's count. A view recreated while the adapter
        // still holds items shows at once, while a first creation stays hidden until data arrives.
        view.setVisibility(mWidgetCatalogAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        View viewAll = view.findViewById(R.id.view_all);
        viewAll.setVisibility(View.VISIBLE);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_catalog);
        recyclerView.setAdapter(mWidgetCatalogAdapter);

        final StartSnapHelper startSnapHelper = new StartSnapHelper();
        startSnapHelper.attachToRecyclerView(recyclerView);

        final View header = view.findViewById(R.id.header);
        header.setOnClickListener(v -> {
            Debug.v();

            // The header opens a new navigation item whose destination is "catalog".
            final NavigationItemAsset bookstoreNavItem = new NavigationItemAsset();
            bookstoreNavItem.setNavigationDestination("catalog");

            // A HashMap is used because putSerializable needs a Serializable value; it carries the
            // widget's id, name and type as the source of the visit.
            HashMap<String, String> customEventProperties = new HashMap<String, String>();
            customEventProperties.put(mContext.getString(R.string.property_source_id), String.valueOf(mDashboardWidgetAsset.getId()));
            customEventProperties.put(mContext.getString(R.string.property_source_name), mDashboardWidgetAsset.getName());
            customEventProperties.put(mContext.getString(R.string.property_source_type), mDashboardWidgetAsset.getType());

            bookstoreNavItem.getExtraBundle().putSerializable("bundle_extra_analytics_source_catalog_home_screen", customEventProperties);

            FragmentFactory.setFragment((Activity) mContext, bookstoreNavItem);
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        ((RecyclerView) mView.findViewById(R.id.recycler_view_catalog)).setAdapter(null);
    }
}
