package com.qualadex.android.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.Utils;

public interface Taggable {

    /**
     * Returns the type of the entity.
     *
     * @return String containing the entity type.
     */
    String getType();

    /**
     * Returns the title of the entity.
     *
     * @return String containing the asset title.
     */
    String getDisplayTitle();

    /**
     * Returns the all of the tags for the entity.
     *
     * @return Integer array of all of the tags.
     */
    int[] getTagIds();

    /**
     * Sets the tags for the entity.
     *
     * @param ids Tags to set against the entity.
     */
    void setTagIds(int[] ids);

    /**
     * Get the projection that will be used to return all details of an entity.
     *
     * @param context Current context.
     *
     * @return String array containing all of the details for an entity.
     */
    static String[] getProjection(@NonNull Context context) {

        // DISTINCT applies to the whole merged row, not just asset_type. The column lists from the
        // three asset types are appended after these base columns in the order given.
        String[] projectionBase = new String[] {
                "DISTINCT tags_assets.asset_type",
                "tags_assets.asset_title",
        };

        return Utils.mergeStringArrays(
                projectionBase,
                AttachmentAsset.getCardsProjection(context),
                TopicAsset.getCardsProjection(context),
                DeckAsset.getCardsProjection(context)
        );
    }
}
