/*
 * Lists the categories of one navigation destination in a RecyclerView. The arguments carry the
 * navigation item, an optional FilterState, a title and a parent-category flag. onCreate builds
 * the adapter around the filter state, marks matching to-do items as viewed, and observes a
 * CategoriesViewModel whose CategoryInfoHolder is handed to the adapter. Each onResume sets the
 * toolbar title and asks the view model to reload. Only the filter state is saved across
 * re-creation; everything else is read again from the arguments.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.adapter.CategoriesItemAdapter;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.FilterState;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.CategoriesViewModel;

public class CategoriesFragment extends BaseFragment {

    private static final String ARGS_DISPLAY_PARENT_CATEGORY = "args_display_parent_category";
    private static final String ARGS_CATEGORY_TITLE = "args_category_title";
    private static final String ARGS_FILTER_STATE = "args_filter_state";

    private CategoriesViewModel mCategoriesViewModel;
    private CategoriesItemAdapter mAdapter;

    FilterState mFilterState;

    boolean mDisplayParentCategory;

    private String mTitle;

    /**
     * Used only when no title argument was given. Quiz and user-quiz destinations share one title,
     * and any unmatched destination falls back to R.string.empty_value.
     */
    private String getDefaultScreenTitle() {
        @StringRes int title = R.string.empty_value;
        String navigationDestination = mNavigationItemAsset.getNavigationDestination();

        if (NavigationDestination.isFlashcard(navigationDestination)) {
            title = R.string.practice_questions;
        } else if (NavigationDestination.isTerminology(navigationDestination)) {
            title = R.string.terminology;
        } else if (NavigationDestination.isQuiz(navigationDestination)
                || NavigationDestination.isUserQuiz(navigationDestination)) {
            title = R.string.quizzes;
        } else if (NavigationDestination.isScenario(navigationDestination)) {
            title = R.string.scenarios;
        } else if (NavigationDestination.isLearningModule(navigationDestination)) {
            title = R.string.learning_modules;
        }

        return mContext.getString(title);
    }

    /**
     * Uses the navigation item's own name as the title, with no filter state and the
     * parent-category flag off.
     */
    public static CategoriesFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {

        String screenTitle = navigationItemAsset.getName();

        return newInstance(navigationItemAsset, screenTitle, false);
    }

    public static CategoriesFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull String title, boolean displayParentCategory) {
        Debug.v();

        CategoriesFragment fragment = new CategoriesFragment();
        setupInstance(navigationItemAsset, fragment, null, title, displayParentCategory);
        return fragment;
    }

    /**
     * Public so an instance created elsewhere can be configured the same way; a null filterState
     * is stored as is, and onCreate then builds a default one.
     */
    public static void setupInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull CategoriesFragment fragment, @Nullable FilterState filterState, @NonNull String title, boolean displayParentCategory) {
        Debug.v();

        // Prepare the fragment arguments
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable(ARGS_FILTER_STATE, filterState);
        args.putString(ARGS_CATEGORY_TITLE, title);
        args.putBoolean(ARGS_DISPLAY_PARENT_CATEGORY, displayParentCategory);

        // Update the fragment with these arguments
        fragment.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Parse incoming arguments
        Bundle args = getArguments();
        if (args != null) {
            Debug.v("bundle");
            mFilterState = args.getParcelable(ARGS_FILTER_STATE);
            mTitle = args.getString(ARGS_CATEGORY_TITLE);
            mDisplayParentCategory = args.getBoolean(ARGS_DISPLAY_PARENT_CATEGORY);
        }

        // Restore if we were saved
        if (savedInstanceState != null) {
            Debug.v("savedInstanceState");
            mFilterState = savedInstanceState.getParcelable(ARGS_FILTER_STATE);
        }

        /**
         * If no FilterState was passed in or restored, construct a new one.
         */
        if (mFilterState == null) {
            mFilterState = new FilterState(mContext);
        }

        // create the adapter
        mAdapter = setupAdapter();

        // We have viewed the to do list items
        TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext, "view_asset_type", mNavigationItemAsset.getNavigationDestination(), mNavigationItemAsset.getResourceId());

        // create viewmodel and setup observer
        mCategoriesViewModel = new ViewModelProvider(this).get(CategoriesViewModel.class);
        // The adapter already exists at this point, so delivered data always has a target; updates
        // flow only while the fragment is started.
        mCategoriesViewModel.getData().observe(this, (CategoryInfoHolder categoryInfoHolder) -> {
            mAdapter.setCategoryInfo(categoryInfoHolder);
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_categories, container, false);

        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // Grab our latest title (if provided for us)
        if (mTitle == null) {
            mTitle = getDefaultScreenTitle();
        }

        // Update the toolbar title
        setToolbarTitle(mTitle);

        // fetch the latest category data
        mCategoriesViewModel.loadData(mContext, mNavigationItemAsset, mDisplayParentCategory);
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Debug.v();

        // Only the filter state is persisted; the title and flag come back from the arguments.
        outState.putParcelable(ARGS_FILTER_STATE, mFilterState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.category_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

        // add divider line
        RecyclerViewListDivider recyclerViewListDivider = new RecyclerViewListDivider(mContext);
        recyclerView.addItemDecoration(recyclerViewListDivider);

        // set the adapter
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        ((RecyclerView) mView.findViewById(R.id.category_list)).setAdapter(null);
    }

    /**
     * Must run after mFilterState is set, since the adapter receives that instance; onCreate keeps
     * this order.
     */
    public CategoriesItemAdapter setupAdapter() {
        return new CategoriesItemAdapter(mContext, mFragmentManager, mNavigationItemAsset, mFilterState);
    }
}
