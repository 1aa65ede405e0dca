/*
 * Follows the study-goal reminder from scheduling to tap. The test grants POST_NOTIFICATIONS, sets
 * an active user id straight in the preferences and sets a goal. Enabling the reminder schedules a
 * daily alarm, checked through the alarm manager's shadow. Sending the alarm's PendingIntent
 * reaches the app's receiver, which posts one notification, and sending its content intent starts
 * the launcher. No backend rule is used; the preference write alone makes a user active.
 */
package com.qualadex.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.qualadex.android.NotificationHelper;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.activity.SplashActivity;
import com.qualadex.android.testing.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The daily study-goal reminder, scheduled by the app, posts on the study_goal channel and opens the app. */
@RunWith(AppRunner.class)
public class NotificationsJobTest {

    @Test
    public void studyGoalReminderPostsOnItsChannelAndOpensTheApp() throws Exception {
        // Without the granted permission, posting is blocked on API 33 and later, and no
        // notification would appear.
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // commit() writes synchronously, so the helpers below already read user 7 as active.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_active_user_id", 7).commit();
        // Sets a goal of 20 first; the reminder is then enabled for it.
        StudyGoalHelper.setUserStudyGoal(context, 20, false);

        // As the study goal screen's switch does: the reminder is scheduled daily at the reminder time.
        StudyGoalHelper.setNotificationEnabled(context, true);
        // peekNextScheduledAlarm leaves the alarm scheduled and returns null if none is set.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm();
        assertNotNull(alarm);
        // A repeat interval of INTERVAL_DAY shows it is a daily repeating alarm.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // The alarm fires: its broadcast reaches the app's receiver, which posts the reminder.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Exactly one notification: the receiver posts the reminder once.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(NotificationHelper.NotificationChannels.STUDY_GOAL, notification.getChannelId());

        // Its tap starts the launcher activity.
        notification.contentIntent.send();
        // The tap's PendingIntent must start SplashActivity, the app's entry screen.
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }
}
