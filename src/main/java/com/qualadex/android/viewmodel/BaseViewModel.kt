package com.qualadex.android.viewmodel

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The [BaseViewModel] can be extended to help manage/load data.
 */
@Suppress("UNCHECKED_CAST")
abstract class BaseViewModel<T> @JvmOverloads constructor(
    open val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {
    // Ticks for each load so we can manage canceled loads.
    private var currentLoadId = 0

    // Our data.
    val data = MutableLiveData<T?>()

    /**
     * If you need to perform operations on a background thread, implement this (suspension) overload and
     * [loadData] will launch into it when [doWork] returns `null`.
     *
     * @param context The context
     * @return The data
     */
    open suspend fun doOperations(context: Context): T? {
        // Returning null here means a subclass that overrides neither method always publishes
        // null.
        return null
    }

    /**
     * Implement the logic for loading data specific to your model type. This may return `null` if you need
     * to use [doOperations] (suspension function for background threads).
     *
     * At this point, your code is executing from a background thread.
     *
     * @param context The application context.
     * @return The data to load.
     */
    @Deprecated("Kotlin subclasses override doOperations()")
    open fun doWork(context: Context): T? {
        // A non-null result here means doOperations is never called for that load.
        return null
    }

    /**
     * Performs/loads data on a background thread and will update [data], notifying all
     * listeners.
     */
    fun onLoadData(context: Context, forceUpdate: Boolean = false) {
        // Increment the id so we can determine whether this load has been canceled.
        val loadId = ++currentLoadId

        // load data in the background
        viewModelScope.launch(dispatcher) {
            // try the blocking load first, then fall back to the suspending one
            val data = this@BaseViewModel.doWork(context) ?: this@BaseViewModel.doOperations(context)

            // make sure this load hasn't been canceled
            if (loadId == currentLoadId) {
                // now send notification
                if (forceUpdate || (data != this@BaseViewModel.data.value)) {
                    // postValue is used because this runs on the dispatcher thread, and only the
                    // latest posted value is guaranteed to reach observers.
                    this@BaseViewModel.data.postValue(data)
                }
            }
        }
    }

    /**
     * Cancels any data updates/processing.
     */
    fun stopLoad() {
        // advance this id so no other data will be inserted
        currentLoadId++
    }

    /**
     * Loads/populates [data] from background thread, notifying all listeners.
     *
     * @param context The application context.
     */
    @JvmOverloads
    fun loadData(context: Context, forceUpdate: Boolean = false) {
        // Loads started earlier are not cancelled; they still run, but their results are dropped
        // because the load id has moved on.
        onLoadData(context, forceUpdate)
    }

    /**
     * Loads/populates [data] - for testing.
     *
     * @param context The application context.
     */
    @Deprecated(message = "Use BaseViewModelTest#dispatcher with MockK for tests")
    @VisibleForTesting
    fun loadDataForTest(context: Context): T? {
        // Only the blocking path runs here, so subclasses that only override doOperations return
        // null.
        return doWork(context)
    }
}
