/*
 * Launches a flashcard session from a start widget. startQuestions puts the widget's category and
 * grouping ids into a new "flashcards" navigation item, along with the dashboard id and an
 * item-delivery flag when they apply. It hands that item and the cards to FragmentFactory and then
 * logs an analytics event. mWidgetStartConfig and mDashboardWidgetAsset must be assigned before
 * startQuestions runs, since it reads both.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetStartConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseWidgetStartFragment extends BaseFragment {

    /**
     * Argument keys visible within the package; the public EXTRA keys below name the values
     * written into the navigation extras.
     */
    static final String ARGS_DASHBOARD_WIDGET = "args_dashboard_widget";
    static final String ARGS_FLASHCARD_ASSETS = "args_flashcard_assets";
    static final String ARGS_WIDGET_START_CONFIG = "args_widget_start_config";
    static final String ARGS_WIDGET_START_HTML = "args_widget_start_html";

    public static final String EXTRA_START_WIDGET_DASHBOARD_ID = "extra_start_widget_dashboard_id";
    public static final String EXTRA_START_WIDGET_MODAL_CATEGORY_ID = "extra_start_widget_modal_category_id";
    public static final String EXTRA_START_WIDGET_MODAL_GROUPING_ID = "extra_start_widget_modal_grouping_id";
    public static final String EXTRA_START_WIDGET_ITEM_DELIVERY = "extra_start_widget_item_delivery";

    DashboardWidgetAsset mDashboardWidgetAsset;
    WidgetStartConfig mWidgetStartConfig;

    public void startQuestions(@NonNull ArrayList<FlashcardAsset> flashcardAssets, boolean isReviewModal, boolean reviewQuestionsFiltered) {
        Debug.v();

        // The list must not be empty: its first card supplies the asset id and category id
        // reported to analytics.
        final FlashcardAsset flashcardAsset = flashcardAssets.get(0);

        final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("flashcards");

        final Bundle extraBundle = navigationItemAsset.getExtraBundle();
        extraBundle.putInt(EXTRA_START_WIDGET_MODAL_CATEGORY_ID, mWidgetStartConfig.start_category_id);
        extraBundle.putInt(EXTRA_START_WIDGET_MODAL_GROUPING_ID, mWidgetStartConfig.grouping_id);

        // Review modals leave the dashboard id out of the extras, though the analytics below still
        // report it.
        if (!isReviewModal) {
            extraBundle.putInt(EXTRA_START_WIDGET_DASHBOARD_ID, mNavigationItemAsset.getResourceId());
        }

        // The flag is written only when true, so in every other case it is absent rather than
        // false.
        if (reviewQuestionsFiltered) {
            extraBundle.putBoolean(EXTRA_START_WIDGET_ITEM_DELIVERY, true);
        }

        FragmentFactory.setFragment((Activity) mContext, navigationItemAsset, flashcardAssets);

        // The event properties are built after navigation, from the same first card, the dashboard
        // resource id and the widget's name.
        final HashMap<String, String> propertiesMap = new HashMap<>();
        propertiesMap.put(getString(R.string.property_asset_id), String.valueOf(flashcardAsset.getId()));
        propertiesMap.put(getString(R.string.property_asset_type), "V3Flashcard");
        propertiesMap.put(getString(R.string.property_category_id), String.valueOf(flashcardAsset.getCategoryId()));
        propertiesMap.put(getString(R.string.property_dashboard_id), String.valueOf(mNavigationItemAsset.getResourceId()));
        propertiesMap.put(getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());
        propertiesMap.put(getString(R.string.property_item_delivery), String.valueOf(reviewQuestionsFiltered));

        Analytics.trackEvent(getString(R.string.event_selected_start_widget), propertiesMap);
    }
}
