/*
 * Shows the user's progress: an optional chart of questions answered, an overall performance panel
 * and a list of categories, all scoped to an optional parent category. onCreate reads the parent
 * category, builds the list adapter and subscribes to two view models before starting their loads.
 * Results arrive in updateCategories and updateStats, which cache them in fields and touch views
 * only when they exist, so onViewCreated can replay whatever arrived first. onResume shows a
 * non-cancelable locked modal to users without the progress feature, and onPause dismisses it so
 * the next resume can show it again.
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

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.adapter.ProgressAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.PerformanceStatsView;
import com.qualadex.android.ui.ProgressMetricsView;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.CategoriesViewModel;
import com.qualadex.android.viewmodel.UserMetricsViewModel;

import java.util.HashMap;

/**
 * Expects the base fragment to supply mContext, mNavigationItemAsset and mFragmentManager by the
 * time onCreate runs, since the adapter and view models are set up there.
 */
public class ProgressFragment extends BaseFragment
{
//-----------------------------------------------------------
// Constants
//-----------------------------------------------------------

    // Arguments
    private static final String ARGS_CATEGORY_INFO = "args_category_info";

//-----------------------------------------------------------
// Members
//-----------------------------------------------------------

    private CategoryInfo mParentCategoryInfo;
    /**
     * Fragment-scoped view model whose LiveData feeds updateCategories.
     */
    private CategoriesViewModel mCategoriesViewModel;
    /**
     * Stays null until the categories LiveData first delivers; onViewCreated passes it along as is
     * and replays it into the adapter only when set.
     */
    @Nullable private CategoryInfoHolder mCategoryInfoHolder;
    /**
     * Fragment-scoped view model whose LiveData feeds updateStats with per-key question counts.
     */
    private UserMetricsViewModel mUserMetricsViewModel;
    /**
     * Starts as an empty map rather than null, so onViewCreated's size check is safe before any
     * metrics have arrived.
     */
    private HashMap<String, Integer> mQuestionCounts = new HashMap<String, Integer>();

    /**
     * Assigned only on the top-level screen; it stays null elsewhere, which is why updateStats
     * checks it.
     */
    private ProgressMetricsView mProgressMetricsView;
    private PerformanceStatsView mPerformanceStatsView;
    private RecyclerView mRecyclerView;
    private ProgressAdapter mAdapter;
    /**
     * Non-null only while the locked modal is up; onPause clears it so onResume can build a fresh
     * one.
     */
    private CustomDialogFragment mCustomDialogFragment;

//-----------------------------------------------------------
// Factory
//-----------------------------------------------------------

    public static ProgressFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                               @Nullable CategoryInfo parentCategoryInfo) {
        Debug.v(parentCategoryInfo);

        ProgressFragment fragment = new ProgressFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        // A null parent is allowed and means the top-level progress screen; onCreate reads it back
        // under the same key.
        args.putParcelable(ARGS_CATEGORY_INFO, parentCategoryInfo);
        fragment.setArguments(args);

        return fragment;
    }

//-----------------------------------------------------------
// ViewModel
//-----------------------------------------------------------

    private void updateCategories(CategoryInfoHolder categoryInfoHolder) {
        // Cached so a later onViewCreated can hand the data to the stats panel and adapter if the
        // view is rebuilt.
        mCategoryInfoHolder = categoryInfoHolder;
        // Deliveries can come before the view exists, because the observer is bound to the
        // fragment rather than to its view.
        if (mPerformanceStatsView != null) {
            mPerformanceStatsView.setData(
                    mNavigationItemAsset,
                    mCategoryInfoHolder,
                    mParentCategoryInfo,
                    true,
                    true);
        }
        // Relies on mAdapter having been created in onCreate before the observer was registered.
        mAdapter.updateData(mCategoryInfoHolder.categoryInfoList, true);
    }

    /**
     * Replaces the cached counts wholesale with the latest map from the view model.
     */
    private void updateStats(HashMap<String, Integer> questionCounts) {
        mQuestionCounts = questionCounts;
        // Need to prevent a race condition where the data from ViewModel comes in
        // before the view has been created
        if (mProgressMetricsView != null) {
            mProgressMetricsView.refreshChartData(mQuestionCounts);
        }
    }

//-----------------------------------------------------------
// Lifecycle
//-----------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Logged on every onCreate, so re-creation with saved state records it again.
        Analytics.trackEvent(getString(R.string.event_viewed_my_progress));

        Bundle args = getArguments();
        if (args != null) {
            // Null when no parent was passed, which selects the top-level title and enables the
            // metrics chart.
            mParentCategoryInfo = args.getParcelable(ARGS_CATEGORY_INFO);
        }

        // The adapter is created once per fragment, not per view, so it keeps its data across view
        // re-creation and is ready before any LiveData delivery.
        mAdapter = new ProgressAdapter(mContext, mNavigationItemAsset, mFragmentManager);

        // Scoping the provider to this fragment lets both view models survive configuration
        // changes along with their loaded data.
        final ViewModelProvider viewModelProvider = new ViewModelProvider(this);

        mCategoriesViewModel = viewModelProvider.get(CategoriesViewModel.class);
        // LiveData replays its latest value to a new observer, so a recreated fragment gets cached
        // categories without waiting for the load to finish.
        mCategoriesViewModel.getData().observe(
                this,
                this::updateCategories);
        mCategoriesViewModel.loadData(
                mContext,
                mNavigationItemAsset,
                false,
                "flashcard_categories",
                "flashcards",
                "flashcard_quickstart");

        mUserMetricsViewModel = viewModelProvider.get(UserMetricsViewModel.class);
        mUserMetricsViewModel.getData().observe(
                this,
                this::updateStats);
        mUserMetricsViewModel.loadData(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept in the base field mView; all view wiring is left to onViewCreated.
        mView = inflater.inflate(R.layout.fragment_progress, container, false);

        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();

        // Dismissing here keeps the dialog from lingering over another screen; nulling the field
        // is what lets onResume show it again.
        if (mCustomDialogFragment != null) {
            mCustomDialogFragment.dismiss();
            mCustomDialogFragment = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // Only show the modal while none is showing; onPause dismisses it and clears the field
        if (mCustomDialogFragment == null) {
            // Show a modal for Free Trial/Not Purchased Users
            PurchaseOrderHelper poHelper = PurchaseOrderHelper.getInstance(mContext);
            // The modal shows only when both checks fail: "Progress" is absent from the purchased
            // features and the item's unlocked flag is false or missing. A purchase or an unlocked
            // flag alone is enough to skip it.
            if (!poHelper.getPurchaseData().purchasedFeatures.contains("Progress")
                    && !mNavigationItemAsset.getExtraBundle().getBoolean("key_extra_item_unlocked", false)) {
                // Made non-cancelable, so the user has to choose either the trial button or the
                // neutral button.
                mCustomDialogFragment = new CustomDialogFragment.Builder(mContext)
                        .setIcon(R.drawable.ic_daily_progress)
                        .setIconHeight(R.dimen.dialog_ic_daily_progress_height)
                        .setTitle(R.string.ready_for_your_exam)
                        .setTitleSize(R.dimen.dialog_title_size_large)
                        .setSubTitle(R.string.start_a_free_trial_to_unlock_performance)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.start_your_free_trial), true, R.color.mastery_orange, (dialog, which) -> {
                            // Passes the locked-modal source string and the navigation item's id
                            // so the upgrade screen knows where it was opened from.
                            FragmentFactory.showUpgradeScreen(
                                    mContext,
                                    mContext.getString(R.string.property_upgrade_screen_source_locked_progress_modal),
                                    String.valueOf(mNavigationItemAsset.getId()));
                        })
                        .setNeutralButton(R.string.not_right_now, (dialog, which) -> {
                            // Leaving through the back dispatcher pops this screen instead of just
                            // closing the dialog, so the locked content stays hidden.
                            requireActivity().getOnBackPressedDispatcher().onBackPressed();
                            Analytics.trackEvent(getString(R.string.event_dismissed_locked_progress_modal));
                        })
                        .create();
                mCustomDialogFragment.show();

                // Recorded each time the modal is built, which happens on every resume while the
                // user lacks access.
                Analytics.trackEvent(getString(R.string.event_viewed_locked_progress_modal));
            }
        }

        String title;
        // Drilled-in screens take the parent category's name; the top level uses the generic
        // title. Setting it in onResume reapplies it whenever the fragment comes back to the
        // foreground.
        if (mParentCategoryInfo != null) {
            title = mParentCategoryInfo.getName();
        } else {
            title = getString(R.string.my_progress);
        }
        setToolbarTitle(title);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        if (mParentCategoryInfo == null &&
                !mNavigationItemAsset.getNavigationDestination().equalsIgnoreCase("progress_grouping")) {
            // Only show at the top level, outside of a progress grouping
            view.findViewById(R.id.progress_metrics_upper_divider).setVisibility(View.VISIBLE);
            // When this branch is skipped, mProgressMetricsView stays null and later metric
            // deliveries are only cached.
            view.findViewById(R.id.progress_metrics_lower_divider).setVisibility(View.VISIBLE);

            mProgressMetricsView = view.findViewById(R.id.progress_metrics);
            mProgressMetricsView.setVisibility(View.VISIBLE);
            mProgressMetricsView.setTitle(mContext.getString(R.string.questions_answered));
            // The chart is set up before any data is applied, because refreshChartData assumes a
            // prepared chart.
            mProgressMetricsView.setupChart();

            // Replays counts that arrived before the view did; an empty map is treated as not yet
            // loaded and left for updateStats.
            if (mQuestionCounts.size() != 0) {
                mProgressMetricsView.refreshChartData(mQuestionCounts);
            }
        }

        mPerformanceStatsView = view.findViewById(R.id.performance_stats);
        // The holder may still be null here; the last flag is true exactly when no categories have
        // arrived yet, while updateCategories always passes true later.
        mPerformanceStatsView.setData(
                mNavigationItemAsset,
                mCategoryInfoHolder,
                mParentCategoryInfo,
                true,
                mCategoryInfoHolder == null);
        mPerformanceStatsView.setTitle(mContext.getString(R.string.overall_performance),
                v -> {
                    Debug.v();

                    // A fresh NavigationItemAsset carries only the title and body text that
                    // InformationFragment reads from its extra bundle.
                    NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                    Bundle bundle = navigationItemAsset.getExtraBundle();
                    bundle.putString("key_toolbar_title",
                            mContext.getString(R.string.performance));
                    bundle.putString("key_content",
                            mContext.getString(R.string.performance_info_dialog));
                    InformationFragment informationFragment =
                            InformationFragment.newInstance(navigationItemAsset);

                    FragmentFactory.commitFragment(mFragmentManager, informationFragment);
                    Analytics.trackEvent(mContext.getString(R.string.event_viewed_informational_progress_modal));
                });

        if (mCategoryInfoHolder != null) {
            // Replays categories that arrived before this view was created; later deliveries go
            // through updateCategories instead.
            mAdapter.updateData(mCategoryInfoHolder.categoryInfoList, false);
        }

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.addItemDecoration(new RecyclerViewListDivider(mContext));
        mRecyclerView.setNestedScrollingEnabled(false);
        // The adapter is attached last, after the layout manager and divider are in place.
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        mRecyclerView.setAdapter(null);
    }
}
