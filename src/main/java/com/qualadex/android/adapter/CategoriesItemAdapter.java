/*
 * RecyclerView adapter that shows a flat list of category rows and section titles taken from a
 * CategoryInfoHolder, and starts study content when a row is tapped. The navigation item's
 * destination decides three things: how a row is drawn (question counts with a progress bar, quiz
 * status, or plain counts), which names are used for counted items, and what a tap opens. A tap on
 * a category with subcategories opens a nested categories fragment. Otherwise it collects the
 * available category and subcategories and starts flashcards, a quiz, attachments or learning
 * modules; a locked category opens the upgrade screen instead. The rows and the flashcard queries
 * share the filter state, and per-position bar counts persist between binds so that bars animate
 * from their last drawn values.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.fragment.CategoriesFragment;
import com.qualadex.android.fragment.CategoriesHeaderFragment;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.FilterState;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ParentCategoryInfo;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.ui.ProgressMeter;

import java.util.ArrayList;
import java.util.HashMap;

import static com.qualadex.android.model.NavigationDestination.isAttachment;
import static com.qualadex.android.model.NavigationDestination.isFlashcard;
import static com.qualadex.android.model.NavigationDestination.isLearningModule;
import static com.qualadex.android.model.NavigationDestination.isQuiz;
import static com.qualadex.android.model.NavigationDestination.isScenario;
import static com.qualadex.android.model.NavigationDestination.isTerminology;
import static com.qualadex.android.model.NavigationDestination.isUserQuiz;

public class CategoriesItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for strings, asset queries and analytics, and cast to Activity when content is started,
     * so it must be an Activity for any tap that opens content; startFlashcards also casts it to
     * BaseActivity when no cards load.
     */
    Context mContext;

    LayoutInflater mLayoutInflater;

    private final FragmentManager mFragmentManager;

    /**
     * Only the reference is kept, so a change to its state field takes effect the next time rows
     * are bound or content is started.
     */
    FilterState mFilterState;

    /**
     * Filled by setupNames in the constructor and passed to Utils.getStatusText for every row's
     * count text.
     */
    String mNameSingular;
    String mNamePlural;

    /**
     * getItemViewType only ever returns the first two types; TYPE_HEADER is package-visible and
     * has no branch in onCreateViewHolder, so it would get the empty placeholder view.
     */
    private static final int TYPE_CATEGORY_ITEM = 0;
    private static final int TYPE_CATEGORY_SECTION = 1;
    static final int TYPE_HEADER = 2;

    /**
     * Its navigation destination selects the row layout logic, the action a tap starts and the
     * fallback item names; nested screens get a new asset built from this one.
     */
    NavigationItemAsset mNavigationItemAsset;

    /**
     * Adapter positions index straight into categoryInfoList, which holds both CategoryInfo rows
     * and CategoriesSection entries; setCategoryInfo swaps the whole holder.
     */
    CategoryInfoHolder mCategoryInfoHolder = new CategoryInfoHolder();

    /**
     * Last progress meter counts (red, yellow, green) per position, used to animate from the
     * previous state when a progress meter is re-bound.
     */
    private final SparseArray<int[]> mProgressCounts = new SparseArray<>();

    public CategoriesItemAdapter(
            @NonNull Context context,
            @NonNull FragmentManager fragmentManager,
            @NonNull NavigationItemAsset navigationItemAsset,
            FilterState filterState) {
        Debug.v();
        mContext = context;
        mFragmentManager = fragmentManager;
        mLayoutInflater = LayoutInflater.from(context);
        mNavigationItemAsset = navigationItemAsset;
        mFilterState = filterState;
        // Must run after mContext and mNavigationItemAsset are assigned, because its fallback
        // branch reads both.
        setupNames(context, navigationItemAsset.getResourceId());
    }

    @Override
    public int getItemCount() {
        // The count includes section entries and adds no header row, matching hasHeader returning
        // false.
        return mCategoryInfoHolder.categoryInfoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The runtime type of the list entry picks the layout, so section entries must be
        // CategoriesSection instances and bind code can cast on that basis.
        return (mCategoryInfoHolder.categoryInfoList.get(position) instanceof CategoriesSection)
                ? TYPE_CATEGORY_SECTION : TYPE_CATEGORY_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType) {
        switch (viewType) {
            case TYPE_CATEGORY_ITEM:
                View categoryItemView = mLayoutInflater.inflate(R.layout.category_row, parent, false);
                return new CategoryItemHolder(categoryItemView);
            case TYPE_CATEGORY_SECTION:
                View sectionView = mLayoutInflater.inflate(R.layout.category_row_section, parent, false);
                return new CategorySectionHolder(sectionView);
            default:
                // Empty placeholder for unknown view types.
                View view = new View(mContext);
                return new RecyclerView.ViewHolder(view) {
                };
        }

    }

    @Override
    public void onBindViewHolder(
            @NonNull RecyclerView.ViewHolder holder,
            int position) {
        // Both holders built for the known view types implement ViewHolderBinder, so binding is
        // delegated to them and each reads its own position.
        ViewHolderBinder holderBinder = (ViewHolderBinder) holder;
        holderBinder.bind();
    }

    public void setCategoryInfo(CategoryInfoHolder categoryInfoHolder) {
        mCategoryInfoHolder = categoryInfoHolder;
        // Rebinds every row; mProgressCounts is left as is, so a bar at a given position animates
        // from whatever was last drawn at that position, even for the previous data.
        notifyDataSetChanged();
    }

    public boolean hasHeader() {
        // Bind code subtracts one from the adapter position when this is true; here it always
        // subtracts zero.
        return false;
    }

    /**
     * Draws the colors on the progress bars. Input are the parts that should be highlighted and the
     * corresponding colors.
     */
    private void fillBar(
            @NonNull ProgressMeter progressBar,
            int position,
            int total,
            int red,
            int yellow,
            int green) {
        // Restore the previous counts for this position.
        int[] oldCounts = mProgressCounts.get(position);
        // Counts are keyed by position, not by view, so a recycled view starts from the counts
        // last drawn at its new position. Example: position 3 last showed red 2, yellow 1, green 0
        // and now has red 3; the bar jumps to 2/1/0 without animation, then animates to 3/1/0.
        // With no stored entry the bar is cleared first.
        if (null == oldCounts) {
            progressBar.clearProgressBar();
        } else {
            int redOld = oldCounts[0];
            int yellowOld = oldCounts[1];
            int greenOld = oldCounts[2];
            progressBar.updateProgressBar(false, total, redOld, yellowOld, greenOld);
        }
        // Animate to the new data.
        progressBar.updateProgressBar(true, total, red, yellow, green);
        // Saved after drawing so the next bind at this position can start from these values.
        mProgressCounts.put(position, new int[]{red, yellow, green});
    }

    /**
     * Returns a list of categories to start playing from the categoryInfos and its subcategories.
     */
    public ArrayList<CategoryAsset> getCategoriesToStart(@NonNull ArrayList<CategoryInfo> categoryInfos) {
        ArrayList<CategoryAsset> categoryAssets = new ArrayList<>();
        // Only available categories are expanded, and with them their subtrees. Example: free A
        // has free child B and locked child C, which has free child D; the result is A, B, because
        // C is filtered out here and D is never visited. The order is depth first, parent before
        // children.
        for (CategoryInfo categoryInfo : categoryInfos) {
            if (categoryInfo.isPurchaseOrderFree(mContext)
                    || categoryInfo.isPurchaseOrderPremiumPurchased()) {
                categoryAssets.addAll(getCategoriesToStart(categoryInfo));
            }
        }
        return categoryAssets;
    }

    /**
     * Returns the categories to start playing based on the categoryInfo and its subcategories
     */
    private ArrayList<CategoryAsset> getCategoriesToStart(@NonNull CategoryInfo categoryInfo) {
        // When reached from the list overload this test has already passed, so the category is
        // added; from a row tap it is the only availability test for the tapped category itself.
        ArrayList<CategoryAsset> categoryAssets = new ArrayList<>();
        // Add the category itself if it is available.
        if (categoryInfo.isPurchaseOrderFree(mContext)
                || categoryInfo.isPurchaseOrderPremiumPurchased()) {
            categoryAssets.add(categoryInfo);
        }
        // Add the available subcategories.
        categoryAssets.addAll(getCategoriesToStart(categoryInfo.subcategoryInfos));
        return categoryAssets;
    }

    /**
     * Loads all cards for the list of categories.
     * Categories are queried in chunks of at most 70.
     */
    private void loadFlashcards(
            @NonNull ArrayList<CategoryAsset> categoryAssets,
            @NonNull ArrayList<FlashcardAsset> outputFlashcardAssets) {
        Debug.v();
        int categoryAssetsSize = categoryAssets.size();

        // Add cards in chunks
        final int chunkSize = 70;
        // The tail is loaded first, recursively, then the list is cut to its first 70. Example
        // with 150 categories: the call on items 70..149 recurses on 140..149 and loads those,
        // then loads 70..139, and finally this call loads 0..69, so output order is 140..149,
        // 70..139, 0..69.
        if (categoryAssetsSize > chunkSize) {
            // Add end
            loadFlashcards(new ArrayList<>(categoryAssets.subList(chunkSize, categoryAssetsSize)), outputFlashcardAssets);

            // Limit list
            categoryAssets = new ArrayList<>(categoryAssets.subList(0, chunkSize));
            // Update size
            categoryAssetsSize = categoryAssets.size();
        }

        // Builds a selection such as categories.id IN(3,7,9) from the integer ids of at most 70
        // categories.
        StringBuilder categorySelection = new StringBuilder();
        categorySelection.append("categories.id")
                .append(" IN(");
        for (int i = 0; i < categoryAssetsSize; i++) {
            if (i > 0) {
                categorySelection.append(",");
            }
            categorySelection.append(categoryAssets.get(i).getId());
        }
        categorySelection.append(")");
        Debug.v("categorySelection: %s", categorySelection.toString());

        // ALL asks for the unanswered status id with the last argument true; each colour filter
        // asks for its own status id with false; SAVED uses a separate saved-card query. A state
        // not listed adds nothing.
        switch (mFilterState.state) {
            case ALL: {
                ArrayList<FlashcardAsset> cards = AssetHelper.loadFlashcardsForCategoryWithFlashcardStatusId(
                        mContext,
                        categorySelection.toString(),
                        0,
                        FlashcardStatus.getInstance(mContext).unanswered,
                        true);
                outputFlashcardAssets.addAll(cards);
                break;
            }
            case RED: {
                ArrayList<FlashcardAsset> cards = AssetHelper.loadFlashcardsForCategoryWithFlashcardStatusId(
                        mContext,
                        categorySelection.toString(),
                        0,
                        FlashcardStatus.getInstance(mContext).red,
                        false);
                outputFlashcardAssets.addAll(cards);
                break;
            }
            case YELLOW: {
                ArrayList<FlashcardAsset> cards = AssetHelper.loadFlashcardsForCategoryWithFlashcardStatusId(
                        mContext,
                        categorySelection.toString(),
                        0,
                        FlashcardStatus.getInstance(mContext).yellow,
                        false);
                outputFlashcardAssets.addAll(cards);
                break;
            }
            case GREEN: {
                ArrayList<FlashcardAsset> cards = AssetHelper.loadFlashcardsForCategoryWithFlashcardStatusId(
                        mContext,
                        categorySelection.toString(),
                        0,
                        FlashcardStatus.getInstance(mContext).green,
                        false);
                outputFlashcardAssets.addAll(cards);
                break;
            }
            case SAVED: {
                ArrayList<FlashcardAsset> cards = AssetHelper.loadFlashcardsForCategoryWithSavedStatusId(
                        mContext,
                        categorySelection.toString(),
                        0);
                outputFlashcardAssets.addAll(cards);
                break;
            }
        }
    }

    /**
     * Sets the text determining how many questions are in the category by default
     */
    private void setupAsDefault(
            @NonNull CategoryItemHolder holder,
            @NonNull CategoryInfo categoryInfo,
            int position) {
        Debug.v(position);
        // Default rows show no progress bar, only the purchased and total unanswered counts.
        holder.progressBar.setVisibility(View.GONE);

        final CharSequence statusText = Utils.getStatusText(mContext, mNameSingular, mNamePlural, categoryInfo.unansweredPurchased, categoryInfo.unansweredTotal);
        holder.categoryStatus.setText(statusText);
    }

    /**
     * Sets the text determining how many questions are in the category that are either unanswered or in the selected state
     */
    private void setupAsQuestions(
            @NonNull CategoryItemHolder holder,
            @NonNull CategoryInfo categoryInfo,
            int position) {
        Debug.v("state: %s, position: %d, categoryInfo: %s",
                mFilterState.state,
                position,
                categoryInfo);

        // Example with unanswered 10, red 2, yellow 5, green 3 and filter YELLOW: the text uses
        // yellowPurchased against 5, and the bar gets total 20 with only yellow 5 highlighted.
        // Under ALL all three colours are highlighted; under SAVED the saved colour counts are
        // used, still against the full total of 20.
        int totalCount;
        int purchasedCount;
        int red = 0;
        int yellow = 0;
        int green = 0;

        // Update the fields based on the current state
        switch (mFilterState.state) {
            case ALL:
                totalCount = categoryInfo.unansweredTotal;
                purchasedCount = categoryInfo.unansweredPurchased;
                red = categoryInfo.red;
                yellow = categoryInfo.yellow;
                green = categoryInfo.green;
                break;

            case RED:
                totalCount = categoryInfo.red;
                purchasedCount = categoryInfo.redPurchased;
                red = categoryInfo.red;
                break;

            case YELLOW:
                totalCount = categoryInfo.yellow;
                purchasedCount = categoryInfo.yellowPurchased;
                yellow = categoryInfo.yellow;
                break;

            case GREEN:
                totalCount = categoryInfo.green;
                purchasedCount = categoryInfo.greenPurchased;
                green = categoryInfo.green;
                break;

            case SAVED:
                totalCount = categoryInfo.saved;
                purchasedCount = categoryInfo.savedPurchased;
                red = categoryInfo.savedRed;
                yellow = categoryInfo.savedYellow;
                green = categoryInfo.savedGreen;
                break;

            // Any other state uses the unanswered counts for the text, and the bar keeps all
            // colours at zero.
            default:
                totalCount = categoryInfo.unansweredTotal;
                purchasedCount = categoryInfo.unansweredPurchased;
        }

        // Set the status text
        final CharSequence statusText = Utils.getStatusText(mContext, mNameSingular, mNamePlural, purchasedCount, totalCount);
        holder.categoryStatus.setText(statusText);

        // Update the progress bar
        // Passes in the highlighted progress parts as well as the total to be displayed.
        fillBar(
                holder.progressBar,
                position,
                categoryInfo.unansweredTotal + categoryInfo.red + categoryInfo.yellow + categoryInfo.green,
                red,
                yellow,
                green);
    }

    /**
     * Sets the status text and determines whether the quiz text should be updated
     */
    private void setupAsQuiz(
            @NonNull CategoryItemHolder holder,
            @NonNull CategoryInfo categoryInfo,
            int position) {
        Debug.v("position: %d, info: %s",
                position,
                categoryInfo);
        // Quiz rows never show the progress bar.
        holder.progressBar.setVisibility(View.GONE);
        Debug.v("total: %d, available: %d",
                categoryInfo.quizTotal,
                categoryInfo.quizFreeTotal);
        // Update the status text if the subcategories are empty and the total amount of quizzes within that category is one.
        if (categoryInfo.quizTotal == 1
                && categoryInfo.subcategoryInfos.size() == 0) {
            // Update the status text with quiz specific information.
            int quizStatusId = categoryInfo.category_state_status_id;
            // Quiz-specific text is only used for a leaf category holding exactly one quiz;
            // attempts come from the category state number and the question count is the sum of
            // unanswered, red, yellow and green.
            int quizAttempts = categoryInfo.category_state_number;
            int totalQuestions = categoryInfo.unansweredTotal + categoryInfo.red + categoryInfo.yellow + categoryInfo.green;
            int correctAnswers = categoryInfo.correct;
            String statusText = QuizUtils.getQuizStatusText(mContext, quizStatusId, quizAttempts, totalQuestions, correctAnswers, categoryInfo.time);
            holder.categoryStatus.setText(statusText);
        } else { // Update the status text with the default information
            // Otherwise the text compares the free quiz count against the total quiz count.
            int countPurchased = categoryInfo.quizFreeTotal;
            int countTotal = categoryInfo.quizTotal;
            CharSequence statusText = Utils.getStatusText(mContext, mNameSingular, mNamePlural, countPurchased, countTotal);
            holder.categoryStatus.setText(statusText);
        }
    }

    /**
     * Sets the lock icon's visibility
     */
    private void setupCategoryLock(@NonNull CategoryItemHolder holder, @NonNull CategoryInfo categoryInfo) {
        // Same availability test as getCategoriesToStart and the row tap, so a row with a hidden
        // lock is one that can start content.
        if (categoryInfo.isPurchaseOrderFree(mContext)
                || categoryInfo.isPurchaseOrderPremiumPurchased()) {
            holder.lock.setVisibility(View.GONE);
        } else {
            holder.lock.setVisibility(View.VISIBLE);
            // The listener is only set on locked rows; tapping the lock opens the upgrade screen
            // directly, skipping the subcategory and analytics logic of the row tap.
            holder.lock.setOnClickListener(v -> showUpgradeScreen(categoryInfo));
        }
    }

    /**
     * Updates the names of this category type
     */
    private void setupNames(@NonNull Context context, int categoryTypeId) {
        Debug.v();
        // Names from the category type win when both are non-empty; a null type or an empty name
        // falls through to the destination-based defaults below.
        CategoryTypeAsset type = AssetHelper.loadCategoryType(context.getContentResolver(), categoryTypeId);
        // Update both the singular and plural names, if the CategoryTypeAsset is successfully loaded.
        if (type != null) {
            mNameSingular = type.getDisplayNameSingular();
            mNamePlural = type.getDisplayNamePlural();
        }
        // If either display name is empty, set the names based on the navigation item asset's destination type.
        if (TextUtils.isEmpty(mNameSingular) || TextUtils.isEmpty(mNamePlural)) {
            // Example: a quiz, user quiz or scenario destination gets the quiz and quizzes
            // strings; any destination not listed gets item and items.
            final String navigationDestination = mNavigationItemAsset.getNavigationDestination();
            if (isQuiz(navigationDestination) || isUserQuiz(navigationDestination) || isScenario(navigationDestination)) {
                mNameSingular = mContext.getString(R.string.quiz);
                mNamePlural = mContext.getString(R.string.quizzes);
            } else if (isFlashcard(navigationDestination) || isTerminology(navigationDestination)) {
                mNameSingular = mContext.getString(R.string.question);
                mNamePlural = mContext.getString(R.string.questions);
            } else if (isLearningModule(navigationDestination)) {
                mNameSingular = mContext.getString(R.string.learning_module);
                mNamePlural = mContext.getString(R.string.learning_modules);
            } else {
                mNameSingular = mContext.getString(R.string.item);
                mNamePlural = mContext.getString(R.string.items);
            }
        }
        Debug.v("CategoryType NameSingular: %s, NamePlural: %s", mNameSingular, mNamePlural);
    }

    /**
     * Sets up the view's status text and lock based on the navigationItemAsset's destination
     */
    private void setupView(
            @NonNull CategoryItemHolder holder,
            @NonNull CategoryInfo categoryInfo,
            int position) {
        Debug.v();
        // Flashcard and terminology rows get counts and a bar, quiz-like rows get quiz status, and
        // all other destinations, such as attachments and learning modules, get the default text.
        final String navigationDestination = mNavigationItemAsset.getNavigationDestination();
        if (isFlashcard(navigationDestination) || isTerminology(navigationDestination)) {
            setupAsQuestions(holder, categoryInfo, position);
        } else if (isQuiz(navigationDestination) || isUserQuiz(navigationDestination) || isScenario(navigationDestination)) {
            setupAsQuiz(holder, categoryInfo, position);
        } else {
            setupAsDefault(holder, categoryInfo, position);
        }

        // The lock is set for every destination, after the status text.
        setupCategoryLock(holder, categoryInfo);
    }

    /**
     * Shows the member upgrade screen.
     */
    private void showUpgradeScreen(@NonNull CategoryInfo categoryInfo) {
        final Bundle extras = new Bundle();
        final String destination = mNavigationItemAsset.getNavigationDestination();
        // Extra preferred purchase option values are added only for plain practice questions: the
        // config string, the row's full card count (unanswered plus red, yellow and green) and the
        // category name.
        if (NavigationDestination.isPlainPracticeQuestion(destination)) {
            extras.putInt("key_extra_preferred_po_config_res",
                    R.string.preferred_po_via_question_category);
            extras.putInt("key_extra_preferred_po_config_category_item_count",
                    categoryInfo.unansweredTotal + categoryInfo.red + categoryInfo.yellow + categoryInfo.green);
            extras.putString("key_extra_preferred_po_config_category_name",
                    categoryInfo.getName());
        }
        // The category id is passed as a string together with the locked-category source label.
        FragmentFactory.showUpgradeScreen(mContext,
                categoryInfo,
                mContext.getString(R.string.property_upgrade_screen_source_locked_category),
                String.valueOf(categoryInfo.getId()),
                extras);
    }

    /**
     * Starts the content based on the category information and the navigation item asset
     */
    public void startContent(@NonNull ArrayList<CategoryAsset> categories, @NonNull CategoryInfo categoryInfo) {
        Debug.v();

        // Destinations not matched here start nothing.
        String destination = mNavigationItemAsset.getNavigationDestination();
        if (isFlashcard(destination) || isTerminology(destination)) {
            startFlashcards(categories, categoryInfo);
        } else if (isQuiz(destination) || isUserQuiz(destination) || isScenario(destination)) {
            startQuiz(categories);
        } else if (isAttachment(destination)) {
            startAttachments(categories, categoryInfo);
        } else if (isLearningModule(destination)) {
            startLearningModules(categories);
        }
    }

    /**
     * Starts a CategoriesFragment or a CategoriesHeaderFragment based on the navigation asset and item's category info.
     */
    private void startSubcategoryInstance(@NonNull CategoryInfo categoryInfo) {
        Debug.v();

        // Stays null when the destination matches none of the branches below.
        CategoriesFragment fragment = null;

        final String destination = mNavigationItemAsset.getNavigationDestination();
        Debug.v(destination);

        // Copy the navigation item asset bundle.
        final NavigationItemAsset navigationItemAsset = new NavigationItemAsset(mContext, mNavigationItemAsset);

        // Add the category ID to search for subcategories with.
        Bundle bundle = navigationItemAsset.getExtraBundle();
        // The id is written into the extra bundle of the new asset, not the adapter's own,
        // together with the category name, so the nested screen lists the subcategories of this
        // category.
        bundle.putInt("extra_categories_category_id", categoryInfo.getId());
        navigationItemAsset.setName(categoryInfo.getName());

        // Question and quiz destinations get the header fragment, which also receives the current
        // filter state; attachments and learning modules get the plain fragment, differing only in
        // the final boolean.
        if (isFlashcard(destination)
                || isTerminology(destination)
                || isQuiz(destination)
                || isUserQuiz(destination)
                || isScenario(destination)) {
            fragment = CategoriesHeaderFragment.newInstance(
                    navigationItemAsset,
                    mFilterState,
                    categoryInfo.getName(),
                    false
            );
        } else if (isAttachment(destination)) {
            fragment = CategoriesFragment.newInstance(
                    navigationItemAsset,
                    categoryInfo.getName(),
                    false
            );
        } else if (isLearningModule(destination)) {
            fragment = CategoriesFragment.newInstance(
                    navigationItemAsset,
                    categoryInfo.getName(),
                    true
            );
        }

        FragmentFactory.commitFragment(mFragmentManager, fragment);
    }

    /**
     * Opens the attachments of the given categories.
     */
    private void startAttachments(@NonNull ArrayList<CategoryAsset> categoryAssets, @NonNull CategoryInfo categoryInfo) {
        Debug.v();
        // Builds a fresh attachments destination carrying the ids of every category collected for
        // the tap, named after the tapped category.
        final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setName(categoryInfo.getName());
        navigationItemAsset.setNavigationDestination("attachments");
        final int categoryIdsSize = categoryAssets.size();
        int[] categoryIds = new int[categoryIdsSize];
        for (int i = 0; i < categoryIdsSize; i++) {
            categoryIds[i] = categoryAssets.get(i).getId();
        }
        Bundle bundle = navigationItemAsset.getExtraBundle();
        bundle.putIntArray("extra_attachments_category_ids", categoryIds);
        FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
    }

    /**
     * Starts a Learning module fragment based on the NavigationItemAsset and list of CategoryAssets
     */
    private void startLearningModules(@NonNull ArrayList<CategoryAsset> categoryAssets) {
        Debug.v();

        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();

        // One category with exactly one learning module opens that module directly. Example: one
        // category with three modules, or two categories, falls through to the list destination
        // with all category ids.
        if (categoryAssets.size() == 1) {
            // Single selection.
            // Open the learning module directly if exactly one matches the selected category.
            int selectedCategoryId = categoryAssets.get(0).getId();
            ArrayList<LearningModuleAsset> learningModuleAssets = AssetHelper.loadLearningModuleAssets(
                    mContext, 0, new int[]{selectedCategoryId});
            if (learningModuleAssets.size() == 1) {
                // One to one.
                navigationItemAsset.setNavigationDestination("learning_module");
                navigationItemAsset.setResourceId(learningModuleAssets.get(0).getId());
                FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
                return;
            }
        }
        // One to many or many to one.
        int categoryIdsSize = categoryAssets.size();
        // Ids are copied in list order into the array stored under the learning modules category
        // ids key.
        int[] categoryIds = new int[categoryIdsSize];
        for (int i = 0; i < categoryIdsSize; i++) {
            categoryIds[i] = categoryAssets.get(i).getId();
        }
        navigationItemAsset.setNavigationDestination("learning_modules");
        Bundle bundle = navigationItemAsset.getExtraBundle();
        bundle.putIntArray("extra_learning_modules_category_ids", categoryIds);
        FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
    }

    /**
     * Starts the study cards of the given categories.
     */
    private void startFlashcards(@NonNull ArrayList<CategoryAsset> categories, @NonNull CategoryInfo categoryInfo) {
        Debug.v("filter: %s, categories: %s, categoryInfo: %s", mFilterState.state, categories.size(), categoryInfo);

        // If the categories ArrayList is empty, that means there are no categories to start.
        if (categories.size() == 0) {
            // Nothing is shown for an empty selection; this happens when the tapped category is
            // locked in the list overload path and none of its subtree is collected.
            Debug.v("No categories selected");
            return;
        }

        ArrayList<FlashcardAsset> flashcards = new ArrayList<>();

        // Holds the status id the progress meter treats as the base: unanswered for ALL and SAVED,
        // and the filter's own colour status for RED, YELLOW and GREEN.
        int dontKnow = FlashcardStatus.getInstance(mContext).unanswered;
        int knowCount = 0;
        int somewhatKnowCount = 0;
        int dontKnowCount = 0;
        boolean includeUnknown = false;

        // Only the counts belonging to the filter are set; for example RED sets just
        // dontKnowCount, leaving the others at zero. includeUnknown is true only for ALL.
        switch (mFilterState.state) {
            case ALL: {
                knowCount = categoryInfo.green;
                somewhatKnowCount = categoryInfo.yellow;
                dontKnowCount = categoryInfo.red;
                includeUnknown = true;
                break;
            }
            case RED: {
                dontKnow = FlashcardStatus.getInstance(mContext).red;
                dontKnowCount = categoryInfo.red;
                break;
            }
            case YELLOW: {
                dontKnow = FlashcardStatus.getInstance(mContext).yellow;
                somewhatKnowCount = categoryInfo.yellow;
                break;
            }
            case GREEN: {
                dontKnow = FlashcardStatus.getInstance(mContext).green;
                knowCount = categoryInfo.green;
                break;
            }
            case SAVED: {
                knowCount = categoryInfo.savedGreen;
                somewhatKnowCount = categoryInfo.savedYellow;
                dontKnowCount = categoryInfo.savedRed;
                break;
            }
        }

        // Load all the flashcards for the given categories
        loadFlashcards(categories, flashcards);

        // If the length of the list of flashcards is greater than 0, then randomize it and start the fragment
        // after updating the progress bar.
        if (flashcards.size() > 0) {
            // Randomize cards.
            flashcards = Utils.randomizeFlashcards(mContext, flashcards);

            // The meter total is the number of cards actually loaded, which may differ from the
            // sum of the category counts set above.
            final int totalCardCount = flashcards.size();
            final ProgressMeterData progressMeterData = new ProgressMeterData(
                    mContext,
                    totalCardCount,
                    knowCount,
                    somewhatKnowCount,
                    dontKnowCount,
                    includeUnknown,
                    dontKnow);
            Debug.v("cards: %d, progressMeterData: %s", totalCardCount, progressMeterData);

            Debug.v("Starting viewpager");
            FragmentFactory.setFragment((Activity) mContext, mNavigationItemAsset, flashcards, progressMeterData);
        }
        // Else if no flashcards were loaded, then tell the user that they
        // have to select a category that they know, somewhat know, or don't know yet
        else {
            // Requires the context to be a BaseActivity; without a coordinator layout the empty
            // result is silent.
            CoordinatorLayout coordinatorLayout = ((BaseActivity) mContext).getCoordinatorLayout();
            if (coordinatorLayout != null) {
                // If the coordinator layout isn't null, then show a snackbar saying that a category should
                // be selected first
                Snackbar.make(coordinatorLayout, mContext.getString(R.string.must_select_category_know_somewhatknow_dontknow), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void startQuiz(@NonNull ArrayList<CategoryAsset> categories) {
        Debug.v();
        // Only a single-category selection starts a quiz, using that category's id as the resource
        // id and keeping the current destination and dashboard name extra; a longer list leaves
        // this method without effect.
        if (categories.size() == 1) {
            CategoryAsset category = categories.get(0);
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setNavigationDestination(mNavigationItemAsset.getNavigationDestination());
            navigationItemAsset.setName(category.getName());
            navigationItemAsset.setResourceId(category.getId());
            Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, navigationItemAsset);
            QuizUtils.checkForQuizStart(mContext, navigationItemAsset, category.getId());
        }
    }

    /**
     * Starts tracking a category by sending the event, property category name,and property category id.
     */
    private void trackViewedCategoryEvent(@NonNull CategoryInfo categoryInfo) {
        // Zero marks no event; only flashcard and terminology destinations map to an event
        // resource, and resource ids are positive, hence the check below.
        int analyticsEventName = 0;
        final String navigationDestination = mNavigationItemAsset.getNavigationDestination();
        if (isFlashcard(navigationDestination)) {
            analyticsEventName = R.string.event_viewed_question_category;
        } else if (isTerminology(navigationDestination)) {
            analyticsEventName = R.string.event_viewed_terminology_category;
        }
        // If a valid analytics event is found, then track it by sending the category name and category ID.
        if (analyticsEventName > 0) {
            // Create the analytics properties.
            HashMap<String, String> properties = new HashMap<>();
            properties.put(mContext.getString(R.string.property_category_id), String.valueOf(categoryInfo.getId()));
            properties.put(mContext.getString(R.string.property_category_name), String.valueOf(categoryInfo.getName()));

            // Track the analytics event.
            Analytics.trackEvent(mContext.getString(analyticsEventName), properties);
        }
    }

    /**
     * CategoryHolder child class for holding the category item view information
     */
    public class CategoryItemHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

        /**
         * Views looked up once per holder and reused by every bind.
         */
        TextView categoryTitle;
        TextView categoryStatus;
        ImageView lock;
        ProgressMeter progressBar;

        public CategoryItemHolder(View itemView) {
            super(itemView);

            categoryTitle = itemView.findViewById(R.id.category);
            categoryStatus = itemView.findViewById(R.id.status);
            lock = itemView.findViewById(R.id.btn_lock);
            progressBar = itemView.findViewById(R.id.bar);
        }

        @Override
        public void bind() {
            // Set text.
            final int position = getBindingAdapterPosition() - (hasHeader() ? 1 : 0);
            // The position is read at bind time and shifted for a header row, which is never
            // present here, so it indexes categoryInfoList directly.
            CategoryInfo categoryInfo = mCategoryInfoHolder.categoryInfoList.get(position);
            StringBuilder titleBuilder = new StringBuilder();
            // A ParentCategoryInfo row is titled with the all string and a space before the
            // category name, marking it as the row for the whole parent.
            String titlePrefix = (categoryInfo instanceof ParentCategoryInfo) ?
                    mContext.getString(R.string.all) + " " : "";
            String title = titleBuilder.append(titlePrefix)
                    .append(categoryInfo.getName())
                    .toString();
            Debug.v("title: %s", title);

            // Update the setup based on the current category info and position
            setupView(this, categoryInfo, position);

            // The same title is used as the row's and the title view's content description for
            // accessibility.
            itemView.setContentDescription(title);
            categoryTitle.setText(title);
            categoryTitle.setContentDescription(title);

            // Setup listeners.
            itemView.setOnClickListener((v) -> {
                Debug.v();
                // A normal category with subcategories drills down; a parent row or a leaf starts
                // content if available, otherwise opens the upgrade screen. The lambda uses the
                // categoryInfo captured when this holder was bound.
                if (!(categoryInfo instanceof ParentCategoryInfo)
                        && categoryInfo.subcategoryInfos.size() != 0) {
                    startSubcategoryInstance(categoryInfo);
                } else if (categoryInfo.isPurchaseOrderFree(mContext) ||
                        categoryInfo.isPurchaseOrderPremiumPurchased()) {
                    // Starts the content of this category and its available subcategories.
                    ArrayList<CategoryAsset> categoryAssets = CategoriesItemAdapter.this.getCategoriesToStart(categoryInfo);
                    startContent(categoryAssets, categoryInfo);
                } else {
                    showUpgradeScreen(categoryInfo);
                }
                // Analytics is tracked after every branch, including drill-down and upgrade.
                trackViewedCategoryEvent(categoryInfo);
            });
        }
    }

    /**
     * CategoryHolder child class for holding the category section view information.
     */
    public class CategorySectionHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

        TextView sectionName;

        public CategorySectionHolder(View itemView) {
            super(itemView);
            // We don't want touch action to animate on this one!
            itemView.setEnabled(false);
            sectionName = itemView.findViewById(R.id.section);
        }

        @Override
        public void bind() {
            // Same position rule as category rows; the cast relies on getItemViewType having
            // chosen this holder only for CategoriesSection entries.
            int position = getBindingAdapterPosition() - (hasHeader() ? 1 : 0);
            final String sectionTitle = ((CategoriesSection) mCategoryInfoHolder.categoryInfoList.get(position)).title;

            itemView.setContentDescription(sectionTitle);
            sectionName.setText(sectionTitle);
            sectionName.setContentDescription(sectionTitle);
        }
    }
}
