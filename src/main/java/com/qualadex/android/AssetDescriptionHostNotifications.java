package com.qualadex.android;

import com.qualadex.android.model.AssetDescription;

import java.util.ArrayList;

/**
 * Implemented by the activity that shows asset descriptions; its child fragments reach it through
 * their context.
 */
public interface AssetDescriptionHostNotifications {

    /**
     * @return - All assets the host pages through.
     */
    ArrayList<AssetDescription> getAllAssets();

    /**
     * @return - The asset at the current index.
     */
    AssetDescription getCurrentAsset();

    /**
     * @return - Index of the current asset.
     */
    int getCurrentIndex();

    /**
     * @param index - New index of the current asset.
     */
    void setCurrentIndex(int index);

    /**
     * Save an up/down rating for the current asset.
     *
     * @param selected - True if the tapped rating button was selected before the tap.
     * @param upvote   - True for the up button, false for the down button.
     */
    void saveRating(boolean selected, boolean upvote);

    /**
     * The child has finished (e.g. playback ended).
     */
    void onFinished();

    /**
     * @param orientation - Requested screen orientation (ActivityInfo.SCREEN_ORIENTATION_*).
     */
    void requestOrientation(int orientation);
}
