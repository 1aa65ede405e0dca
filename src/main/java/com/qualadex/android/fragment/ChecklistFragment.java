/*
 * Shows one checklist in a vertical list. onCreate reads an optional checklist from the navigation
 * item's extras, makes the adapter and view model, and observes the view model's data, pushing
 * each update into the adapter and the toolbar title. onResume asks the view model to reload. The
 * view only attaches the adapter created earlier, so the same adapter serves every view the
 * fragment creates.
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

import com.qualadex.android.R;
import com.qualadex.android.adapter.ChecklistAdapter;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.ChecklistViewModel;

public class ChecklistFragment extends BaseFragment {

    /**
     * Key under which the checklist asset is read from the navigation item's extra bundle, not
     * from the fragment arguments.
     */
    public static final String KEY_CHECKLIST_ASSET = "checklist_asset";

    private ChecklistViewModel mChecklistViewModel;
    private ChecklistAsset mChecklistAsset;
    private ChecklistAdapter mAdapter;

    public static ChecklistFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle bundle = new Bundle();
        // Only the navigation item is stored in the arguments; any checklist travels inside its
        // extra bundle.
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);

        ChecklistFragment fragment = new ChecklistFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize checklist asset data.
        mChecklistAsset = mNavigationItemAsset.getExtraBundle().getParcelable(KEY_CHECKLIST_ASSET);

        // Initialize the adapter.
        mAdapter = new ChecklistAdapter(mContext);

        // Initialize arguments for the view model.
        boolean includeResources = true;
        // Without a checklist in the extras the id passed to the view model is 0.
        int checklistId = (mChecklistAsset != null) ? mChecklistAsset.getId() : 0;

        // Initialize the view model and setup data updates.
        mChecklistViewModel = new ViewModelProvider(this).get(ChecklistViewModel.class);
        mChecklistViewModel.setArguments(mNavigationItemAsset, includeResources, checklistId);
        // Observed with the fragment, not its view, as owner, so updates reach the adapter even
        // while no view exists.
        mChecklistViewModel.getData().observe(this, checklistAsset -> {
            // Update checklist asset data.
            mChecklistAsset = checklistAsset;

            // Update adapter.
            mAdapter.setChecklistAsset(mChecklistAsset);

            // Update the toolbar title with the display name.
            if (mChecklistAsset != null) {
                // A null update still reaches the adapter but leaves the previous toolbar title in
                // place.
                setToolbarTitle(mChecklistAsset.getDisplayName());
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the shared recycler view layout; onViewCreated and onDestroyView both look up
        // R.id.recycler_view inside it.
        mView = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load data when fragment is returned to foreground.
        mChecklistViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Initialize the recycler view.
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new RecyclerViewListDivider(mContext));
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        ((RecyclerView) mView.findViewById(R.id.recycler_view)).setAdapter(null);
    }

}
