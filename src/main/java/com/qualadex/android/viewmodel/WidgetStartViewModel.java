package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.ItemDeliveryHelper;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.WidgetStartConfig;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Gathers data for {@link FragmentWidgetType#START} type widgets.
 */
public class WidgetStartViewModel extends BaseViewModel<WidgetStartViewModel.Data> {

    /**
     * Config of the start widget; its start_flashcards may be trimmed in place by doWork().
     */
    private WidgetStartConfig mWidgetStartConfig;

    /**
     * Setter for the WidgetStartConfig used by this ViewModel
     * @param widgetStartConfig the WidgetStartConfig to be set
     */
    public void setWidgetStartConfig(@NonNull WidgetStartConfig widgetStartConfig) {
        this.mWidgetStartConfig = widgetStartConfig;
    }

    @Override
    public Data doWork(@NonNull final Context context) {
        Debug.v();

        final Data data = new Data();

        if (mWidgetStartConfig == null) {
            Debug.v(data);
            return data;
        }

        // Counts every flashcard state, not just start questions, so this is only a cheap upper
        // bound used to skip the per-card lookups below.
        data.statesCount = AssetHelper.countAllFlashcardStates(context);

        // start questions are only processed if there are any configured
        if (mWidgetStartConfig.start_flashcards != null
                && mWidgetStartConfig.start_flashcards.length != 0) {

            // with item delivery, take only as many start questions as there are initial questions
            if (ItemDeliveryHelper.isItemDeliveryEnabled(context)) {
                final Integer initialQuestionsCount = ItemDeliveryHelper.getNumberOfInitialQuestions(context);
                if (initialQuestionsCount != null
                        && initialQuestionsCount > 0
                        && mWidgetStartConfig.start_flashcards.length > initialQuestionsCount) {
                    // Replaces the config's array, so the trim persists on this ViewModel and
                    // later calls see the shorter list. Example: 10 start flashcards and 3 initial
                    // questions keep the first 3 in configured order.
                    mWidgetStartConfig.start_flashcards =
                            Arrays.stream(mWidgetStartConfig.start_flashcards)
                                    .limit(initialQuestionsCount)
                                    .toArray(WidgetStartConfig.Flashcard[]::new);
                }
            }

            // load the flashcards for the unanswered start questions, unless all have been answered already
            if (data.statesCount < mWidgetStartConfig.start_flashcards.length) {
                // Configured order is preserved; cards that already have a state or fail to load
                // are skipped, so fewer assets than configured may come back.
                for (final WidgetStartConfig.Flashcard startFlashcard : mWidgetStartConfig.start_flashcards) {
                    if (!AssetHelper.flashcardHasState(context, startFlashcard.flashcard_id, startFlashcard.category_id)) {
                        final FlashcardAsset flashcardAsset = AssetHelper.loadFlashcard(
                                context,
                                null,
                                startFlashcard.flashcard_id,
                                startFlashcard.category_id,
                                false,
                                false);
                        if (flashcardAsset != null) {
                            data.flashcardAssets.add(flashcardAsset);
                        }
                    }
                }
            }
        }

        // if any unanswered start questions have been found, there is no need to load anything else
        // just return start questions here
        if (!data.flashcardAssets.isEmpty()) {
            Debug.v(data);
            return data;
        }

        // Also set when the config has no start flashcards at all.
        data.completedStartFlashcards = true;

        // if there are no more start questions to be loaded, check if there is item delivery
        if (ItemDeliveryHelper.isItemDeliveryEnabled(context)) {
            final ItemDeliveryHelper.ItemDeliveryFlashcards itemDeliveryFlashcards =
                    ItemDeliveryHelper.loadItemDeliveryFlashcards(context);
            // Stays true only if item delivery returned cards; an empty result is cleared again
            // below.
            data.itemDelivery = true;
            data.flashcardAssets.addAll(itemDeliveryFlashcards.flashcardAssets);
        }

        // if there are no more start questions to be loaded and no item delivery
        // (item delivery might be switched off from product var) - load flashcards
        // for start widget configured on dashboard
        if (data.flashcardAssets.isEmpty()) {
            // Item delivery may be enabled yet yield nothing, so the flag is reset to match the
            // dashboard fallback source.
            data.itemDelivery = false;
            data.flashcardAssets.addAll(AssetHelper.loadFlashcardsForStartWidget(
                    context,
                    mWidgetStartConfig.grouping_id,
                    mWidgetStartConfig.start_category_id));
        }

        Debug.v(data);
        return data;
    }

    /**
     * POJO used to simplify Data object returned by doWork().
     */
    public static class Data {
        /**
         * Never null; it is created in the constructor and only ever appended to.
         */
        public ArrayList<FlashcardAsset> flashcardAssets;
        public int statesCount;
        public boolean completedStartFlashcards;
        public boolean itemDelivery;

        public Data() {
            flashcardAssets = new ArrayList<FlashcardAsset>();
        }

        @NonNull
        @Override
        public String toString() {
            return "Data{" +
                    "flashcardAssets.size()=" + flashcardAssets.size() +
                    ", statesCount=" + statesCount +
                    ", completedStartFlashcards=" + completedStartFlashcards +
                    ", itemDelivery=" + itemDelivery +
                    '}';
        }
    }
}
