/*
 * Decides whether the dashboard of the navigation item set through setNavigationItemAsset should
 * show resume data; the setter must run before doWork. The first start-type widget on that
 * dashboard can hide it. That happens when the widget has a parsable config listing start
 * flashcards and fewer flashcard states are stored than it lists. In that case a
 * default-constructed ResumeData is returned; otherwise the helper's resume data is.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.appwidget.AppWidgetResumeHelper;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetStartConfig;

public class ResumeViewModel extends BaseViewModel<AppWidgetResumeHelper.ResumeData> {

    private NavigationItemAsset mNavigationItemAsset;

    public void setNavigationItemAsset(NavigationItemAsset navigationItemAsset) {
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    public AppWidgetResumeHelper.ResumeData doWork(@NonNull Context context) {
        Debug.v("Check for start widget visible");
        for (DashboardWidgetAsset widgetAsset : AssetHelper.loadDashboardWidgetAssets(
                context, mNavigationItemAsset.getResourceId())) {
            if ("start".equals(widgetAsset.getWidgetType())) {
                WidgetStartConfig config = null;
                // A config that fails to parse is logged and handled like a missing one, so the
                // code falls through to the normal resume data.
                try {
                    config = AssetFactory.createAssetFromResponse(WidgetStartConfig.class,
                            widgetAsset.getConfig());
                } catch (Exception e) {
                    Debug.w("Error deserializing Start widget config");
                }
                if (config != null && config.start_flashcards != null) {
                    int cardCount = AssetHelper.countAllFlashcardStates(context);
                    // Example: a config with 5 start flashcards and 3 stored states hides resume;
                    // with 5 or more states, resume data is loaded.
                    if (cardCount < config.start_flashcards.length) {
                        Debug.v("Start widget is visible; hide resume widget");
                        return new AppWidgetResumeHelper.ResumeData();
                    }
                }
                // Only the first start widget is checked; any later ones are ignored.
                break;
            }
        }
        return AppWidgetResumeHelper.getResumeData(context);
    }
}
