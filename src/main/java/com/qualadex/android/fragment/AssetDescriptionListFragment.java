/*
 * Shows a vertical, divided list of asset descriptions that arrive in the navigation item's extra
 * bundle. onCreate seeds the view model with that list, and the view model's data drives the
 * adapter. The adapter is created once per fragment, attached to each new RecyclerView in
 * onViewCreated and detached in onDestroyView. Each onResume asks the view model to reload.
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

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.AssetDescriptionListAdapter;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.AssetDescriptionListViewModel;

import java.util.ArrayList;

public class AssetDescriptionListFragment extends BaseFragment {

    /**
     * Key under which callers place the parcelable list in the navigation item's extra bundle.
     */
    public static final String KEY_ASSET_DESCRIPTIONS_LIST = "key_asset_descriptions_list";
    private RecyclerView mRecyclerView;
    private ArrayList<AssetDescription> mAssetDescriptions;
    private AssetDescriptionListAdapter mAssetDescriptionListAdapter;
    private AssetDescriptionListViewModel mAssetDescriptionListViewModel;

    public static AssetDescriptionListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        AssetDescriptionListFragment fragment = new AssetDescriptionListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        // Restore data.
        mAssetDescriptions = mNavigationItemAsset.getExtraBundle().getParcelableArrayList(KEY_ASSET_DESCRIPTIONS_LIST);

        // Setup list.
        mAssetDescriptionListAdapter = new AssetDescriptionListAdapter(mContext);

        // Setup view model.
        mAssetDescriptionListViewModel = new ViewModelProvider(this).get(AssetDescriptionListViewModel.class);
        // The list from the bundle is handed to the view model before observing. It is null if the
        // key is missing.
        mAssetDescriptionListViewModel.setAssetDescriptions(mAssetDescriptions);
        // The observer is tied to the fragment's lifecycle, not the view's. It only touches the
        // adapter, which lives as long as the fragment, so updates that arrive while no view
        // exists are kept for the next view.
        mAssetDescriptionListViewModel.getData().observe(this, assetDescriptions -> {
            mAssetDescriptionListAdapter.setAssetDescriptions(assetDescriptions);
        });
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
        // Force refresh of data.
        mAssetDescriptionListViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mRecyclerView = view.findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new RecyclerViewListDivider(mContext));
        // The same adapter is reattached on every view creation, so the list data survives view
        // recreation.
        mRecyclerView.setAdapter(mAssetDescriptionListAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        mRecyclerView.setAdapter(null);
    }
}
