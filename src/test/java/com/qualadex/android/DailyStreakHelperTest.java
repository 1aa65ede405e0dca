/*
 * Writes per-day answered-question counts through AssetHelper and reads the daily streak back from
 * the counts that QuestionAnsweredCountsViewModel.doWork loads. doWork is called again after each
 * write so that the streak reflects the new rows.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;

import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.viewmodel.QuestionAnsweredCountsViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * The daily streak counts the days in a row, up to today, with answered questions.
 */
@RunWith(AppRunner.class)
public class DailyStreakHelperTest {

    @Test
    public void streakCountsConsecutiveDaysWithAnswers() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver contentResolver = context.getContentResolver();
        QuestionAnsweredCountsViewModel viewModel = new QuestionAnsweredCountsViewModel();
        // With no answers stored the streak is 0.
        assertEquals(0, DailyStreakHelper.getDailyStreak(context, viewModel.doWork(context)));

        // Answers yesterday and the day before, then a gap, then four days ago.
        answer(contentResolver, -1);
        answer(contentResolver, -2);
        // A second answer on the same day counts once: days -1 and -2 give 2, and day -4 is cut
        // off by the empty day -3.
        answer(contentResolver, -2);
        answer(contentResolver, -4);
        // Today has no answer yet: the streak of the days before still stands.
        assertEquals(2, DailyStreakHelper.getDailyStreak(context, viewModel.doWork(context)));

        answer(contentResolver, 0);
        assertEquals(3, DailyStreakHelper.getDailyStreak(context, viewModel.doWork(context)));

        // Filling the gap joins the older day.
        answer(contentResolver, -3);
        // Days 0 through -4 now form one run of 5.
        assertEquals(5, DailyStreakHelper.getDailyStreak(context, viewModel.doWork(context)));
    }

    private static void answer(ContentResolver contentResolver, int daysFromToday) {
        Calendar day = Calendar.getInstance();
        // Adding to DAY_OF_YEAR carries into the year, so a run across the new year still gives
        // consecutive days.
        day.add(Calendar.DAY_OF_YEAR, daysFromToday);
        AssetHelper.incrementQuestionsAnsweredCountState(contentResolver, day);
    }
}
