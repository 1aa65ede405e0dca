/*
 * Each doWork call loads string-keyed answered-question counts through AssetHelper from the
 * content resolver, passing null as the second argument.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;

import java.util.HashMap;

public class QuestionAnsweredCountsViewModel extends BaseViewModel<HashMap<String, Integer>> {

    @Override
    public HashMap<String, Integer> doWork(@NonNull Context context) {
        return AssetHelper.loadQuestionsAnsweredCounts(context.getContentResolver(), null);
    }
}
