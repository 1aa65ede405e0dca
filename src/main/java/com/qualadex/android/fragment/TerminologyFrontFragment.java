/*
 * Builds the front of a terminology card in code: a padded card frame holding a white, centred
 * question container with the term view. onViewCreated then looks these views up by id into the
 * base class's fields and sets bold text. It also makes the container clickable with this fragment
 * as the listener and sets the camera distance used by the flip. It calls setMinimumCardHeight
 * last.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.ui.ContentSmartView;

/**
 * Term side of a terminology card: the term alone; a tap flips the card to the answer side.
 */
public class TerminologyFrontFragment extends BaseTerminologyFragment {

    public static TerminologyFrontFragment newInstance(FlashcardAsset asset, CategoryAsset categoryAsset) {
        Debug.v(asset);
        TerminologyFrontFragment fragment = new TerminologyFrontFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_flashcard", asset);
        args.putParcelable("key_category", categoryAsset);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The card (id card_view, which also holds the tips) with the term in its question container.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int padding = getResources().getDimensionPixelSize(R.dimen.global_padding);
        FrameLayout cardView = new FrameLayout(inflater.getContext());
        // onViewCreated finds these views again by id, so changing an id here means changing the
        // lookup there too.
        cardView.setId(R.id.card_view);
        cardView.setPadding(padding, padding, padding, padding);

        LinearLayout questionContainer = new LinearLayout(inflater.getContext());
        questionContainer.setId(R.id.question_container);
        questionContainer.setOrientation(LinearLayout.VERTICAL);
        questionContainer.setGravity(Gravity.CENTER);
        questionContainer.setPadding(padding, padding, padding, padding);
        questionContainer.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.white));

        ContentSmartView question = new ContentSmartView(inflater.getContext());
        question.setId(R.id.question);
        question.setGravity(Gravity.CENTER);
        // Full width and only as tall as the term needs, for both the term view and its container.
        questionContainer.addView(question, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cardView.addView(questionContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return mView = cardView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Same camera distance as the answer side, so both halves of the flip look alike.
        float distance = 4000;
        // The distance is scaled by screen density: on a density-3 screen, 4000 becomes 12000 px,
        // which keeps the flip's perspective alike across screens.
        float density = mContext.getResources().getDisplayMetrics().density;
        view.setCameraDistance(density * distance);
        mQuestionContainer = view.findViewById(R.id.question_container);
        mQuestionView = view.findViewById(R.id.question);
        mQuestionView.setTextFontWeight(getResources().getInteger(R.integer.font_weight_bold), true);
        // Taps on the container go to this fragment as its OnClickListener; that tap is what flips
        // the card.
        mQuestionContainer.setOnClickListener(this);
        // Runs last, after the container and question views above have been assigned.
        setMinimumCardHeight();
    }
}
