/*
 * Base for dashboard widget fragments that carry their widget config in arguments. setArguments
 * stores the navigation item and widget asset, onCreate reads the widget asset back into
 * mDashboardWidgetAsset, and subclasses call setupView once mView exists. Since setupView reads
 * both the asset and mView, it must run after onCreate and after the view is inflated.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;

public abstract class WidgetBaseFragment extends BaseFragment {

    /**
     * Argument key for the {@link DashboardWidgetAsset}.
     */
    public static final String ARGS_DASHBOARD_WIDGET = "args_dashboard_widget";

    /**
     * The {@link DashboardWidgetAsset} for this {@link BaseFragment}.
     */
    DashboardWidgetAsset mDashboardWidgetAsset;

    /**
     * Sets the {@link WidgetBaseFragment} arguments.
     *
     * @param fragment {@link WidgetBaseFragment} to set arguments on.
     */
    public static void setArguments(@NonNull WidgetBaseFragment fragment,
                                    @NonNull NavigationItemAsset navigationItemAsset,
                                    @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Bundle args = new Bundle();
        // Uses the same literal navigation item key as WidgetActivityTrackerFragment.newInstance.
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable(ARGS_DASHBOARD_WIDGET, dashboardWidgetAsset);

        fragment.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle arguments.
        Bundle args = getArguments();
        if (args != null) {
            mDashboardWidgetAsset = args.getParcelable(ARGS_DASHBOARD_WIDGET);
        }
    }

    /**
     * Sets the content description and title of the widget.
     */
    public void setupView() {
        Debug.v("widgetType: %s", mDashboardWidgetAsset.getWidgetType());

        // Builds the same description format as the activity tracker, e.g. "42(Today)", or "42()"
        // for an empty name.
        mView.setContentDescription(mDashboardWidgetAsset.getId() + "(" + (TextUtils.isEmpty(mDashboardWidgetAsset.getName()) ? "" : mDashboardWidgetAsset.getName()) + ")");

        TextView titleTextView = mView.findViewById(R.id.title);
        // Layouts without a title view are skipped, and an empty widget name hides the title
        // instead of showing a blank line.
        if (titleTextView != null) {
            titleTextView.setText(mDashboardWidgetAsset.getName());
            titleTextView.setVisibility(TextUtils.isEmpty(mDashboardWidgetAsset.getName())
                    ? View.GONE
                    : View.VISIBLE);
        }
    }
}
