/*
 * Shows the top entries of per-category progress as a dashboard card. onCreate builds the
 * ProgressAdapter and subscribes to CategoriesViewModel. Each onResume asks the view model to
 * reload, and each result goes through updateCategories into the adapter. onViewCreated attaches
 * that same adapter to a fresh RecyclerView and wires the taps. When progress is locked, the card
 * tap leads to the upgrade flow and a lock overlay is shown.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.ProgressAdapter;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.CategoriesViewModel;

/**
 * This is the progress category widget.
 */
public class WidgetPerformanceCategory extends WidgetPerformanceBase {

    /**
     * Row cap passed to the adapter on every update, so the card shows at most three categories
     * however many the holder carries.
     */
    private static final int LIST_LIMIT = 3;
    private ProgressAdapter mProgressAdapter;
    private CategoriesViewModel mCategoriesViewModel;

    public static WidgetPerformanceCategory newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                        @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
        WidgetPerformanceCategory widget = new WidgetPerformanceCategory();
        setArguments(widget, navigationItemAsset, dashboardWidgetAsset);
        return widget;
    }

    /**
     * Update the category data.
     */
    private void updateCategories(CategoryInfoHolder data) {
        // Reads categoryInfoList straight off the holder, so it expects the view model to emit a
        // non-null CategoryInfoHolder.
        mProgressAdapter.updateData(data.categoryInfoList, LIST_LIMIT, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment rather than per view, so the loaded data survives a view
        // rebuild and is simply reattached in onViewCreated.
        mProgressAdapter = new ProgressAdapter(mContext, mNavigationItemAsset, mFragmentManager);

        mCategoriesViewModel = new ViewModelProvider(this).get(CategoriesViewModel.class);
        // Observed with the fragment as owner, so this subscription is made once per instance and
        // is not repeated when the view is recreated.
        mCategoriesViewModel.getData().observe(this, data -> updateCategories(data));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Debug.v();
        mView = inflater.inflate(R.layout.fragment_widget_performance_category, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the dashboard reloads the categories and pushes a
        // new list through the observer.
        mCategoriesViewModel.loadData(mContext, createNavigationItem(), false, "flashcard_categories", "flashcards", "flashcard_quickstart");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Debug.v();

        mView.findViewById(R.id.view_all).setVisibility(View.VISIBLE);

        RecyclerView recyclerView = mView.findViewById(R.id.recycler_view_progress_category);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.addItemDecoration(new RecyclerViewListDivider(mContext));
        // Turning off nested scrolling keeps this short list from taking scroll gestures away from
        // whatever scrolling container holds the widget.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(mProgressAdapter);

        // The lock state is read only when the view is built, so a change in it is not reflected
        // until the view is created again.
        mView.findViewById(R.id.widget_click).setOnClickListener(isProgressLocked() ?
                createClickListenerUpgrade() : createClickListenerProgress());

        Button seeAllButton = mView.findViewById(R.id.view_all_button);
        seeAllButton.setOnClickListener(createClickListenerProgress());

        // The overlay is only ever made visible here; an unlocked view keeps the visibility set in
        // the layout.
        if (isProgressLocked()) {
            ViewGroup lockOverlay = mView.findViewById(R.id.lock_overlay);
            lockOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        ((RecyclerView) mView.findViewById(R.id.recycler_view_progress_category)).setAdapter(null);
    }
}
