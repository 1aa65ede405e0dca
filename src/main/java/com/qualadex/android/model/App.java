package com.qualadex.android.model;

import android.content.ContentResolver;
import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;

/**
 * Process-wide holder for the AppAsset read from the database. It is loaded on first use and kept
 * until destroy is called.
 */
public class App {
    private static AppAsset sInstance;

    /**
     * Destroys singleton instance.
     */
    public static void destroy() {
        // This method is not synchronized. A getInstance running at the same time may still return
        // or assign the old instance.
        Debug.v();
        sInstance = null;
    }

    /**
     * Get the singleton instance.
     *
     * @param context Context
     */
    public static synchronized AppAsset getInstance(@NonNull Context context) {
        Debug.v();
        // A null instance here means nothing has been loaded yet, or destroy was called. The next
        // call then reloads from the database.
        if (sInstance == null) {
            ContentResolver contentResolver = context.getContentResolver();
            // Load this build's app record, falling back to an empty asset
            sInstance = AssetHelper.loadAppAsset(contentResolver, 965029864);
            if (sInstance == null) {
                // If no row is found, the cache holds an empty asset rather than null. Later calls
                // then return that empty asset and do not query again until destroy is called.
                sInstance = new AppAsset();
            }
        }
        return sInstance;
    }
}
