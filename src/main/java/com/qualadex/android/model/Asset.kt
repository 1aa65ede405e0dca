/*
 * Base for parcelable assets: every asset compares as equal, and toString renders the asset as
 * JSON with Gson.
 */
package com.qualadex.android.model

import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.qualadex.android.BundleTypeAdapterFactory

/**
 * Base [Asset] definition.
 */
abstract class Asset : Parcelable, Comparable<Asset> {
    /**
     * Returning 0 for every pair leaves a stable sort in its input order.
     */
    override fun compareTo(other: Asset): Int {
        return 0
    }

    override fun toString(): String {
        val gson = GsonBuilder()
            .registerTypeAdapterFactory(BundleTypeAdapterFactory())
            .create()
        return gson.toJson(this)
    }
}
