/*
 * Runs a user-state sync as a scheduled job. schedule() queues a job that needs a network under
 * one fixed ID. onStartJob uploads the active user's unsynced states through SyncUtils on a
 * one-off thread, downloads the states after a successful upload, and tells the scheduler whether
 * to run the job again.
 */
package com.qualadex.android.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.UserAsset;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Job service that syncs the signed-in user's states with the web service on a background
 * thread: the changes made on the device are uploaded, then the states downloaded.
 */
public class SyncUserService extends JobService {

    /**
     * Fixed ID shared by every schedule() call: a new call replaces a pending sync.
     */
    private static final int JOB_ID = 3001;

    /** Schedules a user sync as soon as there is a network. */
    public static void schedule(@NonNull Context context) {
        schedule(context, 0);
    }

    /**
     * Schedules a user sync after the given number of seconds at the earliest, so that changes
     * made in quick succession are uploaded together.
     */
    public static void schedule(@NonNull Context context, int delaySeconds) {
        Debug.v("delaySeconds: %d", delaySeconds);
        // Without a scheduler service nothing is scheduled, and the call returns quietly.
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }

        // The latency turns seconds into milliseconds as a long, so 30 gives 30000 ms without int
        // overflow; any network type meets the constraint.
        JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(context.getApplicationContext(), SyncUserService.class))
                .setMinimumLatency(delaySeconds * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        jobScheduler.schedule(info);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Debug.v("params: %s", params);
        // JobService callbacks run on the main thread, so the requests run on a one-off thread.
        ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
        backgroundExecutor.execute(() -> {
            Context context = getApplicationContext();
            UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
            boolean successful = true;
            // No signed-in user, or a user without a token, counts as success, so the job ends
            // without a retry.
            if (userAsset != null && userAsset.getAuthenticationToken() != null) {
                successful = SyncUtils.uploadStatesNetworkRequest(context, userAsset);
                if (successful) {
                    // The download's result is not reported; only the upload decides whether the
                    // job is retried.
                    SyncUtils.downloadStatesNetworkRequest(context, userAsset);
                }
            }
            // Shut down from inside its own task: the executor ends once this task returns, so no
            // thread is left behind after the job.
            backgroundExecutor.shutdown();
            // A failed upload is retried by the scheduler.
            jobFinished(params, !successful);
        });
        // True tells the scheduler that the work goes on after this method returns; the
        // jobFinished call on the background thread ends it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Debug.v("params: %s", params);
        // Interrupted: the states not uploaded stay unsynced, so retry.
        return true;
    }
}
