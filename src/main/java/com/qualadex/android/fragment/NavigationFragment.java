/*
 * Shows the navigation items of one group as a vertical list. The group id travels in the
 * arguments. onCreate reads it, creates the adapter and a fragment-scoped NavigationItemViewModel,
 * and observes the view model's data so each emission refreshes the adapter. onResume asks the
 * view model to load again, which drives that refresh. onCreate also updates the to-do items tied
 * to viewing this destination.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.adapter.NavigationItemAdapter;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.NavigationItemViewModel;

public class NavigationFragment extends BaseFragment {

    private final static String ARGS_NAVIGATION_GROUP_ID = "args_navigation_group_id";

    private int mNavigationGroupId;

    /**
     * Kept for the fragment's whole life, reattached to each new RecyclerView in onViewCreated,
     * and visible to subclasses.
     */
    protected NavigationItemAdapter mAdapter;

    private NavigationItemViewModel mNavigationItemViewModel;

    @NonNull
    public static NavigationFragment newInstance(
            @NonNull NavigationItemAsset navigationItemAsset,
            int navigationGroupId) {
        Debug.v();

        NavigationFragment fragment = new NavigationFragment();

        setupBundle(fragment, navigationItemAsset, navigationGroupId);

        return fragment;
    }

    /**
     * Overridable layout choice; any replacement layout must still contain R.id.recycler_view,
     * because onViewCreated and onDestroyView look it up without a null check.
     */
    public int getLayoutViewId() {
        return R.layout.fragment_recycler_view;
    }

    @Nullable
    @Override
    public String getToolbarTitle() {
        Debug.v();
        // Dereferences mNavigationItemAsset, so that field must already be set when onResume calls
        // this.
        return mNavigationItemAsset.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key yields 0, which is then passed on as the group id.
            mNavigationGroupId = args.getInt(ARGS_NAVIGATION_GROUP_ID);
        }
        Debug.v("Navigation Group Id: %s", mNavigationGroupId);

        // Create the navigation adapter
        mAdapter = new NavigationItemAdapter(mContext, mFragmentManager);

        // Scoped to this fragment, so the view model and its data survive configuration changes
        // and view recreation.
        mNavigationItemViewModel = new ViewModelProvider(this).get(NavigationItemViewModel.class);

        // Set before the observer is attached and before onResume calls loadData, so the load
        // targets this group.
        mNavigationItemViewModel.setNavigationGroupAssetId(mNavigationGroupId);
        // Observed with the fragment, not its view, as lifecycle owner, which matches the
        // adapter's lifetime; updates arrive only while the fragment is at least started.
        mNavigationItemViewModel.getData().observe(this, navigationItems -> {
            // Refresh the adapter here
            mAdapter.refreshAdapter(navigationItems);
        });

        // Update to-do items that track viewing this navigation destination
        TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext, "view_asset_type", mNavigationItemAsset.getNavigationDestination(), mNavigationItemAsset.getResourceId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(getLayoutViewId(), container, false);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // Reloads on every resume, so returning to the screen refreshes the list through the
        // observer registered in onCreate.
        mNavigationItemViewModel.loadData(mContext);

        setToolbarTitle(getToolbarTitle());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        // Prepare layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        ((RecyclerView) mView.findViewById(R.id.recycler_view)).setAdapter(null);
    }

    /**
     * Shared argument setup that accepts any Fragment; it writes the asset and the group id, and
     * onCreate here reads the group id back.
     */
    public static void setupBundle(
            Fragment fragment,
            NavigationItemAsset navigationItemAsset,
            int navigationGroupId) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putInt(ARGS_NAVIGATION_GROUP_ID, navigationGroupId);
        fragment.setArguments(args);
    }
}
