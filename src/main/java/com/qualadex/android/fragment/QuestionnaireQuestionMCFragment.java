/*
 * Multiple-choice question screen built on the shared question layout. Each answer button, when
 * tapped, toggles its selected state and at once reports that answer's raw text to the
 * questionnaire callbacks, so a single tap moves the questionnaire on. Buttons take a full row
 * when there are more than two answers and half a row otherwise.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;

public class QuestionnaireQuestionMCFragment extends QuestionnaireQuestionBaseFragment
{
//-----------------------------------------------------------
// Factory
//-----------------------------------------------------------

    public static QuestionnaireQuestionMCFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        QuestionnaireQuestionMCFragment fragment = new QuestionnaireQuestionMCFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

//-----------------------------------------------------------
// Helpers
//-----------------------------------------------------------

// Base Overrides

    @Override
    public void additionalSetup() {
        for (Button answerButton : mAnswerButtons) {
            answerButton.setOnClickListener(v -> {
                // Toggles the highlight for feedback; the answer is reported whether the tap
                // selects or deselects.
                answerButton.setSelected(answerButton.isSelected() == false);
                if (mQuestionnaireCallbacks != null) {
                    // The tag holds the raw answer text set by the base when the button was built.
                    mQuestionnaireCallbacks.onStartNextQuestion(answerButton.getTag().toString());
                }
            });
        }
    }

    /**
     * Called while buttons are being built, when mFlashcardAsset is known to be non-null; for
     * example 3 answers give 0.9 and 2 answers give 0.45.
     */
    @Override
    public float getAnswerWidthFraction() {
        // More than two answers get one answer per row, otherwise two per row
        return (mFlashcardAsset.getAnswers().size() > 2) ? 0.9f : 0.45f;
    }

    @Override
    public int getContentView() {
        return R.layout.fragment_questionnaire_question_mc;
    }

// Fragment Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
    }
}
