/*
 * Loads a single flashcard, using settings that loadData stores before handing off to the base
 * class's onLoadData. doOperations classifies the destination string into three flags through
 * NavigationDestination and, for a user quiz, first resolves the category. It then passes the
 * stored id, category, join flags and destination flags to AssetHelper.loadFlashcard.
 */
package com.qualadex.android.viewmodel

import android.content.Context

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.model.NavigationDestination

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class FlashcardAssetViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO) : BaseViewModel<FlashcardAsset>(dispatcher) {
    private var flashcardId: Int = 0
    private var categoryId: Int = 0
    /**
     * lateinit, so loadData must run before doOperations reads it.
     */
    private lateinit var destination: String
    private var joinState = false
    private var joinAssetTray = false

    override suspend fun doOperations(context: Context): FlashcardAsset? {
        val isUserQuiz = NavigationDestination.isUserQuiz(destination)
        val isCategoryIndifferentFlashcard = NavigationDestination.isCategoryIndifferentDestination(destination)
        val isNoCategoryFlashcard = NavigationDestination.isNoCategoryDestination(destination)
        Debug.v("isUserQuiz: %b; isCategoryIndifferentFlashcard: %b; isNoCategoryFlashcard: %b", isUserQuiz, isCategoryIndifferentFlashcard, isNoCategoryFlashcard)
        if (isUserQuiz) {
            val userQuizAsset = AssetHelper.loadUserQuiz(context.contentResolver, categoryId)
            // For a user quiz the stored categoryId is used to look up the quiz and then replaced
            // by that quiz's category id, or 0 when no quiz is found.
            categoryId = userQuizAsset?.getCategoryId() ?: 0
        }
        return AssetHelper.loadFlashcard(context, flashcardId, categoryId, joinState, joinAssetTray, isCategoryIndifferentFlashcard, isNoCategoryFlashcard)
    }

    fun loadData(context: Context, flashcardId: Int, categoryId: Int, destination: String, joinState: Boolean, joinAssetTray: Boolean) {
        Debug.v("flashcardId: %s, categoryId: %s, joinState: %b, joinAssetTray: %b", flashcardId, categoryId, joinState, joinAssetTray)
        this.flashcardId = flashcardId
        this.categoryId = categoryId
        this.destination = destination
        this.joinState = joinState
        this.joinAssetTray = joinAssetTray

        onLoadData(context)
    }
}
