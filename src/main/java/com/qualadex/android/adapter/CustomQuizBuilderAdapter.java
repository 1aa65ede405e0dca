/*
 * Drives a custom-quiz setup screen as one scrolling list: a header row with a quiz name field and
 * a question-count slider, then a flattened run of section, category and expanded subcategory
 * rows, then a footer with a radio choice of when to review. Row listeners write into one shared
 * DataHolder. After each change they store a cancelled activity result carrying the current
 * analytics properties, so a back press reports the latest choices. Category taps toggle selection
 * or expansion in place on the CategoryInfo objects and notify only the affected positions.
 * createCustomQuiz checks the name and selection, gathers and randomizes flashcards, creates the
 * quiz and finishes the hosting activity with an OK result; the context must be a BaseActivity for
 * its failure paths and an Activity for its result.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.SubmitButtonStateCallback;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.ui.HeaderSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class CustomQuizBuilderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Bundle key under which both the cancelled and the OK result carry the analytics map; it is
     * public so the receiving side can read it.
     */
    public static final String KEY_ANALYTICS_PROPERTIES = "key_analytics_properties";
    
    /**
     * Position 0 is always the header and the last position the footer; every position between
     * them is a category or a section row.
     */
    private static final int TYPE_HEADER_LAYOUT = 0;
    private static final int TYPE_FOOTER_LAYOUT = 1;
    private static final int TYPE_CATEGORY = 2;
    private static final int TYPE_SECTION = 3;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final NavigationItemAsset mNavigationItemAsset;
    /**
     * Minimum slider value, and also the threshold the configured limit must exceed before it
     * replaces the default upper bound.
     */
    private final int mQuestionsLimitLower = 1;
    private final DataHolder mData = new DataHolder();

    /**
     * Defaults to 50 and is only replaced in the constructor, before any header holder reads it
     * for the slider limits.
     */
    private int mQuestionsLimitUpper = 50;
    /**
     * Optional; it is null-checked before use, so leaving it unset just skips the submit button
     * refresh.
     */
    private SubmitButtonStateCallback mSubmitButtonStateCallback;

    /**************************************
     * Initialization
     **************************************/

    public CustomQuizBuilderAdapter(@NonNull final Context context, @NonNull final NavigationItemAsset navigationItemAsset) {
        Debug.v();
        this.mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mNavigationItemAsset = navigationItemAsset;
        // Reads the configured limit with 0 as the fallback; a value of 0 or 1 fails the check
        // below and keeps 50, while 80 would become the upper bound.
        final int questionsLimit = AssetHelper.loadProductVar(mContext,
                mContext.getString(R.string.custom_quiz_questions_limit),
                0);
        if (questionsLimit > mQuestionsLimitLower) {
            mQuestionsLimitUpper = questionsLimit;
        }
        Debug.v("questionsLimit: %d", mQuestionsLimitUpper);
    }

    /**************************************
     * RecyclerView.Adapter<ViewHolder>
     **************************************/    
    
    @Override
    public int getItemCount() {
        // A top-level entry counts as one row, plus its subcategories only when it is expanded;
        // e.g. three categories with one expanded over four subcategories gives 2 + 3 + 4 = 9.
        int numberOfItems = 2; // 2 --> 1 header cell + 1 footer cell
        for (CategoryInfo categoryInfo : mData.categoryData) {
            numberOfItems ++;
            if (categoryInfo.expanded) {
                numberOfItems += categoryInfo.subcategoryInfos.size();
            }
        }
        return numberOfItems;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER_LAYOUT;
        }
        if (position == getItemCount() - 1) {
            return TYPE_FOOTER_LAYOUT;
        }
        // Subtracts one to skip the header; a null from getCategoryInfoItem fails instanceof and
        // falls back to a category row.
        return getCategoryInfoItem(position - 1) instanceof CategoriesSection ? TYPE_SECTION : TYPE_CATEGORY;
    }
    
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Header and footer rows are fully set up in their holder constructors, so only section
        // and category rows bind here and the default case does nothing.
        final int viewType = getItemViewType(position);
        
        switch (viewType) {
            case TYPE_SECTION:
                final CategoriesSection categoriesSection =
                        (CategoriesSection) getCategoryInfoItem(position - 1);
                if (categoriesSection != null) {
                    bindHeaderViewHolder((SectionViewHolder) holder, categoriesSection);
                }
                break;
            case TYPE_CATEGORY:
                // A null item, from a position past the flattened data, leaves the recycled row
                // unbound.
                final CategoryInfo categoryInfo = getCategoryInfoItem(position - 1);
                if (categoryInfo != null) {
                    bindCategoryViewHolder((CategoryViewHolder) holder, categoryInfo);
                }
                break;
            default:
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case TYPE_HEADER_LAYOUT:
                final View headerLayout = mLayoutInflater.inflate(
                        R.layout.view_custom_quiz_builder_header, parent, false);
                
                viewHolder = new HeaderLayoutViewHolder(headerLayout);
                break;
            case TYPE_FOOTER_LAYOUT:
                final View footerLayout = mLayoutInflater.inflate(
                        R.layout.view_custom_quiz_builder_footer, parent, false);
                
                viewHolder = new FooterLayoutViewHolder(footerLayout);
                break;
            case TYPE_CATEGORY:
                final View categoryLayout = mLayoutInflater.inflate(
                        R.layout.view_custom_quiz_builder_category, parent, false);
                
                viewHolder = new CategoryViewHolder(categoryLayout);
                break;
            case TYPE_SECTION:
                final View sectionLayout = mLayoutInflater.inflate(
                        R.layout.view_custom_quiz_builder_category_section, parent, false);
                
                viewHolder = new SectionViewHolder(sectionLayout);
                break;
            default:
                // Empty placeholder holder for unknown view types
                viewHolder = new RecyclerView.ViewHolder(new View(mContext)) {
                };
                break;
        }
        return viewHolder;
    }

    /**************************************
     * RecyclerView.ViewHolder
     **************************************/

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        /**
         * The tag set in bindCategoryViewHolder tells onClick which CategoryInfo the row or its
         * arrow belongs to.
         */
        TextView title;
        CheckBox checkbox;
        ImageView arrow;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.category_name);
            checkbox = itemView.findViewById(R.id.checkbox);
            // The checkbox ignores taps so that a touch reaches the row, whose click toggles
            // selection through updateCategoryInfoCell; the checkbox only displays state.
            checkbox.setClickable(false);
            arrow = itemView.findViewById(R.id.arrow);
            // Both views route to the adapter's onClick, which tells them apart by view id.
            arrow.setOnClickListener(CustomQuizBuilderAdapter.this);
            itemView.setOnClickListener(CustomQuizBuilderAdapter.this);
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        TextView section;

        public SectionViewHolder(View itemView) {
            super(itemView);
            section = itemView.findViewById(R.id.section);
        }
    }

    /**
     * This row's values live only in DataHolder, since onBindViewHolder never rebinds it; its
     * listeners are wired once, when the holder is created.
     */
    public class HeaderLayoutViewHolder extends RecyclerView.ViewHolder {

        HeaderSeekBar numberQuestionsSlider;
        EditText quizNameInput;

        public HeaderLayoutViewHolder(final View itemView) {
            super(itemView);
            
            quizNameInput = itemView.findViewById(R.id.quiz_name);
            quizNameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start,
                                              final int count, final int after) {}
    
                @Override
                public void onTextChanged(final CharSequence s, final int start,
                                          final int before, final int count) {}
    
                @Override
                public void afterTextChanged(final Editable s) {
                    // Stores every edit, so quizName is null only until the first change;
                    // createCustomQuiz rejects a null or empty name.
                    mData.quizName = s.toString();
                    setCancelledIntent(); // Returns Bundle with new quizName on back press...
                }
            });
            quizNameInput.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    Utils.hideKeyboard(mContext, v);
                }
            });

            numberQuestionsSlider = itemView.findViewById(R.id.header_seek_bar);
            // Bounds are read when the holder is built, so the limit chosen in the constructor is
            // already in place.
            numberQuestionsSlider.setLimits(mQuestionsLimitLower, mQuestionsLimitUpper);
            numberQuestionsSlider.setSeekBarOnChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Reads the value through HeaderSeekBar rather than the progress argument, and
                    // the same value becomes the number of flashcards the quiz will draw.
                    numberQuestionsSlider.setHeaderText(Html.fromHtml(
                            mContext.getString(R.string.how_many_questions, numberQuestionsSlider.getSeekBarProgress()),
                            0));
                    mData.numberOfFlashcards = numberQuestionsSlider.getSeekBarProgress();
                    setCancelledIntent(); // Returns Bundle with new number of questions on back press...
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // The starting value is half the upper limit by integer division, e.g. 50 gives 25 and
            // 51 also gives 25; the listener is attached before this call, so if the setter
            // reports a change, mData and the header text pick up this value.
            numberQuestionsSlider.setSeekBarProgress(numberQuestionsSlider.getSeekBarUpperLimit() / 2);
        }
    }

    public class FooterLayoutViewHolder extends RecyclerView.ViewHolder {

        RadioGroup mRadioGroup;

        public FooterLayoutViewHolder(View itemView) {
            super(itemView);
            
            // Checking after_quiz sets reviewAfterFinish to true and any other button sets it to
            // false; DataHolder holds true until a check event arrives.
            mRadioGroup = itemView.findViewById(R.id.radio_group);
            mRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                mData.reviewAfterFinish = checkedId == R.id.after_quiz;
                setCancelledIntent(); // Returns Bundle with new reviewAfterFinish on back press...
            });
        }
    }

    /**************************************
     * OnClickListener
     **************************************/

    @Override
    public void onClick(View v) {
        Debug.v();

        // The CategoryInfo comes from the view tag set in bindCategoryViewHolder; a row tap
        // toggles selection and an arrow tap toggles expansion.
        if (v.getId() == R.id.category_cell) {
            updateCategoryInfoCell((CategoryInfo) v.getTag());
        } else if (v.getId() == R.id.arrow) {
            expandCollapseCategoryInfoCell((CategoryInfo) v.getTag());
        }
    }
    
    /**************************************
     * Methods
     **************************************/
    
    public void createCustomQuiz(View view) {
        Debug.v();
        // The button is disabled at once so that repeated taps can't start a second build; it is
        // re-enabled only on the two failure paths, since success finishes the activity.
        view.setEnabled(false);

        if (TextUtils.isEmpty(mData.quizName)) {
            view.setEnabled(true);
            // The cast assumes the context is a BaseActivity; the snackbar is skipped when that
            // activity has no coordinator layout.
            final CoordinatorLayout layout = ((BaseActivity) mContext).getCoordinatorLayout();
            if (layout != null) {
                Snackbar.make(layout, R.string.enter_a_name_for_your_quiz, Snackbar.LENGTH_LONG).show();
            }
            return;
        }

        // The ids come from getSelectedCategoryIds, which reports a fully selected parent by its
        // own id alone instead of by its subcategory ids.
        final HashSet<Integer> selectedCategoryIds = getSelectedCategoryIds();
        final ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();
        for (final int categoryId : selectedCategoryIds) {
            flashcardAssets.addAll(AssetHelper.
                    loadFlashcardsForCategoryRecursive(mContext.getContentResolver(), categoryId));
        }
        final int flashcards = flashcardAssets.size();
        Debug.v("flashcards: %d", flashcards);
        // Zero cards covers both an empty selection and selected categories that hold no
        // flashcards; both show the same message.
        if (flashcards == 0) {
            view.setEnabled(true);
            final CoordinatorLayout layout = ((BaseActivity) mContext).getCoordinatorLayout();
            if (layout != null) {
                Snackbar.make(layout, R.string.no_categories_selected, Snackbar.LENGTH_LONG).show();
            }
            return;
        }
        // Passes the slider's count to randomizeFlashcards and keeps only the ids of the cards it
        // returns, for the stored quiz.
        final int[] assetIdsArray = Utils.getAssetIdsArray(
                Utils.randomizeFlashcards(mContext, flashcardAssets, mData.numberOfFlashcards));

        final UserQuizAsset userQuizAsset = UserHelper.
                createUserQuiz(mContext, mData.quizName, assetIdsArray, mData.reviewAfterFinish);
        
        // Describes the new quiz for the result: the destination key picks quiz style when review
        // comes after the quiz and question style when it comes after each question.
        final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setId(userQuizAsset.getId());
        navigationItemAsset.setName(userQuizAsset.getQuizName());
        navigationItemAsset.setNavigationDestination(userQuizAsset.isReviewAfterFinish() ?
                "internal_user_quiz_item_quiz_style" :
                "internal_user_quiz_item_questions_style");
        navigationItemAsset.setResourceId(userQuizAsset.getCategoryId());
        // Carries over the dashboard name extra from the item this screen was opened with.
        Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, navigationItemAsset);
        
        // Return customized Bundle...
        final Intent intent = new Intent();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        bundle.putSerializable(KEY_ANALYTICS_PROPERTIES, getAnalyticsProperties());
        intent.putExtra("key_intent_extra", bundle);
        final Activity activity = (Activity) mContext;
        // Replaces any cancelled result stored by setCancelledIntent; the bundle sits under the
        // same "key_intent_extra" key the cancelled result uses.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    public void setData(final ArrayList<CategoryInfo> categoryData) {
        Debug.v();
        
        // Keeps a reference to the caller's list rather than a copy, so the selected and expanded
        // flags are toggled on the caller's CategoryInfo objects.
        mData.categoryData = categoryData;
        notifyDataSetChanged();
    }
    
    public void setSubmitButtonStateCallback(final SubmitButtonStateCallback callback) {
        mSubmitButtonStateCallback = callback;
    }

    /**************************************
     * Private Methods
     **************************************/

    private void bindCategoryViewHolder(@NonNull CategoryViewHolder viewHolder,
                                        @NonNull CategoryInfo categoryInfo) {
        viewHolder.title.setText(categoryInfo.getName());

        // Only free or purchased categories can be selected
        if (categoryInfo.isPurchaseOrderFree(mContext) || categoryInfo.isPurchaseOrderPremiumPurchased()) {
            // Free or purchased categories show their stored selection; any other category appears
            // unchecked and disabled, whatever its selected flag holds.
            viewHolder.checkbox.setChecked(categoryInfo.selected);
            viewHolder.checkbox.setEnabled(true);
        } else {
            viewHolder.checkbox.setChecked(false);
            viewHolder.checkbox.setEnabled(false);
        }
        // Top-level categories (parent id 0) get the secondary color and subcategories the lighter
        // one.
        viewHolder.itemView.setBackgroundResource(isParent(categoryInfo) ?
                R.color.secondary : R.color.primary_10_transparent);
        // 270 degrees marks an expanded row and 90 a collapsed one; the arrow is hidden for
        // categories without subcategories, so only those with subcategories can be expanded from
        // here.
        viewHolder.arrow.setRotation(categoryInfo.expanded ? 270f : 90f);
        viewHolder.arrow.setVisibility(categoryInfo.subcategoryInfos.isEmpty() ? View.GONE : View.VISIBLE);
        // Both tags are set on every bind because holders are recycled, and onClick reads them
        // back.
        viewHolder.arrow.setTag(categoryInfo);
        viewHolder.itemView.setTag(categoryInfo);
    }

    private void bindHeaderViewHolder(@NonNull SectionViewHolder viewHolder,
                                      @NonNull CategoriesSection categoriesSection) {
        viewHolder.section.setText(categoriesSection.title);
    }

    private void expandCollapseCategoryInfoCell(@NonNull CategoryInfo categoryInfo) {
        Debug.v();

        // The data index plus 1 for the header gives the row's adapter position, and its
        // subcategories start one row later; e.g. data index 2 is adapter row 3, so expanding
        // three subcategories inserts rows 4 to 6.
        final int parentPosition = getCategoryInfoPosition(categoryInfo);
        final int arrowPosition = parentPosition + 1;
        final int subcategories = categoryInfo.subcategoryInfos.size();
        // The flag flips before the notify calls, because getItemCount and getCategoryInfoItem
        // read it when the list asks for the new rows.
        categoryInfo.expanded = !categoryInfo.expanded;
        if (categoryInfo.expanded) {
            notifyItemRangeInserted(parentPosition + 2, subcategories);
        } else {
            notifyItemRangeRemoved(parentPosition + 2, subcategories);
        }
        // Rebinds the parent row so its arrow rotation matches the new state.
        notifyItemChanged(arrowPosition);
    }
    
    /**
     * Builds a fresh map from mData on each call, with keys from string resources; the name is
     * null before the first edit, and the ids are written with HashSet.toString, e.g. "[3, 7]", in
     * no set order.
     */
    private HashMap<String, String> getAnalyticsProperties() {
        final HashMap<String, String> analyticsProperties = new HashMap<>();
        analyticsProperties.put(mContext.getString(R.string.property_name_of_quiz),
                mData.quizName);
        analyticsProperties.put(mContext.getString(R.string.property_category_ids_selected),
                getSelectedCategoryIds().toString());
        analyticsProperties.put(mContext.getString(R.string.property_number_of_questions),
                String.valueOf(mData.numberOfFlashcards));
        analyticsProperties.put(mContext.getString(R.string.property_rationale_viewed_after_test_after_question),
                mContext.getString(mData.reviewAfterFinish
                        ? R.string.value_after_test : R.string.value_after_question));
        return analyticsProperties;
    }

    /**
     * Maps a data index (adapter position minus the header) onto the flattened categories and
     * expanded subcategories; with A expanded over two subcategories followed by B, index 2 passes
     * A, finds 1 + 2 > 2 and returns A's subcategory at 2 - 1 = 1, while index 3 is B and index 4
     * returns null.
     */
    private CategoryInfo getCategoryInfoItem(final int position) {
        int currPos = 0;
        for (final CategoryInfo categoryInfo : mData.categoryData) {
            if (currPos == position) {
                return categoryInfo;
            }
            currPos ++;
            if (categoryInfo.expanded) {
                final int subcategories = categoryInfo.subcategoryInfos.size();
                if (currPos + subcategories > position) {
                    return categoryInfo.subcategoryInfos.get(position - currPos);
                } else {
                    currPos += subcategories;
                }
            }
        }
        return null; // Should never happen when expand/collapse works...
    }

    /**
     * Inverse of getCategoryInfoItem, matching by reference and counting subcategories only under
     * expanded parents; an item that isn't found gives 0, the same as the first row.
     */
    private int getCategoryInfoPosition(@NonNull CategoryInfo categoryInfo) {
        int currPos = 0;
        for (final CategoryInfo info : mData.categoryData) {
            if (categoryInfo == info) {
                return currPos;
            }
            currPos ++;
            if (info.expanded) {
                for (final CategoryInfo subInfo : info.subcategoryInfos) {
                    if (categoryInfo == subInfo) {
                        return currPos;
                    }
                    currPos ++;
                }
            }
        }
        return 0;
    }

    /**
     * Looks one level deep: a selected parent whose subcategories are all selected (or which has
     * none) adds only its own id, otherwise only the selected subcategory ids are added; e.g.
     * parent 10 over 11 and 12 gives {10} when all three are selected, {11} when 12 is not, and
     * {11, 12} when only the parent is unselected.
     */
    private HashSet<Integer> getSelectedCategoryIds() {
        final HashSet<Integer> ids = new HashSet<>();
        for (final CategoryInfo info : mData.categoryData) {
            boolean allSubcategoriesSelected = info.selected;
            final HashSet<Integer> subcategoriesSelected = new HashSet<>();
            for (final CategoryInfo subInfo : info.subcategoryInfos) {
                if (subInfo.selected) {
                    subcategoriesSelected.add(subInfo.getId());
                } else {
                    allSubcategoriesSelected = false;
                }
            }
            if (allSubcategoriesSelected) {
                ids.add(info.getId()); // When info.selected and info.subcategoryInfos.selected,
                // add info.id only -- do *not* add info.subcategoryInfos.[id] also !!!
            } else {
                ids.addAll(subcategoriesSelected);
            }
        }
        return ids;
    }

    /**
     * A parent category id of 0 marks a top-level category.
     */
    private boolean isParent(@NonNull CategoryInfo categoryInfo) {
        return categoryInfo.getParentCategoryId() == 0;
    }

    /*
     * Sets a cancelled result that carries the current analytics properties.
     */
    private void setCancelledIntent() {
        // Only stores the result without finishing, and runs after each edit so the stored result
        // matches the current state until createCustomQuiz replaces it with an OK result.
        final Intent intent = new Intent();
        final Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_ANALYTICS_PROPERTIES, getAnalyticsProperties());
        intent.putExtra("key_intent_extra", bundle);
        final Activity activity = (Activity) mContext;
        activity.setResult(Activity.RESULT_CANCELED, intent);
    }

    private void updateCategoryInfoCell(@NonNull CategoryInfo categoryInfo) {
        Debug.v();

        // Locked categories ignore taps entirely: no toggle, no notification and no update of the
        // cancelled result.
        if (categoryInfo.isPurchaseOrderFree(mContext) || categoryInfo.isPurchaseOrderPremiumPurchased()) {
            final int parentPosition = getCategoryInfoPosition(categoryInfo);
            // The data index plus the header row gives the tapped row's own adapter position.
            final int checkboxPosition = parentPosition + 1;
            
            categoryInfo.selected = !categoryInfo.selected;
            // Toggling a parent copies its new state only to selectable subcategories; locked ones
            // keep their flag, and bindCategoryViewHolder shows them unchecked regardless.
            if (isParent(categoryInfo)) {
                int subcategories = categoryInfo.subcategoryInfos.size();
                for (final CategoryInfo info : categoryInfo.subcategoryInfos) {
                    if (info.isPurchaseOrderFree(mContext) || info.isPurchaseOrderPremiumPurchased()) {
                        info.selected = categoryInfo.selected;
                    }
                }
                // Rebinds the rows that follow the parent, sized by the full subcategory count.
                notifyItemRangeChanged(parentPosition + 2, subcategories);
            }
            notifyItemChanged(checkboxPosition);

            if (mSubmitButtonStateCallback != null) {
                // Lets the host refresh its submit button after each selection change.
                mSubmitButtonStateCallback.updateSubmitButtonState();
            }

            setCancelledIntent(); // Returns Bundle on back press after category update...
        }
    }
    
    /**************************************
     * DataHolder
     **************************************/
    
    public static class DataHolder {
        /**
         * Shared by the row listeners and createCustomQuiz, and only the adapter can create it
         * through the private constructor; categoryData starts empty, so the list shows just
         * header and footer before setData, and numberOfFlashcards stays 0 until the slider
         * reports a value.
         */
        ArrayList<CategoryInfo> categoryData = new ArrayList<>();
        String quizName;
        int numberOfFlashcards;
        boolean reviewAfterFinish = true;
        
        private DataHolder() {}
    }
}
