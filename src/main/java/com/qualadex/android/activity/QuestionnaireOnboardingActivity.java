/*
 * Questionnaire screen built on BaseQuestionnaireActivity that shows the onboarding layout and
 * logs a debug line on creation.
 */
package com.qualadex.android.activity;

import android.os.Bundle;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

public class QuestionnaireOnboardingActivity extends BaseQuestionnaireActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
    }

    @Override
    public int getContentView() {
        return R.layout.activity_questionnaire_onboarding;
    }
}
