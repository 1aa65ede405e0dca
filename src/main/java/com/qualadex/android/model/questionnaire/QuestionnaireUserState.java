package com.qualadex.android.model.questionnaire;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * Where the user is in a questionnaire: the last question delivered (0 = none) and the answers
 * given so far.
 * JSON keys chosen: last_delivered_question_id, state.
 */
public class QuestionnaireUserState {

    @Expose
    private int last_delivered_question_id;
    @Expose
    private ArrayList<State> state;

    public int getLastDeliveredQuestionId() {
        return last_delivered_question_id;
    }

    @Nullable
    public ArrayList<State> getState() {
        return state;
    }
}
