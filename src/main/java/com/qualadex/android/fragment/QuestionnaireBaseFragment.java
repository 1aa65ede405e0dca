/*
 * Common base for the questionnaire screens. It takes the host's questionnaire callbacks when
 * attached, reads the Questionnaire from the navigation item's extra bundle in onCreate, and
 * flattens the card when shown inside the catalog activity. Its updateLoadingUi only logs;
 * subclasses call it first and then adjust their own controls.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.qualadex.android.Debug;
import com.qualadex.android.QuestionnaireCallbacks;
import com.qualadex.android.QuestionnaireNavigation;
import com.qualadex.android.R;
import com.qualadex.android.activity.QuestionnaireCatalogActivity;
import com.qualadex.android.model.questionnaire.Questionnaire;

public abstract class QuestionnaireBaseFragment extends BaseFragment implements QuestionnaireNavigation {

//-----------------------------------------------------------
// Members
//-----------------------------------------------------------

    @Nullable QuestionnaireCallbacks mQuestionnaireCallbacks;
    /**
     * Read in onCreate, so it is available to subclasses only after super.onCreate returns.
     */
    Questionnaire mQuestionnaire;

//-----------------------------------------------------------
// Lifecycle
//-----------------------------------------------------------

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Debug.v();

        // A host that doesn't implement the interface is tolerated; answers and finish events are
        // then silently dropped.
        if (context instanceof QuestionnaireCallbacks) {
            mQuestionnaireCallbacks = (QuestionnaireCallbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        Bundle extraBundle = mNavigationItemAsset.getExtraBundle();
        // Reads the navigation item after super.onCreate, so that field must already be set by the
        // time it returns. A missing key leaves mQuestionnaire null.
        mQuestionnaire = extraBundle.getParcelable("args_extra_bundle_questionnaire");
        Debug.v("questionnaire: %s", mQuestionnaire);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v();

        // Cards sit flat inside the catalog activity; the null check covers subclass layouts that
        // have no card_view.
        if (mContext instanceof QuestionnaireCatalogActivity) {
            CardView cardView = view.findViewById(R.id.card_view);
            if (cardView != null) {
                cardView.setCardElevation(0);
            }
        }

        // The base view setup runs only after the elevation has been adjusted.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void updateLoadingUi(boolean loading, @Nullable String error) {
        Debug.v("loading: %b, error: %s", loading, error);
    }
}
