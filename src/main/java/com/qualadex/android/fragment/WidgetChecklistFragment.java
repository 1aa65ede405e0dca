/*
 * Shows the next unfinished item of a checklist supplied by a view model and hides the widget when
 * there is no checklist. onCreate parses the widget config for an optional checklist id priority,
 * passes it to the view model and observes the result. onUpdateData stores the checklist and picks
 * the next-up item, which onClick reads. A click on the pinned icon opens the full checklist and
 * logs two analytics events, and any other click starts the next-up item. onResume reloads.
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

import com.qualadex.android.AssetFactory;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.ChecklistState;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetChecklistConfig;
import com.qualadex.android.viewmodel.ChecklistViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetChecklistFragment extends WidgetBaseFragment {
    /**
     * Bound in onViewCreated and written by onUpdateData.
     */
    private TextView mNextUpTitle;

    private ChecklistViewModel mChecklistViewModel;
    private WidgetChecklistConfig mWidgetChecklistConfig;
    /**
     * Last checklist emitted, read by onClick to open the full checklist.
     */
    private ChecklistAsset mChecklistAsset;
    /**
     * Result of the scan in onUpdateData; null when every item is complete.
     */
    private ChecklistItemAsset mNextUpChecklistItem;

    public static WidgetChecklistFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        WidgetChecklistFragment widgetChecklistFragment = new WidgetChecklistFragment();
        WidgetBaseFragment.setArguments(widgetChecklistFragment, navigationItemAsset, dashboardWidgetAsset);
        return widgetChecklistFragment;
    }

    /**
     * The next-up item is the first item in list order whose id is not among the completed ids. If
     * every item is complete, there is no next-up item and the title is cleared.
     */
    private void onUpdateData(ChecklistAsset checklistAsset) {
        mChecklistAsset = checklistAsset;

        if (mChecklistAsset != null) {
            ChecklistState checklistState = mChecklistAsset.getChecklistState();
            final ArrayList<ChecklistItemAsset> checklistItems = mChecklistAsset.getChecklistItems();
            // A non-null checklist always shows the widget, even when nothing is left to do.
            mView.setVisibility(View.VISIBLE);
            // Reset before scanning so an item chosen for an earlier emission doesn't outlive it.
            mNextUpChecklistItem = null;
            // Example: items A, B and C with completed ids containing only A give B as next up; if
            // all three are completed the loop ends with null.
            for (ChecklistItemAsset checklistItem : checklistItems) {
                if (!checklistState.getCompletedChecklistItemIds().contains(checklistItem.getId())) {
                    mNextUpChecklistItem = checklistItem;
                    break;
                }
            }

            // Update UI Items
            if (mNextUpChecklistItem != null) {
                mNextUpTitle.setText(mNextUpChecklistItem.getDisplayName());
            } else {
                mNextUpTitle.setText(null);
            }
        } else {
            // Hide when there is no checklist
            mView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View view) {
        // The pinned icon opens the checklist; any other click starts the next up item
        if (view.getId() == R.id.pinned_widgets_icon && mChecklistAsset != null) {
            // Builds an internal_checklist destination that carries the checklist as a parcelable
            // and copies the dashboard name extra from this widget's own navigation item.
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setNavigationDestination("internal_checklist");
            navigationItemAsset.getExtraBundle().putParcelable("checklist_asset", mChecklistAsset);
            Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, navigationItemAsset);
            FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);

            // track widget view event
            HashMap<String, String> eventProperties = new HashMap<String, String>();
            // The first event records the widget view by id, type and name.
            eventProperties.put(mContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
            eventProperties.put(mContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
            eventProperties.put(mContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());
            Analytics.trackEvent(getString(R.string.event_viewed_widget), eventProperties);

            // track checklist access event
            eventProperties = new HashMap<String, String>();
            // The source is the navigation item's resource id, tagged with the dashboard source
            // type.
            eventProperties.put(getString(R.string.property_source_id), String.valueOf(mNavigationItemAsset.getResourceId()));
            eventProperties.put(getString(R.string.property_source_type), getString(R.string.value_dashboard));
            Analytics.trackEvent(getString(R.string.event_accessed_checklist), eventProperties);
        } else if (mNextUpChecklistItem != null) {
            ChecklistHelper.startCheckItemItem(mContext, mNextUpChecklistItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A config that fails to parse is only logged, leaving the config null.
        try {
            mWidgetChecklistConfig = AssetFactory.createAssetFromResponse(WidgetChecklistConfig.class, mDashboardWidgetAsset.getConfig());
        } catch (Exception e) {
            Debug.w("Error deserializing Checklist widget config");
        }

        // With no config the priority is null, and that null is what the view model receives.
        int[] checklistIdPriority = mWidgetChecklistConfig != null ? mWidgetChecklistConfig.checklist_id_priority : null;

        mChecklistViewModel = new ViewModelProvider(this).get(ChecklistViewModel.class);
        mChecklistViewModel.setArguments(mNavigationItemAsset, false, checklistIdPriority);
        // Every emission, including null, goes through onUpdateData, which hides the widget on
        // null.
        mChecklistViewModel.getData().observe(this, checklistAsset -> onUpdateData(checklistAsset));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_checklist, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so items finished elsewhere update the next-up title on return.
        mChecklistViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TextView nextUpLabel = view.findViewById(R.id.next_up_label);
        nextUpLabel.setText(R.string.next_up);
        mNextUpTitle = view.findViewById(R.id.next_up_title);

        // Listeners
        view.setOnClickListener(this);

        View pinnedWidgetLeftIcon = view.findViewById(R.id.pinned_widgets_icon);
        pinnedWidgetLeftIcon.setOnClickListener(this);
    }
}
