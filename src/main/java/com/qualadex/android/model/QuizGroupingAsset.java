/*
 * Wraps an existing GroupingAsset as a quiz grouping that also holds a list of flashcard
 * questions. One constructor copies the source grouping's fields, and the other restores the
 * grouping part through the base Parcel constructor. In both cases the question list starts empty
 * and is filled afterwards through setFlashcardAssets.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Grouping of type "Quiz" with its questions (filled by the loader that also sets the state).
 */
public class QuizGroupingAsset extends GroupingAsset {

    /**
     * Starts as an empty list, never null. getFlashcardAssets returns this same list, so callers
     * that add to it change this grouping's questions directly.
     */
    private ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();

    /**
     * Copies the grouping's own and base fields; the questions start empty.
     */
    public QuizGroupingAsset(@NonNull GroupingAsset groupingAsset) {
        setId(groupingAsset.getId());
        setDeleted(groupingAsset.isDeleted());
        setPurchaseOrderFree(groupingAsset.purchase_order_free);
        setPurchaseOrderPremiumPurchased(groupingAsset.isPurchaseOrderPremiumPurchased());
        name = groupingAsset.name;
        grouping_type = groupingAsset.grouping_type;
        completion_time = groupingAsset.completion_time;
        assetAssociationDisplayType = groupingAsset.assetAssociationDisplayType;
        state = groupingAsset.state;
        // Copies the reference, so this grouping and the source share one assets object, and
        // changes made through either are seen by both.
        assets = groupingAsset.assets;
    }

    /**
     * Only the grouping part is parcelled; the questions come back empty.
     */
    public QuizGroupingAsset(@NonNull Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<QuizGroupingAsset> CREATOR = new Parcelable.Creator<QuizGroupingAsset>() {
        @Override
        public QuizGroupingAsset createFromParcel(Parcel in) {
            return new QuizGroupingAsset(in);
        }

        @Override
        public QuizGroupingAsset[] newArray(int size) {
            return new QuizGroupingAsset[size];
        }
    };

    @NonNull
    public ArrayList<FlashcardAsset> getFlashcardAssets() {
        return flashcardAssets;
    }

    /**
     * Keeps the passed list itself rather than a copy, so later changes to that list show through
     * getFlashcardAssets.
     */
    public void setFlashcardAssets(@NonNull ArrayList<FlashcardAsset> flashcardAssets) {
        this.flashcardAssets = flashcardAssets;
    }
}
