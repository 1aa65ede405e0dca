package com.qualadex.android;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Helper Class for app {@link android.app.Notification}s.
 * Different methods can check if a user-set preference is enabled for each notification channel,
 * as well as setup all default notification channels and open
 * the system notification settings for the app.
 */
public class NotificationHelper {

    // region Internal Members

    /**
     * Constant keys for storing values in the default {@link android.content.SharedPreferences}.
     */
    private static final String KEY_NOTIFICATION_MODAL_PREVIOUS_COOL_DOWN_DAYS = "key_notification_modal_previous_cool_down_days";
    private static final String KEY_NOTIFICATION_MODAL_CURRENT_COOL_DOWN_DAYS = "key_notification_modal_current_cool_down_days";
    private static final String KEY_NOTIFICATION_MODAL_LAST_VIEWED_TIME = "key_notification_modal_last_viewed_time";

    /**
     * Constant key for storing the preference on whether the dashboard notification modal
     * is eligible before it should be displayed.
     */
    private static final String KEY_DASHBOARD_NOTIFICATION_MODAL_ELIGIBLE = "key_dashboard_notification_modal_eligible";

    // endregion

    // region Annotations

    @Retention(RetentionPolicy.SOURCE)
    public @interface NotificationChannels {
        /**
         * Channel for app update notifications.
         */
        String APP_UPDATES = "hlt_notification_channel_app_updates";

        /**
         * General channel for app-related notifications.
         */
        String GENERAL = "hlt_notification_channel_general";

        /**
         * Player channel to show and handle the video/audio notification controls outside the app.
         */
        String PLAYER = "hlt_notification_channel_player";

        /**
         * Channel for study goal reminder notifications.
         */
        String STUDY_GOAL = "hlt_notification_channel_study_goal";
    }

    // endregion

    // region Private Methods

    /**
     * Helper method for checking if a channel is setup already and not disabled.
     */
    private static boolean areNotificationsEnabled(@NonNull Context context, @Nullable String channelId) {
        final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // The app-wide switch wins: when it is off, every channel reads as disabled.
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            return false;
        } else if (channelId != null && supportsNotificationChannels()) {
            final NotificationChannel channel = notificationManagerCompat.getNotificationChannel(channelId);
            return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    /**
     * Helper method for checking if the OS supports {@link android.app.NotificationChannel}s.
     */
    private static boolean supportsNotificationChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Helper method for checking if the OS supports the POST_NOTIFICATIONS runtime permission.
     */
    private static boolean supportsNotificationRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    // endregion

    // region Public Methods

    /**
     * Checks if a app updates is enabled by the user.
     */
    public static boolean isAppUpdateChannelEnabled(@NonNull Context context) {
        return areNotificationsEnabled(context, NotificationChannels.APP_UPDATES);
    }

    /**
     * Checks if the dashboard notification modal is eligible to be shown by checking this in the default
     * shared preferences.
     */
    public static boolean isEligibleForDashboardNotificationModal(@NonNull Context context) {
        // Defaults to false, so a user is ineligible until it is set explicitly.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_DASHBOARD_NOTIFICATION_MODAL_ELIGIBLE, false);
    }

    /**
     * Checks if a general notifications channel is enabled by the user.
     */
    public static boolean isGeneralChannelEnabled(@NonNull Context context) {
        return areNotificationsEnabled(context, NotificationChannels.GENERAL);
    }

    /**
     * Checks if a notification modal cool down has finished by the default shared preferences
     * and checking if the current time is after the cool down threshold.
     */
    public static boolean isNotificationModalCoolDownFinished(@NonNull Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int coolDownDays = prefs.getInt(KEY_NOTIFICATION_MODAL_CURRENT_COOL_DOWN_DAYS, 0);
        long savedTime = prefs.getLong(KEY_NOTIFICATION_MODAL_LAST_VIEWED_TIME, 0);
        // With no saved state, savedTime and coolDownDays are 0, so the cool-down reads as
        // finished. The int is widened to long before multiplying, so large day counts do not
        // overflow.
        return System.currentTimeMillis() > savedTime + (coolDownDays * DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Checks if the study goal notifications channel is enabled by the user.
     */
    public static boolean isStudyGoalChannelEnabled(@NonNull Context context) {
        return areNotificationsEnabled(context, NotificationChannels.STUDY_GOAL);
    }

    /**
     * Resets the notification modal cool down state by removing its saved values.
     */
    public static void resetNotificationModalCoolDown(@NonNull Context context) {
        // Removing the keys restores the defaults of 0, so the next update starts the sequence
        // again at 1 day.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(KEY_NOTIFICATION_MODAL_PREVIOUS_COOL_DOWN_DAYS)
                .remove(KEY_NOTIFICATION_MODAL_CURRENT_COOL_DOWN_DAYS)
                .remove(KEY_NOTIFICATION_MODAL_LAST_VIEWED_TIME)
                .apply();
    }

    /**
     * Sets if the signed-in user is eligible to see the dashboard notification modal.
     */
    public static void setEligibleForDashboardNotificationModal(@NonNull Context context,
                                                                boolean isEligible) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_DASHBOARD_NOTIFICATION_MODAL_ELIGIBLE, isEligible)
                .apply();
    }

    /**
     * Setup all {@link android.app.NotificationChannel} for the app.
     */
    public static void setupNotificationChannels(@NonNull Context context) {
        Debug.v();

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // create all channels

        {
            final NotificationChannelCompat channel = new NotificationChannelCompat.Builder(
                    NotificationChannels.GENERAL,
                    NotificationManagerCompat.IMPORTANCE_DEFAULT
            )
                    .setName(context.getResources().getString(R.string.notification_channel_general_notifications))
                    .setVibrationEnabled(false)
                    .build();
            notificationManager.createNotificationChannel(channel);
        }

        {
            final NotificationChannelCompat channel = new NotificationChannelCompat.Builder(
                    NotificationChannels.PLAYER,
                    NotificationManagerCompat.IMPORTANCE_LOW
            )
                    .setName(context.getResources().getString(R.string.notification_channel_player))
                    .setVibrationEnabled(false)
                    .build();
            notificationManager.createNotificationChannel(channel);
        }

        {
            final NotificationChannelCompat channel = new NotificationChannelCompat.Builder(
                    NotificationChannels.STUDY_GOAL,
                    NotificationManagerCompat.IMPORTANCE_DEFAULT
            )
                    .setName(context.getResources().getString(R.string.notification_channel_study_goal_reminders))
                    .setVibrationEnabled(false)
                    .build();
            notificationManager.createNotificationChannel(channel);
        }

        {
            final NotificationChannelCompat channel = new NotificationChannelCompat.Builder(
                    NotificationChannels.APP_UPDATES,
                    NotificationManagerCompat.IMPORTANCE_DEFAULT
            )
                    .setName(context.getResources().getString(R.string.notification_channel_app_updates))
                    .setVibrationEnabled(false)
                    .build();
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Starts an activity resolver for checking if notifications are enabled and to then start the matching request.
     */
    public static void startNotificationsRequest(@NonNull Activity activity,
                                                 @Nullable String notificationChannelId) {
        Debug.v();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(activity);
        final boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();

        // On Android 13 and later, a blocked app asks for the runtime permission. The system may
        // not show the prompt again after repeated denials, and in that case this branch does
        // nothing visible. 82 is the request code passed back to onRequestPermissionsResult.
        if (supportsNotificationRuntimePermission() && !areNotificationsEnabled) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    82
            );
        } else {
            // open system notification settings
            final Intent intent = new Intent();
            if (supportsNotificationChannels()) {
                // open specific channel setting if specified
                if (areNotificationsEnabled && notificationChannelId != null) {
                    intent.setAction(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, notificationChannelId);
                }
                // else open general notification settings page
                else {
                    intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                }
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                // Before O there are no notification settings screens for a single app, so this
                // opens the app's details page.
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
            }
            // If no settings activity resolves, the call silently does nothing.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Updates the notification modal cool down days for the {@link #isNotificationModalCoolDownFinished(Context)} check.
     * The current cool down days value is added to the previous days value and saved into the default shared preferences.
     * If the current days value is 0, then it is incremented from 0 to 1.
     */
    public static void updateNotificationModalCoolDownState(@NonNull Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int previousCooldownDays = prefs.getInt(KEY_NOTIFICATION_MODAL_PREVIOUS_COOL_DOWN_DAYS, 0);
        int currentCooldownDays = prefs.getInt(KEY_NOTIFICATION_MODAL_CURRENT_COOL_DOWN_DAYS, 0);

        // if the initial notification modal cool down state (0 days)
        // increment the current cool down days to day 1
        // set the previous day to 0
        if (currentCooldownDays == 0) {
            previousCooldownDays = 0;
            currentCooldownDays = 1;
        } else {
            // set the previous cool down days to the current cool down days
            // set the current cool down days to the current cool down days
            // and add the previous cool down days to extend it further into the future
            int newPreviousCooldownDays = currentCooldownDays;
            currentCooldownDays += previousCooldownDays;
            previousCooldownDays = newPreviousCooldownDays;
        }

        prefs.edit()
                .putLong(KEY_NOTIFICATION_MODAL_LAST_VIEWED_TIME, System.currentTimeMillis())
                .putInt(KEY_NOTIFICATION_MODAL_PREVIOUS_COOL_DOWN_DAYS, previousCooldownDays)
                .putInt(KEY_NOTIFICATION_MODAL_CURRENT_COOL_DOWN_DAYS, currentCooldownDays)
                .apply();
    }

    // endregion
}
