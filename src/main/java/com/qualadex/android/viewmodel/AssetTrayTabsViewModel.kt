package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.model.GroupingAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model to help manage/load data for Asset Tray Tabs.
 */
class AssetTrayTabsViewModel @JvmOverloads constructor(
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : BaseViewModel<ArrayList<GroupingAsset>>() {
    private var groupingId = 0

    /**
     * Each tab's topics come from a separate query keyed by that tab's id, so a tray with N tabs
     * costs N+1 loads.
     */
    override suspend fun doOperations(context: Context): ArrayList<GroupingAsset>? {
        return AssetHelper
            .loadAssetTrayTabs(context, groupingId)
            .apply {
                forEach { asset ->
                    asset.assets = AssetHelper.loadTopicsForGroupingId(context, asset.id)
                }
            }
    }

    /**
     * Loads/populates asset tray tabs data.
     *
     * @param context The context
     * @param groupingId The grouping ID
     */
    fun loadData(context: Context, groupingId: Int) {
        // Set before launching, because the background load reads this field rather than taking it
        // as an argument.
        this.groupingId = groupingId
        onLoadData(context)
    }
}
