/*
 * Shows the discussions list as a vertical RecyclerView fed by DiscussionsViewModel, or a
 * blank-state panel with a title and subtitle in its place. onCreate builds the adapter and
 * subscribes updateDiscussionsUI to the view model's data. onViewCreated attaches the adapter and
 * binds the blank-state views. onResume asks the view model to load whenever the network is
 * available and shows an offline message otherwise. Each emission either fills the adapter and
 * hides the panel, or shows the empty message.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.DiscussionsAdapter;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.DiscussionsViewModel;

import java.util.ArrayList;

public class DiscussionsListFragment extends BaseFragment {

    private DiscussionsViewModel mDiscussionsViewModel;
    private DiscussionsAdapter mDiscussionsAdapter;

    private View mBlankStateHolder;
    private TextView mBlankStateTitle;
    private TextView mBlankStateSubtitle;

    /**
     * Stores the navigation item under key_navigation_item_asset, the same key the factories of
     * the other fragments here use; nothing in this class reads it back.
     */
    public static DiscussionsListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        DiscussionsListFragment fragment = new DiscussionsListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows the panel with the given texts without touching the adapter, so any rows it already
     * holds are kept.
     */
    private void setBlankStateHolder(@NonNull String title, @NonNull String subtitle) {
        mBlankStateTitle.setText(title);
        mBlankStateSubtitle.setText(subtitle);
        mBlankStateHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on each view-model emission, and treats null and an empty list alike. It writes to the
     * views bound in onViewCreated, so it depends on that having run.
     */
    private void updateDiscussionsUI(ArrayList<DiscussionAsset> DiscussionAssets) {
        if (DiscussionAssets == null || DiscussionAssets.size() == 0) {
            setBlankStateHolder(mContext.getString(R.string.pretty_quiet_in_here), mContext.getString(R.string.answer_a_question_to_see_discussions));
        } else {
            mDiscussionsAdapter.updateData(DiscussionAssets);
            mBlankStateHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDiscussionsAdapter = new DiscussionsAdapter(mContext);
        mDiscussionsViewModel = new ViewModelProvider(this).get(DiscussionsViewModel.class);
        // Registered once per fragment instance here rather than in onViewCreated, so recreating
        // the view does not add another subscription.
        mDiscussionsViewModel.getData().observe(this, this::updateDiscussionsUI);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_discussions_list, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(mContext.getString(R.string.discussions));

        // Reloads on every resume, so returning to the screen refreshes the list; the offline
        // branch leaves the adapter as it was.
        if (Utils.isNetworkAvailable(mContext)) {
            mDiscussionsViewModel.loadData(mContext);
        } else {
            setBlankStateHolder(getString(R.string.discussion_offline_dialog_title), getString(R.string.discussion_offline_dialog_text));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Setup RecyclerView.
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new RecyclerViewListDivider(mContext));
        // The adapter is created in onCreate and survives view recreation; onDestroyView detaches
        // it again.
        recyclerView.setAdapter(mDiscussionsAdapter);

        mBlankStateHolder = view.findViewById(R.id.blank_state_holder);
        mBlankStateTitle = view.findViewById(R.id.blank_state_title);
        mBlankStateSubtitle = view.findViewById(R.id.blank_state_subtitle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        ((RecyclerView) mView.findViewById(R.id.recycler_view)).setAdapter(null);
    }
}
