/*
 * Shows the expanded onboarding view of the start widget: HTML content, a close button and a
 * button that starts questions. Everything it shows comes from the navigation item's extra bundle,
 * which onCreate reads into the HTML body, dashboard widget, start config and flashcard list
 * fields. onViewCreated makes both buttons finish the host Activity and renders the HTML. It also
 * records a viewed-modal analytics event each time the view is created.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ContentSmartView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple dashboard widget to lead users through onboarding and essentials.
 */
public class WidgetStartExpandedFragment extends BaseWidgetStartFragment {

    private String mHtmlBody;
    private ArrayList<FlashcardAsset> mFlashcardAssets;

    /**
     * Create a new instance of the fragment with navigation item asset arguments.
     */
    public static WidgetStartExpandedFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle bundle = new Bundle();
        // Only the navigation item is stored in the arguments, so the HTML, widget, config and
        // flashcards must already be in its extra bundle under the args_ keys read in onCreate.
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);

        WidgetStartExpandedFragment fragment = new WidgetStartExpandedFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing key gives a null value here rather than an error, so later code receives null.
        mHtmlBody = mNavigationItemAsset.getExtraBundle().getString("args_widget_start_html");
        mDashboardWidgetAsset = mNavigationItemAsset.getExtraBundle().getParcelable("args_dashboard_widget");
        // mDashboardWidgetAsset and mWidgetStartConfig are inherited fields. They are filled from
        // the extra bundle because newInstance passes nothing else.
        mWidgetStartConfig = mNavigationItemAsset.getExtraBundle().getParcelable("args_widget_start_config");

        mFlashcardAssets = mNavigationItemAsset.getExtraBundle().getParcelableArrayList("args_flashcard_assets");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_start_expanded, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v();

        // Bind the views
        view.findViewById(R.id.close).setOnClickListener(v -> {
            Debug.v();
            ((Activity) mContext).finish();
        });

        view.findViewById(R.id.button).setOnClickListener(v -> {
            Debug.v();
            // Questions are started from the flashcard list passed in, and only then is the host
            // Activity closed.
            startQuestions(mFlashcardAssets, false, false);
            ((Activity) mContext).finish();
        });

        ContentSmartView contentSmartView = view.findViewById(R.id.content);
        // The HTML body read in onCreate is the only content passed, with null as the first
        // argument.
        contentSmartView.setContent(null, mHtmlBody);

        // Track "viewed modal" event.
        HashMap<String, String> eventProperties = new HashMap<>();
        // The event is logged on every view creation, so recreating the view logs it again.
        eventProperties.put(mContext.getString(R.string.property_modal_type), mContext.getString(R.string.value_onboarding));
        Analytics.trackEvent(mContext.getString(R.string.event_viewed_modal), eventProperties);
    }
}
