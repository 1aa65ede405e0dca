/*
 * Shows catalog sections in a vertical RecyclerView. onCreate logs a view event carrying any
 * source properties from the navigation extras, then creates the adapter and view model. It
 * observes the view model so that each data update is pushed into the adapter. The adapter's
 * callback triggers a reload when it reports true. Because the adapter is created in onCreate, it
 * is reused across view recreations, and onViewCreated attaches it to each new RecyclerView.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Callback;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.CatalogAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.CatalogSectionsViewModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CatalogFragment extends BaseFragment {

    public static final String BUNDLE_EXTRA_ANALYTICS_SOURCE_CATALOG_HOME_SCREEN = "bundle_extra_analytics_source_catalog_home_screen";

    private CatalogAdapter mCatalogAdapter;
    private CatalogSectionsViewModel mCatalogSectionsViewModel;

    private final Callback mCallback;
    {
        // Set in an instance initializer; when called with true it reloads the sections through
        // the view model, whose observer then refreshes the adapter.
        mCallback = loaded -> {
            Debug.v();
            if (loaded) {
                mCatalogSectionsViewModel.loadData(mContext);
            }
        };
    }

    public static CatalogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);

        CatalogFragment fragment = new CatalogFragment();
        Bundle args = new Bundle();
        // The asset is stored in the arguments under key_navigation_item_asset.
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        HashMap<String, String> propertiesMap = new HashMap<>();
        Serializable serializable = mNavigationItemAsset
                .getExtraBundle()
                .getSerializable(BUNDLE_EXTRA_ANALYTICS_SOURCE_CATALOG_HOME_SCREEN);

        // The source properties are optional; when present they are cast to a map of strings and
        // copied, so a value that is not a map fails the cast.
        if (serializable != null) {
            propertiesMap.putAll((Map<String, String>) serializable);
        }

        Analytics.trackEvent(getString(R.string.event_viewed_catalog_home_page), propertiesMap);

        mCatalogAdapter = new CatalogAdapter(mContext, mCallback);
        mCatalogSectionsViewModel = new ViewModelProvider(this).get(CatalogSectionsViewModel.class);
        // The fragment, not its view, is the lifecycle owner here, so updates still reach the
        // adapter while no view is attached.
        mCatalogSectionsViewModel.getData().observe(this, data -> mCatalogAdapter.updateData(data));
        // Loading starts on every onCreate, and the results arrive through the observer registered
        // above.
        mCatalogSectionsViewModel.loadData(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // A new layout manager is created for each view, while the same adapter is reused.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext,
                RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mCatalogAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        ((RecyclerView) mView.findViewById(R.id.recycler_view)).setAdapter(null);
    }
}
