/*
 * Shows a dashboard widget that names the first to-do item not yet completed, or a done message
 * when none remain, and acts on taps. onCreate binds a view model whose emissions go to
 * onUpdateData, which caches the list, picks the next item, sets the two labels and shows or hides
 * the whole root view. onResume asks the view model to reload each time the fragment resumes.
 * onClick reads only the state that onUpdateData cached: it opens the list, starts the next item,
 * or, before any data has arrived, does nothing. onUpdateData writes to the views found in
 * onViewCreated and to mView without null checks, so it relies on updates arriving after the view
 * exists.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TodoListItemState;
import com.qualadex.android.viewmodel.TodoListItemStatesViewModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Widget used to display the next item of the todo list
 */
public class WidgetTodoListFragment extends WidgetBaseFragment {

    // ViewModel
    private TodoListItemStatesViewModel mTodoListItemStatesViewModel;

    // UI
    private TextView mNextUpLabel;
    private TextView mNextUpTitle;

    // Data
    private ArrayList<TodoListItemState> mTodoListItemStates;
    /**
     * Set by onUpdateData only when it receives a non-empty list: the first item whose completion
     * time is empty, or null when every item is completed; an empty or null list leaves the
     * previous value in place.
     */
    private TodoListItemState mNextUpTodoListState;

    /**
     * Stores both assets through the base class's setArguments helper before returning the new
     * fragment.
     */
    public static WidgetTodoListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                     @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        final WidgetTodoListFragment fragment = new WidgetTodoListFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // open the todo list
        if (v.getId() == R.id.pinned_widgets_icon || mNextUpTodoListState == null) {
            if (mTodoListItemStates != null && !mTodoListItemStates.isEmpty()) {
                // navigate to nav item for the first todo list state
                final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setNavigationDestination("todo_list");
                // The list id comes from the first cached state only.
                navigationItemAsset.setResourceId(mTodoListItemStates.get(0).getTodoListItemAsset().getTodoListId());
                Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, navigationItemAsset);
                // mContext is cast to Activity, so this path needs the fragment's context to be an
                // Activity.
                FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);

                // tracking
                final HashMap<String, String> widgetTapProperties = new HashMap<>();
                // Each list-opening tap sends two events: a widget-view event with the widget's
                // id, type and name, then a to-do access event naming the dashboard and widget id
                // as its source.
                widgetTapProperties.put(mContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
                widgetTapProperties.put(mContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
                widgetTapProperties.put(mContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());
                Analytics.trackEvent(mContext.getString(R.string.event_viewed_widget), widgetTapProperties);

                // tracking
                final HashMap<String, String> accessedProperties = new HashMap<>();
                accessedProperties.put(mContext.getString(R.string.property_source_type), mContext.getString(R.string.value_dashboard));
                accessedProperties.put(mContext.getString(R.string.property_source_id), String.valueOf(mDashboardWidgetAsset.getId()));
                Analytics.trackEvent(mContext.getString(R.string.event_accessed_todo_checklist), accessedProperties);
                // Returning here keeps an icon tap from also starting the next item below.
                return;
            }
        }

        // invalid state
        if (mNextUpTodoListState == null || mNextUpTodoListState.getTodoListItemAsset() == null) {
            return;
        }

        // start the next todo list item
        TodoListHelper.startTodoListItem((Activity) mContext, mNextUpTodoListState.getTodoListItemAsset());
    }

    // region - FRAGMENT LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize the view model
        mTodoListItemStatesViewModel = new ViewModelProvider(this).get(TodoListItemStatesViewModel.class);
        // The view model is set to the "main" list type before the observer is attached.
        mTodoListItemStatesViewModel.setTodoListType("main", false);
        // With the fragment as lifecycle owner, updates are delivered only while it is at least
        // started, and the observer is removed when it is destroyed.
        mTodoListItemStatesViewModel.getData().observe(this, this::onUpdateData);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept in mView, which onUpdateData shows or hides as a whole.
        return mView = inflater.inflate(R.layout.fragment_widget_todo_list, container, false);
    }

    @Override
    public void onResume() {
        // The reload runs after super.onResume on every resume, and its results come back through
        // the observer registered in onCreate.
        super.onResume();

        // load the data
        mTodoListItemStatesViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // UI
        mNextUpLabel = view.findViewById(R.id.next_up_label);
        mNextUpTitle = view.findViewById(R.id.next_up_title);

        // register event listeners
        view.setOnClickListener(this);
        // Both the root view and the pinned icon route to onClick, which tells them apart by view
        // id.
        view.findViewById(R.id.pinned_widgets_icon).setOnClickListener(this);
    }

    // endregion

    // region - EVENTS

    public void onUpdateData(ArrayList<TodoListItemState> todoListItemStates) {
        // display the widget
        mTodoListItemStates = todoListItemStates;
        // A null or empty list hides the whole widget and leaves mNextUpTodoListState unchanged.
        if (mTodoListItemStates != null && !mTodoListItemStates.isEmpty()) {
            // get the next incomplete item
            mNextUpTodoListState = null;
            // Scans in list order and stops at the first empty completion time; for example,
            // completion times [set, empty, empty] select the second item.
            for (final TodoListItemState todoListItemState : mTodoListItemStates) {
                if (TextUtils.isEmpty(todoListItemState.getCompletedAt())) {
                    mNextUpTodoListState = todoListItemState;
                    break;
                }
            }

            if (mNextUpTodoListState != null) {
                mNextUpLabel.setText(R.string.next_up);
                mNextUpTitle.setText(mNextUpTodoListState.getDisplayName());
            }
            else {
                // Every item is completed, so a completion message is shown and onClick, seeing a
                // null next item, opens the list instead.
                mNextUpLabel.setText(R.string.you_did_it);
                mNextUpTitle.setText(R.string.see_how_far_youve_come_today);
            }

            mView.setVisibility(View.VISIBLE);
        }
        else {
            mView.setVisibility(View.GONE);
        }
    }

    // endregion
}
