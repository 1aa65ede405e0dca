/*
 * Starts the app under Robolectric to check that Analytics takes events and screen tags without
 * throwing, and draws a ProgressMetricsView chart from per-day counts. The chart test feeds counts
 * keyed by QuestionsAnsweredCountState's formatted dates and measures and lays out the view at a
 * fixed size. It then checks the bar entries, the two totals, and that some pixels of the rendered
 * bitmap are exactly the primary colour. Native graphics mode makes drawing into a Bitmap produce
 * real pixels.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.ui.ProgressMetricsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * The app starts with the outside SDKs (real packages and stand-ins) under Robolectric, where no
 * service is reachable, and the progress chart draws the question counts of a category.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkStartupTest {

    @Test
    public void appStartsAndAnalyticsInitializes() {
        // The runner has already run App.onCreate, which initializes Analytics.
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof App);

        // Called again on the already started application; the calls below must still complete.
        Analytics.INSTANCE.initialize(application);

        // Both throw while Analytics is not initialized.
        Analytics.trackEvent("sdk_startup_test");
        // a property without a value, e.g. the name of a dashboard opened by a deep link
        Analytics.trackEvent("sdk_startup_test", java.util.Collections.singletonMap("name", null));
        Analytics.tagScreen("sdk_startup_test");
    }

    @Test
    public void progressMetricsViewShowsChartFromCategoryData() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressMetricsView view = new ProgressMetricsView(activity);
        view.setupChart();

        // Questions answered per day in a category: 12 today and 30 on another day of this
        // (Monday to Sunday) week.
        Calendar otherDay = Calendar.getInstance();
        // Sunday moves back to Saturday and any other day moves forward one, so both dates stay in
        // the same Monday-to-Sunday week: Wednesday gives Thursday, Saturday gives Sunday.
        otherDay.add(Calendar.DAY_OF_MONTH, otherDay.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? -1 : 1);
        HashMap<String, Integer> counts = new HashMap<>();
        counts.put(QuestionsAnsweredCountState.getFormattedDate(Calendar.getInstance()), 12);
        counts.put(QuestionsAnsweredCountState.getFormattedDate(otherDay), 30);
        view.refreshChartData(counts);

        // Exact 1080 by 1920 specs give the chart a size; without layout it would stay 0 by 0, and
        // Bitmap.createBitmap rejects a zero size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);

        // The week view: seven bars, today's holding today's count.
        BarChart chart = ProgressMetricsView.getBarChart(view);
        assertNotNull(chart.getData());
        // The week's bars are in the first data set, one per day.
        List<BarEntry> bars = chart.getData().getDataSets()[0].getValues();
        assertEquals(7, bars.size());
        String today = QuestionsAnsweredCountState.getFormattedDate(System.currentTimeMillis());
        int todayBars = 0;
        for (BarEntry bar : bars) {
            // Each bar carries its day as a millisecond timestamp in its data, matched to today
            // through the same date format.
            if (today.equals(QuestionsAnsweredCountState.getFormattedDate((long) bar.getData()))) {
                assertEquals(12f, bar.getY(), 0f);
                todayBars++;
            }
        }
        // Exactly one bar may be today's.
        assertEquals(1, todayBars);
        TextView rangeTotal = view.findViewById(R.id.range_total_holder).findViewById(R.id.total);
        // The range total is the sum, 12 + 30 = 42, and the most answered figure is the larger
        // day, 30.
        assertEquals("42", rangeTotal.getText().toString());
        TextView mostAnswered = view.findViewById(R.id.most_answered_holder).findViewById(R.id.total);
        assertEquals("30", mostAnswered.getText().toString());

        // The bars are drawn in the primary colour (today's bar lies under the marker, the other
        // day's bar is seen).
        assertTrue(chart.getWidth() > 0 && chart.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int primary = ContextCompat.getColor(activity, R.color.primary);
        int barPixels = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only exact matches count, so anti-aliased edges don't match and solid bar fill
                // is what is found.
                if (bitmap.getPixel(x, y) == primary) {
                    barPixels++;
                }
            }
        }
        assertTrue("no bar drawn", barPixels > 0);
    }
}
