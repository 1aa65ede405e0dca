/*
 * Adds a header row above the category rows of the parent adapter. The header shows answer-status
 * filter buttons with their counts, a description line, a quick-start button, and a scenario
 * progress area. Position 0 is the header, and every later position is shifted down by one and
 * passed to the superclass. Clicking a filter button writes the new state into the shared
 * `mFilterState` and rebinds the whole list, so both the header and the rows pick up the new
 * filter. The quick-start button sums the colour counts of the free or purchased categories and
 * hands them to `startContent`.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.FilterState;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ProgressMeter;

/**
 * An adapter that holds category information for category rows in a RecyclerView.
 */
public class CategoriesHeaderAdapter extends CategoriesItemAdapter {

    /**
     * True when the quick-start button must be hidden. This comes either from the product variable
     * or from the constructor flag.
     */
    private final boolean mHideQuickStart;

    public CategoriesHeaderAdapter(@NonNull Context context,
                                   @NonNull FragmentManager fragmentManager,
                                   @NonNull NavigationItemAsset navigationItemAsset,
                                   @NonNull FilterState filterState,
                                   boolean hideQuickStart) {
        super(context, fragmentManager, navigationItemAsset, filterState);

        // Terminology destinations and practice-question destinations each read their own product
        // variable to decide whether to hide the button.
        @StringRes int quickStartHideButtonResId = NavigationDestination.isTerminology(navigationItemAsset.getNavigationDestination()) ?
                R.string.terminology_quick_start_button_hide :
                R.string.practice_questions_quick_start_button_hide;
        // `false` is passed as the default for the product variable. Either source alone is enough
        // to hide the button.
        mHideQuickStart = AssetHelper.loadProductVar(mContext, mContext.getString(quickStartHideButtonResId), false)
                || hideQuickStart;
    }

    @Override
    public int getItemCount() {
        // The header occupies position 0, so 10 category rows give a count of 11.
        return super.getItemCount() + 1; // Add one for the header.
    }

    @Override
    public int getItemViewType(int position) {
        // View type 2 marks the header. Other positions subtract one before delegating, so
        // position 3 asks the superclass about its position 2.
        return position == 0 ? 2 : super.getItemViewType(position - 1);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the header type is inflated here. All other types fall through to the superclass.
        if (viewType == 2) {
            return new HeaderHolder(mLayoutInflater.inflate(R.layout.category_list_header, parent, false));
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public boolean hasHeader() {
        return true;
    }

    /**
     * Holds the header views. It acts as the click listener for the five filter buttons and the
     * quick-start button.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder implements ViewHolderBinder, View.OnClickListener {

        public View tagsView;

        TextView tagsDescriptionView;
        View dontKnowSection;
        View somewhatKnowSection;
        View knowSection;
        View unansweredHolder;
        View dontKnowHolder;
        View somewhatKnowHolder;
        View knowHolder;
        View bookmarkHolder;
        TextView unansweredText;
        TextView dontKnowText;
        TextView somewhatKnowText;
        TextView knowText;
        TextView bookmarkText;
        Button quickStartView;

        View scenarioHeaderView;
        TextView scenarioHeaderProgressText;
        ProgressMeter scenarioHeaderProgressMeter;

        public HeaderHolder(View itemView) {
            super(itemView);

            // The filter sections and their buttons are looked up inside `tagsView`, not in the
            // whole item view.
            tagsView = itemView.findViewById(R.id.tags);
            tagsDescriptionView = itemView.findViewById(R.id.tags_description);

            dontKnowSection = tagsView.findViewById(R.id.tags_dontknow_section);
            dontKnowSection.setTag("tag_category_filters_dont_know");

            somewhatKnowSection = tagsView.findViewById(R.id.tags_somewhatknow_section);
            knowSection = tagsView.findViewById(R.id.tags_know_section);

            unansweredHolder = tagsView.findViewById(R.id.btn_filter_unanswered);
            unansweredHolder.setOnClickListener(this);

            dontKnowHolder = tagsView.findViewById(R.id.btn_filter_dontknow);
            dontKnowHolder.setOnClickListener(this);

            somewhatKnowHolder = tagsView.findViewById(R.id.btn_filter_somewhatknow);
            somewhatKnowHolder.setOnClickListener(this);

            knowHolder = tagsView.findViewById(R.id.btn_filter_know);
            knowHolder.setOnClickListener(this);

            bookmarkHolder = tagsView.findViewById(R.id.btn_filter_bookmark);
            bookmarkHolder.setOnClickListener(this);

            unansweredText = tagsView.findViewById(R.id.tag_text_unanswered);
            dontKnowText = tagsView.findViewById(R.id.tag_text_dont_know);
            somewhatKnowText = tagsView.findViewById(R.id.tag_text_somewhat_know);
            knowText = tagsView.findViewById(R.id.tag_text_know);
            bookmarkText = tagsView.findViewById(R.id.tag_text_bookmark);

            quickStartView = itemView.findViewById(R.id.btn_quick_start);
            // Visibility is set once here, at creation. Quiz and scenario destinations override it
            // below, and `bind` never changes it.
            quickStartView.setVisibility(mHideQuickStart ? View.GONE : View.VISIBLE);
            quickStartView.setOnClickListener(this);

            scenarioHeaderView = itemView.findViewById(R.id.scenario_header_view);
            scenarioHeaderProgressText = itemView.findViewById(R.id.scenario_header_progress_text);
            scenarioHeaderProgressMeter = itemView.findViewById(R.id.scenario_header_progress_meter);

            // Quiz destinations hide the filter buttons and quick start but keep the description,
            // which `bind` fills with quiz completion counts.
            if (NavigationDestination.isQuiz(mNavigationItemAsset.getNavigationDestination())) {
                tagsView.setVisibility(View.GONE);
                quickStartView.setVisibility(View.GONE);
            }

            // Scenario destinations show only the progress header. Every other destination hides
            // that header instead.
            if (NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination())) {
                tagsView.setVisibility(View.GONE);
                quickStartView.setVisibility(View.GONE);
                tagsDescriptionView.setVisibility(View.GONE);
                scenarioHeaderProgressMeter.setColors(mContext, R.color.accent_four);
            } else {
                scenarioHeaderView.setVisibility(View.GONE);
            }
        }

        @Override
        public void bind() {
            // The totals cover all categories, so each filter button shows its count regardless of
            // which filter is selected.
            unansweredText.setText(String.valueOf(mCategoryInfoHolder.allUnansweredTotal));
            dontKnowText.setText(String.valueOf(mCategoryInfoHolder.allRedTotal));
            somewhatKnowText.setText(String.valueOf(mCategoryInfoHolder.allYellowTotal));
            knowText.setText(String.valueOf(mCategoryInfoHolder.allGreenTotal));
            bookmarkText.setText(String.valueOf(mCategoryInfoHolder.allSavedTotal));

            // Exactly one button is selected, the one matching the current filter state.
            unansweredHolder.setSelected(mFilterState.state == FilterState.State.ALL);
            dontKnowHolder.setSelected(mFilterState.state == FilterState.State.RED);
            somewhatKnowHolder.setSelected(mFilterState.state == FilterState.State.YELLOW);
            knowHolder.setSelected(mFilterState.state == FilterState.State.GREEN);
            bookmarkHolder.setSelected(mFilterState.state == FilterState.State.SAVED);

            // Update the text at the bottom of the tags section.
            String filterDescription;
            if (NavigationDestination.isQuiz(mNavigationItemAsset.getNavigationDestination())) {
                // For quizzes the description shows completed and total quiz counts instead of the
                // selected filter name.
                filterDescription = mContext.getString(R.string.filter_description_quizzes, mCategoryInfoHolder.quizCompleted, mCategoryInfoHolder.quizTotal);
            } else {
                filterDescription = mContext.getString(R.string.filter_description, mFilterState.selectedText);
            }
            tagsDescriptionView.setText(Html.fromHtml(filterDescription, Html.FROM_HTML_MODE_LEGACY));

            // Update the quick start button purchased total and text.
            int quickStartTotal = 0;
            // The button count is the purchased total for the selected filter. For example, with
            // the RED state and an `allRedPurchased` of 3, the button reads 3 with the plural
            // name.
            switch (mFilterState.state) {
                case ALL:
                    quickStartTotal = mCategoryInfoHolder.allUnansweredPurchased;
                    break;
                case RED:
                    quickStartTotal = mCategoryInfoHolder.allRedPurchased;
                    break;
                case YELLOW:
                    quickStartTotal = mCategoryInfoHolder.allYellowPurchased;
                    break;
                case GREEN:
                    quickStartTotal = mCategoryInfoHolder.allGreenPurchased;
                    break;
                case SAVED:
                    quickStartTotal = mCategoryInfoHolder.allSavedPurchased;
                    break;
            }
            // A total of 0 disables the button.
            quickStartView.setEnabled(quickStartTotal > 0);
            // Re-enabling clicks here undoes the `setClickable(false)` done when quick start is
            // pressed, once the header is bound again.
            quickStartView.setClickable(true);
            // Only a count of exactly 1 uses the singular name, so 0 uses the plural.
            String practicingLabel = (quickStartTotal == 1) ? mNameSingular : mNamePlural;
            quickStartView.setText(mContext.getString(R.string.quick_start_count_questions, quickStartTotal, practicingLabel));

            // Scenario text.
            if (NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination())) {
                scenarioHeaderProgressText.setText(mContext.getString(R.string.scenario_completed_text,
                        mCategoryInfoHolder.quizCompleted, mCategoryInfoHolder.quizTotal));
                // The scenario meter is driven by the same quiz completed and total counts shown
                // in the text.
                scenarioHeaderProgressMeter.updateProgressBar(
                        false, mCategoryInfoHolder.quizTotal, mCategoryInfoHolder.quizCompleted);
            }
        }

        @Override
        public void onClick(@NonNull View view) {
            int viewId = view.getId();

            if (viewId == R.id.btn_quick_start) {
                // Clicks are blocked right away so repeated taps do not start content twice.
                // `bind` restores them.
                view.setClickable(false);
                // A fresh `CategoryInfo` accumulates the green, yellow and red counts, plus their
                // saved variants. Only free or premium-purchased categories contribute, so locked
                // categories add nothing.
                CategoryInfo quickStartCategoryInfo = new CategoryInfo();
                for (CategoryInfo categoryInfo : mCategoryInfoHolder.categoryInfoList) {
                    if (categoryInfo.isPurchaseOrderFree(mContext) || categoryInfo.isPurchaseOrderPremiumPurchased()) {
                        quickStartCategoryInfo.green += categoryInfo.green;
                        quickStartCategoryInfo.savedGreen += categoryInfo.savedGreen;
                        quickStartCategoryInfo.yellow += categoryInfo.yellow;
                        quickStartCategoryInfo.savedYellow += categoryInfo.savedYellow;
                        quickStartCategoryInfo.red += categoryInfo.red;
                        quickStartCategoryInfo.savedRed += categoryInfo.savedRed;
                    }
                }
                Debug.v("categoryInfo: %s", quickStartCategoryInfo);
                // Returning here skips the filter analytics event and the list refresh that follow
                // the filter branches.
                startContent(getCategoriesToStart(mCategoryInfoHolder.categoryInfoList), quickStartCategoryInfo);
                Analytics.trackEvent(mContext.getString(R.string.event_quick_start_button_pressed));
                return;
            } else if (viewId == R.id.btn_filter_unanswered) {
                // Each filter branch stores the label used in the description text together with
                // the matching state.
                mFilterState.selectedText = mContext.getString(R.string.filter_unanswered);
                mFilterState.state = FilterState.State.ALL;
            } else if (viewId == R.id.btn_filter_dontknow) {
                mFilterState.selectedText = mContext.getString(R.string.filter_does_not_know);
                mFilterState.state = FilterState.State.RED;
            } else if (viewId == R.id.btn_filter_somewhatknow) {
                mFilterState.selectedText = mContext.getString(R.string.filter_somewhat_known);
                mFilterState.state = FilterState.State.YELLOW;
            } else if (viewId == R.id.btn_filter_know) {
                mFilterState.selectedText = mContext.getString(R.string.filter_known);
                mFilterState.state = FilterState.State.GREEN;
            } else if (viewId == R.id.btn_filter_bookmark) {
                mFilterState.selectedText = mContext.getString(R.string.filter_favorites);
                mFilterState.state = FilterState.State.SAVED;
            }
            Analytics.trackEvent(mContext.getString(R.string.event_selected_category_tag_filter));
            // Rebinds every row, including this header, so the selection highlight, counts and
            // description reflect the new filter.
            notifyDataSetChanged();
        }
    }
}
