/*
 * Builds a scrolling page for a date question of the questionnaire: the question text in bold, a
 * DatePicker and a Next button. When the current question has a saved answer for this flashcard,
 * the picker starts on that date. Next reads the picked day and passes it to onStartNextQuestion
 * as an ISO 8601 string.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.questionnaire.State;
import com.qualadex.android.ui.ContentSmartView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Question answered with a date: the picked date is submitted as an ISO 8601 date
 * ("yyyy-MM-dd"), which the questionnaire reformats for the answer's date format.
 */
public class QuestionnaireDatePickerFragment extends QuestionnaireBaseFragment {

    /**
     * Assigned in onCreateView and read later by the Next click listener.
     */
    private DatePicker mDatePicker;

    public static QuestionnaireDatePickerFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        QuestionnaireDatePickerFragment fragment = new QuestionnaireDatePickerFragment();
        Bundle args = new Bundle();
        // Stored in the arguments, which are kept when the fragment is recreated.
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int padding = getResources().getDimensionPixelSize(R.dimen.global_padding_large);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        // mQuestionnaire or its question may be null; then the question text and the saved answer
        // are both skipped, and only the picker and the button are shown.
        FlashcardAsset flashcardAsset = mQuestionnaire != null && mQuestionnaire.getQuestion() != null
                ? mQuestionnaire.getQuestion().getFlashcardAsset() : null;
        if (flashcardAsset != null) {
            ContentSmartView question = new ContentSmartView(context);
            question.setId(R.id.question);
            question.setTextFontWeight(getResources().getInteger(R.integer.font_weight_bold), true);
            question.setContent(null, flashcardAsset.getQuestion());
            layout.addView(question);
        }

        mDatePicker = new DatePicker(context);
        mDatePicker.setId(R.id.date_picker);
        layout.addView(mDatePicker);

        // A question answered before (when going back to it) shows the saved date.
        ArrayList<State> states = flashcardAsset != null ? mQuestionnaire.getQuestion().getCurrentState() : null;
        if (states != null) {
            for (State state : states) {
                // Only a state whose question id matches this flashcard and that has a response
                // counts; a response that does not parse gives null and leaves the picker
                // unchanged. If several states match, the last one wins.
                Calendar saved = state.getQuestionId() == flashcardAsset.getId() && state.getResponse() != null
                        ? Utils.parseISO8601StringAsCalendar(state.getResponse()) : null;
                if (saved != null) {
                    // Calendar.MONTH is 0-based, like DatePicker's month, so no offset is needed.
                    mDatePicker.updateDate(saved.get(Calendar.YEAR), saved.get(Calendar.MONTH), saved.get(Calendar.DAY_OF_MONTH));
                }
            }
        }

        Button next = new Button(context);
        next.setText(R.string.next);
        next.setOnClickListener(v -> {
            // Starts from now; set replaces only the year, month and day, and the current time of
            // day that remains is left out of the date-only string.
            Calendar calendar = Calendar.getInstance();
            calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
            // With no callbacks attached, the click does nothing.
            if (mQuestionnaireCallbacks != null) {
                mQuestionnaireCallbacks.onStartNextQuestion(Utils.formatCalendarAsISO8601(calendar, false, true));
            }
        });
        layout.addView(next);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        return mView = scrollView;
    }
}
