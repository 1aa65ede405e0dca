/*
 * Computes the user's streak of consecutive days with answers from per-day answer counts. It steps
 * a calendar back one day at a time and looks each day up by its formatted date. It also formats
 * the streak as a localized string.
 */
package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.QuestionsAnsweredCountState;

import java.util.Calendar;
import java.util.Map;

/**
 * The daily streak: the number of consecutive days, up to today, on which the user answered at
 * least one question.
 */
public class DailyStreakHelper {

    /**
     * Counts the days back from today that have answered questions. A day without answers breaks
     * the streak, except today itself: until the first answer of today the streak of the days
     * before still stands.
     *
     * @param context                 - Context of the application environment.
     * @param questionsAnsweredCounts - Questions answered per day, keyed by the formatted date.
     * @return - The streak in days; 0 without answers yesterday or today.
     */
    public static int getDailyStreak(@NonNull Context context, @Nullable Map<String, Integer> questionsAnsweredCounts) {
        // An absent or empty map means no answered days, so the streak is 0.
        if (questionsAnsweredCounts == null || questionsAnsweredCounts.isEmpty()) {
            return 0;
        }

        Calendar day = Calendar.getInstance();
        // Starting from yesterday when today has no answers keeps the streak alive until today's
        // first answer: answers yesterday and the day before, but none today, give 2.
        if (!hasAnswers(questionsAnsweredCounts, day)) {
            day.add(Calendar.DAY_OF_YEAR, -1);
        }

        int streak = 0;
        // Stops at the first day whose count is missing or zero; Calendar.add carries the day back
        // across month and year boundaries.
        while (hasAnswers(questionsAnsweredCounts, day)) {
            streak++;
            day.add(Calendar.DAY_OF_YEAR, -1);
        }
        Debug.v("streak: %d", streak);
        return streak;
    }

    /**
     * @return - The streak as text, e.g. for the streak animation.
     */
    @NonNull
    public static String getDailyStreakText(@NonNull Context context, int dailyStreak) {
        return context.getString(R.string.x_day_streak, dailyStreak);
    }

    private static boolean hasAnswers(@NonNull Map<String, Integer> questionsAnsweredCounts, @NonNull Calendar day) {
        Integer count = questionsAnsweredCounts.get(QuestionsAnsweredCountState.getFormattedDate(day));
        return count != null && count > 0;
    }
}
