package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.BookmarkState
import com.qualadex.android.model.FlashcardAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model to help manage/load data for a [BookmarkState].
 */
class BookmarkStateViewModel @JvmOverloads constructor(
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : BaseViewModel<BookmarkState?>(dispatcher) {
    // Model elements.
    private var flashcardId = 0
    private var categoryId = 0
    private var bookmarked: Boolean? = null

    override suspend fun doOperations(context: Context): BookmarkState? {
        // Both branches end in a non-null assertion, so a null result from AssetHelper throws
        // inside the coroutine.
        Debug.v()

        // Get bookmark triplet.
        val flashcardAsset = FlashcardAsset().apply {
            id = flashcardId
        }
        val categoryAsset = AssetHelper.loadCategory(context, categoryId, false, false)

        // Load bookmark state or update bookmark
        return (bookmarked?.let {
            // The stored value is the state before the tap, so it is inverted to toggle; the same
            // category fills all three category slots.
            AssetHelper.updateBookmarkState(context!!, flashcardAsset, categoryAsset, categoryAsset, categoryAsset, !it)
        } ?: run {
            // A null bookmarked flag means read only, with no write.
            AssetHelper.loadBookmarkState(context!!, flashcardAsset, categoryAsset)
        })!!.also {
            Debug.v("bookmarkState: %s", it)
        }
    }

    /**
     * Updates the [BookmarkState] state for the given flashcard id.
     *
     * @param context The current context
     * @param flashcardId The flashcard id
     * @param categoryId The category id
     * @param bookmarked The current bookmark state, or `null` to only load it
     */
    fun loadData(context: Context, flashcardId: Int, categoryId: Int, bookmarked: Boolean?) {
        // All three fields are set before launching, since doOperations reads them later on the
        // background thread.
        this.flashcardId = flashcardId
        this.categoryId = categoryId
        this.bookmarked = bookmarked
        onLoadData(context)
    }
}
