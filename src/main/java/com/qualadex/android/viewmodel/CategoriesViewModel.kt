/*
 * Gathers flashcard, quiz, streak and unanswered-item counts for a list of categories by querying
 * a content provider, and collects them into one CategoryInfoHolder. The public loadData stores
 * the navigation item, the parent-category flag and the supported destinations, then calls
 * onLoadData. doOperations runs setup, which turns the navigation destination into stat flags and
 * the model URI. It then runs loadCategoryData to fill the category list, and the private loadData
 * to attach subcategories and streaks, sort the list and tally each category. Counts are added
 * into each CategoryInfo, into the holder-wide totals and, when one precedes it in the sorted
 * list, into a ParentCategoryInfo. SQL selections from buildCategoryInfoSelection drive both the
 * state queries in loadStates and the count queries in getCategoryInfo.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import android.net.Uri

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.MediaHelper
import com.qualadex.android.RateLimitHelper
import com.qualadex.android.UiHelper
import com.qualadex.android.model.CategoriesSection
import com.qualadex.android.model.CategoryInfo
import com.qualadex.android.model.CategoryInfoHolder
import com.qualadex.android.model.CategoryStatus
import com.qualadex.android.model.FlashcardState
import com.qualadex.android.model.FlashcardStatus
import com.qualadex.android.model.NavigationDestination
import com.qualadex.android.model.NavigationItemAsset
import com.qualadex.android.model.ParentCategoryInfo
import com.qualadex.android.provider.DatabaseContract.ProductAssociations
import com.qualadex.android.provider.DatabaseContractHelper

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class CategoriesViewModel @JvmOverloads constructor(
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel<CategoryInfoHolder>(dispatcher) {

    companion object {
        /**
         * Key read from navigationItemAsset.extraBundle in loadCategoryData. When the key is
         * absent, Bundle.getInt yields 0.
         */
        const val EXTRA_CATEGORIES_CATEGORY_ID = "extra_categories_category_id"
        /**
         * Maximum number of subcategory ids in one IN(...) selection. A category with 150
         * subcategories is split into groups of 70, 70 and 10, and each group becomes a separate
         * query.
         */
        private const val MAX_MATCH_URI_COUNT = 70

        /**
         * Returns a SQL WHERE clause of the form "categories.id IN(...)". The top-level id comes
         * first, then subcategory ids in list order. With purchasedSelection true, categories that
         * are neither free nor premium-purchased are dropped. Example: top 5 free, sub 7 locked,
         * sub 9 purchased gives "categories.id IN(5,9)" when true and "categories.id IN(5,7,9)"
         * when false. With no ids left, the result is "categories.id IN()".
         */
        @JvmStatic
        fun buildCategoryInfoSelection(
            context: Context,
            topLevelCategoryInfo: CategoryInfo?,
            subcategoryInfos: List<CategoryInfo>?,
            navigationDestination: String,
            purchasedSelection: Boolean
        ): String {
            // Ids keep insertion order and duplicates are not removed.
            val categoryIds = ArrayList<Int>()

            // Add top level category to the selection if necessary.
            if (topLevelCategoryInfo != null) {
                // For a purchased selection, only append free or purchased categories.
                if (!purchasedSelection || topLevelCategoryInfo.isPurchaseOrderFree(context) ||
                    topLevelCategoryInfo.isPurchaseOrderPremiumPurchased) {
                    categoryIds.add(topLevelCategoryInfo.id)
                }
            }

            // Iterate over subcategories to build the selection.
            if (subcategoryInfos != null) {
                for (subcategoryInfo in subcategoryInfos) {
                    // null marks a subcategory excluded from a purchased selection.
                    val subcategoryId = if (purchasedSelection &&
                            !subcategoryInfo.isPurchaseOrderFree(context) &&
                            !subcategoryInfo.isPurchaseOrderPremiumPurchased) {
                        null
                    } else {
                        subcategoryInfo.id
                    }

                    if (subcategoryId != null) {
                        categoryIds.add(subcategoryId)
                    }
                }
            }

            // Build the final selection.
            val stringBuilder = StringBuilder()
            stringBuilder.append("categories").append(".").append("id")
                .append(" IN(")

            // A comma goes between entries but not after the last, so ids [3, 4] produce "3,4".
            for ((index, categoryId) in categoryIds.withIndex()) {
                stringBuilder.append(categoryId)
                if (index != categoryIds.lastIndex) {
                    stringBuilder.append(",")
                }
            }
            stringBuilder.append(")")

            // If it's an attachment then we add an additional filter so that only the categories with
            // supported attachments are selected.
            if (NavigationDestination.isAttachment(navigationDestination)) {
                val querySelection = MediaHelper.getCategoriesSupportedAttachmentsQuerySelection()
                stringBuilder.append(" AND ").append(querySelection)
            }

            return stringBuilder.toString()
        }

        /**
         * Returns the number of rows the provider reports for uri under selection. For the four
         * ProductAssociations URIs it counts distinct ids of the matching table, and for any other
         * URI it counts all rows. It yields 0 when the cursor is null or empty.
         */
        @JvmStatic
        fun getCategoryInfo(context: Context, uri: Uri, selection: String?): Int {
            var query = "*"

            // Determine the count parameter based on the URI.
            when (uri) {
                ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS -> {
                    query = DatabaseContractHelper.formatQueryDistinctParameter("flashcards.id")
                }
                ProductAssociations.CONTENT_URI_TYPE_TOPICS -> {
                    query = DatabaseContractHelper.formatQueryDistinctParameter("topics.id")
                }
                ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS -> {
                    query = DatabaseContractHelper.formatQueryDistinctParameter("attachments.id")
                }
                ProductAssociations.CONTENT_URI_TYPE_LEARNING_MODULES -> {
                    query = DatabaseContractHelper.formatQueryDistinctParameter("learning_modules.id")
                }
            }

            // The single result column is read back by index 0, not by its alias.
            val projection = arrayOf("count($query) AS count")
            val cursor = context.contentResolver.query(uri, projection, selection, null, null)
            var count = 0

            // Fetch record count from cursor.
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0)
            }

            if (cursor != null) {
                cursor.close()
            }

            return count
        }
    }

    /**
     * Stat flags chosen by setup from the navigation destination; loadCategoryData and
     * loadCategoryInfoData branch on them. The code here only sets them to true.
     */
    private var myProgress = false
    private var getQuizStats = false
    private var getFilterStats = false
    private var singleCategory = false

    /**
     * Flashcard states are always read from the flashcard URI. modelUri, which setup may switch to
     * learning modules or attachments, only drives the total counts in getCategoryInfo.
     */
    private val stateUri: Uri = ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS
    private var modelUri: Uri = ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS

    private var includeParentCategory = false
    /**
     * Assigned in setup; reading it before setup runs throws UninitializedPropertyAccessException.
     */
    private lateinit var categoryStatus: CategoryStatus
    private lateinit var flashcardStatus: FlashcardStatus
    /**
     * These two are assigned by the public loadData and are read by setup and loadCategoryData, so
     * loadData must run before any load.
     */
    private lateinit var navigationItemAsset: NavigationItemAsset
    private lateinit var supportedDestinations: Array<out String>

    /**
     * Tallies for one pass of updateFilterStats. red, yellow and green count states with that
     * status, and the saved colour fields count bookmarked states of that colour. correct and
     * incorrect ignore states whose result is null.
     */
    class StatsHolder {
        // Normal.
        var saved = 0
        var red = 0
        var yellow = 0
        var green = 0
        var correct = 0
        var incorrect = 0

        // Filters.
        var savedRed = 0
        var savedYellow = 0
        var savedGreen = 0
    }

//region AsyncLoad
    override suspend fun doOperations(context: Context): CategoryInfoHolder {
        Debug.v()

        val start = System.currentTimeMillis()

        val categoryInfoHolder = setup(context)
        val categoryInfos = categoryInfoHolder.categoryInfoList

        loadCategoryData(context, categoryInfos)

        val stop = System.currentTimeMillis()
        Debug.v("Loading category time: %dms", stop - start)

        // Calls the private overload that takes the holder, not the public one.
        loadData(context, categoryInfoHolder)

        val finish = System.currentTimeMillis()
        Debug.v("Total loading time: %dms", finish - start)

        return categoryInfoHolder
    }
//endregion

    fun loadData(context: Context, navigationItemAsset: NavigationItemAsset, includeParentCategory: Boolean, vararg supportedDestinations: String) {
        this.navigationItemAsset = navigationItemAsset
        this.includeParentCategory = includeParentCategory
        this.supportedDestinations = supportedDestinations
        onLoadData(context)
    }

    /**
     * Maps the destination to flags. For example, "quizzes" enables quiz stats, and "progress" and
     * "progress_grouping" both enable filter stats and myProgress. Unlisted destinations leave
     * every flag false and modelUri on flashcards, so only unanswered counts are computed. Returns
     * an empty holder for loadCategoryData to fill.
     */
    private fun setup(context: Context): CategoryInfoHolder {
        Debug.v()

        val categoryInfoHolder = CategoryInfoHolder()

        flashcardStatus = FlashcardStatus.getInstance(context)
        categoryStatus = CategoryStatus.getInstance(context)

        when (navigationItemAsset.navigationDestination) {
            "flashcards", "terminology",
            "term_categories", "flashcard_categories" -> getFilterStats = true
            "quizzes", "scenario_categories", "quiz_categories" -> getQuizStats = true
            "learning_module_categories" -> modelUri = ProductAssociations.CONTENT_URI_TYPE_LEARNING_MODULES
            "attachment_categories" -> modelUri = ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS
            "progress_grouping" -> {
                getFilterStats = true
                myProgress = true
            }
            "internal_quiz_review" -> {
                getQuizStats = true
                singleCategory = true
            }
            "progress" -> {
                myProgress = true
                getFilterStats = true
            }
        }

        return categoryInfoHolder
    }

    /**
     * Builds the sets of category ids to load. A progress grouping gives one set per grouping
     * item, and a nonzero resourceId gives a single set. Otherwise the resourceIds of the
     * supported destinations' navigation items are combined into one set, and if there are no
     * supported destinations no set is made. The single or parent category is added first, then
     * each set's categories, and the whole list is passed to the rate-limit check.
     */
    private fun loadCategoryData(context: Context, categoryInfos: ArrayList<CategoryInfo>) {
        Debug.v()

        val categoryId = navigationItemAsset.extraBundle.getInt(EXTRA_CATEGORIES_CATEGORY_ID)
        val categoryIdString = categoryId.toString()

        val categoryIds: MutableList<HashSet<Int?>> = ArrayList()

        // Check if it's a progress grouping
        if ("progress_grouping" == navigationItemAsset.navigationDestination) {
            val groupingCategoryTypeItems = AssetHelper.loadGroupingCategoryTypeAssets(context, navigationItemAsset.resourceId)

            for (groupingCategoryTypeItem in groupingCategoryTypeItems) {
                categoryIds.add(hashSetOf(groupingCategoryTypeItem.id))
            }
        } else if (navigationItemAsset.resourceId != 0) {
            categoryIds.add(hashSetOf(navigationItemAsset.resourceId))
        } else if (supportedDestinations.isNotEmpty()) {
            // Here we check for supported navigation destinations and then add supported categories to check the categories for.
            val destinationNavigationItems = AssetHelper.loadNavigationItems(context, *supportedDestinations)
            val supportedCategoryIds = HashSet<Int?>()
            for (navigationItem in destinationNavigationItems) {
                supportedCategoryIds.add(navigationItem.resourceId)
            }
            // The combined set is added even when it is empty.
            supportedCategoryIds.let { categoryIds.add(it) }
        }

        if (singleCategory || includeParentCategory) {
            // The category id from the extra is loaded directly; when includeParentCategory is set
            // it is wrapped as a ParentCategoryInfo, even if singleCategory is also true.
            val category = AssetHelper.loadCategory(context, categoryId, false, getQuizStats || myProgress)
            val categoryInfo = CategoryInfo(category)
            categoryInfos.add(if (includeParentCategory) ParentCategoryInfo(categoryInfo) else categoryInfo)
        }

        for (currentCategoryIds in categoryIds) {
            categoryInfos.addAll(AssetHelper.loadCategories(context, currentCategoryIds, categoryIdString, null, getQuizStats || myProgress, false, false))
        }

        RateLimitHelper.checkRateLimit(context, navigationItemAsset.navigationDestination, categoryInfos)
    }

    /**
     * For each category, this loads its subcategories recursively and sets longestStreak to the
     * maximum of its own and its subcategories' stored streaks. With quiz or progress stats on, a
     * non-null categoryState then overwrites that value. Example: own 3 and subcategories 5 and 2
     * give 5, but a categoryState streak of 4 replaces it with 4. allLongestStreak keeps the
     * largest final value.
     */
    private fun loadData(context: Context, categoryInfoHolder: CategoryInfoHolder) {
        Debug.v()

        val categoryInfos = categoryInfoHolder.categoryInfoList
        var parentCategoryInfo: ParentCategoryInfo? = null

        for (categoryInfo in categoryInfos) {
            Debug.v("Loading category info: %s", categoryInfo)

            categoryInfo.longestStreak = categoryInfo.category_state_longest_streak
            categoryInfo.subcategoryInfos = AssetHelper.loadCategorySubcategoriesRecursive(context, categoryInfo, getQuizStats)

            RateLimitHelper.checkRateLimit(context, navigationItemAsset.navigationDestination, categoryInfo.subcategoryInfos)

            // Need to find longest streak.
            for (subCategoryInfo in categoryInfo.subcategoryInfos) {
                Debug.v("Adding subcategory (id: %d, name: %s)", subCategoryInfo.id, subCategoryInfo.name)

                if (categoryInfo.longestStreak < subCategoryInfo.category_state_longest_streak) {
                    categoryInfo.longestStreak = subCategoryInfo.category_state_longest_streak
                }
            }

            // grab more states
            if (getQuizStats || myProgress) {
                categoryInfo.categoryState?.let { categoryState ->
                    categoryInfo.category_state_status_id = categoryState.categoryStatusId
                    categoryInfo.category_state_longest_streak = categoryState.longestStreak
                    categoryInfo.category_state_number = categoryState.number
                    categoryInfo.longestStreak = categoryState.longestStreak
                }
            }

            // Need All longest streak.
            categoryInfoHolder.allLongestStreak = if (categoryInfoHolder.allLongestStreak < categoryInfo.longestStreak) categoryInfo.longestStreak else categoryInfoHolder.allLongestStreak
        }

        // re-sort array
        UiHelper.sortCategoryInfos(context, categoryInfoHolder.categoryInfoList, includeParentCategory, false)

        // Pull states
        for (categoryInfo in categoryInfoHolder.categoryInfoList) {
            // The parent itself is not tallied. Only categories that come after it in the sorted
            // list add their stats into it.
            if (categoryInfo is ParentCategoryInfo) {
                parentCategoryInfo = categoryInfo
                continue
            }

            // Skip section headings
            if (categoryInfo is CategoriesSection) {
                continue
            }

            loadCategoryInfoData(context, categoryInfoHolder, parentCategoryInfo, categoryInfo)
        }
    }

    /**
     * Tallies one category using two selection lists. The main list covers only free or purchased
     * categories, and the filter list covers all of them. Each list holds one selection for the
     * category itself plus one per chunk of subcategories. State passes fill colour, bookmark and
     * answer counts. Unanswered counts are provider totals minus states with a colour status.
     */
    private fun loadCategoryInfoData(
        context: Context,
        categoryInfoHolder: CategoryInfoHolder,
        parentCategoryInfo: CategoryInfo?,
        categoryInfo: CategoryInfo
    ) {
        val subCategories = categoryInfo.subcategoryInfos
        Debug.v("subcategory (title: %s, size: %d)", categoryInfo.name, subCategories.size)

        // Set Quiz Stats.
        if (getQuizStats) {
            // A category with no subcategories counts as one quiz itself; otherwise each
            // subcategory counts once, with categoryInfo as the top.
            if (subCategories.isEmpty()) {
                setQuizStatsForCategoryInfo(context, categoryInfoHolder, categoryInfo, categoryInfo)
            } else {
                for (subCategoryInfo in subCategories) {
                    setQuizStatsForCategoryInfo(context, categoryInfoHolder, categoryInfo, subCategoryInfo)
                }
            }
        }

        // An empty subcategory list chunks to no groups, leaving only the category's own
        // selection.
        val subCategoryIdGroups = subCategories.chunked(MAX_MATCH_URI_COUNT)

        // loader selections
        val allMainSelection = ArrayList<String>()
        allMainSelection.add(buildCategoryInfoSelection(context, categoryInfo, null, navigationItemAsset.navigationDestination, true))
        for (subCategoryIds in subCategoryIdGroups) {
            allMainSelection.add(buildCategoryInfoSelection(context, null, subCategoryIds, navigationItemAsset.navigationDestination, true))
        }

        val allFilterSelection = ArrayList<String>()
        allFilterSelection.add(buildCategoryInfoSelection(context, categoryInfo, null, navigationItemAsset.navigationDestination, false))
        for (subCategoryIds in subCategoryIdGroups) {
            allFilterSelection.add(buildCategoryInfoSelection(context, null, subCategoryIds, navigationItemAsset.navigationDestination, false))
        }

        // Gather the purchased all unanswered
        // Gather all other filters
        var flashcardsLoadedTotal = 0
        var flashcardsLoadedPurchased = 0

        // Check if we need filter stats
        if (getFilterStats || myProgress || getQuizStats) {
            val statsHolder = StatsHolder()
            val saveStateList = ArrayList<FlashcardState>()
            for (selection in allFilterSelection) {
                saveStateList.addAll(loadStates(context, selection))
            }

            for (state in saveStateList) {
                categoryInfoHolder.allTime += state.timeInSeconds.toLong()
                updateFilterStats(statsHolder, state)
                categoryInfo.time += state.timeInSeconds.toLong()
            }

            // Only red, yellow and green states count as answered. States with any other status
            // stay in the unanswered figure.
            flashcardsLoadedTotal = statsHolder.red + statsHolder.yellow + statsHolder.green
            categoryInfoHolder.allIncorrectTotal += statsHolder.incorrect
            categoryInfoHolder.allCorrectTotal += statsHolder.correct
            categoryInfoHolder.allRedTotal += statsHolder.red
            categoryInfoHolder.allYellowTotal += statsHolder.yellow
            categoryInfoHolder.allGreenTotal += statsHolder.green
            categoryInfoHolder.allSavedTotal += statsHolder.saved
            categoryInfo.incorrect += statsHolder.incorrect
            categoryInfo.correct += statsHolder.correct
            categoryInfo.red += statsHolder.red
            categoryInfo.yellow += statsHolder.yellow
            categoryInfo.green += statsHolder.green
            categoryInfo.saved += statsHolder.saved
            categoryInfo.savedRed += statsHolder.savedRed
            categoryInfo.savedYellow += statsHolder.savedYellow
            categoryInfo.savedGreen += statsHolder.savedGreen

            // Add parent value
            parentCategoryInfo?.also {
                it.incorrect += statsHolder.incorrect
                it.correct += statsHolder.correct
                it.red += statsHolder.red
                it.yellow += statsHolder.yellow
                it.green += statsHolder.green
                it.saved += statsHolder.saved
                it.savedRed += statsHolder.savedRed
                it.savedYellow += statsHolder.savedYellow
                it.savedGreen += statsHolder.savedGreen
            }

            // The second pass repeats the tally under allMainSelection, restricted to free or
            // purchased categories. It runs only for filter-stat destinations.
            if (getFilterStats) {
                val filterStatsHolder = StatsHolder()
                val filterStateList = ArrayList<FlashcardState>()
                for (selection in allMainSelection) {
                    filterStateList.addAll(loadStates(context, selection))
                }

                for (state in filterStateList) {
                    updateFilterStats(filterStatsHolder, state)
                }

                flashcardsLoadedPurchased = filterStatsHolder.red + filterStatsHolder.yellow + filterStatsHolder.green
                categoryInfoHolder.allRedPurchased += filterStatsHolder.red
                categoryInfoHolder.allYellowPurchased += filterStatsHolder.yellow
                categoryInfoHolder.allGreenPurchased += filterStatsHolder.green
                categoryInfoHolder.allSavedPurchased += filterStatsHolder.saved
                categoryInfo.redPurchased += filterStatsHolder.red
                categoryInfo.yellowPurchased += filterStatsHolder.yellow
                categoryInfo.greenPurchased += filterStatsHolder.green
                categoryInfo.savedPurchased += filterStatsHolder.saved

                parentCategoryInfo?.also {
                    it.redPurchased += filterStatsHolder.red
                    it.yellowPurchased += filterStatsHolder.yellow
                    it.greenPurchased += filterStatsHolder.green
                    it.savedPurchased += filterStatsHolder.saved
                }
            }
        }

        // Get total count
        var loadedPurchasedCount = 0
        for (selection in allMainSelection) {
            loadedPurchasedCount += getCategoryInfo(context, modelUri, selection)
        }
        // When the purchased pass did not run, flashcardsLoadedPurchased is 0 and nothing is
        // subtracted. Example: counts of 25 and 15 across selections, with 8 coloured states, give
        // 32.
        loadedPurchasedCount -= flashcardsLoadedPurchased

        var loadedTotalCount = 0
        for (selection in allFilterSelection) {
            loadedTotalCount += getCategoryInfo(context, modelUri, selection)
        }
        // Example: a total of 40 with red 5, yellow 3 and green 2 leaves 30 unanswered.
        loadedTotalCount -= flashcardsLoadedTotal

        categoryInfoHolder.allUnansweredPurchased += loadedPurchasedCount
        categoryInfoHolder.allUnansweredTotal += loadedTotalCount
        categoryInfo.unansweredPurchased += loadedPurchasedCount
        categoryInfo.unansweredTotal += loadedTotalCount

        parentCategoryInfo?.also {
            it.unansweredPurchased += loadedPurchasedCount
            it.unansweredTotal += loadedTotalCount
        }
    }

    /**
     * Runs one state query per selection and builds a FlashcardState from each row. A blank
     * selection or a null cursor gives an empty list.
     */
    private fun loadStates(context: Context, selection: String): ArrayList<FlashcardState> {
        val flashcardStates = ArrayList<FlashcardState>()

        // Ensure selection is non-empty.
        if (selection.isNotBlank()) {
            val cursor = context.contentResolver.query(stateUri, FlashcardState.PROJECTION_BOOKMARKS, selection, null, null)

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    flashcardStates.add(FlashcardState(cursor))
                }

                cursor.close()
            }
        }

        return flashcardStates
    }

    /**
     * Adds one quiz to the holder and to the top category. The free count goes only to the top
     * category, and the completed count only to the holder, when the status id equals
     * categoryStatus.completed.
     */
    private fun setQuizStatsForCategoryInfo(
        context: Context,
        categoryInfoHolder: CategoryInfoHolder,
        topCategoryInfo: CategoryInfo,
        categoryInfo: CategoryInfo
    ) {
        categoryInfoHolder.quizTotal++
        topCategoryInfo.quizTotal++

        if (categoryInfo.isPurchaseOrderFree(context) || categoryInfo.isPurchaseOrderPremiumPurchased) {
            topCategoryInfo.quizFreeTotal++
        }

        val categoryStatusId = categoryInfo.category_state_status_id

        if (categoryStatusId == categoryStatus.completed) {
            categoryInfoHolder.quizCompleted++
        }
    }

    /**
     * Example: a bookmarked yellow state with correct false adds 1 each to saved, yellow,
     * savedYellow and incorrect. A status outside the three colours changes only saved and the
     * answer counts.
     */
    private fun updateFilterStats(statsHolder: StatsHolder, flashcardState: FlashcardState) {
        if (flashcardState.bookmarked) {
            statsHolder.saved++
        }

        val flashcardStatusId = flashcardState.flashcardStatusId
        when (flashcardStatusId) {
            flashcardStatus.red -> {
                statsHolder.red++

                if (flashcardState.bookmarked) {
                    statsHolder.savedRed++
                }
            }
            flashcardStatus.yellow -> {
                statsHolder.yellow++

                if (flashcardState.bookmarked) {
                    statsHolder.savedYellow++
                }
            }

            flashcardStatus.green -> {
                statsHolder.green++

                if (flashcardState.bookmarked) {
                    statsHolder.savedGreen++
                }
            }
        }

        if (flashcardState.correct == true) {
            statsHolder.correct++
        } else if (flashcardState.correct == false) {
            statsHolder.incorrect++
        }
    }
}
