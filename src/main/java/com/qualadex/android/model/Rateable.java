package com.qualadex.android.model;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Interface for anything that can be rated.
 */
public interface Rateable {
    /**
     * Values are checked at source level only and are kept as plain strings at runtime. They also
     * serve as rateable_type in RatingState.
     */
    @StringDef({
            Type.ATTACHMENT,
            Type.DISCUSSION,
            Type.FLASHCARD_EXPLANATION,
            Type.TOPIC,
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface Type {
        String ATTACHMENT = "Attachment";
        String DISCUSSION = "Discussion";
        String FLASHCARD_EXPLANATION = "FlashcardExplanation";
        String TOPIC = "Topic";
    }

    /**
     * Identifies the rating scale. A RatingState stores this value in rating_type.
     */
    @StringDef({
            RatingType.FIVESTAR,
            RatingType.UPDOWN,
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface RatingType {
        String FIVESTAR = "fivestar";
        String UPDOWN = "updown";
    }

    /**
     * Get the item's ID.
     *
     * @return Item's ID.
     */
    int getId();

    /**
     * Get the type of thing that can be rated.
     *
     * @return {@link Type}.
     */
    String getRateableType();

    /**
     * Get the current rating state of this item.
     *
     * @return {@link RatingState}.
     */
    @NonNull RatingState getRatingState();

    /**
     * Set the new rating for this item.
     *
     * @param state {@link RatingState}.
     */
    void setRatingState(@NonNull RatingState state);
}
