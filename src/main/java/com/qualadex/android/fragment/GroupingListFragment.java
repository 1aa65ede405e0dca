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
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.adapter.GroupingAdapter;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.GroupingViewModel;

public class GroupingListFragment extends BaseFragment {

    private GroupingAdapter mGroupingAdapter;
    private GroupingViewModel mGroupingViewModel;

    /**
     * Retrieves the default grouping items list fragment instance.
     *
     * @param navigationItemAsset The NavigationItemAsset associated with this Fragment.
     * @return The new fragment instance.
     */
    public static GroupingListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);

        // New fragment.
        final GroupingListFragment groupingListFragment = new GroupingListFragment();

        // Pass along the arguments.
        Bundle bundle = new Bundle();
        // Arguments survive when the system re-creates the fragment, unlike constructor
        // parameters, so the asset is passed through the Bundle rather than set directly on the
        // instance.
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        groupingListFragment.setArguments(bundle);

        return groupingListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        mGroupingAdapter = new GroupingAdapter(mContext);

        // ViewModelProvider(this) scopes the view model to this fragment, so the same instance and
        // its data come back after a configuration change. The category id is set here, before the
        // first loadData call in onResume.
        mGroupingViewModel = new ViewModelProvider(this).get(GroupingViewModel.class);
        mGroupingViewModel.setCategoryTypeId(mNavigationItemAsset.getResourceId());
        // Observing with the fragment as lifecycle owner keeps one subscription across view
        // re-creation. Updates arrive only while the fragment is at least started, and the adapter
        // receives them even when no RecyclerView is attached.
        mGroupingViewModel.getData().observe(this, mGroupingAdapter::updateData);

        // Update todo item association.
        TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext,
                "view_asset_type",
                mNavigationItemAsset.getNavigationDestination(),
                mNavigationItemAsset.getResourceId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in the inherited mView so onDestroyView can find the
        // RecyclerView again.
        mView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();
    }

    /**
     * Runs each time the fragment returns to the foreground, so the list is reloaded every time
     * and not only on first display.
     */
    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // Attempt data refresh.
        mGroupingViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Add divider item decoration.
        RecyclerViewListDivider itemDecoration = new RecyclerViewListDivider(mContext);
        recyclerView.addItemDecoration(itemDecoration);
        // The adapter was created in onCreate, so a re-created view reuses it together with
        // whatever data it already holds.
        recyclerView.setAdapter(mGroupingAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        ((RecyclerView) mView.findViewById(R.id.recycler_view)).setAdapter(null);
    }
}
