/*
 * Keeps the active user's daily question goal and a daily reminder alarm. The goal is read from
 * the user profile state first and falls back to a preference keyed by the active user id; setting
 * it always writes the preference and, when asked, also the profile entry and its upload.
 * schedulePushNotification cancels and re-arms a single repeating alarm whose broadcast reaches
 * ReminderReceiver, which re-checks the goal and today's answered count before posting.
 * checkStudyGoalCompletedForToday stores today's date under a per-user key so the congratulation
 * fires at most once a day. The reminder settings (on/off, hour, minute) are shared by all users
 * of the install.
 */
package com.qualadex.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.model.UserProfileConfigurationAsset;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.SyncUtils;

import java.util.Calendar;
import java.util.HashMap;

/**
 * The user's daily study goal (questions per day) and the daily reminder to reach it. The goal is
 * the user profile entry "study_goal" when the profile has one, else a per-user preference.
 */
public class StudyGoalHelper {

    /**
     * Also used as the user_profile_column_name value when getStudyGoalConfig looks up the
     * configuration row.
     */
    private static final String USER_PROFILE_KEY_STUDY_GOAL = "study_goal";

    /**
     * Format patterns filled with the active user id by userKey, so each user on the device keeps
     * their own goal and completed date; user 42 gives "pref_study_goal_user_42".
     */
    private static final String PREF_STUDY_GOAL = "pref_study_goal_user_%1$s";
    private static final String PREF_STUDY_GOAL_COMPLETED_DATE = "pref_study_goal_completed_date_user_%1$s";
    /**
     * These reminder keys carry no user id, so every user of the install shares one reminder
     * setting and time.
     */
    private static final String PREF_NOTIFICATION_ENABLED = "pref_study_goal_notification_enabled";
    private static final String PREF_NOTIFICATION_HOUR = "pref_study_goal_notification_hour";
    private static final String PREF_NOTIFICATION_MINUTE = "pref_study_goal_notification_minute";

    /**
     * Reminder time until the user picks one.
     */
    private static final int DEFAULT_NOTIFICATION_HOUR = 18;

    /**
     * A fixed id means a new reminder replaces an earlier one still showing instead of stacking.
     */
    private static final int NOTIFICATION_ID = 101;

    /**
     * The profile value wins only when it parses to a positive int; "abc", "0" or "-3" fall
     * through to the preference, whose default 0 means no goal. Callers treat any result <= 0 as
     * no goal.
     */
    public static int getUserStudyGoal(@NonNull Context context) {
        UserProfileStateEntry entry = AssetHelper.loadUserProfileStateEntry(context, USER_PROFILE_KEY_STUDY_GOAL);
        if (entry != null) {
            try {
                int goal = Integer.parseInt(entry.getValue());
                if (goal > 0) {
                    return goal;
                }
            } catch (NumberFormatException e) {
                // A malformed profile value is only logged, and the preference fallback below is
                // used.
                Debug.v(e);
            }
        }
        return getPreferences(context).getInt(userKey(context, PREF_STUDY_GOAL), 0);
    }

    /**
     * @param goal          - Questions per day.
     * @param saveToProfile - True to also store the goal in the user profile and upload it; false
     *                        for a default set by the app.
     */
    public static void setUserStudyGoal(@NonNull Context context, int goal, boolean saveToProfile) {
        Debug.v("goal: %d, saveToProfile: %b", goal, saveToProfile);
        // The preference is written first and always, so getUserStudyGoal still finds the goal
        // when the profile has no entry.
        getPreferences(context).edit().putInt(userKey(context, PREF_STUDY_GOAL), goal).apply();

        if (saveToProfile) {
            // Only an existing profile entry is updated; none is created, so without one the goal
            // lives in the preference alone.
            UserProfileStateEntry entry = AssetHelper.loadUserProfileStateEntry(context, USER_PROFILE_KEY_STUDY_GOAL);
            if (entry != null) {
                entry.setValue(String.valueOf(goal));
                // Clearing the synced flag marks the entry as changed before the save and upload
                // that follow.
                entry.setSynced(false);
                AssetHelper.saveState(context, entry);
                SyncUtils.uploadUserProfileStates(context);
            }
            // The checklist action is completed for every user-set goal, even when no profile
            // entry existed.
            ChecklistHelper.completedChecklistAction(context, ChecklistHelper.ASSET_ACTION_SET_STUDY_GOAL);
        }
    }

    /**
     * Congratulates the user, once a day, when today's answered questions reach the goal.
     */
    public static void checkStudyGoalCompletedForToday(@NonNull Context context) {
        // Without a positive goal there is nothing to reach.
        int goal = getUserStudyGoal(context);
        if (goal <= 0) {
            return;
        }
        Calendar today = Calendar.getInstance();
        // Today's formatted date is both the value stored on success and the value compared
        // against, so one success per calendar day is recorded.
        String todayKey = QuestionsAnsweredCountState.getFormattedDate(today);
        String completedKey = userKey(context, PREF_STUDY_GOAL_COMPLETED_DATE);
        SharedPreferences preferences = getPreferences(context);
        // Once today is recorded, later calls return here without querying the count.
        if (todayKey.equals(preferences.getString(completedKey, null))) {
            return;
        }

        // A null state means nothing was answered today, so no congratulation.
        QuestionsAnsweredCountState countState = AssetHelper.loadQuestionsAnsweredCountForDate(context.getContentResolver(), today, null);
        if (countState != null && countState.getCount() >= goal) {
            // The date is stored before the toast. With goal 10, the tenth answer records today
            // and shows the toast; the eleventh returns at the check above.
            preferences.edit().putString(completedKey, todayKey).apply();
            Toast.makeText(context, R.string.daily_goal_achieved, Toast.LENGTH_LONG).show();

            HashMap<String, String> properties = new HashMap<>();
            properties.put(context.getString(R.string.property_daily_goal), String.valueOf(goal));
            Analytics.trackEvent(context.getString(R.string.event_completed_goal), properties);
        }
    }

    /**
     * @return - The profile configuration of the study goal entry, or null when the app does not
     * offer one.
     */
    @Nullable
    public static UserProfileConfigurationAsset getStudyGoalConfig(@NonNull Context context) {
        // Looks up the configuration row by column name; only the first row is used and
        // try-with-resources closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(DatabaseContract.UserProfileConfigurations.CONTENT_URI,
                null, "user_profile_column_name=?", new String[]{USER_PROFILE_KEY_STUDY_GOAL}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new UserProfileConfigurationAsset(cursor);
            }
        }
        return null;
    }

    /**
     * Reminders are on unless the user turned them off, and only while the app may post to the
     * study goal channel.
     */
    public static boolean isNotificationEnabled(@NonNull Context context) {
        // Defaults to true, so reminders are on for a user who never toggled them; they still
        // count as off while the channel is disabled.
        return getPreferences(context).getBoolean(PREF_NOTIFICATION_ENABLED, true)
                && NotificationHelper.isStudyGoalChannelEnabled(context);
    }

    public static void setNotificationEnabled(@NonNull Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(PREF_NOTIFICATION_ENABLED, enabled).apply();
        // Rescheduling right away makes turning off cancel the pending alarm and turning on arm
        // it.
        schedulePushNotification(context);
    }

    /**
     * Asks for the notification permission, or opens the settings of the study goal channel.
     */
    public static void promptUserToEnableNotifications(@NonNull Activity activity) {
        NotificationHelper.startNotificationsRequest(activity, NotificationHelper.NotificationChannels.STUDY_GOAL);
    }

    /**
     * @return - Today at the reminder time.
     */
    @NonNull
    public static Calendar getNotificationTime(@NonNull Context context) {
        SharedPreferences preferences = getPreferences(context);
        Calendar calendar = Calendar.getInstance();
        // Always today's date at the stored time: hour 7, minute 30 gives today 07:30:00.000 even
        // if that has passed; schedulePushNotification moves it on a day.
        calendar.set(Calendar.HOUR_OF_DAY, preferences.getInt(PREF_NOTIFICATION_HOUR, DEFAULT_NOTIFICATION_HOUR));
        calendar.set(Calendar.MINUTE, preferences.getInt(PREF_NOTIFICATION_MINUTE, 0));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Only stores the time; the alarm follows it after the next schedulePushNotification call.
     */
    public static void setNotificationTime(@NonNull Context context, int hour, int minute) {
        getPreferences(context).edit()
                .putInt(PREF_NOTIFICATION_HOUR, hour)
                .putInt(PREF_NOTIFICATION_MINUTE, minute)
                .apply();
    }

    /**
     * Schedules the daily reminder at the reminder time, or cancels it when reminders are off.
     */
    public static void schedulePushNotification(@NonNull Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code and explicit intent each time yield a matching PendingIntent, so
        // cancel below removes an alarm set by an earlier call; newer Android versions require a
        // mutability flag.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, ReminderReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling first leaves at most one alarm, whether it is re-armed below or left off.
        alarmManager.cancel(pendingIntent);

        if (isNotificationEnabled(context)) {
            Calendar time = getNotificationTime(context);
            // A time already past today, or exactly now, fires first tomorrow: 18:00 scheduled at
            // 19:15 starts tomorrow at 18:00.
            if (time.getTimeInMillis() <= System.currentTimeMillis()) {
                time.add(Calendar.DAY_OF_YEAR, 1);
            }
            Debug.v("Study goal reminder at %s", time.getTime());
            // Inexact repeating lets the system shift or batch the daily firing; RTC_WAKEUP wakes
            // the device for it.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    /**
     * Fills the first placeholder of a per-user key pattern with the active user id.
     */
    private static String userKey(@NonNull Context context, @NonNull String format) {
        return String.format(format, UserHelper.getActiveUser(context));
    }

    private static SharedPreferences getPreferences(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Posts the daily reminder unless today's goal is already reached.
     */
    public static class ReminderReceiver extends BroadcastReceiver {

        /**
         * Re-checks at firing time, since the settings or goal may have changed since scheduling;
         * posts nothing when reminders are off, there is no goal, or today's count already reaches
         * it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.v();
            int goal = getUserStudyGoal(context);
            if (!isNotificationEnabled(context) || goal <= 0) {
                return;
            }
            QuestionsAnsweredCountState countState = AssetHelper.loadQuestionsAnsweredCountForDate(context.getContentResolver(), Calendar.getInstance(), null);
            if (countState != null && countState.getCount() >= goal) {
                return;
            }

            // The launch intent can be null; the notification then has no tap action.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            PendingIntent contentIntent = launchIntent == null ? null
                    : PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.NotificationChannels.STUDY_GOAL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.daily_study_goal))
                    .setContentText(context.getString(R.string.goal_x_questions, goal))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            try {
                // Posting without the notification permission throws SecurityException, which is
                // only logged.
                NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
            } catch (SecurityException e) {
                // The notification permission was revoked.
                Debug.v(e);
            }
        }
    }
}
