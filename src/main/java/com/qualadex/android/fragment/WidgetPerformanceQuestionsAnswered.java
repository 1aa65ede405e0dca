/*
 * Shows the user's answer metrics as a chart. Each onResume asks UserMetricsViewModel to load. The
 * observer passes the resulting map to ProgressMetricsView.refreshChartData. The chart view is
 * found and set up in onViewCreated, which runs before the fragment starts and so before any data
 * can be delivered.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ProgressMetricsView;
import com.qualadex.android.viewmodel.UserMetricsViewModel;

import java.util.HashMap;

public class WidgetPerformanceQuestionsAnswered extends WidgetPerformanceBase {

    /**
     * Assigned in onViewCreated and dereferenced by updateData without a check. This relies on the
     * observer firing only while the fragment is started.
     */
    private ProgressMetricsView mProgressMetricsView;
    private UserMetricsViewModel mUserMetricsViewModel;

    public static WidgetPerformanceQuestionsAnswered newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                                 @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
        WidgetPerformanceQuestionsAnswered widget = new WidgetPerformanceQuestionsAnswered();
        setArguments(widget, navigationItemAsset, dashboardWidgetAsset);
        return widget;
    }

    /**
     * Update the user metrics data.
     */
    private void updateData(HashMap<String, Integer> data) {
        // The map goes over unchanged; the chart view alone decides how its keys and counts are
        // plotted.
        mProgressMetricsView.refreshChartData(data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserMetricsViewModel = new ViewModelProvider(this).get(UserMetricsViewModel.class);
        // Bound to the fragment lifecycle, so it is registered once even if the view is rebuilt.
        mUserMetricsViewModel.getData().observe(this, data -> updateData(data));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Debug.v();
        mView = inflater.inflate(R.layout.fragment_widget_performance_questions_answered, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so the chart reflects answers given elsewhere in the app.
        mUserMetricsViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Debug.v();

        TextView seeMoreTextView = view.findViewById(R.id.view_all);
        // Reuses the shared view_all label with different wording.
        seeMoreTextView.setText(R.string.see_more);
        seeMoreTextView.setVisibility(View.VISIBLE);

        mProgressMetricsView = view.findViewById(R.id.progress_metrics);
        mProgressMetricsView.setMenuVisibility(false);
        // Chart setup happens here, ahead of the first refreshChartData call from the observer.
        mProgressMetricsView.setupChart();
    }

}
