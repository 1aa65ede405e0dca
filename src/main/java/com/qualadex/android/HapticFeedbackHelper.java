package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.HapticFeedbackConstants;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import java.util.Locale;

// Haptic feedback helper class for haptic feedback in classes extending {@link android.app.Activity}
public class HapticFeedbackHelper {

    /**
     * The format takes the user id; for example user 7 gives
     * "user_haptic_feedback_enabled_user_7".
     */
    private static final String HAPTIC_FEEDBACK_ENABLED_USER_X = "user_haptic_feedback_enabled_user_%1$d"; // user haptic feedback settings preference key, must pass user id

    /**
     * Publicly helper method to perform haptic feedback in classes extending {@link android.app.Activity}.
     *
     * @param context      - Context of the application environment.
     * @param feedbackType - Determine type of haptic feedback.
     */
    public static void performHapticFeedback(@NonNull Context context, int feedbackType) {
        // Non-Activity contexts are ignored because feedback needs a window's decor view.
        Debug.v();
        // FLAG_IGNORE_GLOBAL_SETTING makes this app setting, not the system haptic setting, decide
        // whether feedback plays.
        if (context instanceof Activity) {
            // check if haptic feedback settings enabled
            if (isHapticFeedbackSettingsEnabled(context)) {
                ((Activity) context).getWindow().getDecorView().performHapticFeedback(feedbackType, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        }
    }

    /**
     * Checks if haptic feedback settings set up to perform feedback on events.
     *
     * @param context - Context of the application environment.
     * @return - True if haptic feedback settings enabled otherwise false.
     */
    public static boolean isHapticFeedbackSettingsEnabled(@NonNull Context context) {
        // gets haptic feedback preference
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The setting is stored per user and defaults to off, so a user who never chose a value
        // gets no feedback.
        boolean result = sharedPreferences.getBoolean(String.format(Locale.getDefault(), HAPTIC_FEEDBACK_ENABLED_USER_X, UserHelper.getActiveUser(context)), false);

        Debug.v("enabled: %b", result);

        return result;
    }

    /**
     * Sets new haptic feedback settings set up to perform feedback on events.
     *
     * @param context - Context of the application environment.
     * @param enabled - If true haptic feedback settings will be enabled otherwise false.
     */
    public static void setHapticFeedbackSettings(@NonNull Context context, boolean enabled) {
        // apply() writes asynchronously, but reads made right after it already see the new value.
        Debug.v("enabled: %b", enabled);

        // sets haptic feedback preference
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(String.format(Locale.getDefault(), HAPTIC_FEEDBACK_ENABLED_USER_X, UserHelper.getActiveUser(context)), enabled)
                .apply();
    }

}
