/*
 * Moves a questionnaire one step per doWork, forward or back as chosen in setArguments, which must
 * be called first. The questionnaire comes from the argument, else from the navigation item's
 * extra bundle. Failing both, it is created from the item's resource id and filled with the active
 * user's data. The instance stays in mQuestionnaire, so later calls keep moving the same
 * questionnaire. When moving forward leaves no question available, it is finalized with the item's
 * key_type value and the catalog page.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.QuestionnaireHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.questionnaire.Questionnaire;

public class QuestionnaireViewModel extends BaseViewModel<Questionnaire> {
    private NavigationItemAsset mNavigationItemAsset;
    private Questionnaire mQuestionnaire;
    private CatalogPageAsset mCatalogPageAsset;

    /**
     * When true, a questionnaire still on its welcome screen is returned without loading a
     * question.
     */
    private boolean bIncludesWelcome;
    private boolean bGoBack;

    public void setArguments(@NonNull final NavigationItemAsset navigationItemAsset,
                             @Nullable Questionnaire questionnaire,
                             CatalogPageAsset catalogPageAsset,
                             boolean includesWelcome,
                             boolean goBack) {
        mNavigationItemAsset = navigationItemAsset;
        mQuestionnaire = questionnaire;
        mCatalogPageAsset = catalogPageAsset;
        bIncludesWelcome = includesWelcome;
        bGoBack = goBack;

        // The item's extra bundle is dereferenced here even when a questionnaire is supplied, so
        // the item needs one.
        Debug.v("type: %s, goBack: %b, bIncludesWelcome: %b, questionnaire: %s, mCatalogPageAsset: %s",
                navigationItemAsset.getExtraBundle().getString("key_type"), bGoBack, bIncludesWelcome, mQuestionnaire, mCatalogPageAsset);
    }

    @Override
    public Questionnaire doWork(@NonNull Context context) {
        if (mQuestionnaire == null) {
            mQuestionnaire = mNavigationItemAsset.getExtraBundle().getParcelable("args_extra_bundle_questionnaire");

            if (mQuestionnaire == null) {
                mQuestionnaire = new Questionnaire();
                mQuestionnaire.setId(mNavigationItemAsset.getResourceId());

                UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
                QuestionnaireHelper.setupQuestionnaireWithUserData(context, mQuestionnaire, userAsset, mCatalogPageAsset);
            }
        }

        // Questions load unless welcome is included and the questionnaire is on its welcome
        // screen; with includesWelcome false, a question is loaded on every call.
        if (!bIncludesWelcome || !QuestionnaireHelper.isWelcomeScreen(mQuestionnaire)) {
            Debug.v("Loading question data..");
            if (bGoBack) {
                // If going back get the previous question.
                QuestionnaireHelper.getPreviousQuestion(context, mQuestionnaire);
            } else {
                // If going forward get the next question.
                QuestionnaireHelper.getNextQuestion(context, mQuestionnaire);
                // No further question is available, so finalize the questionnaire.
                if (!QuestionnaireHelper.isQuestionAvailable(mQuestionnaire)) {
                    String type = mNavigationItemAsset.getExtraBundle().getString("key_type");
                    QuestionnaireHelper.finalizeQuestionnaire(context, mQuestionnaire, type, mCatalogPageAsset);
                }
            }
        }

        Debug.v("questionnaire: %s", mQuestionnaire);
        // Returns the same instance that was changed in place, not a copy.
        return mQuestionnaire;
    }
}
