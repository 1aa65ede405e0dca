/*
 * Questionnaire screen that shows the catalog layout without a window title.
 */
package com.qualadex.android.activity;

import android.os.Bundle;
import android.view.Window;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

public class QuestionnaireCatalogActivity extends BaseQuestionnaireActivity {

    public static final String BUNDLE_EXTRA_ANALYTICS_PROPERTIES = "bundle_extra_analytics_properties";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, since Android needs window features requested before
        // content is added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Debug.v();
    }

    @Override
    public int getContentView() {
        return R.layout.activity_questionnaire_catalog;
    }

}
