/*
 * Loads the discussion thread for one flashcard and shapes it into top-level comments with nested
 * replies. loadData stores the flashcard, then hands off to the base class's onLoadData.
 * doOperations fetches the discussions by the flashcard's id and groups them by path in
 * createDiscussionData. The result is wrapped in DiscussionData, which sorts on construction and
 * tracks the chosen sort, expansion and how many comments are shown.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import android.util.SparseArray

import androidx.annotation.StringDef

import com.qualadex.android.Debug
import com.qualadex.android.DiscussionHelper
import com.qualadex.android.model.DiscussionAsset
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.model.ResponseData

import kotlin.annotation.AnnotationRetention

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class DiscussionViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO) : BaseViewModel<DiscussionViewModel.DiscussionData>(dispatcher) {
    /**
     * Set only by loadData; doOperations reads it, so running doOperations before loadData throws
     * for an uninitialised lateinit property.
     */
    private lateinit var flashcardAsset: FlashcardAsset

    override suspend fun doOperations(context: Context): DiscussionData? {
        Debug.v("id: %d, type: %s", flashcardAsset.getId(), "flashcard")
        val responseData = DiscussionHelper.loadAssetDiscussions(context, flashcardAsset.getId(), "flashcard")

        return DiscussionData(createDiscussionData(responseData))
    }

    fun loadData(context: Context, flashcardAsset: FlashcardAsset) {
        this.flashcardAsset = flashcardAsset

        onLoadData(context)
    }

    private fun createDiscussionData(responseData: ResponseData<DiscussionAsset>): ArrayList<DiscussionAsset> {
        Debug.v()
        val discussionAssets = arrayListOf<DiscussionAsset>()
        val discussions = SparseArray<DiscussionAsset>()
        // Oldest first, so a top-level comment is registered before its later replies look it up;
        // a reply met before its top-level comment finds nothing and is dropped.
        responseData.assets.sortBy { it.getCreatedAt() }
        responseData.assets.forEach {
            val id = it.getId()
            var topLevelPathId = 0

            val path = it.getPath()
            val pathIds = path?.split(Regex("\\."))
            if (pathIds != null) {
                try {
                    // The first id of a one- or two-part path names the top-level comment: id 12
                    // with path "12" is top-level, id 57 with "12.57" replies to 12, and
                    // "12.57.80" leaves 0, so the asset is skipped.
                    if (pathIds.count() <= 2) {
                        topLevelPathId = pathIds[0].toInt()
                    }
                } catch (e: Exception) {
                    // unparsable path; stays 0 and is skipped.
                }
            }
            Debug.v("id: %d, topLevelPathId: %d, path: %s", id, topLevelPathId, path)
            if (topLevelPathId != 0) {
                if (id == topLevelPathId) {
                    it.isTopLevel = true
                    it.isExpanded = true
                    discussions.put(id, it)
                } else {
                    discussions[topLevelPathId]?.let { topLevelDiscussion ->
                        topLevelDiscussion.replies.add(it)
                        it.setParentId(topLevelPathId)
                    }
                }
            }
        }

        // SparseArray yields values in ascending key order, so this list is ordered by id until
        // DiscussionData re-sorts it.
        for (i in 0 until discussions.size()) {
            discussionAssets.add(discussions.valueAt(i))
        }

        return discussionAssets
    }

    data class DiscussionData(val discussionAssets: ArrayList<DiscussionAsset>) {
        companion object {
            private const val DEFAULT_COMMENTS_VISIBLE_COUNT = 10

            @JvmStatic
            val sortOptions = listOf(DiscussionData.SortType.MOST_POPULAR, DiscussionData.SortType.MOST_RECENT)
        }

        /**
         * Changing this reorders nothing until sort() is called again.
         */
        @SortType
        var selectedSortType = SortType.MOST_POPULAR
        var isExpanded = true
        /**
         * At most ten top-level comments: 25 comments give 10, 4 give 4, none gives 0.
         */
        var numVisibleComments = DEFAULT_COMMENTS_VISIBLE_COUNT.coerceAtMost(discussionAssets.size)

        init {
            sort()
        }

        /**
         * Counts rows for the first numVisibleComments top-level comments, adding replies only for
         * expanded ones: three shown, the first expanded with 2 replies, gives 3 + 2 = 5.
         */
        fun getVisibleCommentsCount(): Int {
            var count = 0
            repeat(numVisibleComments) {
                val comment = discussionAssets[it]
                count += if (comment.isExpanded) {
                    1 + comment.replies.size // replies
                } else {
                    1
                }
            }

            return count
        }

        fun sort() {
            val sortingComparator = when (selectedSortType) {
                // Highest sort order first; ties go to the newer createdAt.
                DiscussionData.SortType.MOST_POPULAR -> Comparator { p0: DiscussionAsset?, p1: DiscussionAsset? ->
                    val result = p1!!.getSortOrder() compareTo p0!!.getSortOrder();
                    if (result == 0) {
                        return@Comparator p1!!.getCreatedAt() compareTo p0!!.getCreatedAt()
                    }

                    result
                }
                DiscussionData.SortType.MOST_RECENT -> Comparator { p0: DiscussionAsset?, p1: DiscussionAsset? ->
                    p1!!.getCreatedAt() compareTo p0!!.getCreatedAt()
                }
                else -> {
                    // Any other value leaves both lists in their current order.
                    return
                }
            }
            discussionAssets.sortWith(sortingComparator)
            // Replies follow the same ordering as their top-level comments.
            discussionAssets.forEach { it.replies.sortWith(sortingComparator) }
        }

        /**
         * Lint limits SortType values to the two constants below; SOURCE retention keeps the
         * annotation out of compiled classes.
         */
        @StringDef(SortType.MOST_POPULAR, SortType.MOST_RECENT)
        @Retention(AnnotationRetention.SOURCE)
        annotation class SortType {
            companion object {
                const val MOST_POPULAR = "Most Popular"
                const val MOST_RECENT = "Most Recent"
            }
        }
    }
}
