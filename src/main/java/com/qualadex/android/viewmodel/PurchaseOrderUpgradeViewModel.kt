/*
 * Loads purchase orders for the upgrade screen, choosing the query by the type string that
 * loadData stores before handing off to the base class's onLoadData. doOperations logs the count
 * and returns the list.
 */
package com.qualadex.android.viewmodel

import android.content.Context

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.PurchaseOrderAsset

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class PurchaseOrderUpgradeViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO) : BaseViewModel<ArrayList<PurchaseOrderAsset>>() {
    private lateinit var purchaseOrderType: String

    override suspend fun doOperations(context: Context): ArrayList<PurchaseOrderAsset>? {
        // Only these two exact strings are recognised; any other type yields an empty list instead
        // of an error.
        val purchaseOrderAssets: ArrayList<PurchaseOrderAsset> = when (purchaseOrderType) {
            "Tiered Pricing" -> {
                AssetHelper.loadPurchaseOrdersUpgradeScreen(context.contentResolver, "Tiered Pricing")
            }
            "Subscription" -> {
                AssetHelper.loadAllPurchaseOrders(context.contentResolver, "Subscription")
            }
            else -> {
                arrayListOf()
            }
        }
        Debug.v("size: %d", purchaseOrderAssets.size)

        return purchaseOrderAssets
    }

    fun loadData(context: Context, purchaseOrderType: String) {
        this.purchaseOrderType = purchaseOrderType;

        onLoadData(context)
    }
}
