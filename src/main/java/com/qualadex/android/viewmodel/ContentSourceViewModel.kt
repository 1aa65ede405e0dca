package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.ContentSourceAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model to help manage/load data for a [ContentSourceAsset].
 */
class ContentSourceViewModel @JvmOverloads constructor(
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : BaseViewModel<ContentSourceAsset?>() {
    // Model elements.
    private var contentSourceId = 0

    override suspend fun doOperations(context: Context): ContentSourceAsset? {
        Debug.v("contentSourceId: %d", contentSourceId)

        // Compared by equals against the current value, so reloading an unchanged asset posts
        // nothing unless forced.
        return AssetHelper.loadContentSource(context, contentSourceId).also {
            Debug.v("contentSourceAsset: %s", it)
        }
    }

    /**
     * Loads/updates/sets the [contentSourceId] asset.
     *
     * @param context The current context
     * @param contentSourceId The content source id
     */
    fun loadData(context: Context, contentSourceId: Int) {
        // A later call overwrites this id before an earlier load finishes; only the newest load's
        // result is published.
        this.contentSourceId = contentSourceId
        onLoadData(context)
    }
}
