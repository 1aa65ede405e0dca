package com.qualadex.android;

import androidx.annotation.Nullable;

/**
 * Implemented by questionnaire fragments so the host can show its loading state.
 */
public interface QuestionnaireNavigation {

    /**
     * @param loading - True while the host is loading or sending.
     * @param error   - Error message to show, or null.
     */
    void updateLoadingUi(boolean loading, @Nullable String error);
}
