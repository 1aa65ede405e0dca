package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.adapter.LearningModulesAdapter;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.LearningModuleListViewModel;

public class LearningModulesListFragment extends BaseFragment {

    private LearningModulesAdapter mLearningModulesAdapter;
    private LearningModuleListViewModel mLearningModuleListViewModel;

    public static LearningModulesListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        LearningModulesListFragment fragment = new LearningModulesListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLearningModulesAdapter = new LearningModulesAdapter(mContext);

        mLearningModuleListViewModel = new ViewModelProvider(this).get(LearningModuleListViewModel.class);
        // The navigation asset is handed over before observing and before the first loadData call
        // in onResume, so loading has its input in place.
        mLearningModuleListViewModel.setNavigationItemAsset(mNavigationItemAsset);
        // The observer is bound to the fragment lifecycle rather than the view, so it is
        // registered once per fragment and the adapter keeps receiving data between view
        // re-creations.
        mLearningModuleListViewModel.getData().observe(this, learningModuleArrayList -> mLearningModulesAdapter.updateData(learningModuleArrayList));

        // Update todo item association.
        TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext,
                "view_asset_type",
                mNavigationItemAsset.getNavigationDestination(),
                mNavigationItemAsset.getResourceId());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        return mView;
    }

    /**
     * Each resume both reloads the list and resets the toolbar title. A null or empty navigation
     * item name falls back to the learning_modules string: a name of "" shows that string, while
     * any other name is shown as is.
     */
    @Override
    public void onResume() {
        super.onResume();
        mLearningModuleListViewModel.loadData(mContext);

        // Title update
        setToolbarTitle(TextUtils.isEmpty(mNavigationItemAsset.getName()) ? getString(R.string.learning_modules) : mNavigationItemAsset.getName());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Add divider item decoration.
        recyclerView.addItemDecoration(new RecyclerViewListDivider(mContext));
        // The adapter built in onCreate is reused here, so a re-created view shows the last loaded
        // list at once.
        recyclerView.setAdapter(mLearningModulesAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        ((RecyclerView) mView.findViewById(R.id.recycler_view)).setAdapter(null);
    }
}
