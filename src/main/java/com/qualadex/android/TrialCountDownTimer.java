/*
 * Wraps the platform CountDownTimer with a fixed one-second interval and turns each remaining-time
 * tick into a TimeHolder, which subclasses render through updateTimerView; start and cancel come
 * from the platform class.
 */
package com.qualadex.android;

import android.os.CountDownTimer;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * Counts down the time left of a trial once a second; each tick hands the time left, split into
 * hours, minutes and seconds, to updateTimerView. Subclasses also implement onFinish.
 */
public abstract class TrialCountDownTimer extends CountDownTimer {

    private static final long TICK_MILLIS = 1000;

    /**
     * Time left: hours in total (may be 24 or more), then the minutes and seconds of the hour.
     */
    public static class TimeHolder {
        public final long hours;
        public final long minutes;
        public final long seconds;

        TimeHolder(long millisUntilFinished) {
            // Negative input clamps to zero and leftover milliseconds are truncated, so 3725400 ms
            // gives 3725 s: hours 1, minutes 62 % 60 = 2, seconds 5, which toString prints as
            // 1:02:05.
            long totalSeconds = Math.max(0, millisUntilFinished) / 1000;
            hours = totalSeconds / 3600;
            minutes = totalSeconds / 60 % 60;
            seconds = totalSeconds % 60;
        }

        @NonNull
        @Override
        public String toString() {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
    }

    public TrialCountDownTimer(long millisInFuture) {
        super(millisInFuture, TICK_MILLIS);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        updateTimerView(new TimeHolder(millisUntilFinished));
    }

    public abstract void updateTimerView(@NonNull TimeHolder timeHolder);
}
