/*
 * Each doWork call loads the question-of-the-day flashcard through AssetHelper and returns it as
 * the result.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.FlashcardAsset;

public class QuestionOfTheDayViewModel extends BaseViewModel<FlashcardAsset> {

    @Override
    public FlashcardAsset doWork(@NonNull Context context) {
        return AssetHelper.loadQuestionOfTheDay(context);
    }
}
