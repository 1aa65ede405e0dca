package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.adapter.TodoListAdapter;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.TodoListItemStatesViewModel;

public class TodoListFragment extends BaseFragment {

    private TodoListAdapter mTodoListAdapter;
    private TodoListItemStatesViewModel mTodoListItemStatesViewModel;

    public static TodoListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        final TodoListFragment fragment = new TodoListFragment();
        final Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTodoListAdapter = new TodoListAdapter(mContext);
        mTodoListItemStatesViewModel = new ViewModelProvider(this).get(TodoListItemStatesViewModel.class);
        // Depends on the inherited navigation item already being set once super.onCreate has
        // returned.
        mTodoListItemStatesViewModel.setTodoListId(mNavigationItemAsset.getResourceId(), true);
        // The observer is tied to the fragment's lifecycle, not to the view's, so states that
        // arrive while the view is destroyed still reach the adapter. A null value is ignored, so
        // the adapter keeps its previous states.
        mTodoListItemStatesViewModel.getData().observe(this, states -> {
            if (states != null) {
                mTodoListAdapter.setTodoListItemStates(states);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(getString(R.string.your_todo_list));
        // Reloading on every resume keeps item states current after the user returns from another
        // screen.
        mTodoListItemStatesViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Adds an 8-dimension margin of padding above and below the list.
        final int marginDefault = getResources().getDimensionPixelSize(R.dimen.margin_8);
        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.background_default));
        recyclerView.setPadding(0, marginDefault, 0, marginDefault);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(mTodoListAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        ((RecyclerView) mView.findViewById(R.id.recycler_view)).setAdapter(null);
    }
}
