package com.qualadex.android;

/**
 * Implemented by the fragments of the asset description screen; the host notifies them of changes.
 */
public interface AssetDescriptionChildNotifications {

    /**
     * The host is finishing.
     */
    void notifyFinish();

    /**
     * The current index changed.
     */
    void indexUpdated();

    /**
     * The content source of the current asset was loaded.
     */
    void contentSourceUpdated();

    /**
     * The view counts of the current asset were loaded.
     */
    void assetViewsUpdated();

    /**
     * The rating of the current asset changed.
     */
    void ratingUpdated();
}
