/*
 * Shows the back face of a terminology flashcard, where the user tags the card red, yellow or
 * green; each tag is forwarded to flip with the matching status value.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;

public class TerminologyBackFragment extends BaseTerminologyFragment {

    /**
     * Stores the flashcard and its category under the keys the terminology fragments read back
     * from their arguments.
     */
    public static TerminologyBackFragment newInstance(FlashcardAsset asset, CategoryAsset categoryAsset) {
        Debug.v(asset);
        TerminologyBackFragment fragment = new TerminologyBackFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_flashcard", asset);
        args.putParcelable("key_category", categoryAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_terminology_back, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The camera distance scales with screen density, so the perspective seen when the view is
        // rotated about the X or Y axis looks the same across screens. For example, a density of
        // 2.0 gives 8000.
        float distance = 4000;
        float density = mContext.getResources().getDisplayMetrics().density;
        view.setCameraDistance(density * distance);
        mQuestionContainer = view.findViewById(R.id.question_container);
        mQuestionView = view.findViewById(R.id.question);
        mQuestionView.setTextFontWeight(getResources().getInteger(R.integer.font_weight_bold), true);
        mAnswerView = view.findViewById(R.id.answer);
        // The question area reports clicks to this fragment; onClick passes them to the base class
        // because their id is not a tag button.
        mQuestionContainer.setOnClickListener(this);
        renderTagButtons();
        setMinimumCardHeight();
    }

    @Override
    public void onClick(View v) {
        Debug.v();
        // Each tag button maps to one status value, and any other id falls through to the base
        // class handler.
        int id = v.getId();
        if (id == R.id.btn_red) {
            Debug.v("Click Red");
            flip(FlashcardStatus.getInstance(mContext).red);
        } else if (id == R.id.btn_yellow) {
            Debug.v("Click Yellow");
            flip(FlashcardStatus.getInstance(mContext).yellow);
        } else if (id == R.id.btn_green) {
            Debug.v("Click Green");
            flip(FlashcardStatus.getInstance(mContext).green);
        } else {
            super.onClick(v);
        }
    }
}
