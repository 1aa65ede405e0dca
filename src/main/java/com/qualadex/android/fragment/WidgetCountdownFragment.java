/*
 * Shows a countdown message from a view model as a tappable widget. The widget stays hidden until
 * a non-null message arrives. onViewCreated starts the widget hidden and makes the whole widget
 * open the user account destination and log a widget-view event. onResume asks the view model to
 * load.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.CountdownViewModel;

import java.util.HashMap;

public class WidgetCountdownFragment extends WidgetBaseFragment {
    private CountdownViewModel mCountdownViewModel;

    public static WidgetCountdownFragment newInstance(@NonNull final NavigationItemAsset navigationItemAsset,
                                                      @NonNull final DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
        WidgetCountdownFragment widgetCountdownFragment = new WidgetCountdownFragment();
        WidgetBaseFragment.setArguments(widgetCountdownFragment, navigationItemAsset, dashboardWidgetAsset);
        return widgetCountdownFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        mCountdownViewModel = new ViewModelProvider(this).get(CountdownViewModel.class);
        mCountdownViewModel.setDashboardWidgetAsset(mDashboardWidgetAsset);
        // A null message hides the widget with GONE; a non-null message shows it and becomes the
        // text.
        mCountdownViewModel.getData().observe(this, countdownMessage -> {
            mView.setVisibility(countdownMessage != null
                                        ? View.VISIBLE
                                        : View.GONE);

            // Looked up on every emission rather than cached, since the observer reads whatever
            // mView currently holds.
            TextView textView = mView.findViewById(R.id.test_date_info);
            textView.setText(countdownMessage);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_countdown, container, false);
        return mView;
    }

    @Override
    public void onResume() {

        super.onResume();
        mCountdownViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull final View view,
                              @Nullable final Bundle savedInstanceState) {
        // Starts hidden, so the widget only appears once the observer receives a non-null message.
        view.setVisibility(View.GONE);
        view.setOnClickListener(v -> {
            Debug.v();

            // Open the user account screen
            final NavigationItemAsset bookstoreNavItem = new NavigationItemAsset();
            bookstoreNavItem.setNavigationDestination("user_account");

            // Navigation happens before the event is logged; the event records widget id, type and
            // name.
            FragmentFactory.setFragment((Activity) mContext, bookstoreNavItem);

            HashMap<String, String> eventProperties = new HashMap<String, String>();
            eventProperties.put(mContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
            eventProperties.put(mContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
            eventProperties.put(mContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());
            Analytics.trackEvent(mContext.getString(R.string.event_viewed_widget), eventProperties);
        });

        // Called after the click listener and the initial hidden state are set.
        setupView();
    }
}
