/*
 * Select-all-that-apply question screen. Answer buttons toggle independently, and after each tap
 * the next button is enabled and fully opaque only if at least one answer is selected. Pressing
 * next sends the tags of all selected answers, in button order, to the questionnaire callbacks.
 * While loading, next is disabled even when something is selected.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class QuestionnaireQuestionSATAFragment extends QuestionnaireQuestionBaseFragment
{
//-----------------------------------------------------------
// Members
//-----------------------------------------------------------

    private View nextButton;

//-----------------------------------------------------------
// Factory
//-----------------------------------------------------------

    public static QuestionnaireQuestionSATAFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        QuestionnaireQuestionSATAFragment fragment = new QuestionnaireQuestionSATAFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

//-----------------------------------------------------------
// Helpers
//-----------------------------------------------------------

    private boolean isNextButtonEnabled() {
        boolean enabled = false;
        for (Button answerButton : mAnswerButtons) {
            if (answerButton.isSelected()) {
                enabled = true;
                break;
            }
        }

        return enabled;
    }

// Base Overrides

    @Override
    public void additionalSetup() {
        nextButton = mView.findViewById(R.id.btn_next);
        // The list is collected when the button is pressed, so it reflects the selections at that
        // moment.
        nextButton.setOnClickListener(v -> {
            if (mQuestionnaireCallbacks != null) {
                ArrayList<String> answers = new ArrayList<>();
                for (Button answerButton : mAnswerButtons) {
                    if (answerButton.isSelected()) {
                        answers.add(answerButton.getTag().toString());
                    }
                }
                mQuestionnaireCallbacks.onStartNextQuestion(answers);
            }
        });

        for (Button answerButton : mAnswerButtons) {
            answerButton.setOnClickListener(v -> {
                answerButton.setSelected(answerButton.isSelected() == false);
                boolean enabled = isNextButtonEnabled();
                // For example, deselecting the only selected answer yields false, which disables
                // next and dims it to 0.3.
                nextButton.setEnabled(enabled);
                nextButton.setAlpha(enabled ? 1.0f : 0.3f);
            });
        }
    }

    @Override
    public float getAnswerWidthFraction() {
        // Always two answers per row, whatever the answer count.
        return 0.45f;
    }

    @Override
    public int getContentView() {
        return R.layout.fragment_questionnaire_question_sata;
    }

// Fragment Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
    }

    @Override
    public void updateLoadingUi(boolean loading, @Nullable String error) {
        super.updateLoadingUi(loading, error);

        if (nextButton != null) {
            // Once loading ends, next comes back only if an answer is still selected; the alpha is
            // left as the last tap set it.
            nextButton.setEnabled(!loading && isNextButtonEnabled());
        }
    }
}
