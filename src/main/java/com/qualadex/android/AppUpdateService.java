/*
 * Runs a once-a-day background check for a newer store version of the app and posts a notification
 * when one exists. schedule registers a periodic JobScheduler job under JOB_ID, and the scheduler
 * then calls onStartJob. onStartJob does nothing while the app-update notification channel is off;
 * otherwise it asks Play Core for update info and keeps the job open until the listener calls
 * jobFinished. The notification's tap opens SplashActivity under a marker action.
 * notificationClicked then records an analytics event and opens a store link, using the package's
 * market link when the app has none.
 */
package com.qualadex.android;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.qualadex.android.activity.SplashActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.App;

import java.util.concurrent.TimeUnit;

/**
 * Job service that asks the store once a day whether a newer version of the app is available and
 * then posts a notification; tapping it opens the app (SplashActivity), which calls
 * notificationClicked to open the app's store page.
 */
public class AppUpdateService extends JobService {

    /**
     * Fixed ID shared by every schedule() call, so at most one check is scheduled at a time.
     */
    private static final int JOB_ID = 3002;

    /**
     * One fixed id, so a new update notification replaces the one still shown instead of stacking
     * beside it.
     */
    private static final int NOTIFICATION_ID = 3002;

    /**
     * Set as the action of the SplashActivity intent built in showNotification, marking launches
     * that come from the update notification.
     */
    private static final String ACTION_APP_UPDATE_PUSH_NOTIFICATION = "com.qualadex.agnpcertification.app_update_push_notification";

    /** Schedules the daily check unless it is scheduled already. */
    public static void schedule(@NonNull Context context) {
        Debug.v();
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Returning while a job with this id is pending keeps repeated schedule calls from
        // replacing the job and restarting its daily period. A device with no JobScheduler gets no
        // check at all.
        if (jobScheduler == null || jobScheduler.getPendingJob(JOB_ID) != null) {
            return;
        }

        // The application context keeps the job's component independent of whichever activity
        // called schedule. With NETWORK_TYPE_ANY the job waits until some network is connected.
        JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(context.getApplicationContext(), AppUpdateService.class))
                .setPeriodic(TimeUnit.DAYS.toMillis(1))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        jobScheduler.schedule(info);
    }

    /** The update notification was tapped: track it and open the app's store page. */
    public static void notificationClicked(@NonNull Context context, @NonNull Intent intent) {
        Debug.v("intent: %s", intent);
        Analytics.trackEvent(context.getString(R.string.event_app_update_notification_clicked));

        String link = App.getInstance(context).getGooglePlayLink();
        // An app with no store link of its own falls back to the market link for this package
        // name.
        if (TextUtils.isEmpty(link)) {
            link = "market://details?id=" + context.getPackageName();
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in need not be an
            // Activity. When nothing handles the link, the exception is only logged and the tap
            // does nothing.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Debug.w(e);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Debug.v("params: %s", params);
        // Returning false tells the scheduler the work is already finished. The periodic job stays
        // scheduled, so the check resumes once the channel is turned back on.
        if (!NotificationHelper.isAppUpdateChannelEnabled(this)) {
            return false;
        }

        // The update query completes asynchronously, so onStartJob returns true and the job stays
        // running until jobFinished. Passing false to jobFinished asks for no retry, because the
        // next periodic run checks again anyway.
        AppUpdateManagerFactory.create(this).getAppUpdateInfo().addOnCompleteListener(task -> {
            // A successful query with no update available, or an update that is already in
            // progress, posts nothing; only a failed query is logged.
            if (task.isSuccessful() && task.getResult().updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                showNotification();
            } else if (!task.isSuccessful()) {
                Debug.w(task.getException());
            }
            jobFinished(params, false);
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Debug.v("params: %s", params);
        // The next daily run checks again.
        return false;
    }

    private void showNotification() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, SplashActivity.class).setAction(ACTION_APP_UPDATE_PUSH_NOTIFICATION);
        // FLAG_UPDATE_CURRENT reuses the pending intent with request code 0 and refreshes its
        // contents. FLAG_IMMUTABLE stops the receiving side from changing the intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The title and text are product vars, so each product can word them. The string resources
        // are used when a product has no such var.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.NotificationChannels.APP_UPDATES)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(AssetHelper.loadProductVar(context, getString(R.string.product_var_app_update_notification_title),
                        getString(R.string.app_update_notification_title)))
                .setContentText(AssetHelper.loadProductVar(context, getString(R.string.product_var_app_update_notification_text),
                        getString(R.string.app_update_notification_text)))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            // The notification permission was revoked.
            Debug.v(e);
        }
    }
}
