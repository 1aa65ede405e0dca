/*
 * Fetches a server-chosen set of flashcards for the active user and turns them into locally loaded
 * flashcard assets. A JSON config from ApptimizeHelper is parsed into a limit and a variant, and
 * the URL-encoded variant becomes a query parameter on the session request built for the active
 * user's asset. The synchronous and callback loaders both pass the response through one converter.
 * That converter maps each returned flashcard and category id pair to a stored flashcard and drops
 * flipcards. ItemDeliveryFlashcards holds the result plus a completed flag, which
 * waitForQuestionsUIBlockingWithDialog polls while showing a loading dialog for up to 20 seconds.
 */
package com.qualadex.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.dialog.LoadingDialogFragment
import com.qualadex.android.model.Asset
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.network.NetworkClient
import com.qualadex.android.network.Response
import java.net.URLEncoder
import java.util.Random
import java.util.concurrent.Executors
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object ItemDeliveryHelper {

    @JvmStatic
    fun getNumberOfInitialQuestions(context: Context): Int? {
        val itemDeliveryConfig = createConfig(context)
        return itemDeliveryConfig?.limit
    }

    @JvmStatic
    private fun getVariant(context: Context): String {
        val itemDeliveryConfig = createConfig(context)
        val variant = itemDeliveryConfig?.variant
            ?: ""
        return URLEncoder.encode(variant, "UTF-8")
    }

    @Suppress("unused")
    @JvmStatic
    fun isItemDeliveryEnabled(context: Context): Boolean {
        // This checks only that a raw config string exists, not that it parses, so it can return
        // true while getNumberOfInitialQuestions returns null.
        val config = ApptimizeHelper.getItemDeliveryConfig(context)
        Debug.v("config: %s", config)
        val enabled = config != null
        Debug.v("enabled: %b", enabled)
        return enabled
    }

    @JvmStatic
    fun loadItemDeliveryFlashcards(context: Context): ItemDeliveryFlashcards {
        Debug.v()
        val networkClientBuilder = createNetworkClientBuilderForItemDelivery(context)
        // The result comes back directly to the caller; a null response throws at the !!
        // assertion.
        val response = networkClientBuilder.buildAndRunSynchronously()
        return createFlashcardAssetsFromItemDeliveryResponse(context, response!!)
    }

    @JvmStatic
    fun loadItemDeliveryFlashcards(
        context: Context,
        callback: (ItemDeliveryFlashcards) -> Unit
    ) {
        Debug.v()
        val networkClientBuilder = createNetworkClientBuilderForItemDelivery(context)
        // Success and failure both reach the callback through the same converter, so a failed
        // request still produces a completed result with an empty list.
        networkClientBuilder.setCallback( object : NetworkClient.Callback {
            override fun success(response: Response) {
                Debug.v()
                callback(createFlashcardAssetsFromItemDeliveryResponse(context, response))
            }

            override fun failed(response: Response) {
                Debug.v()
                callback(createFlashcardAssetsFromItemDeliveryResponse(context, response))
            }
        })
        networkClientBuilder.buildAndExecute()
    }

    private fun createConfig(context: Context): ItemDeliveryConfig? {
        // Any exception, such as malformed JSON, is caught and reported as no config; Gson also
        // returns null for a null config string.
        return try {
            val configString = ApptimizeHelper.getItemDeliveryConfig(context)
            val gson = Gson()
            gson.fromJson(configString, ItemDeliveryConfig::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private fun createFlashcardAssetsFromItemDeliveryResponse(
        context: Context,
        response: Response
    ): ItemDeliveryFlashcards {
        Debug.v("response: %s", response)
        // The result is marked completed up front, whether or not the response succeeded; an
        // unsuccessful response leaves the list empty.
        val itemDeliveryFlashcards = ItemDeliveryFlashcards(true)
        if (response.successful) {
            val assetFactory = AssetFactory.createAssetsFromResponse(
                ItemDelivery::class.java, response.content
            )
            for (itemDeliveryAsset in assetFactory.assets) {
                val itemDelivery = itemDeliveryAsset as ItemDelivery
                val itemDeliveryFlashcardAsset =
                    AssetHelper.loadFlashcard(
                        context,
                        itemDelivery.flashcard_id,
                        itemDelivery.category_id,
                        false,
                        false,
                        false,
                        false
                    )
                // Cards that cannot be loaded locally, have no question type, or are flipcards
                // (compared ignoring case) are skipped, so the list can be shorter than the
                // server's response.
                if (itemDeliveryFlashcardAsset != null
                    && itemDeliveryFlashcardAsset.questionType != null
                    && !itemDeliveryFlashcardAsset.questionType
                        .equals("Flipcard", true)
                ) {
                    itemDeliveryFlashcards.flashcardAssets.add(itemDeliveryFlashcardAsset)
                }
            }
        }
        Debug.v("itemDeliveryFlashcards.flashcardAssets: %d",
            itemDeliveryFlashcards.flashcardAssets.size)
        return itemDeliveryFlashcards
    }

    private fun createNetworkClientBuilderForItemDelivery(context: Context): NetworkClient.Builder {
        Debug.v()
        val userAssetId = UserHelper.getActiveUser(context)
        val asset = AssetHelper.loadUser(context, userAssetId)
        val variant = getVariant(context)
        val variantPath = if (variant.isNullOrEmpty()) "" else "?variant=$variant"
        return NetworkClient.Builder(context)
            .setMethod(NetworkClient.Method.GET)
            .setUrl("https://api.example/api/v3/flashcard_session" + variantPath)
            .setUserAsset(asset)
    }

    @JvmStatic
    fun waitForQuestionsUIBlockingWithDialog(
        context: Context,
        itemDeliveryFlashcards: ItemDeliveryFlashcards,
        onCompleteRunnable: Runnable
    ) {
        Debug.v()
        // item delivery hasn't complete yet so show a modal until complete and give up after a max period of time
        val uiThreadHandler = Handler(Looper.getMainLooper())
        // Even an already completed result is posted rather than run inline, so onCompleteRunnable
        // runs later on the main thread in both branches.
        if (itemDeliveryFlashcards.completed) {
            uiThreadHandler.post(onCompleteRunnable)
        } else {
            val messages = arrayOf(
                context.getString(R.string.item_delivery_waiting_dialog_title_1),
                context.getString(R.string.item_delivery_waiting_dialog_title_2),
                context.getString(R.string.item_delivery_waiting_dialog_title_3),
                context.getString(R.string.item_delivery_waiting_dialog_title_4),
                context.getString(R.string.item_delivery_waiting_dialog_title_5),
                context.getString(R.string.item_delivery_waiting_dialog_title_6),
                context.getString(R.string.item_delivery_waiting_dialog_title_7),
                context.getString(R.string.item_delivery_waiting_dialog_title_8),
                context.getString(R.string.item_delivery_waiting_dialog_title_9),
                context.getString(R.string.item_delivery_waiting_dialog_title_10)
            )
            // One of the ten titles is picked at random for each wait.
            val message = messages[Random().nextInt(messages.size)]
            val loadingDialog = LoadingDialogFragment.newInstance(message)
            loadingDialog.show(context)
            Executors.newSingleThreadExecutor().execute {
                Debug.v()
                // wait up to 20 seconds, stopping early once item delivery has completed
                var msWaited: Long = 20000
                val increment: Long = 100
                while (msWaited > 0 && !itemDeliveryFlashcards.completed) {
                    Debug.v("item delivery waiting 100ms")
                    msWaited -= increment
                    try {
                        Thread.sleep(increment)
                    } catch (e: InterruptedException) {
                        // ignore
                    }
                }
                loadingDialog.cancel()
                uiThreadHandler.post(onCompleteRunnable)
            }
            // This event is tracked only when the dialog is actually shown, not when the result
            // was already complete.
            val event = context.getString(R.string.event_viewed_item_delivery_loading_modal)
            Analytics.trackEvent(event)
        }
    }

    data class ItemDeliveryConfig(var limit: Int?, var variant: String?)

    /**
     * completed is the only constructor property, so flashcardAssets is left out of the generated
     * equals, hashCode, toString and copy.
     */
    data class ItemDeliveryFlashcards(
        @JvmField var completed: Boolean
    ) {
        @JvmField
        var flashcardAssets = ArrayList<FlashcardAsset>()
    }

    data class ItemDelivery(
        @Expose
        val flashcard_id: Int,
        @Expose
        val category_id: Int
    ) : Asset() {

        constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt())

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(flashcard_id)
            dest.writeInt(category_id)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * It is named CREATOR because Android looks up a Parcelable's creator by that name.
         */
        companion object CREATOR : Parcelable.Creator<ItemDelivery> {
            override fun createFromParcel(parcel: Parcel): ItemDelivery {
                return ItemDelivery(parcel)
            }

            override fun newArray(size: Int): Array<ItemDelivery?> {
                return arrayOfNulls(size)
            }
        }
    }
}
