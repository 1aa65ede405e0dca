/*
 * Sets the app asset to 3 credits per 2-day cycle and creates RateLimitHelper afresh. Flashcards
 * are then answered until the credits are gone, and the stored cycle start is moved back in shared
 * preferences to test the cycle boundary. FlashcardAsset.isPurchaseOrderFree and
 * isFlashcardPurchased are checked alongside the helper, so the credit count must agree with what
 * a flashcard reports.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.qualadex.android.model.App;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.testing.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Question credits: a flashcard counts as free while credits are left, answering uses them up,
 * and a new cycle refills them.
 */
@RunWith(AppRunner.class)
public class RateLimitHelperTest {

    @After
    public void tearDown() {
        // Runs after the test even when an assertion fails.
        App.destroy();
    }

    @Test
    public void creditsRunOutAndRefillOnTheirCycle() {
        // the process-wide singleton may still hold an earlier test's application
        ReflectionHelpers.setStaticField(RateLimitHelper.class, "sInstance", null);
        Context context = RuntimeEnvironment.getApplication();
        AppAsset app = App.getInstance(context);
        // Set before getInstance below, so the helper built there sees 3 credits and a 2-day
        // cycle.
        app.setRateLimitingCycleCredits(3);
        app.setRateLimitingCycleDay(2);

        RateLimitHelper rateLimitHelper = RateLimitHelper.getInstance(context);
        FlashcardAsset flashcard = new FlashcardAsset();
        assertTrue(rateLimitHelper.isRateLimitEnabled());
        assertEquals(3, rateLimitHelper.getCurrentCredits());
        assertTrue(flashcard.isPurchaseOrderFree(context));

        // Questions outside the practice question bank do not use credits.
        rateLimitHelper.questionAnswered(context, flashcard, "quiz_categories");
        assertEquals(3, rateLimitHelper.getCurrentCredits());

        for (int i = 0; i < 3; i++) {
            // Each answer from the practice question bank takes one credit: 3, 2, 1, 0.
            rateLimitHelper.questionAnswered(context, flashcard, "flashcard_categories");
        }
        assertEquals(0, rateLimitHelper.getCurrentCredits());
        assertFalse(rateLimitHelper.hasRemainingCredits());
        assertFalse(flashcard.isPurchaseOrderFree(context));
        assertFalse(rateLimitHelper.isFlashcardPurchased(context, flashcard, "flashcard_categories"));

        // One day into the two-day cycle: still none.
        String startKey = "pref_rate_limit_cycle_start_day_" + UserHelper.getActiveUser(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long startDay = preferences.getLong(startKey, -1);
        // commit writes synchronously, so the next read sees the shifted value.
        preferences.edit().putLong(startKey, startDay - 1).commit();
        // One elapsed day is still inside the two-day cycle, so nothing is refilled.
        assertEquals(0, rateLimitHelper.getCurrentCredits());

        // The next cycle starts with all credits again.
        preferences.edit().putLong(startKey, startDay - 2).commit();
        // Two elapsed days reach the cycle length, and the credits reset to 3.
        assertEquals(3, rateLimitHelper.getCurrentCredits());
        assertTrue(flashcard.isPurchaseOrderFree(context));
    }
}
