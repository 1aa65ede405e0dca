/*
 * Runs a questionnaire one screen at a time: a QuestionnaireViewModel loads the questionnaire
 * state, and each delivered Questionnaire decides which fragment appears next. onCreate reads the
 * type (Catalog or Onboarding), the catalog page asset and the analytics properties from the
 * navigation item's extra bundle. It then starts the view model, whose LiveData calls
 * onUpdateData; that stores mQuestionnaire and lets setNextQuestionnaireFragment choose a welcome,
 * date picker, single-choice, select-all, or summary fragment. Answers come back through the
 * QuestionnaireCallbacks methods, are written onto the current question, and trigger a forward
 * reload, while the previous button and back press trigger a reverse reload. Onboarding adds a
 * welcome screen and asks before exiting. Catalog ends without a summary and reports completion or
 * abandonment when the activity is destroyed.
 */
package com.qualadex.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.QuestionnaireCallbacks;
import com.qualadex.android.QuestionnaireHelper;
import com.qualadex.android.QuestionnaireNavigation;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.fragment.QuestionnaireBaseFragment;
import com.qualadex.android.fragment.QuestionnaireDatePickerFragment;
import com.qualadex.android.fragment.QuestionnaireQuestionMCFragment;
import com.qualadex.android.fragment.QuestionnaireQuestionSATAFragment;
import com.qualadex.android.fragment.QuestionnaireSummaryFragment;
import com.qualadex.android.fragment.QuestionnaireWelcomeFragment;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.questionnaire.Question;
import com.qualadex.android.model.questionnaire.Questionnaire;
import com.qualadex.android.viewmodel.QuestionnaireViewModel;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The base questionnaire activity.
 */
public abstract class BaseQuestionnaireActivity extends BaseActivity implements QuestionnaireCallbacks {

    /**
     * SOURCE retention means the annotation exists only at compile time; the constants are the
     * possible values of the KEY_TYPE extra.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        String CATALOG = "Catalog";
        String ONBOARDING = "Onboarding";
    }

    // Fragment argument keys
    public static final String ARGS_EXTRA_BUNDLE_QUESTIONNAIRE = "args_extra_bundle_questionnaire";

    // Intent extra keys
    public static final String KEY_TYPE = "key_type";

    // Class members
    private ProgressBar             mProgressBar;
    @Nullable
    private View                    mCardPreviousView;
    @Nullable
    private View                    mCardNextView;
    private String                  mType;
    private Questionnaire           mQuestionnaire;
    private CatalogPageAsset        mCatalogPageAsset;
    /**
     * Stays null when the extras carry no analytics properties.
     */
    private HashMap<String, String> mAnalyticsProperties;
    private QuestionnaireViewModel  mQuestionnaireViewModel;
    /**
     * Set by onFinishQuestionnaire before finish(). onDestroy reads it to choose between the
     * added-add-on event and the abandoned-questionnaire event.
     */
    public boolean          bCompletedQuestionnaire;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        showHomeAsUp(false);
        // Assumes the navigation item asset is present and its extra bundle carries KEY_TYPE; a
        // missing type matches neither Catalog nor Onboarding.
        final String type = mNavigationItemAsset.getExtraBundle().getString(KEY_TYPE);
        Debug.v("mType: %s", type);

        mType = type;
        // The catalog page asset is read only for Catalog; for other types it stays null and is
        // passed to the view model as null.
        if (Type.CATALOG.equals(mType)) {
            mCatalogPageAsset = mNavigationItemAsset.getExtraBundle().getParcelable("key_extra_bundle_asset");
            Debug.v("mCatalogPageAsset: %s", mCatalogPageAsset);
        }

        Serializable serializable = mNavigationItemAsset.getExtraBundle().getSerializable("bundle_extra_analytics_properties");
        if (serializable != null) {
            // Unchecked cast: the extra is assumed to have been stored as a HashMap of strings.
            mAnalyticsProperties = (HashMap<String, String>) serializable;
        }
        Debug.v("mAnalyticsProperties: %s", mAnalyticsProperties);

        // Obtain views
        mProgressBar = findViewById(R.id.progress_bar);
        mCardPreviousView = findViewById(R.id.card_previous);
        mCardNextView = findViewById(R.id.card_next);
        // The previous button passes whether the summary is currently shown, which only affects
        // which analytics event is sent.
        mCardPreviousView.setOnClickListener(v -> onStartPreviousQuestion(mFragmentManager.findFragmentById(R.id.container) instanceof QuestionnaireSummaryFragment));
        mCardNextView.setOnClickListener(v -> onStartNextQuestion());

        // The progress bar stays up until the first questionnaire arrives in onUpdateData.
        updateLoadingUi(true);

        // Setup view model observers
        mQuestionnaireViewModel = new ViewModelProvider(this).get(QuestionnaireViewModel.class);
        // The observer is bound to this activity's lifecycle, and every questionnaire emitted
        // drives the next fragment choice.
        mQuestionnaireViewModel.getData().observe(this, this::onUpdateData);
        // The first load passes the onboarding flag only for Onboarding, with reverse false;
        // mQuestionnaire is still null at this point.
        startViewModel(includesWelcomeScreen(), false);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Fragment fragment = mFragmentManager.findFragmentById(R.id.container);

                boolean bFinished = true;
                if (!(fragment instanceof QuestionnaireWelcomeFragment)) {
                    // Back steps to the previous question unless the welcome fragment is showing.
                    // Without a welcome screen, a previous question ID of 0 means there is nothing
                    // to go back to. For example, on the first Catalog question the ID is 0, so
                    // checkToExitApp finishes the activity. An Onboarding question always steps
                    // back, since the short-circuit never calls the helper.
                    if (includesWelcomeScreen() || QuestionnaireHelper.getPreviousQuestionId(mQuestionnaire) != 0) {
                        bFinished = false;
                        boolean isInSummary = fragment instanceof QuestionnaireSummaryFragment;
                        onStartPreviousQuestion(isInSummary);
                    }
                }
                if (bFinished) {
                    checkToExitApp();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        Debug.v();
        // Completion and abandonment analytics are sent only for Catalog questionnaires that have
        // a catalog page asset.
        if (Type.CATALOG.equals(mType)) {
            if (mCatalogPageAsset != null) {
                if (bCompletedQuestionnaire) {
                    Analytics.trackEvent(getString(R.string.event_added_catalog_add_on), mAnalyticsProperties);
                }
                else {
                    // An empty map is used if no analytics properties were passed in the extras.
                    HashMap<String, String> analyticsMap = mAnalyticsProperties != null ? new HashMap<>(mAnalyticsProperties) : new HashMap<>();
                    if (mQuestionnaire != null) {
                        analyticsMap.put(mContext.getString(R.string.property_questionnaire_id), String.valueOf(mQuestionnaire.getId()));
                        final Question question = mQuestionnaire.getQuestion();
                        if (question != null) {
                            // The current question's next-question ID is reported as the abandoned
                            // question; 0 means there is none, and the property is left out.
                            int questionId = question.getNextQuestion();
                            if (questionId != 0) {
                                analyticsMap.put(mContext.getString(R.string.property_question_id), String.valueOf(questionId));
                            }
                        }
                    }
                    Analytics.trackEvent(getString(R.string.event_abandoned_questionnaire), analyticsMap);
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public void inflateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Override to provide a menu.
    }

    @Override
    public void onFinishQuestionnaire(boolean completed) {
        Debug.v("completed: %b", completed);
        // Stored before finish() so onDestroy can report the outcome.
        bCompletedQuestionnaire = completed;

        // Process add on
        if (completed) {
            // Only completion sets RESULT_OK, returning the launching intent; otherwise the
            // activity's default cancelled result stays.
            setResult(Activity.RESULT_OK, getIntent());
            if (Type.CATALOG.equals(mType)) {
                // Completing a Catalog questionnaire creates a classification checklist state for
                // the add-on.
                ChecklistHelper.createNewClassificationChecklistState(mContext, "AddOn");
            }
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
    }

    @Override
    public void onStartNextQuestion() {
        // Detect current question and continue logic from here with no answers to record.
        onStartQuestion(null);
    }

    /**
     * Used by subclasses to detect current question and continue logic from here.
     *
     * @param jsonElement (Option) The response from the question to be recorded.
     */
    private void onStartQuestion(@Nullable JsonElement jsonElement) {
        Debug.v("jsonElement: %s", jsonElement);

        // Assumes mQuestionnaire has already been delivered by the view model.
        final Question question = mQuestionnaire.getQuestion();
        if (question != null) {
            // A positive next-question ID means the answer leads somewhere specific, so the
            // response is wrapped with that ID for the view model to follow, and an
            // answered-question event is sent. A zero or negative ID stores the raw response,
            // which may be null.
            if (question.getNextQuestion() > 0) {
                // Create new response JSON node to include branched question ID

                JsonElement ungatedJsonElement = QuestionnaireHelper.createResponseJsonElement(String.valueOf(question.getNextQuestion()), jsonElement);
                question.setResponse(ungatedJsonElement);

                // Analytics
                HashMap<String, String> analyticsProperties = new HashMap<>();
                analyticsProperties.put(getString(R.string.property_question_id), String.valueOf(question.getNextQuestion()));
                analyticsProperties.put(getString(R.string.property_question_text), question.getFlashcardAsset() != null ? question.getFlashcardAsset().getQuestion() : null);
                analyticsProperties.put(getString(R.string.property_selected_answers), QuestionnaireHelper.getResponses(jsonElement).toString());
                analyticsProperties.put(getString(R.string.property_questionnaire_type), mType);
                Analytics.trackEvent(getString(R.string.event_answered_onboarding_question), analyticsProperties);

            } else {
                question.setResponse(jsonElement);
            }
        }
        // Reloads forward whether or not a response was recorded.
        startLoadingQuestion(false);
    }

    @Override
    public void onStartNextQuestion(@NonNull String response) {
        Debug.v("response: %s", response);
        // Gson turns the string into a JSON primitive before it is recorded on the question.
        onStartQuestion(new Gson().toJsonTree(response));
    }

    @Override
    public void onStartNextQuestion(@NonNull ArrayList<String> responses) {
        Debug.v("responses: %s", responses);
        // Gson turns the list into a JSON array, so multi-select answers are stored together.
        onStartQuestion(new Gson().toJsonTree(responses));
    }

    @Override
    public void onStartPreviousQuestion(boolean inSummary) {
        Debug.v();
        // The reverse reload starts before the analytics below; the question ID and text fall back
        // to 0 and null when no question is available.
        startLoadingQuestion(true);

        Question question = mQuestionnaire != null ? mQuestionnaire.getQuestion() : null;
        int questionId = question != null ? question.getNextQuestion() : 0;
        String questionText = question != null && question.getFlashcardAsset() != null ? question.getFlashcardAsset().getQuestion() : null;

        // The summary page sends an event without properties; a question page adds its ID and
        // text.
        if (inSummary) {
            // Analytics
            Analytics.trackEvent(getString(R.string.event_selected_previous_from_onboarding_summary_page));
        } else {
            // Analytics
            HashMap<String, String> analyticsProperties = new HashMap<>();
            analyticsProperties.put(getString(R.string.property_question_id), String.valueOf(questionId));
            analyticsProperties.put(getString(R.string.property_question_text), questionText);
            Analytics.trackEvent(getString(R.string.event_selected_previous_from_onboarding_question), analyticsProperties);
        }
    }

    /**
     * Set which fragment to use based on questionnaire data
     */
    public void setNextQuestionnaireFragment() {
        Debug.v();

        QuestionnaireBaseFragment fragment = null;

        // A new navigation item carries the current questionnaire to whichever fragment is chosen.
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.getExtraBundle().putParcelable(ARGS_EXTRA_BUNDLE_QUESTIONNAIRE, mQuestionnaire);

        // The welcome fragment applies only to Onboarding and only when the helper reports that
        // the questionnaire is at its welcome screen.
        if (includesWelcomeScreen() && QuestionnaireHelper.isWelcomeScreen(mQuestionnaire)) {
            // Keep the welcome fragment if it is already shown.
            if (!(mFragmentManager.findFragmentById(R.id.container) instanceof QuestionnaireWelcomeFragment)) {
                fragment = QuestionnaireWelcomeFragment.newInstance(navigationItemAsset);
            }
        } else if (QuestionnaireHelper.isQuestionAvailable(mQuestionnaire)) {
            FlashcardAsset flashcardAsset = mQuestionnaire.getQuestion().getFlashcardAsset();
            if (flashcardAsset != null) {
                String questionType = flashcardAsset.getQuestionType();
                // The exact question type string "Date Picker" selects the date picker fragment.
                if ("Date Picker".equals(questionType)) {
                    fragment = QuestionnaireDatePickerFragment.newInstance(navigationItemAsset);
                } else {
                    ArrayList<AnswerAsset> answerAssets = flashcardAsset.getAnswers();
                    if (answerAssets != null) {
                        // Counting correct answers chooses the fragment. For example, flags true,
                        // false, true give 2, so select-all is used; 0 or 1 correct answers, or no
                        // answer list, give single choice.
                        int answerCorrectCount = 0;
                        for (AnswerAsset answerAsset : answerAssets) {
                            if (answerAsset.getCorrect()) {
                                answerCorrectCount++;
                            }
                        }
                        if (answerCorrectCount > 1) {
                            fragment = QuestionnaireQuestionSATAFragment.newInstance(navigationItemAsset);
                        } else {
                            fragment = QuestionnaireQuestionMCFragment.newInstance(navigationItemAsset);
                        }
                    } else {
                        fragment = QuestionnaireQuestionMCFragment.newInstance(navigationItemAsset);
                    }
                }
            }
        }

        Debug.v("fragment: %s", fragment);

        // With no fragment chosen, Catalog finishes immediately and passes the question's success
        // flag as the completion result; other types show the summary.
        if (fragment == null) {
            if (Type.CATALOG.equals(mType)) {
                // No summary... use passed flag.
                final Question question = mQuestionnaire.getQuestion();
                // Assumes the questionnaire still holds a question at this point.
                final boolean passed = question.getSuccessful();
                onFinishQuestionnaire(passed);
                return;
            }
            // Show summary
            fragment = QuestionnaireSummaryFragment.newInstance(navigationItemAsset);
        }

        updateQuestionnaire(fragment);
    }

    /**
     * Shows the given fragment and updates the navigation controls for it.
     *
     * @param fragment The new fragment to be displayed.
     */
    public void updateQuestionnaire(@NonNull Fragment fragment) {
        Debug.v("fragment: %s", fragment);
        if (mFragmentManager != null) {
            // commitAllowingStateLoss lets the replace go through even after the activity's state
            // has been saved, at the cost that the change may not be restored later.
            mFragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
        }

        // The welcome screen hides both navigation cards and the up arrow. The summary shows only
        // the previous card, and a question shows both.
        if (fragment instanceof QuestionnaireWelcomeFragment) {
            if (mCardPreviousView != null) {
                mCardPreviousView.setVisibility(View.INVISIBLE);
            }
            if (mCardNextView != null) {
                mCardNextView.setVisibility(View.INVISIBLE);
            }
            // Clear home as up indicator
            showHomeAsUp(false);

        } else if (fragment instanceof QuestionnaireSummaryFragment) {
            if (mCardPreviousView != null) {
                mCardPreviousView.setVisibility(View.VISIBLE);
            }
            if (mCardNextView != null) {
                mCardNextView.setVisibility(View.INVISIBLE);
            }
            showHomeAsUp(true);

        } else {
            if (mCardPreviousView != null) {
                mCardPreviousView.setVisibility(View.VISIBLE);
            }
            if (mCardNextView != null) {
                mCardNextView.setVisibility(View.VISIBLE);
            }
            showHomeAsUp(true);
        }
    }

    /**
     * Only Onboarding questionnaires have a welcome screen, and only they ask before exiting.
     */
    private boolean includesWelcomeScreen() {
        return Type.ONBOARDING.equals(mType);
    }

    /**
     * Check to exit this app
     */
    private void checkToExitApp() {
        Debug.v();

        // The OK button has no listener, so it only closes the dialog and the user stays in the
        // questionnaire; the exit button finishes the activity.
        if (includesWelcomeScreen()) {
            // Show force exit dialog
            new CustomDialogFragment.Builder(mContext)
                    .setTitle(R.string.action_required)
                    .setSubTitle(R.string.complete_questionnaire)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.exit_app, (dialog, which) -> {
                        Debug.v();
                        finish();
                    })
                    .create()
                    .show();
        } else {
            // No welcome screen and no previous questions... exit
            finish();
        }
    }

    /**
     * The view model gets the current questionnaire together with the direction, where reverse
     * true moves to the previous question.
     */
    private void startViewModel(boolean isInOnboarding, boolean reverse) {
        mQuestionnaireViewModel.setArguments(mNavigationItemAsset, mQuestionnaire, mCatalogPageAsset, isInOnboarding, reverse);
        mQuestionnaireViewModel.loadData(mContext, true);
    }

    /**
     * Show the loading state and load the next or previous question.
     */
    private void startLoadingQuestion(boolean reverse) {
        Debug.v();
        updateLoadingUi(true);
        // After the first load, question steps always pass the onboarding flag as false, whatever
        // the type.
        startViewModel(false, reverse);
    }

    /**
     * Update the UI for the questionnaire's loading state
     *
     * @param loading  Whether the questionnaire is in a loading state.
     */
    private void updateLoadingUi(boolean loading) {
        updateLoadingUi(loading, null);
    }

    /**
     * Update the UI for the questionnaire's loading state
     *
     * @param loading  Whether the questionnaire is in a loading state.
     * @param message (Optional) A description of the loading state.
     */
    private void updateLoadingUi(boolean loading, @Nullable String message) {
        Debug.v("loading: %b", loading);

        // INVISIBLE keeps the progress bar's layout space, so the screen does not shift when
        // loading ends.
        mProgressBar.setIndeterminate(loading);
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);

        // Update current fragment
        Fragment fragment = mFragmentManager.findFragmentById(R.id.container);
        // The fragment in the container gets the same loading state only if it implements
        // QuestionnaireNavigation.
        if (fragment instanceof QuestionnaireNavigation) {
            ((QuestionnaireNavigation) fragment).updateLoadingUi(loading, message);
        }
    }

    /**
     * Order matters: setNextQuestionnaireFragment reads mQuestionnaire, so the new questionnaire
     * must be stored first, and the loading state is cleared only after the fragment has been
     * chosen.
     */
    private void onUpdateData(@NonNull Questionnaire questionnaire) {
        Debug.v("questionnaire: %s", questionnaire);
        mQuestionnaire = questionnaire;
        setNextQuestionnaireFragment();
        updateLoadingUi(false);
    }
}
