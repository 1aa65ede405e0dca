/*
 * Loads the purchase orders for tiered subscriptions through AssetHelper and logs how many were
 * returned. It takes no input, so it has no loadData and stores no state between loads.
 */
package com.qualadex.android.viewmodel

import android.content.Context

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.PurchaseOrderAsset

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class TieredSubscriptionPurchaseOrderViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO) : BaseViewModel<ArrayList<PurchaseOrderAsset>>(dispatcher) {
    override suspend fun doOperations(context: Context): ArrayList<PurchaseOrderAsset>? {
        val purchaseOrderAssets = AssetHelper.loadPurchaseOrdersForTieredSubscription(context)
        Debug.v("size: %d", purchaseOrderAssets.size)

        return purchaseOrderAssets
    }
}
