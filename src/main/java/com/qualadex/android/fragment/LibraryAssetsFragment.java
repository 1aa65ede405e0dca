/*
 * Shows the library assets that belong to one primary tag as a plain vertical list;
 * LibraryFragment uses it as one page of its ViewPager2. The tag arrives through the fragment
 * arguments and is handed to a fragment-scoped LibraryAssetsViewModel in onCreate, and the adapter
 * is subscribed to that view model's data. Each onResume triggers loadData, whose results reach
 * the list only through the observer.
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
import com.qualadex.android.adapter.LibraryAssetsAdapter;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.viewmodel.LibraryAssetsViewModel;

public class LibraryAssetsFragment extends BaseFragment {

    /**
     * Holds the same key string as LibraryListFragment.ARGS_PRIMARY_TAG, but the two constants are
     * separate and are read from different bundles.
     */
    private static final String ARGS_PRIMARY_TAG = "args_primary_tag";

    private LibraryAssetsAdapter mLibraryAssetsAdapter;
    private LibraryAssetsViewModel mLibraryAssetsViewModel;

    public static LibraryAssetsFragment newInstance(@NonNull TagAsset tagAsset) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARGS_PRIMARY_TAG, tagAsset);
        LibraryAssetsFragment libraryAssetsFragment = new LibraryAssetsFragment();
        libraryAssetsFragment.setArguments(arguments);
        return libraryAssetsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        mLibraryAssetsAdapter = new LibraryAssetsAdapter(mContext);

        // ViewModel
        mLibraryAssetsViewModel = new ViewModelProvider(this).get(LibraryAssetsViewModel.class);
        // Without arguments the view model is given a null tag instead of failing at this point.
        mLibraryAssetsViewModel.setPrimaryTagAsset(arguments != null ? (TagAsset) arguments.getParcelable(ARGS_PRIMARY_TAG) : null);
        mLibraryAssetsViewModel.getData().observe(this, data -> mLibraryAssetsAdapter.updateData(data));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.plain_recycler_view, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // FragmentStateAdapter lets only the current pager page reach the resumed state, so this
        // load runs each time this tag's page becomes the visible one.
        mLibraryAssetsViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // Gives the list a fixed accessibility label that is plain text, not a string resource.
        recyclerView.setContentDescription("Library Holder");
        recyclerView.setAdapter(mLibraryAssetsAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        ((RecyclerView) mView.findViewById(R.id.recycler_view)).setAdapter(null);
    }
}
