/*
 * Loads a map of question-answered counts through the content resolver, passing null as the second
 * argument, and returns it unchanged.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;

import java.util.HashMap;

public class UserMetricsViewModel extends BaseViewModel<HashMap<String, Integer>> {

    @Override
    public HashMap<String, Integer> doWork(@NonNull Context context) {
        // Load user stats for all questions.
        return AssetHelper.loadQuestionsAnsweredCounts(context.getContentResolver(), null);
    }

}
