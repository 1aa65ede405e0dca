/*
 * Turns taps into up/down or five-star ratings and stores each as a RatingState for the active
 * user. Each rating is also set on the item for display and reported as an analytics event with
 * the item and category. getNewUpDownRating computes the new value from the tapped button,
 * saveUpDownRating or saveFiveStarRating store and report it, and updateUpDownRatingUI shows it on
 * the two buttons.
 */
package com.qualadex.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.Rateable;
import com.qualadex.android.model.RatingState;

import java.util.HashMap;

/**
 * Up/down and five-star ratings of rateable items. An up/down rating is 1 (up), -1 (down) or null
 * (no vote).
 */
public class RatingHelper {

    private static final int RATING_UP = 1;
    private static final int RATING_DOWN = -1;

    /**
     * @param selected - True if the tapped button was selected before the tap.
     * @param upvote   - True for the up button, false for the down button.
     * @return - The new rating: tapping the selected button removes the vote.
     */
    @Nullable
    public static Integer getNewUpDownRating(boolean selected, boolean upvote) {
        // Example: with down selected, tapping up passes selected false and gives 1, while tapping
        // down again passes selected true and gives null.
        if (selected) {
            return null;
        }
        return upvote ? RATING_UP : RATING_DOWN;
    }

    /**
     * Stores the up/down rating of the item for the active user and reports it.
     */
    public static void saveUpDownRating(@NonNull Context context, @NonNull Rateable rateable, @Nullable Integer rating, boolean upvote,
                                        int categoryId, @Nullable String categoryName) {
        saveRating(context, rateable, Rateable.RatingType.UPDOWN, rating);

        // Discussion comments and other items get separate event names, and removing a vote has
        // its own event, so there are four possible events.
        boolean discussion = Rateable.Type.DISCUSSION.equals(rateable.getRateableType());
        int event;
        if (rating == null) {
            event = discussion ? R.string.event_removed_discussion_rating : R.string.event_removed_asset_rating;
        } else {
            event = discussion ? R.string.event_rated_discussion_comment : R.string.event_rated_asset;
        }
        HashMap<String, String> properties = getProperties(context, rateable, categoryId, categoryName);
        // The value records the tapped button even when the vote is removed, telling which vote
        // was taken back.
        properties.put(context.getString(R.string.property_value), context.getString(upvote ? R.string.value_upvote : R.string.value_downvote));
        Analytics.trackEvent(context.getString(event), properties);
    }

    /**
     * Stores the five-star rating of the flashcard's explanation for the active user and reports it.
     */
    public static void saveFiveStarRating(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset, int rating, int categoryId,
                                          @Nullable String categoryName) {
        saveRating(context, flashcardAsset, Rateable.RatingType.FIVESTAR, rating);

        HashMap<String, String> properties = getProperties(context, flashcardAsset, categoryId, categoryName);
        properties.put(context.getString(R.string.property_value), String.valueOf(rating));
        Analytics.trackEvent(context.getString(R.string.event_rated_asset), properties);
    }

    /**
     * Selects the button of the current vote, or neither.
     */
    public static void updateUpDownRatingUI(@NonNull View upvote, @NonNull View downvote, @Nullable Integer rating) {
        // The null check comes first because comparing a null Integer with an int would unbox it
        // and throw.
        upvote.setSelected(rating != null && rating == RATING_UP);
        downvote.setSelected(rating != null && rating == RATING_DOWN);
    }

    private static void saveRating(@NonNull Context context, @NonNull Rateable rateable, @NonNull String ratingType, @Nullable Integer rating) {
        RatingState ratingState = new RatingState(rateable.getId(), rateable.getRateableType(), ratingType);
        ratingState.setRating(rating);
        ratingState.setMobileCreatedAt(System.currentTimeMillis());
        AssetHelper.saveState(context, ratingState);
        // The item keeps its rating in memory for the UI.
        rateable.setRatingState(ratingState);
    }

    @NonNull
    private static HashMap<String, String> getProperties(@NonNull Context context, @NonNull Rateable rateable, int categoryId,
                                                         @Nullable String categoryName) {
        HashMap<String, String> properties = new HashMap<>();
        // Discussions are reported by discussion id only; other items by asset id and their
        // rateable type.
        if (Rateable.Type.DISCUSSION.equals(rateable.getRateableType())) {
            properties.put(context.getString(R.string.property_discussion_id), String.valueOf(rateable.getId()));
        } else {
            properties.put(context.getString(R.string.property_asset_id), String.valueOf(rateable.getId()));
            properties.put(context.getString(R.string.property_asset_type), rateable.getRateableType());
        }
        // The category id is sent only when positive and the name only when not empty, so callers
        // without a category can pass 0 and null.
        if (categoryId > 0) {
            properties.put(context.getString(R.string.property_category_id), String.valueOf(categoryId));
        }
        if (!TextUtils.isEmpty(categoryName)) {
            properties.put(context.getString(R.string.property_category_name), categoryName);
        }
        return properties;
    }
}
