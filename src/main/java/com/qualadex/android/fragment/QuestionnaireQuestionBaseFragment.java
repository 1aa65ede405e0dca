/*
 * Shared setup for single-question questionnaire screens. onCreate pulls the flashcard from the
 * questionnaire's question, and onCreateView inflates the subclass layout, shows the question in
 * bold and adds one button per answer to a flexbox sized by the subclass's width fraction. Each
 * button is tagged with the answer's raw text, the value subclasses report back, and
 * additionalSetup is then called to attach behaviour. While loading, every answer button is made
 * unclickable.
 */
package com.qualadex.android.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.flexbox.FlexboxLayout;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.ui.ContentSmartView;

import java.util.ArrayList;

/**
 * Subclasses choose the layout and answer width and attach click behaviour in additionalSetup,
 * which runs after the answer buttons exist.
 */
public abstract class QuestionnaireQuestionBaseFragment extends QuestionnaireBaseFragment {

//-----------------------------------------------------------
// Members
//-----------------------------------------------------------

    FlashcardAsset mFlashcardAsset;
    /**
     * Refilled on each onCreateView, so it always matches the buttons of the current view.
     */
    ArrayList<Button> mAnswerButtons = new ArrayList<>();

//-----------------------------------------------------------
// Abstract
//-----------------------------------------------------------

    public abstract float getAnswerWidthFraction();
    public abstract int getContentView();

//-----------------------------------------------------------
// Lifecycle
//-----------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The questionnaire has been read by super.onCreate
        if (mQuestionnaire != null && mQuestionnaire.getQuestion() != null) {
            // When there is no question, mFlashcardAsset stays null and onCreateView returns a
            // bare layout without answers or additionalSetup.
            mFlashcardAsset = mQuestionnaire.getQuestion().getFlashcardAsset();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Debug.v();

        // The layout comes from the subclass, and it must contain the question, answers and any
        // ids the subclass looks up.
        mView = inflater.inflate(getContentView(), container, false);

        if (mFlashcardAsset != null) {
            ContentSmartView question = mView.findViewById(R.id.question);
            Resources resources = getResources();
            int bold = resources.getInteger(R.integer.font_weight_bold);
            question.setTextFontWeight(bold, true);
            question.setContent(null, mFlashcardAsset.getQuestion());

            ArrayList<AnswerAsset> answers = mFlashcardAsset.getAnswers();
            FlexboxLayout answersLayout = mView.findViewById(R.id.answers);
            // Both the layout and the list are cleared so a rebuilt view never keeps buttons from
            // an earlier pass.
            answersLayout.removeAllViews();
            mAnswerButtons.clear();
            for (AnswerAsset answerAsset : answers) {
                Button button = (Button)inflater.inflate(R.layout.questionnaire_button, answersLayout, false);
                FlexboxLayout.LayoutParams params = (FlexboxLayout.LayoutParams)button.getLayoutParams();
                // The fraction is the share of the row each button takes; with 0.45 two buttons
                // fit per row, and with 0.9 each button gets its own row.
                params.setFlexBasisPercent(getAnswerWidthFraction());
                // The tag keeps the unparsed answer text, while the label shows it rendered from
                // HTML; callbacks receive the tag.
                button.setTag(answerAsset.getText());
                button.setText(Html.fromHtml(answerAsset.getText(), Html.FROM_HTML_MODE_LEGACY));
                answersLayout.addView(button);
                mAnswerButtons.add(button);
            }

            // Runs only when buttons were built, so subclasses can rely on mAnswerButtons and
            // mView being filled.
            additionalSetup();
        }

        return mView;
    }

    @Override
    public void updateLoadingUi(boolean loading, @Nullable String error) {
        super.updateLoadingUi(loading, error);

        if (mAnswerButtons != null) {
            for (Button answerButton : mAnswerButtons) {
                // Taps are blocked while a load is in progress and allowed again once it ends.
                answerButton.setClickable(!loading);
            }
        }
    }

//-----------------------------------------------------------
// Additional Setup
//-----------------------------------------------------------

    public void additionalSetup() {

    }
}
