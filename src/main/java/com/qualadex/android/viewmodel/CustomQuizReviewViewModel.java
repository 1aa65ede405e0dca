/*
 * Builds the review screen data for one user quiz. It loads the quiz with its flashcards by the
 * navigation item's id and tallies correct answers and seconds from each card's state. The cards
 * and a single-entry category summary then go into Data. setArguments must run before doWork,
 * since doWork reads the stored item without a null check.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;

import java.util.ArrayList;

public class CustomQuizReviewViewModel extends BaseViewModel<CustomQuizReviewViewModel.Data> {
    /**
     * Result container that starts with an empty card list and holder, so a quiz that fails to
     * load yields an empty Data rather than null.
     */
    public static class Data {
        public ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();
        public CategoryInfoHolder categoryInfoHolder = new CategoryInfoHolder();
    }

    private NavigationItemAsset mNavigationItemAsset;

    public void setArguments(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigation item: %s", navigationItemAsset);
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    public Data doWork(@NonNull Context context) {
        Debug.v();

        Data data = new Data();
        UserQuizAsset userQuizAsset = AssetHelper.loadUserQuizWithFlashcards(context, mNavigationItemAsset.getId(), true);
        // When the quiz is not found, the empty Data built above is returned as is.
        if (userQuizAsset != null) {
            // Calculate correct total and total time...
            int correctTotal = 0;
            int totalTimeSeconds = 0;
            for (FlashcardAsset flashcardAsset : userQuizAsset.getFlashcardAssets()) {
                FlashcardState flashcardState = flashcardAsset.getFlashcardState();
                // Cards with no state add nothing to the correct count or the time, yet they still
                // count as incorrect below, because that total is derived from the list size.
                if (flashcardState != null) {
                    // getCorrect is a nullable Boolean; checking for null first avoids unboxing a
                    // null, and null is treated as not correct.
                    if (flashcardState.getCorrect() != null && flashcardState.getCorrect()) {
                        correctTotal++;
                    }
                    totalTimeSeconds += flashcardState.getTimeInSeconds();
                }
            }

            data.flashcardAssets = userQuizAsset.getFlashcardAssets();

            CategoryState categoryState = AssetHelper.loadCategoryState(context, userQuizAsset.getCategoryId());
            CategoryInfo categoryInfo = new CategoryInfo();
            categoryInfo.setName(mNavigationItemAsset.getName());
            // No stored category state means a longest streak of 0.
            categoryInfo.longestStreak = categoryState != null ? categoryState.getLongestStreak() : 0;
            data.categoryInfoHolder.categoryInfoList.add(categoryInfo);
            data.categoryInfoHolder.allCorrectTotal = correctTotal;
            // Incorrect is every card not counted as correct, unanswered ones included: 10 cards
            // with 7 correct gives 3.
            data.categoryInfoHolder.allIncorrectTotal = (data.flashcardAssets.size() - correctTotal);
            data.categoryInfoHolder.allTime = totalTimeSeconds;
        }
        return data;
    }
}
