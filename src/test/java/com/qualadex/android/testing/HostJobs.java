/*
 * Runs, when a Robolectric test asks, the content syncs and scheduled jobs that the host would
 * otherwise run. runSyncs finds each sync account with pending requests and calls the adapter from
 * a freshly created SyncService on its own thread. runJobs starts each pending job's JobService
 * with JobParameters built by reflection. Both block the test thread in idleUntil, which idles the
 * main looper every 10 ms until the work ends or two minutes pass. run repeats both in rounds
 * until nothing new is pending, and periodic jobs' last runs are kept per scheduler so an interval
 * gates them.
 */
package com.qualadex.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;

import com.qualadex.android.sync.SyncService;
import com.qualadex.android.sync.SyncUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the part of the host that Robolectric leaves out: runs the content syncs the app requested
 * (ShadowContentResolver's sync requests on the app's sync account) through the sync adapter that
 * the app's SyncService binds, and the jobs the app scheduled (ShadowJobScheduler's pending jobs)
 * through the app's JobServices. Call it on the main (test) thread; it idles the main looper while
 * a sync or job runs, so their broadcasts and callbacks are delivered.
 */
public final class HostJobs {

    /**
     * Two minutes for each sync or job before idleUntil throws.
     */
    private static final long TIMEOUT_MILLIS = 120_000;
    /**
     * run does at most 10 rounds, the first included, so a job that reschedules itself on every
     * run cannot loop forever.
     */
    private static final int MAX_ROUNDS = 10;

    /** When each periodic job last ran, per scheduler (each test's application has its own). */
    private static final Map<JobScheduler, Map<Integer, Long>> sPeriodicRuns = new WeakHashMap<>();

    private HostJobs() { }

    /**
     * Runs the requested syncs and the scheduled jobs, again while they request or schedule more
     * (a periodic job once per interval); returns how many ran.
     */
    public static int run(Context context) {
        // Only the first round may run periodic jobs; later rounds skip them, so one call of run
        // starts each periodic job at most once.
        int total = runSyncs(context) + runJobs(context, true);
        for (int round = 1; round < MAX_ROUNDS; round++) {
            int ran = runSyncs(context) + runJobs(context, false);
            // Stops at the first round in which nothing ran; the total counts every sync and job
            // from all rounds.
            if (ran == 0) {
                break;
            }
            total += ran;
        }
        return total;
    }

    /** Runs each requested content sync once, on a sync thread; returns how many ran. */
    public static int runSyncs(Context context) {
        Context app = context.getApplicationContext();
        int count = 0;
        for (Account account : AccountManager.get(app).getAccountsByType(SyncUtils.ACCOUNT_TYPE)) {
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, SyncUtils.AUTHORITY);
            // No status or no pending request means nothing was asked for this account.
            if (status == null || status.syncRequests == 0) {
                continue;
            }
            // Uses the extras of the request, or an empty bundle when it had none.
            Bundle extras = status.syncExtras != null ? status.syncExtras : new Bundle();
            // Reset before the sync runs, so a sync requested while it runs is seen as new and
            // picked up in the next round.
            status.syncRequests = 0;
            performSync(app, account, extras);
            count++;
        }
        return count;
    }

    /** Runs each pending job once (a one-off job leaves the queue); returns how many ran. */
    public static int runJobs(Context context) {
        return runJobs(context, true);
    }

    private static int runJobs(Context context, boolean withPeriodic) {
        Context app = context.getApplicationContext();
        JobScheduler jobScheduler = app.getSystemService(JobScheduler.class);
        int count = 0;
        // Each scheduler gets its own map of job id to last run time; the weak keys let a finished
        // test's scheduler be collected.
        Map<Integer, Long> lastRuns = sPeriodicRuns.computeIfAbsent(jobScheduler, k -> new HashMap<>());
        // Iterates over a copy, because running a job can cancel or schedule jobs and so change
        // the scheduler's list.
        for (JobInfo job : new ArrayList<>(jobScheduler.getAllPendingJobs())) {
            if (job.isPeriodic() && !withPeriodic) {
                continue;
            }
            if (job.isPeriodic()) {
                // a periodic job runs again only once its interval has passed, as the scheduler does it
                Long last = lastRuns.get(job.getId());
                // For example, with a 900000 ms interval and a last run at 1000, the job is
                // skipped until SystemClock.elapsedRealtime() reaches 901000.
                if (last != null && SystemClock.elapsedRealtime() - last < job.getIntervalMillis()) {
                    continue;
                }
                // Recorded before the job runs.
                lastRuns.put(job.getId(), SystemClock.elapsedRealtime());
            }
            // Only one-off jobs are cancelled; a periodic job stays pending and is gated by the
            // interval check above.
            if (!job.isPeriodic()) {
                // The job may schedule itself again while it runs.
                jobScheduler.cancel(job.getId());
            }
            runJob(job);
            count++;
        }
        return count;
    }

    private static void performSync(Context app, Account account, Bundle extras) {
        // A new SyncService for every sync, matching BackendRule's clearing of the cached adapter.
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class).create();
        // Binding with the sync adapter action returns the adapter's binder; the adapter itself is
        // then read from it.
        Object binder = controller.get().onBind(new Intent("android.content.SyncAdapter"));
        // The binder of AbstractThreadedSyncAdapter is an inner class of the adapter.
        AbstractThreadedSyncAdapter adapter = ReflectionHelpers.getField(binder, "this$0");

        ContentProviderClient provider = app.getContentResolver().acquireContentProviderClient(SyncUtils.AUTHORITY);
        SyncResult syncResult = new SyncResult();
        // Runs on its own thread so the test thread can keep idling the main looper while the
        // adapter works.
        Thread thread = new Thread(() -> adapter.onPerformSync(account, extras, SyncUtils.AUTHORITY, provider, syncResult),
                "SyncAdapterThread");
        thread.start();
        idleUntil(() -> !thread.isAlive(), "sync " + extras);
        // The provider client and the service are released only after the sync thread has ended.
        provider.close();
        controller.destroy();
    }

    private static void runJob(JobInfo job) {
        ServiceController<? extends JobService> controller;
        try {
            // The job's component names its JobService class; if that class is not found, the
            // failure is rethrown unchecked.
            controller = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        JobService service = controller.get();
        ShadowJobService shadow = Shadow.extract(service);
        // onStartJob returning true means the work goes on after it returns, so the test waits
        // until the shadow records jobFinished; false means the job is already done.
        if (service.onStartJob(jobParameters(job))) {
            idleUntil(shadow::getIsJobFinished, "job " + job);
        }
        // One more idle delivers what the job posted to the main thread before the service is
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    /** Parameters of a job run (the constructor is hidden and differs between SDK levels). */
    private static JobParameters jobParameters(JobInfo job) {
        // the widest one: Robolectric adds a public no-argument constructor, which leaves the job id and extras unset
        Constructor<?> constructor = Arrays.stream(JobParameters.class.getConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount)).get();
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        // Only the first int parameter gets the job id and any later int gets 0; with two int
        // parameters the first is job.getId() and the second 0. Parameters of other types stay
        // null.
        boolean jobId = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                args[i] = jobId ? 0 : job.getId();
                jobId = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == PersistableBundle.class) {
                args[i] = job.getExtras();
            } else if (types[i] == Bundle.class) {
                args[i] = job.getTransientExtras();
            }
        }
        try {
            return (JobParameters) constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void idleUntil(BooleanSupplier done, String what) {
        // The deadline is measured with the wall clock.
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("Timed out: " + what);
            }
            // Idling each pass runs what the worker thread posts to the main looper, so work that
            // waits on the main thread can finish.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A final idle delivers callbacks posted just before the work ended.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
