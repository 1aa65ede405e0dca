/*
 * Marks and detects writes that come from the sync code by a query parameter on the URI, and
 * formats DISTINCT projection columns.
 */
package com.qualadex.android.provider;

import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * Small helpers for building provider URIs and projections.
 */
public final class DatabaseContractHelper {

    /**
     * Query parameter marking a write made by the sync code: the rows come from the server, so
     * they are stored as synced.
     */
    public static final String CALLER_IS_SYNC_ADAPTER = "caller_is_sync_adapter";

    private DatabaseContractHelper() { }

    @NonNull
    public static Uri setUriAsCalledFromSyncAdapter(@NonNull Uri uri) {
        // Appends caller_is_sync_adapter=true to the URI; the existing path and query parameters
        // stay as they were.
        return uri.buildUpon().appendQueryParameter(CALLER_IS_SYNC_ADAPTER, "true").build();
    }

    public static boolean isCalledFromSyncAdapter(@NonNull Uri uri) {
        // Only the exact value "true" counts; a missing parameter or any other value reads as
        // false.
        return "true".equals(uri.getQueryParameter(CALLER_IS_SYNC_ADAPTER));
    }

    /**
     * Prefixes a column with DISTINCT. Used as the first column of a projection (or inside
     * count()), the provider passes it through unchanged.
     */
    @NonNull
    public static String formatQueryDistinctParameter(@NonNull String column) {
        // Example: "topics.id" becomes "DISTINCT topics.id".
        return "DISTINCT " + column;
    }
}
