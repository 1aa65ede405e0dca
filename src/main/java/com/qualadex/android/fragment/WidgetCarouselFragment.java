/*
 * Builds one stacked row per navigation item that a view model supplies, each row holding a
 * header, a horizontal list of cards and a footer hook. onCreateView keeps the inflated container
 * and the inflater. onCreate subscribes to the view model's list, and each emission clears the
 * container and rebuilds every row. onResume asks the view model to load, which drives those
 * emissions. The header's action label and its click target depend on whether the item is free or
 * premium-purchased. A configuration change asks each row's card adapter to refresh.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.adapter.WidgetCarouselCardsAdapter;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.StartSnapHelper;
import com.qualadex.android.viewmodel.WidgetCarouselViewModel;

import java.util.ArrayList;

public class WidgetCarouselFragment extends WidgetBaseFragment {
    /**
     * Root of fragment_widget_container, assigned in onCreateView; the data observer and
     * onConfigurationChanged both read it, so both rely on the view already existing.
     */
    ViewGroup mContainer;
    /**
     * The inflater handed to onCreateView, reused to inflate every row and passed on to every card
     * adapter.
     */
    LayoutInflater mLayoutInflater;
    private WidgetCarouselViewModel mWidgetCarouselViewModel;

    /**
     * Chooses the header's action label from the destination and the purchase state. Example:
     * "quizzes" that is neither free nor purchased gives R.string.unlock, and the same item once
     * purchased gives R.string.view_all.
     */
    private @StringRes int getViewTextResourceId(final @NonNull NavigationItemAsset navigationItemAsset) {

        @StringRes int resultId = 0;
        switch (navigationItemAsset.getNavigationDestination()) {
            case "navigation_group":
            case "topics":
            case "quizzes":
            case "scenario_categories":
            case "flashcards":
            case "flashcard_categories":
            case "quiz_categories":
            case "topic_categories":
            case "attachments":
            case "attachment_categories":
            case "terminology":
            case "term_categories":
            case "messages":
                // Listed collection-style destinations offer view_all when the item is free or
                // purchased, otherwise unlock.
                resultId = navigationItemAsset.isPurchaseOrderFree(mContext) || navigationItemAsset.isPurchaseOrderPremiumPurchased()
                           ? R.string.view_all
                           : R.string.unlock;
                break;
            // custom_quiz gets R.string.view whatever the purchase state.
            case "custom_quiz":
                resultId = R.string.view;
                break;
            default:
                // Every unlisted destination, bookmarks included, gets view when free or
                // purchased, otherwise unlock.
                resultId = navigationItemAsset.isPurchaseOrderFree(mContext) || navigationItemAsset.isPurchaseOrderPremiumPurchased()
                           ? R.string.view
                           : R.string.unlock;
                break;
        }
        return resultId;
    }

    public static WidgetCarouselFragment newInstance(final @NonNull NavigationItemAsset navigationItemAsset,
                                                     final @NonNull DashboardWidgetAsset dashboardWidgetAsset) {

        Debug.v("dashboard widget: %s; navigation group id: %s",
                dashboardWidgetAsset.getName(), dashboardWidgetAsset.getNavigationGroupId());
        WidgetCarouselFragment widgetCarouselFragment = new WidgetCarouselFragment();
        WidgetBaseFragment.setArguments(widgetCarouselFragment, navigationItemAsset, dashboardWidgetAsset);
        return widgetCarouselFragment;
    }

    /**
     * Inflates one row for the item and appends it, so rows appear in the order the observer
     * iterates the list.
     */
    private void setupCarouselItemView(@NonNull final NavigationItemAsset navigationItem) {

        Debug.v("Carousel Item Name: %s", navigationItem.getName());

        // Passing mContainer with attachToRoot false gives the row the container's layout params
        // without attaching it; addView at the end attaches it.
        final View view = mLayoutInflater.inflate(R.layout.fragment_widget_carousel_item, mContainer, false);

        //set header view
        setupHeader(view, navigationItem);

        //set up the horizontal card list
        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // Uses the item name as the list's accessibility label.
        recyclerView.setContentDescription(navigationItem.getName());
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(new WidgetCarouselCardsAdapter(mContext, mLayoutInflater, navigationItem));
        final StartSnapHelper startSnapHelper = new StartSnapHelper();
        startSnapHelper.attachToRecyclerView(recyclerView);

        //set footer view
        final ViewGroup footer = view.findViewById(R.id.footer);
        // The footer hook runs after the header and list are wired but before the row joins the
        // container; by default it does nothing.
        setupFooterView(footer, navigationItem);

        //add the view
        mContainer.addView(view);
    }

    /**
     * Optionally, setup custom footer view.
     */
    public void setupFooterView(@NonNull ViewGroup footer, @NonNull final NavigationItemAsset navigationItem) {

    }

    /**
     * Wires a row's header. The title prefers the dashboard widget's name, so when that name is
     * non-empty every row shares it, and the item name is used only when it is null or empty.
     */
    private void setupHeader(@NonNull final View view, @NonNull final NavigationItemAsset navigationItemAsset) {
        Debug.v();
        View header = view.findViewById(R.id.header);
        header.setContentDescription(mContext.getString(R.string.section_x, navigationItemAsset.getName()));
        TextView title = view.findViewById(R.id.title);
        TextView description = view.findViewById(R.id.description);
        TextView viewAll = view.findViewById(R.id.view_all);

        String displayName = mDashboardWidgetAsset.getName();
        title.setText(!TextUtils.isEmpty(displayName) ? displayName : navigationItemAsset.getName());

        // The description comes from the item's extra bundle and may be absent, which the
        // visibility check below handles.
        String descriptionText = navigationItemAsset.getExtraBundle().getString("extra_widget_carousel_description");
        description.setText(descriptionText);
        // A null or empty description is hidden with GONE, so it takes no space.
        description.setVisibility(TextUtils.isEmpty(descriptionText) ? View.GONE : View.VISIBLE);

        viewAll.setText(getViewTextResourceId(navigationItemAsset));
        // The action label is shown on every row, locked or not.
        viewAll.setVisibility(View.VISIBLE);

        header.setOnClickListener(v -> {

            Debug.v();

            String navigationItemDestination = navigationItemAsset.getNavigationDestination();
            // An upgrade screen opens only when the item is neither free nor purchased and its
            // destination is neither bookmarks nor custom_quiz; those two always navigate
            // directly.
            if (!navigationItemAsset.isPurchaseOrderFree(mContext)
                && !navigationItemAsset.isPurchaseOrderPremiumPurchased()
                && !"bookmarks".equals(navigationItemDestination)
                && !"custom_quiz".equals(navigationItemDestination)) {
                // Upgrade
                FragmentFactory.showUpgradeScreen(mContext,
                                                  mContext.getString(R.string.property_upgrade_screen_source_home_screen_nav_item_header_x,
                                                                     navigationItemAsset.getId()), null);
            } else {
                //explore
                FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
            }
        });
    }

    /**
     * Walks every row already in the container and asks its carousel adapter to refresh; the
     * instanceof check also skips a list that has no adapter.
     */
    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        int childViewCount = mContainer.getChildCount();
        for (int i = 0; i < childViewCount; i++) {
            View childView = mContainer.getChildAt(i);
            RecyclerView recyclerView = childView.findViewById(R.id.recycler_view);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof WidgetCarouselCardsAdapter) {
                ((WidgetCarouselCardsAdapter) adapter).updateAdapter();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Scoped to this fragment through ViewModelProvider(this), so the same view model is
        // returned when the fragment is recreated.
        mWidgetCarouselViewModel = new ViewModelProvider(this).get(WidgetCarouselViewModel.class);
        mWidgetCarouselViewModel.setArguments(mNavigationItemAsset, mDashboardWidgetAsset.getNavigationGroupId(), false);
        mWidgetCarouselViewModel.getData().observe(this, (ArrayList<NavigationItemAsset> navigationItems) -> {
            Debug.v("navigation items: %s", navigationItems);

            // Clearing first keeps repeated emissions from stacking duplicate rows; a null list
            // leaves the container empty.
            mContainer.removeAllViews();
            if (navigationItems != null) {
                for (final NavigationItemAsset navigationItemAsset : navigationItems) {
                    setupCarouselItemView(navigationItemAsset);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        // The inflated root itself serves as the container that rows are added to.
        final View view = inflater.inflate(R.layout.fragment_widget_container, container, false);
        mContainer = (ViewGroup) view;
        mLayoutInflater = inflater;
        return view;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Runs on every resume, so returning to the screen reloads the data and the observer
        // rebuilds all rows.
        mWidgetCarouselViewModel.loadData(mContext);
    }
}
