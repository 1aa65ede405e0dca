/*
 * Receives lifecycle broadcasts for the resume widget and hands the rendering work to
 * AppWidgetResumeUpdateService. It also logs analytics events when widgets are added and removed.
 */
package com.qualadex.android.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;

import java.util.HashMap;

public class AppWidgetResumeProvider extends AppWidgetProvider {

    //region Lifecycle

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Debug.v();
        // Only the resized widget is scheduled, and its new options bundle goes along with it.
        AppWidgetResumeUpdateService.schedule(context, new int[]{appWidgetId}, newOptions);
    }

    @Override
    public void onDisabled(Context context) {
        Debug.v();
        // Track removal of the last widget
        HashMap<String, String> properties = new HashMap<>();
        // The event and property names come from string resources, with the widget type set to the
        // resume value.
        properties.put(context.getString(R.string.property_widget_type), context.getString(R.string.value_resume));
        Analytics.trackEvent(context.getString(R.string.event_removed_widget_from_home_screen), properties);
    }

    @Override
    public void onEnabled(Context context) {
        Debug.v();
        // Track creation of the first widget
        HashMap<String, String> properties = new HashMap<>();
        properties.put(context.getString(R.string.property_widget_type), context.getString(R.string.value_resume));
        Analytics.trackEvent(context.getString(R.string.event_added_widget_to_home_screen), properties);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super keeps AppWidgetProvider's dispatch to onUpdate, onEnabled, onDisabled and
        // onAppWidgetOptionsChanged; the log line only runs after it.
        super.onReceive(context, intent);
        Debug.v("intent: %s", intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Debug.v();
        // Schedule an update for the given widgets
        AppWidgetResumeUpdateService.schedule(context, appWidgetIds, null);
    }

    //endregion
}
