/*
 * Counts question credits per user in the default shared preferences, under keys formatted with
 * the active user's value. Every read of the used count goes through getCreditsUsed, which first
 * rolls the cycle forward and resets the count when whole cycles have passed. As a result,
 * getCurrentCredits, hasRemainingCredits and questionAnswered may write preferences.
 * checkRateLimit turns the remaining credits into category free flags before callers test them,
 * questionAnswered spends one credit per limited answer, and initUserSession starts a fresh cycle.
 */
package com.qualadex.android;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.qualadex.android.model.App;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.UserAsset;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Question credits for apps with rate limiting: the app grants a number of credits
 * (rate_limiting_cycle_credits) per cycle of rate_limiting_cycle_day days, and each practice
 * question answered on content the user has not purchased uses one. Credits refill when a new
 * cycle starts; cycles run from the day the user's session started. Counts are kept per user in
 * the default shared preferences.
 */
public class RateLimitHelper {

    /**
     * Local day on which the user's current cycle started, as days since the epoch.
     */
    private static final String PREF_CYCLE_START_DAY = "pref_rate_limit_cycle_start_day_%1$s";
    /**
     * Credits used in the user's current cycle.
     */
    private static final String PREF_CREDITS_USED = "pref_rate_limit_credits_used_%1$s";

    private static RateLimitHelper sInstance;

    private final Context mContext;
    /**
     * Set when the remaining credits drop to half of the total; the UI animates once and clears it.
     */
    private boolean bHalfway;

    private RateLimitHelper(@NonNull Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized RateLimitHelper getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new RateLimitHelper(context);
        }
        return sInstance;
    }

    /**
     * Rate limiting applies to the practice question destinations only.
     */
    public static boolean isRateLimitedDestination(@Nullable String navigationDestination) {
        return NavigationDestination.isPlainPracticeQuestion(navigationDestination);
    }

    /**
     * Marks the categories free while the user has credits left and not free once they run out, so
     * the callers' free/purchased checks that follow reflect the credits. Purchased categories keep
     * their state; nothing changes when rate limiting is off or the destination is not limited.
     */
    public static void checkRateLimit(@NonNull Context context, @Nullable String navigationDestination, @Nullable List<? extends CategoryAsset> categories) {
        RateLimitHelper rateLimitHelper = getInstance(context);
        if (categories == null || !rateLimitHelper.isRateLimitEnabled() || !isRateLimitedDestination(navigationDestination)) {
            return;
        }
        // Read once, so every category in the list gets the same state.
        boolean hasRemainingCredits = rateLimitHelper.hasRemainingCredits();
        for (CategoryAsset category : categories) {
            if (!category.isPurchaseOrderPremiumPurchased()) {
                // Any free flag read with a non-purchased category is replaced by the credit
                // state, so such categories lock once the credits run out.
                category.setPurchaseOrderFree(hasRemainingCredits);
            }
        }
    }

    public boolean isRateLimitEnabled() {
        // A configured credit count of 0 or less turns rate limiting off.
        return getTotalCredits() > 0;
    }

    public int getTotalCredits() {
        return App.getInstance(mContext).getRateLimitingCycleCredits();
    }

    public int getCurrentCredits() {
        // Clamped at 0 for when the configured total is below the stored count.
        return Math.max(0, getTotalCredits() - getCreditsUsed());
    }

    public boolean hasRemainingCredits() {
        return getCurrentCredits() > 0;
    }

    /**
     * Questions outside the limited destinations, and flashcards the user has purchased, do not use
     * credits.
     */
    public boolean isFlashcardPurchased(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset, @Nullable String navigationDestination) {
        return !isRateLimitedDestination(navigationDestination) || flashcardAsset.isPurchaseOrderPremiumPurchased();
    }

    /**
     * Uses one credit for an answered question that is subject to rate limiting.
     */
    public void questionAnswered(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset, @Nullable String navigationDestination) {
        if (!isRateLimitEnabled() || isFlashcardPurchased(context, flashcardAsset, navigationDestination)) {
            return;
        }
        int total = getTotalCredits();
        int used = getCreditsUsed();
        // This method never lets the count pass the total, so answers after the credits run out
        // spend nothing.
        if (used >= total) {
            return;
        }
        used++;
        getPreferences().edit().putInt(userKey(PREF_CREDITS_USED), used).apply();
        Debug.v("Credits used: %d of %d", used, total);

        // Flag the moment the remaining credits reach half of the total.
        if (total - used == total / 2) {
            bHalfway = true;
        }
    }

    public boolean getHalfway() {
        return bHalfway;
    }

    public void setHalfway(boolean halfway) {
        bHalfway = halfway;
    }

    /**
     * Starts a new cycle with all credits for the user that just signed in or signed up.
     */
    public void initUserSession(@Nullable UserAsset userAsset) {
        Debug.v(userAsset);
        if (userAsset == null) {
            return;
        }
        String userId = String.valueOf(userAsset.getId());
        // Both values are written in one edit, so the start day and the count change together.
        getPreferences().edit()
                .putLong(String.format(PREF_CYCLE_START_DAY, userId), today())
                .putInt(String.format(PREF_CREDITS_USED, userId), 0)
                .apply();
        bHalfway = false;
    }

    /**
     * Credits used in the current cycle. Moves the cycle start forward, and refills the credits,
     * when one or more whole cycles have passed.
     */
    private int getCreditsUsed() {
        SharedPreferences preferences = getPreferences();
        String startKey = userKey(PREF_CYCLE_START_DAY);
        long today = today();
        long startDay = preferences.getLong(startKey, -1);
        // The cycle is at least one day long, which also keeps the division below from dividing by
        // zero.
        int cycleDays = Math.max(1, App.getInstance(mContext).getRateLimitingCycleDay());

        if (startDay < 0 || startDay > today) {
            // First use (or a clock set back): the cycle starts today.
            preferences.edit().putLong(startKey, today).putInt(userKey(PREF_CREDITS_USED), 0).apply();
            return 0;
        }
        // The new start lands on the latest cycle boundary not after today. Example: start day
        // 100, today 107 and 3-day cycles give (7 / 3) * 3 = 6, so the cycle restarts at day 106
        // with no credits used.
        if (today - startDay >= cycleDays) {
            long newStartDay = startDay + ((today - startDay) / cycleDays) * cycleDays;
            preferences.edit().putLong(startKey, newStartDay).putInt(userKey(PREF_CREDITS_USED), 0).apply();
            bHalfway = false;
            return 0;
        }
        return preferences.getInt(userKey(PREF_CREDITS_USED), 0);
    }

    private String userKey(String format) {
        // The active user's value goes into the key, so switching users switches counters.
        return String.format(format, UserHelper.getActiveUser(mContext));
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * @return - The local day as days since the epoch.
     */
    private static long today() {
        long now = System.currentTimeMillis();
        // Adding the zone offset before converting makes days roll over at local midnight.
        // Example: at 23:30 UTC with an offset of +1 hour, the time counts as the next day.
        return TimeUnit.MILLISECONDS.toDays(now + TimeZone.getDefault().getOffset(now));
    }
}
