package com.qualadex.android;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Implemented by the questionnaire activity; its question fragments report through it.
 */
public interface QuestionnaireCallbacks {

    /**
     * @param completed - True if the questionnaire was completed.
     */
    void onFinishQuestionnaire(boolean completed);

    /**
     * Continue with no answer to record.
     */
    void onStartNextQuestion();

    /**
     * Continue, recording one answer.
     *
     * @param response - The answer.
     */
    void onStartNextQuestion(@NonNull String response);

    /**
     * Continue, recording several answers.
     *
     * @param responses - The answers.
     */
    void onStartNextQuestion(@NonNull ArrayList<String> responses);

    /**
     * Go back one question.
     *
     * @param inSummary - True when called from the summary.
     */
    void onStartPreviousQuestion(boolean inSummary);
}
