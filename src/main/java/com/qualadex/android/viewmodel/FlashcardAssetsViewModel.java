package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.Utils;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * Loads flashcards for a navigation item, either from a quiz grouping review or from the normal
 * resource.
 */
public class FlashcardAssetsViewModel extends BaseViewModel<ArrayList<FlashcardAsset>> {
    private NavigationItemAsset mNavigationItemAsset;

    public void setArguments(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigation item: %s", navigationItemAsset);
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    public ArrayList<FlashcardAsset> doWork(@NonNull Context context) {
        Debug.v();

        // Check if the flashcard assets are for a quiz review; otherwise, default to normal review...
        ArrayList<FlashcardAsset> flashcardAssets;
        // setArguments must have been called first, or this dereferences null.
        if ("internal_quiz_grouping_review".equals(mNavigationItemAsset.getNavigationDestination())) {
            // Load the quiz review flashcard assets...
            flashcardAssets = AssetHelper.loadQuizGroupingFlashcards(context, mNavigationItemAsset.getResourceId());
        } else {
            // Load the normal flashcard assets...
            flashcardAssets = AssetHelper.loadFlashcards(context, mNavigationItemAsset.getResourceId(), true);
        }

        // Load answers for specific question types...
        for (FlashcardAsset flashcardAsset : flashcardAssets) {
            // Only these two question types get their answers loaded here and their prior
            // selections restored.
            if ("Cloze / Dropdown".equals(flashcardAsset.getQuestionType()) || "Highlight".equals(flashcardAsset.getQuestionType())) {
                flashcardAsset.setAnswers(AssetHelper.loadAnswers(context.getContentResolver(), String.valueOf(flashcardAsset.getId())));

                // Restore the answer selection from the flashcard state...
                Utils.restoreAnswerSelectionFromState(flashcardAsset);
            }
        }

        return flashcardAssets;
    }
}
