/*
 * Gives the asset description screen one Parcelable view of topics, decks and attachments. Any of
 * them can then be passed between components and read or edited through the same getters and
 * setters.
 */
package com.qualadex.android.model;

import android.os.Parcelable;

/**
 * Describing data of an asset (title, description, difficulty, content source) shown on the asset
 * description screen. Implemented by topics, decks and attachments; the type is one of
 * "Attachment", "Deck", "Topic".
 */
public interface AssetDescription extends Parcelable {

    int getId();

    String getType();

    String getDisplayTitle();

    void setDisplayTitle(String displayTitle);

    String getDisplayDescription();

    void setDisplayDescription(String displayDescription);

    /**
     * @return Creation time in seconds.
     */
    long getCreatedAt();

    /**
     * Takes seconds to match getCreatedAt; a millisecond value stored here would come back a
     * thousand times too large.
     */
    void setCreatedAt(long createdAt);

    int getContentSourceId();

    void setContentSourceId(int contentSourceId);

    int getDisplayAttachmentId();

    void setDisplayAttachmentId(int displayAttachmentId);

    String getDisplayAttachmentUrl();

    void setDisplayAttachmentUrl(String displayAttachmentUrl);

    /**
     * Together with the upper bound this gives the difficulty range; only the lower bound has a
     * text label.
     */
    int getDifficultyLowerBound();

    void setDifficultyLowerBound(int difficultyLowerBound);

    int getDifficultyUpperBound();

    void setDifficultyUpperBound(int difficultyUpperBound);

    String getDifficultyLowerBoundLabel();

    void setDifficultyLowerBoundLabel(String difficultyLowerBoundLabel);

    String getContentSourceName();

    void setContentSourceName(String contentSourceName);

    String getContentSourcePreviewUrl();

    void setContentSourcePreviewUrl(String contentSourcePreviewUrl);

    AssetViewAsset getAssetViewAsset();

    void setAssetViewAsset(AssetViewAsset assetViewAsset);

    ContentSourceAsset getContentSourceAsset();

    void setContentSourceAsset(ContentSourceAsset contentSourceAsset);
}
