/*
 * Rebuilds every resume home-screen widget off the main thread through a one-at-a-time scheduled
 * job. schedule() queues a job with the fixed JOB_ID only when none is pending, and packs the
 * widget IDs and a resize flag into the job extras. onStartJob hands the job to a single-thread
 * executor that runs buildWidget and then reports the job finished. For each widget, buildWidget
 * derives a cell size from the widget options, shows either an empty "get started" state or the
 * active category's title and progress, and attaches a launch intent carrying analytics extras
 * and, when a category exists, a deep link.
 */
package com.qualadex.android.appwidget;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Job service that constructs the UI of the resume app widget on a
 * background thread.
 */
public class AppWidgetResumeUpdateService extends JobService {

    // Bundle extras
    private static final String WIDGET_RESIZED = "widget_resized";

    /**
     * Fixed job ID that schedule() checks for a pending job, so a request made while a job is
     * still pending is dropped together with its widget IDs.
     */
    private static final int JOB_ID = 3000;

    /**
     * Retrieves the user's resume position data and displays this to
     * the widget.
     *
     * @param params the parameters that were passed to the service.
     */
    private void buildWidget(JobParameters params) {
        Context context = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The "appWidgetIds" key must match the one written in schedule(); a null or empty array
        // leaves every widget untouched.
        int[] appWidgetIds = params.getExtras().getIntArray("appWidgetIds");
        if (appWidgetIds != null && appWidgetIds.length > 0) {

            for (final int appWidgetId : appWidgetIds) {

                // Build the layout for the widget
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.appwidget_resume);

                // Hide anything that should be hidden by default
                rv.setViewVisibility(R.id.category, View.GONE);
                rv.setViewVisibility(R.id.empty_state, View.GONE);
                rv.setViewVisibility(R.id.lock_icon, View.GONE);
                rv.setViewVisibility(R.id.empty_state, View.GONE);

                rv.removeAllViews(R.id.progress_holder_vertical);
                rv.removeAllViews(R.id.progress_holder_horizontal);
                rv.setViewVisibility(R.id.progress_holder_vertical, View.GONE);
                rv.setViewVisibility(R.id.progress_holder_horizontal, View.GONE);
                rv.removeAllViews(R.id.title_holder);

                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.qualadex.agnpcertification");

                // Start in a fresh task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // CLEAR_TASK takes effect only together with NEW_TASK, so the activity stack is
                // cleared before the launch or deep-link target opens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
                // The size options are in dp, and a missing key reads as 0, which calculateSize
                // turns into 0 cells; only the min values feed the cell counts.
                int minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int maxWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                int minHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                int maxHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

                Debug.v("minWidth: %d, maxWidth: %d, minHeight: %d, maxHeight: %d", minWidth, maxWidth, minHeight, maxHeight);

                // Get widget size by number of cells
                final int widthInCells = calculateSize(minWidth);
                final int heightInCells = calculateSize(minHeight);
                Debug.v("widthInCells: %d, heightInCells: %d", widthInCells, heightInCells);

                // Track widget dimensions
                HashMap<String, String> trackingProperties = new HashMap<>();
                trackingProperties.put(context.getString(R.string.property_widget_type), context.getString(R.string.value_resume));
                trackingProperties.put(context.getString(R.string.property_width_in_cells), String.valueOf(widthInCells));
                trackingProperties.put(context.getString(R.string.property_height_in_cells), String.valueOf(heightInCells));
                // The same map is reused for the resize event below, so both analytics paths
                // report identical widget type and cell counts.
                intent.putExtra("bundle_extras_analytics_resume_app_widget_click", trackingProperties);

                UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
                // Without a loaded user or an authentication token, the widget shows the empty
                // state, and the intent keeps only the plain launch intent with no deep-link data.
                if (userAsset == null || userAsset.getAuthenticationToken() == null) {
                    rv.setViewVisibility(R.id.empty_state, View.VISIBLE);
                    rv.setTextViewText(R.id.header, getString(R.string.appwidget_header_get_started));

                } else {

                    // Set layout views
                    AppWidgetResumeHelper.ResumeData resumeData = AppWidgetResumeHelper.getResumeData(context);
                    Debug.v("Category: %s", resumeData.categoryAsset);

                    // The user is signed in but there is no category to resume, so the widget
                    // falls back to the same empty state.
                    if (resumeData.categoryAsset == null) {
                        rv.setViewVisibility(R.id.empty_state, View.VISIBLE);
                        rv.setTextViewText(R.id.header, getString(R.string.appwidget_header_get_started));

                    } else {
                        rv.setViewVisibility(R.id.category, View.VISIBLE);

                        // Inflate and configure title view
                        RemoteViews multiLineTitleView = new RemoteViews(context.getPackageName(), (heightInCells > 1 ? R.layout.appwidget_resume_title_multi_line : R.layout.appwidget_resume_title_one_line));
                        rv.addView(R.id.title_holder, multiLineTitleView);
                        // The nested views can still be changed after addView, because they are
                        // only parceled when updateAppWidget sends rv.
                        multiLineTitleView.setTextViewText(R.id.title, resumeData.title);

                        // Add progress holder view
                        RemoteViews progressHolderView = new RemoteViews(context.getPackageName(), R.layout.appwidget_resume_progress_holder);

                        // Add to vertical or horizontal holder
                        if (heightInCells > 1) {
                            rv.addView(R.id.progress_holder_vertical, progressHolderView);
                            rv.setViewVisibility(R.id.progress_holder_vertical, View.VISIBLE);

                        } else {
                            rv.addView(R.id.progress_holder_horizontal, progressHolderView);
                            rv.setViewVisibility(R.id.progress_holder_horizontal, View.VISIBLE);
                        }

                        String headerText = getString(R.string.appwidget_header_long);
                        if (widthInCells <= 3) {
                            headerText = getString(R.string.appwidget_header_short);
                        }
                        rv.setTextViewText(R.id.header, headerText);

                        // Get item's destination and resource id
                        int resourceId = 0;
                        String navigationDestination = resumeData.categoryAsset.getNavigationDestination();
                        Debug.v("navigationDestination: %s", navigationDestination);

                        if ("quiz_categories".equals(navigationDestination) || "scenario_categories".equals(navigationDestination)) {
                            // Quiz and scenario categories use a single bar whose maximum is total
                            // and whose value is totalAnswered, and the deep link targets the
                            // category's own ID.
                            progressHolderView.setProgressBar(R.id.progress_bar, resumeData.total, resumeData.totalAnswered, false);
                            progressHolderView.setViewVisibility(R.id.progress_bar, View.VISIBLE);
                            progressHolderView.setViewVisibility(R.id.progress_bar_red, View.GONE);
                            progressHolderView.setViewVisibility(R.id.progress_bar_yellow, View.GONE);
                            progressHolderView.setViewVisibility(R.id.progress_bar_green, View.GONE);

                            resourceId = resumeData.categoryAsset.getId();

                        } else if ("flashcard_categories".equals(navigationDestination)) {

                            // Flashcard bars are cumulative against the same maximum: with total
                            // 10, red 2, yellow 3 and green 1, the bars read 2, 5 and 6, so each
                            // colour extends beyond the one before it.
                            progressHolderView.setProgressBar(R.id.progress_bar_red, resumeData.total, resumeData.red, false);
                            progressHolderView.setProgressBar(R.id.progress_bar_yellow, resumeData.total, resumeData.red + resumeData.yellow, false);
                            progressHolderView.setProgressBar(R.id.progress_bar_green, resumeData.total, resumeData.red + resumeData.yellow + resumeData.green, false);
                            progressHolderView.setViewVisibility(R.id.progress_bar, View.GONE);
                            progressHolderView.setViewVisibility(R.id.progress_bar_red, View.VISIBLE);
                            progressHolderView.setViewVisibility(R.id.progress_bar_yellow, View.VISIBLE);
                            progressHolderView.setViewVisibility(R.id.progress_bar_green, View.VISIBLE);

                            resourceId = resumeData.categoryAsset.getCategoryTypeId();
                        }

                        // The text always reads totalAnswered of total, even for flashcards, where
                        // the bars show colour counts instead.
                        progressHolderView.setTextViewText(R.id.progress_text, getString(R.string.progress_number_x_x, resumeData.totalAnswered, resumeData.total));

                        // Determine if item is locked
                        rv.setViewVisibility(R.id.lock_icon, (resumeData.locked ? View.VISIBLE : View.GONE));

                        // Set click intent
                        NavigationItemAsset navigationItem = new NavigationItemAsset();
                        navigationItem.setName(resumeData.categoryAsset.getName());
                        navigationItem.setNavigationDestination(navigationDestination);
                        navigationItem.setResourceId(resourceId);

                        // The full category asset travels in the navigation item's extra bundle
                        // under the same key the audio/video dialog uses for its attachment.
                        navigationItem.getExtraBundle().putParcelable("key_extra_bundle_asset", resumeData.categoryAsset);

                        // Handle locked item
                        if (resumeData.locked) {
                            // A locked item keeps its name, resource ID and asset but is
                            // redirected to the upgrade destination, matching the lock icon set
                            // above.
                            navigationItem.setNavigationDestination("upgrade");
                        }

                        intent.setData(Utils.createDeeplinkUri(navigationItem));
                    }
                }

                // Update widget
                PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The widget ID is the request code; FLAG_CANCEL_CURRENT replaces that widget's
                // previous PendingIntent so each widget gets its latest extras.
                rv.setOnClickPendingIntent(R.id.appwidget_resume, pendingIntent);
                appWidgetManager.updateAppWidget(appWidgetId, rv);

                // Track widget resize
                if (params.getExtras().getBoolean(WIDGET_RESIZED)) {
                    Analytics.trackEvent(context.getString(R.string.event_resized_widget_on_home_screen), trackingProperties);
                }
            }
        }
    }

    /**
     * Converts a dp size to a cell count as (minSize + 30) / 70 with integer division; for
     * example, 39 gives 0, 40 gives 1, 110 gives 2 and 180 gives 3.
     */
    private int calculateSize(int minSize) {
        Debug.v("minSize: %d", minSize);

        final int padding = 40;

        final int cell = 70;

        // Get widget size by number of cells
        final int numCells = (minSize + (cell - padding)) / cell;
        Debug.v("numOfCells: %d", numCells);
        return numCells;
    }

    /**
     * A non-null savedInstanceState marks the request as a resize; the method returns silently
     * when no JobScheduler is available, and does nothing while a job with JOB_ID is still
     * pending.
     */
    public static void schedule(@NonNull Context context, int[] appWidgetIds, @Nullable Bundle savedInstanceState) {
        Debug.v();
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }

        // Check current pending job
        JobInfo pendingJob = jobScheduler.getPendingJob(JOB_ID);
        Debug.v("pendingJob: %s", pendingJob);
        if (pendingJob == null) {
            PersistableBundle bundle = new PersistableBundle();
            bundle.putIntArray("appWidgetIds", appWidgetIds);
            // Only the presence of the bundle is recorded; its contents are never read.
            bundle.putBoolean(WIDGET_RESIZED, savedInstanceState != null);

            JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(context.getApplicationContext(), AppWidgetResumeUpdateService.class))
                    .setMinimumLatency(0)
                    .setExtras(bundle)
                    .build();

            Debug.v("scheduling job");
            jobScheduler.schedule(info);
        }
    }

    /*
     * ********************************************************************************************
     * Overrides
     * ********************************************************************************************
     */

    @Override
    public void onDestroy() {
        super.onDestroy();
        Debug.v("Work completed");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Debug.v("params: %s", params);
        // A new executor is created for each job and shut down from inside its own task, so its
        // thread can end once buildWidget returns.
        ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
        backgroundExecutor.execute(() -> {
            buildWidget(params);
            backgroundExecutor.shutdown();
            // Passing false tells the scheduler not to reschedule, and returning true below keeps
            // the job open until this call is made.
            jobFinished(params, false);
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Debug.v("params: %s", params);
        // Returning false asks the scheduler not to retry a job the system stopped early.
        return false;
    }
}
