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
import com.qualadex.android.adapter.AttachmentsAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.AttachmentsListViewModel;

/**
 * Fragment for displaying a list of attachments.
 */
public class AttachmentsListFragment extends BaseFragment{

    private AttachmentsAdapter mAdapter;

    private AttachmentsListViewModel mAttachmentsListViewModel;

    /**
     * Creates a new instance of {@link AttachmentsListFragment}
     *
     * @param navigationItem The navigation item to display the attachments for.
     * @return An instance of {@link AttachmentsListFragment}
     */
    public static AttachmentsListFragment newInstance(@NonNull final NavigationItemAsset navigationItem) {
        // The item is stored under the same key that BaseFragment.onCreate reads into
        // mNavigationItemAsset.
        Debug.v("navigationItem: %s", navigationItem);
        final AttachmentsListFragment f = new AttachmentsListFragment();
        final Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItem);
        f.setArguments(args);
        return f;
    }

    /**
     * Called to do initial creation of the fragment. Called after onAttach and before
     * onCreateView.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // super must run first because it fills mContext and mNavigationItemAsset, which are used
        // below.
        super.onCreate(savedInstanceState);
        Debug.v();

        // Track event.
        Analytics.trackEvent(getString(R.string.event_viewed_attachments));

        // Initialize adapter.
        mAdapter = new AttachmentsAdapter(mContext, mNavigationItemAsset);

        // Build view model.
        mAttachmentsListViewModel = new ViewModelProvider(this).get(AttachmentsListViewModel.class);
        // The navigation item must be set before loadData in onResume, since the view model needs
        // it to know which attachments to load.
        mAttachmentsListViewModel.setNavigationItemAsset(mNavigationItemAsset);
        // Observes with the fragment lifecycle, not the view one, because the adapter outlives the
        // view and is reattached in onViewCreated.
        mAttachmentsListViewModel.getData().observe(this, mAdapter::updateData);

        // Update todo states.
        TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext,
                "view_asset_type",
                mNavigationItemAsset.getNavigationDestination(),
                mNavigationItemAsset.getResourceId());
    }

    /**
     * Called to have the fragment instantiate its user interface view. This is
     * optional, and non-graphical fragments can return null. This will be called between
     * onCreate(Bundle) and onActivityCreated(Bundle).
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the shared recycler view layout; onViewCreated configures it.
        mView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        return mView;
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Data is reloaded on every resume, so the list picks up changes made on other screens.
        Debug.v();

        // Load data.
        mAttachmentsListViewModel.loadData(mContext);

        // Set title of toolbar.
        setToolbarTitle(mNavigationItemAsset.getName());
    }

    /**
     * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle)
     * has returned.
     *
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        // Find recycler view.
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        // Set layout manager.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        // Vertical, not reversed, so the first attachment is at the top.
        recyclerView.setLayoutManager(linearLayoutManager);

        // Add dividers.
        recyclerView.addItemDecoration(new RecyclerViewListDivider(mContext));

        // Set adapter.
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        ((RecyclerView) mView.findViewById(R.id.recycler_view)).setAdapter(null);
    }

}
