/*
 * Hosts one page of a flashcard pager, showing either a front or a back child fragment in
 * R.id.container and swapping between them, with a flip animation for answers. When the flashcard
 * or category changes, it resets state where needed, records analytics properties and restores the
 * saved order of an ordered-response question. It then fetches answer metadata for the stats and
 * passes the asset to the current child. Flipping tracks the answer and updates to-do items.
 * Tagging or reviewing reports to the pager callbacks, may show a notification or start-widget
 * modal, and then swaps back to the front side. The members share mAsset (always treated as a
 * FlashcardAsset), mFlipped (which side onViewCreated chooses) and mFlashcardMetaDataAsset, which
 * is handed to every newly created child.
 */
package com.qualadex.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.HapticFeedbackHelper;
import com.qualadex.android.ItemDeliveryHelper;
import com.qualadex.android.NotificationHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.dialog.TipsDialog;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.App;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class QuestionContainerFragment extends FlashcardContainerFragment {

    /**
     * The flashcard's metadata.
     */
    private FlashcardMetaDataAsset mFlashcardMetaDataAsset;

    /**
     * Used to remember the long press tip has been shown once per user.
     */
    public static final String SHARED_PREF_LONG_PRESS_TIP = "shared_pref_long_press_tip";

    /**
     * A factory method to create the {@link QuestionContainerFragment} used to display questions.
     *
     * @param navigationItemAsset        The corresponding {@link NavigationItemAsset}.
     * @param flashcardAsset             The {@link FlashcardAsset} to display.
     * @param index                      The index of the item in the pager.
     * @param size                       The size of the pager.
     * @return The {@link QuestionContainerFragment}
     */
    public static QuestionContainerFragment newInstance(NavigationItemAsset navigationItemAsset,
                                                        FlashcardAsset flashcardAsset,
                                                        int index, int size) {

        Debug.v("navigationDestination: %s, index: %s, size: %s, flashcardAsset: %s",
                navigationItemAsset.getNavigationDestination(), index, size, flashcardAsset);

        // Arguments go into a Bundle rather than constructor parameters so the system can recreate
        // the fragment with the same values; the flashcard and navigation item are stored as
        // Parcelables, and index and size as ints.
        QuestionContainerFragment fragment = new QuestionContainerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_id", flashcardAsset);
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        bundle.putInt("key_index", index);
        bundle.putInt("key_size", size);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in mView so onFlashcardUpdated can find the debug label and
        // the metadata callback can post UI work to it.
        mView = inflater.inflate(R.layout.fragment_question_container, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Without a child manager there is nowhere to place the front or back fragment, so the
        // container is left empty.
        if (mChildFragmentManager == null) {
            return;
        }

        BaseFlashcardFragment fragment;

         // isBackSide picks the back when mFlipped is set or the destination is a review or
         // discussion; because mFlipped is an instance field, a view recreated after flip() shows
         // the back again, without any animation.
         if (isBackSide()) {
            fragment = FlashcardBackFragment.newInstance((FlashcardAsset) mAsset,
                                                         mCategoryAsset,
                                                         mNavigationItemAsset,
                                                         mFlashcardMetaDataAsset,
                                                         mIndex,
                                                         mSize);
        } else {
            fragment = FlashcardFrontFragment.newInstance((FlashcardAsset) mAsset,
                                                          mCategoryAsset,
                                                          mNavigationItemAsset,
                                                          mFlashcardMetaDataAsset,
                                                          mIndex,
                                                          mSize);
        }

        // replace keeps a single child in the container; commitAllowingStateLoss lets the swap go
        // through even after the state was saved, at the cost of the change not being restored
        // with that state.
        mChildFragmentManager.beginTransaction()
                             .replace(R.id.container, fragment)
                             .commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();

        Debug.v(mAsset);

        // Schedule tips to maybe show, if they haven't been shown yet for the user.
        if (mHandler != null) {
            // The delay lets the page settle; showTip checks again that the fragment is resumed
            // and showing the front side before it does anything.
            mHandler.postDelayed(mRunnableShowTip, TIP_DELAY_SHOW_TIME);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Debug.v();

        // When the flashcard pager scrolls to a different page, call onFlashcardUpdated,
        // so the flashcard Fragment can be updated with the updated FlashcardAsset.
        if (!isCurrentIndex() && mAsset instanceof FlashcardAsset) {
            // Only a page that is no longer the pager's current index refreshes here, so a page
            // left behind pushes its current FlashcardAsset to its child; the instanceof check
            // guards the FlashcardAsset casts in onFlashcardUpdated.
            onFlashcardUpdated();
        }
    }

    @Override
    public void onFlashcardUpdated() {
        Debug.v("Updating flashcard");

        // Update the UI if it has a flashcard.
        if (mAsset != null) {

            // forceReset covers unanswered quiz, user-quiz and scenario cards (getCorrect() is
            // null), while shouldResetState covers the other flashcard destinations; for example,
            // an unanswered user-quiz card is reset here even though shouldResetState returns
            // false for user quizzes.
            boolean forceReset;

            // Force a reset for quiz, user quiz or scenario questions that have not been answered yet.
            forceReset = (NavigationDestination.isQuiz(mNavigationItemAsset.getNavigationDestination()) ||
                          NavigationDestination.isUserQuiz(mNavigationItemAsset.getNavigationDestination()) ||
                          NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination())) &&
                          ((FlashcardAsset) mAsset).getFlashcardState().getCorrect() == null;
            Debug.v("forceReset: %b", forceReset);

            // Reset the flashcard state when needed.
            if (forceReset || shouldResetState(mNavigationItemAsset)) {
                // The reset runs before the order restore and setQuestion, so the child receives
                // the already-reset state rather than the old one.
                resetFlashcard(mContext, (FlashcardAsset) mAsset, false);
            }

            // Add analytics properties for the flashcard.
            addAnalyticsProperty(R.string.property_asset_id, String.valueOf(mAsset.getId()));
            addAnalyticsProperty(R.string.property_asset_type, mContext.getString(R.string.value_question));

            // A question opened outside a dashboard (a navigation group's list, the QOTD widget) has no
            // dashboard name; an empty one, as Airship's event properties take no null value.
            addAnalyticsProperty(R.string.property_dashboard_name,
                                 mNavigationItemAsset.getExtraBundle().getString("key_dashboard_name", ""));

            // Add analytics property for learning module's id and its asset type.
            if (NavigationDestination.isLearningModule(mNavigationItemAsset.getNavigationDestination())) {
                addAnalyticsProperty(R.string.property_parent_asset_type, "LearningModule");
                addAnalyticsProperty(R.string.property_parent_asset_id,
                        mNavigationItemAsset.getExtraSource());
            }

            // Restore back the answer order for ordered response questions wherever applicable.
            if ("Ordered Response".equals(((FlashcardAsset) mAsset).getQuestionType())) {
                // This runs before setQuestion, so the child is handed the answers already
                // rearranged into the user's saved order.
                restoreOrderedResponseState();
            }

            // Fetch the flashcard meta data.
            fetchMetaData();

            // Always propagate the updated FlashcardAsset to the child fragment,
            // (FlashcardFrontFragment/FlashcardBackFragment).
            Fragment fragment = getChildFragmentById(R.id.container);
            // Children placed in R.id.container by this class are front or back fragments; when no
            // child has been added yet the push is skipped, and a child created later gets the
            // asset through newInstance instead.
            if (fragment != null) {
                ((SuperFlashcardFragment) fragment).setQuestion((FlashcardAsset) mAsset);
            }

            // Show debug info for previewers.
            UserAsset userAsset = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
            // Only previewers see the label with the flashcard and category ids; other users never
            // have it made visible or clickable.
            if (userAsset != null && userAsset.isPreviewer()) {
                TextView textView = mView.findViewById(R.id.debug_info);
                textView.setVisibility(View.VISIBLE);
                textView.setText(mContext.getString(R.string.debug_view_flashcard_id_x_category_id_x,
                        mAsset.getId(), ((FlashcardAsset) mAsset).getCategoryId()));

                // The listener is set again on each update and reads the label text at click time,
                // so it always copies the ids currently shown.
                textView.setOnClickListener((view) -> {
                    ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("text", textView.getText());
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(mContext, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                });
            }
        }
    }

    @Override
    public void onCategoryUpdated() {
        // Without a category nothing is tracked or pushed, and the child keeps the category it was
        // created with.
        Debug.v("Updating category");

        // Update only when a category is set.
        if (mCategoryAsset != null) {

            // Add analytics properties for the category.
            addAnalyticsProperty(R.string.property_category_name, mCategoryAsset.getName());
            addAnalyticsProperty(R.string.property_category_id, String.valueOf(mCategoryAsset.getId()));

            // Always propagate the updated CategoryAsset to the child fragment,
            // (FlashcardFrontFragment/FlashcardBackFragment).
            Fragment fragment = getChildFragmentById(R.id.container);
            if (fragment != null) {
                ((SuperFlashcardFragment) fragment).setCategory(mCategoryAsset);
            }
        }
    }

    /**
     * Flip the question to its back side and track the answer.
     */
    public void flip() {
        Debug.v();

        // The pager callback and sendAnalytics run for every destination; only flashcard
        // destinations actually swap to the back side and update to-do items below.
        mPagerNavigationCallbacks.flashcardFlip(mIndex, (FlashcardAsset) mAsset, mCategoryAsset);
        // sendAnalytics reads each answer's selected flags and the stored answer data, so it runs
        // while those still hold the user's choices.
        sendAnalytics();

        if (mChildFragmentManager != null) {

            String navigationDestination = mNavigationItemAsset.getNavigationDestination();

            if (NavigationDestination.isFlashcard(navigationDestination)) {

                // Set before the swap so a view recreated afterwards still picks the back side in
                // onViewCreated, and cleared again by unflipFlashcard.
                mFlipped = true;

                // The four animators are enter, exit, pop-enter and pop-exit; only the first two
                // play here, since the transaction is not added to the back stack.
                mChildFragmentManager.beginTransaction()
                                     .setCustomAnimations(R.animator.card_flip_right_in,
                                                          R.animator.card_flip_right_out,
                                                          R.animator.card_flip_left_in,
                                                          R.animator.card_flip_left_out)
                                     .replace(R.id.container, FlashcardBackFragment.newInstance(
                                             (FlashcardAsset) mAsset, mCategoryAsset,
                                             mNavigationItemAsset, mFlashcardMetaDataAsset, mIndex, mSize))
                                     .commitAllowingStateLoss();

                // A QOTD answer completes the QOTD to-do type, and then, unless the destination is
                // also a user quiz or learning module, the general answer-question type as well.
                if (NavigationDestination.isQuestionOfTheDay(navigationDestination)) {
                    TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext, "answer_qotd");
                }

                // User quizzes and learning modules do not update the answer question To-Do items.
                if (!NavigationDestination.isUserQuiz(navigationDestination) && !NavigationDestination.isLearningModule(navigationDestination)) {
                    TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext, "answer_question");
                }
            }
        }
    }

    /**
     * Report the reviewed flashcard and flip the question back to its front side.
     *
     * @param categoryAsset The reviewed {@link CategoryAsset}.
     */
    public void unflipReviewedFlashcard(CategoryAsset categoryAsset) {
        // The pager is told about the reviewed category first, then the card returns to its front
        // side unless it is the pager's last item.
        Debug.v("flashcard asset: %s, categoryAsset: %s", mAsset, categoryAsset);

        // Update the ViewPager.
        mPagerNavigationCallbacks.flashcardReviewed(categoryAsset);

        // Prepare the flashcard to be flipped back.
        unflipFlashcard();
    }

    /**
     * Update the flashcard status, update the pager or show a modal,
     * and then flip the question back to its front side.
     *
     * @param status The flashcard status.
     */
    public void unflipTaggedFlashcard(int status) {
        // The branch order matters: QOTD takes precedence, then the start-widget modal, which
        // needs the last page (mSize == mIndex + 1, for example index 9 of 10) and a non-zero
        // dashboard extra (getInt gives 0 when it is absent); in both modal paths the pager color
        // is applied once the user leaves the modal, or at once when no modal is shown.
        Debug.v("flashcard asset: %s, flashcard status: %d", mAsset, status);

        // Update the flashcard.
        updateFlashcardStatus(status);

        // Update the ViewPager.
        if (NavigationDestination.isQuestionOfTheDay(mNavigationItemAsset.getNavigationDestination())) {
            checkForNotificationsEnabled(status);
        } else if (mSize == (mIndex + 1) && mNavigationItemAsset.getExtraBundle().getInt("extra_start_widget_dashboard_id") != 0) {
            displayStartWidgetModal(status);
        } else {
            mPagerNavigationCallbacks.flashcardColor(mIndex, status);

            HapticFeedbackHelper.performHapticFeedback(mContext, 3);
        }

        // Send the analytics.
        Analytics.trackEvent(getString(R.string.event_tagged_practice_question), mAnalyticsProperties);

        // Prepare the flashcard to be flipped back.
        unflipFlashcard();
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void showTip() {
        // The tip points at front-side answers, so it is skipped when the fragment is paused or
        // the back side is showing.
        Debug.v();

        // Verify that we are on the front fragment.
        if (!isResumed() || !(getChildFragmentById(R.id.container) instanceof FlashcardFrontFragment)) {
            return;
        }

        // Make sure we haven't already shown the Long Press tip.
        BaseAsset baseAsset = mAsset;
        // Only ordered-response questions get the long-press tip; the preference defaults to true
        // (not yet shown) and is set to false right after the tip is added, so the tip appears
        // once until the preference is cleared.
        if (baseAsset != null && "Ordered Response".equals(((FlashcardAsset) mAsset).getQuestionType())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (prefs.getBoolean(SHARED_PREF_LONG_PRESS_TIP, true)) {
                // The flag is saved with commit(), which writes synchronously instead of in the
                // background; that is why the method suppresses the ApplySharedPref lint warning.
                TipsDialog tipsDialog = TipsDialog.newInstance(R.drawable.ic_tips_hand_long_press,
                                                               R.string.tips_long_press_to_select);

                // The tip goes into the separate R.id.tip_container, so the front fragment in
                // R.id.container stays in place beneath it.
                FragmentTransaction fragmentTransaction = mChildFragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.add(R.id.tip_container, tipsDialog).commitAllowingStateLoss();

                // Save preference to stop tips from showing again.
                prefs.edit().putBoolean(SHARED_PREF_LONG_PRESS_TIP, false).commit();

                // Hide the tip after 5.5 seconds.
                mHandler.postDelayed(mRunnableHideTip, TIP_DELAY_HIDE_TIME);
            }
        }
    }

    @Override
    public void hideTip() {
        // Runs from mRunnableHideTip; if the tip was never added or is already gone, the lookup
        // returns null or another fragment and nothing is removed.
        Fragment fragment = getChildFragmentById(R.id.tip_container);

        // Verify that the fragment is a TipsDialog.
        if (fragment instanceof TipsDialog) {
            // Remove the TipsDialog fragment.
            mChildFragmentManager.beginTransaction()
                                 .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                 .remove(fragment)
                                 .commitAllowingStateLoss();
        }
    }

    /**
     * Find a child fragment by its container id.
     *
     * @return The child fragment, or null if there is none.
     */
    private Fragment getChildFragmentById(int id) {

        // Returns null both when there is no child manager and when the container is empty, so
        // every caller either null-checks the result or uses instanceof.
        Fragment fragment = null;

        if (mChildFragmentManager != null) {
            Debug.v("index: %d", mIndex);
            fragment = mChildFragmentManager.findFragmentById(id);
            Debug.v("fragment: %s", fragment);
        }

        return fragment;
    }

    /**
     * Flip the flashcard back to its front side.
     */
    private void unflipFlashcard() {

        Debug.v();

        // The last item is not flipped back.
        if (mSize == (mIndex + 1)) {
            return;
        }

        if (mChildFragmentManager == null) {
            return;
        }

        // If the activity is finishing, calling replace will crash.
        if (((Activity) mContext).isFinishing()) {
            return;
        }

        // Cleared before the swap so onViewCreated picks the front side again if the view is
        // recreated.
        mFlipped = false;

        FlashcardFrontFragment fragment = FlashcardFrontFragment.newInstance((FlashcardAsset) mAsset, mCategoryAsset,
                                                                             mNavigationItemAsset, mFlashcardMetaDataAsset, mIndex, mSize);

        mChildFragmentManager.beginTransaction()
                             .replace(R.id.container, fragment)
                             .commitAllowingStateLoss();

        // After the front fragment is in place, loadFlashcard and the category view model request
        // fresh data for this page.
        loadFlashcard();

        mCategoryAssetViewModel.loadData(mContext);
    }

    /**
     * Determine whether the flashcard state should be reset for the given destination.
     *
     * @param navigationItemAsset The {@link NavigationItemAsset}.
     * @return True for flashcard destinations other than user quizzes and discussions.  False otherwise.
     */
    public static boolean shouldResetState(@NonNull NavigationItemAsset navigationItemAsset) {

        // The result depends only on the given navigation item's destination: a user quiz or the
        // discussion destination gives false, and any other flashcard destination gives true.
        Debug.v();

        final String destination = navigationItemAsset.getNavigationDestination();
        Debug.v("destination: %s", destination);

        final boolean resetState;

        if (NavigationDestination.isFlashcard(destination) &&
                !NavigationDestination.isUserQuiz(destination) &&
                !"internal_discussion_flashcard".equals(destination)) {
            resetState = true;
        } else {
            resetState = false;
        }

        Debug.v("resetState: %s", resetState);

        return resetState;
    }

    /**
     * Build the answer analytics properties and track the answered question event.
     */
    private void sendAnalytics() {
        Debug.v();

        // Each builder starts with "[", so a length above 1 means an item was already appended and
        // a ", " separator is needed; for example, correct answers A (id 5) and C (id 9) produce
        // ["A", "C"] and [5, 9], and a question type not listed below leaves all four builders as
        // [].
        StringBuilder correctAnswers = new StringBuilder().append("[");
        StringBuilder correctAnswerIds = new StringBuilder().append("[");
        StringBuilder chosenAnswers = new StringBuilder().append("[");
        StringBuilder chosenAnswerIds = new StringBuilder().append("[");

        // The listed types are read through each answer's getCorrect and isSelected flags; Matrix
        // Grid is read row by row through per-column flags; any other type falls through to
        // default.
        switch (((FlashcardAsset) mAsset).getQuestionType()) {
            case "Single Correct SATA":
            case "SATA":
            case "Highlight":
            case "Cloze / Dropdown":
            case "Blank Text Completion":
            case "Drag and Drop":
            case "Numeric Entry":
            case "Fractional Numeric Entry":
            case "Bowtie":
            case "Multiple Choice":

                // Ids stay in step with the contents because both are separated under the same
                // length check on the content builder.
                for (AnswerAsset answerAsset : ((FlashcardAsset) mAsset).getAnswers()) {

                    if (answerAsset.getCorrect()) {

                        if (correctAnswers.length() > 1) {
                            correctAnswers.append(", ");
                            correctAnswerIds.append(", ");
                        }

                        correctAnswers.append("\"").append(answerAsset.getRawContent()).append("\"");
                        correctAnswerIds.append(answerAsset.getId());
                    }

                    if (answerAsset.isSelected()) {

                        if (chosenAnswers.length() > 1) {
                            chosenAnswers.append(", ");
                            chosenAnswerIds.append(", ");
                        }

                        chosenAnswers.append("\"").append(answerAsset.getRawContent()).append("\"");
                        chosenAnswerIds.append(answerAsset.getId());
                    }

                }

                break;

            case "Matrix Grid":

                ArrayList<Boolean> correctList;
                ArrayList<Boolean> selectedList;

                // Each answer is one grid row, rendered as "row: column, column" after the row's
                // label, with the correct and chosen strings built side by side.
                for (AnswerAsset answerAsset : ((FlashcardAsset) mAsset).getAnswers()) {

                    if (correctAnswers.length() > 1) {
                        correctAnswers.append(", ");
                        chosenAnswers.append(", ");
                    }

                    correctAnswers.append("\"").append(answerAsset.getRawContent()).append(": ");
                    chosenAnswers.append("\"").append(answerAsset.getRawContent()).append(": ");

                    correctList = answerAsset.getMatrixGridCorrect();
                    selectedList = answerAsset.getMatrixGridSelected();

                    if (correctList != null && selectedList != null) {

                        // Flag i maps to column header i + 1, so header 0 is never used as a
                        // column name; for example, flags [false, true] with headers [x, Yes, No]
                        // append "No, ".
                        for (int i = 0; i < correctList.size(); ++i) {

                            if (correctList.get(i)) {
                                correctAnswers.append(((FlashcardAsset) mAsset).getColumnHeaders().get(i + 1)).append(", ");
                            }

                            if (selectedList.get(i)) {
                                chosenAnswers.append(((FlashcardAsset) mAsset).getColumnHeaders().get(i + 1)).append(", ");
                            }
                        }

                        // The last two characters, either the trailing ", " or the ": " after the
                        // label when no column matched, are replaced by the closing quote; for
                        // example, "R1: No, " becomes "R1: No" and "R1: " becomes "R1".
                        correctAnswers.replace(correctAnswers.length() - 2, correctAnswers.length(), "\"");
                        chosenAnswers.replace(chosenAnswers.length() - 2, chosenAnswers.length(), "\"");
                    }
                }

                break;

            default:
                break;
        }

        // The brackets close only after the switch, so an empty list still comes out as [].
        correctAnswers.append("]");
        correctAnswerIds.append("]");
        chosenAnswers.append("]");
        chosenAnswerIds.append("]");

        // Numeric types replace the chosen text with the stored raw answer data in brackets, while
        // the chosen ids keep whatever the first switch built.
        switch (((FlashcardAsset) mAsset).getQuestionType()) {
            case "Fractional Numeric Entry":
            case "Numeric Entry":
                // For numeric entry questions the chosen answer is the raw answer data, wrapped with [].
                chosenAnswers = new StringBuilder().append("[");
                chosenAnswers.append(((FlashcardAsset) mAsset).getFlashcardState().getRawAnswerData());
                chosenAnswers.append("]");
                break;
        }

        addAnalyticsProperty(R.string.property_correct_answers, correctAnswers.toString());
        addAnalyticsProperty(R.string.property_chosen_answers, chosenAnswers.toString());
        addAnalyticsProperty(R.string.property_correct_answer_id, correctAnswerIds.toString());
        addAnalyticsProperty(R.string.property_chosen_answer_id, chosenAnswerIds.toString());

        // Determine if the current question is QOTD or not.
        boolean isQOTD = NavigationDestination.isQuestionOfTheDay(mNavigationItemAsset.getNavigationDestination());
        // The QOTD flag is sent as the localized true or false string, not as a boolean.
        addAnalyticsProperty(R.string.property_qotd, mContext.getString(isQOTD ? R.string.value_true : R.string.value_false));

        // Correctness comes from Utils.isAnsweredCorrectly over the whole card, not from comparing
        // the strings built above.
        boolean isCorrect = Utils.isAnsweredCorrectly(mContext, (FlashcardAsset) mAsset);
        addAnalyticsProperty(R.string.property_answer_was, getString(isCorrect ? R.string.correct : R.string.incorrect));

        // Only the highest owned purchase order of the app's type is reported; without one, the
        // property is simply not added.
        BaseAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrderHighestOwned(mContext.getContentResolver(), null,
                App.getInstance(mContext).getPurchaseOrderTypeName());

        if (purchaseOrderAsset != null) {
            addAnalyticsProperty(R.string.property_subscription_purchase_order, String.valueOf(purchaseOrderAsset.getId()));
        }

        // Both counters go up once for every flip, whichever event is chosen below.
        Analytics.incrementProfileProperty(mContext.getString(R.string.property_answered_practice_questions), 1L);
        Analytics.incrementCustomDimension(mContext, Analytics.LocalyticsCustomDimensions.ANSWERED_PRACTICE_QUESTIONS);

        String destination = mNavigationItemAsset.getNavigationDestination();

        // Quiz is checked before scenario; any other destination is tracked as an answered
        // practice question.
        if (NavigationDestination.isQuiz(destination)) {
            Analytics.trackEvent(getString(R.string.event_answered_quiz_question), mAnalyticsProperties);

        } else if (NavigationDestination.isScenario(destination)) {
            Analytics.trackEvent(getString(R.string.event_answered_case_question), mAnalyticsProperties);

        } else {
            Analytics.trackEvent(getString(R.string.event_answered_practice_question), mAnalyticsProperties);
        }

    }

    /**
     * Record that the QOTD was answered and, if needed, ask the user to enable notifications.
     *
     * @param color The flashcard status.
     */
    private void checkForNotificationsEnabled(int color) {
        // The answered flag is keyed per active user, as prefs_answered_qotd_ followed by the user
        // value, and is written synchronously with commit().
        Debug.v("Check for notifications enabled");

        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(String.format("prefs_answered_qotd_%1$s",
                                                                              UserHelper.getActiveUser(mContext)), true).commit();

        // Check if notifications for the general channel enabled or not.
        if (!NotificationHelper.isGeneralChannelEnabled(mContext) && NotificationHelper.isNotificationModalCoolDownFinished(mContext)) {
            final HashMap<String, String> properties = new HashMap<>();
            properties.put(getString(R.string.property_source_type), getString(R.string.value_qotd_modal));

            // setCancelable(false) keeps the modal open until a button is chosen, and the pager
            // color is applied from the dismiss listener rather than from either button.
            new CustomDialogFragment.Builder(mContext)
                    .setCancelable(false)
                    .setProductVarTypeId(R.string.modal_config_push_notification_qotd)
                    .setIcon(R.drawable.ic_notifications_qotd)
                    .setIconHeight(R.dimen.dialog_ic_notifications_height)
                    .setTitle(R.string.same_time_tomorrow)
                    .setSubTitle(R.string.enable_notifications_for_qotd_reminders)
                    .setOnDialogCreatedListener(dialog -> {
                        // properties is shared by every callback, so the title added when the
                        // dialog is created is also sent with the yes and dismissed events.
                        properties.put(getString(R.string.property_title_text), dialog.getTitle());

                        Analytics.trackEvent(getString(R.string.event_viewed_premessage_modal), properties);
                    })
                    .setPositiveButton(getString(R.string.yes), true, 0, (dialog, which) -> {
                        // mContext is cast to Activity to start the request on the general
                        // channel; the cool-down is reset only on this positive path.
                        NotificationHelper.startNotificationsRequest((Activity) mContext, "hlt_notification_channel_general");

                        // As the user has clicked on the positive button, reset the cool-down.
                        NotificationHelper.resetNotificationModalCoolDown(mContext);

                        Analytics.trackEvent(getString(R.string.event_selected_yes_on_premessage_modal), properties);
                    })
                    .setNeutralButton(R.string.not_right_now,
                                      (dialog, which) ->
                                              Analytics.trackEvent(getString(R.string.event_dismissed_premessage_modal), properties))
                    .setOnDismissListener(dialog ->
                                                  mPagerNavigationCallbacks.flashcardColor(mIndex, color))
                    .create()
                    .show();

            // Update the cool-down state now that the modal is shown.
            NotificationHelper.updateNotificationModalCoolDownState(mContext);

        } else {
            // Update the ViewPager.
            mPagerNavigationCallbacks.flashcardColor(mIndex, color);
        }
    }

    /**
     * Helper method to display start widget modal.
     */
    private void displayStartWidgetModal(int color) {
        // Both extras default to 0 when absent, and the same ids are copied into the new
        // navigation item if the user continues.
        Debug.v("Display Start Widget modal");

        final int groupingId = mNavigationItemAsset.getExtraBundle().getInt("extra_start_widget_modal_grouping_id");
        final int startCategoryId = mNavigationItemAsset.getExtraBundle().getInt("extra_start_widget_modal_category_id");

        Debug.v("groupingId: %d, startCategoryId: %d", groupingId, startCategoryId);

        // With an empty inventory no modal is shown, and the pager is colored straight away in the
        // else branch.
        final ArrayList inventoryAssets = AssetHelper.loadFlashcardsForStartWidget(mContext, groupingId, startCategoryId);

        if (inventoryAssets.size() > 0) {

            // Starts empty and is filled in place by the asynchronous load below; the positive
            // button waits on this same instance, which is why the load copies fields into it
            // instead of replacing it.
            ItemDeliveryHelper.ItemDeliveryFlashcards itemDeliveryFlashcards = new ItemDeliveryHelper.ItemDeliveryFlashcards(false);

            new CustomDialogFragment.Builder(mContext)
                    .setCancelable(false)
                    .setProductVarTypeId(R.string.modal_config_start_widget)
                    .setIconHeight(R.dimen.dialog_ic_start_height)
                    .setTitleSize(R.dimen.dialog_title_size_large)
                    .setDisableAutoDismiss(false)
                    .setPositiveButton(R.string.next_question, (dialog, which) -> {
                        Debug.v();

                        // Blocks the UI with a dialog until questions are ready, then opens a
                        // flashcards destination with the delivered cards if there are any,
                        // otherwise with the inventory cards.
                        ItemDeliveryHelper.waitForQuestionsUIBlockingWithDialog(mContext, itemDeliveryFlashcards, () -> {

                            Debug.v();

                            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                            navigationItemAsset.setNavigationDestination("flashcards");
                            navigationItemAsset.getExtraBundle().putInt("extra_start_widget_modal_grouping_id", groupingId);
                            navigationItemAsset.getExtraBundle().putInt("extra_start_widget_modal_category_id", startCategoryId);
                            navigationItemAsset.getExtraBundle().putBoolean("extra_start_widget_item_delivery",
                                    !itemDeliveryFlashcards.flashcardAssets.isEmpty());

                            FragmentFactory.setFragment((Activity) mContext, navigationItemAsset,
                                    !itemDeliveryFlashcards.flashcardAssets.isEmpty() ? itemDeliveryFlashcards.flashcardAssets : inventoryAssets);

                            final HashMap<String, String> properties = new HashMap<>();
                            properties.put(getString(R.string.property_button_type), getString(R.string.value_positive));
                            properties.put(getString(R.string.property_button_text), ((CustomDialogFragment) dialog).getPositiveButtonText());
                            properties.put(getString(R.string.property_destination_id), String.valueOf(startCategoryId));
                            properties.put(getString(R.string.property_destination_type), getString(R.string.value_category));
                            Analytics.trackEvent(getString(R.string.event_interacted_with_start_widget_modal), properties);

                            // On this path the pager color is applied only after the new
                            // destination has been opened and the event tracked.
                            mPagerNavigationCallbacks.flashcardColor(mIndex, color);
                        });
                    })
                    .setNeutralButton(R.string.not_right_now, (dialog, which) -> {
                        // Declining reports the dashboard id as the destination, while continuing
                        // reports the start category id.
                        final HashMap<String, String> properties = new HashMap<>();
                        properties.put(getString(R.string.property_button_type), getString(R.string.value_negative));
                        properties.put(getString(R.string.property_button_text), ((CustomDialogFragment) dialog).getNegativeButtonText());
                        properties.put(getString(R.string.property_destination_id),
                                String.valueOf(mNavigationItemAsset.getExtraBundle().getInt("extra_start_widget_dashboard_id")));
                        properties.put(getString(R.string.property_destination_type), getString(R.string.value_dashboard));
                        Analytics.trackEvent(getString(R.string.event_interacted_with_start_widget_modal), properties);

                        mPagerNavigationCallbacks.flashcardColor(mIndex, color);
                    })
                    .create()
                    .show();

            // The viewed event is tracked as soon as the modal is shown, before either button can
            // be chosen.
            final HashMap<String, String> properties = new HashMap<>();
            properties.put(getString(R.string.property_source), getString(R.string.value_first_question_answered));
            Analytics.trackEvent(getString(R.string.event_viewed_start_widget_modal), properties);

            // The item-delivery load starts only after the modal is up; when delivery is off the
            // list stays empty, so the positive path opens the inventory cards.
            if (ItemDeliveryHelper.isItemDeliveryEnabled(mContext)) {
                ItemDeliveryHelper.loadItemDeliveryFlashcards(mContext, loadedFlashcards -> {

                    Debug.v("flashcardAssets completed: %b, size: %d", loadedFlashcards.completed, loadedFlashcards.flashcardAssets.size());

                    // Copy the loaded data into the instance used by the modal.
                    itemDeliveryFlashcards.flashcardAssets = loadedFlashcards.flashcardAssets;
                    itemDeliveryFlashcards.completed = loadedFlashcards.completed;

                    return null;
                });
            }
        } else {
            mPagerNavigationCallbacks.flashcardColor(mIndex, color);
        }
    }

    /**
     * Call api to fetch asset meta data.
     */
    private void fetchMetaData() {
        // Only fetch when the advanced stats feature is purchased,
        // and only for flashcard destinations that are not user quizzes.
        if (PurchaseOrderHelper.getInstance(mContext)
                               .getPurchaseData()
                               .purchasedFeatures.contains("Advanced Flashcard Stats") &&
                NavigationDestination.isFlashcard(mNavigationItemAsset.getNavigationDestination()) &&
                !NavigationDestination.isUserQuiz(mNavigationItemAsset.getNavigationDestination())) {

            // The parsed metadata is kept in a field so that front or back fragments created later
            // by flip or unflip receive it through newInstance, while the current child is updated
            // directly below.
            NetworkClient.Callback callback = new NetworkClient.Callback() {
                @Override
                public void success(Response response) {
                    Debug.v("Flashcard meta data response: %s", response);

                    // Parse the returned FlashcardMetaDataAsset identified by the flashcard id.
                    mFlashcardMetaDataAsset = AssetFactory.createAssetFromResponse(FlashcardMetaDataAsset.class,
                                                                                   response.content);

                    // A response that parses to null, or a missing view, leaves the shown stats
                    // and the pending UI work untouched.
                    if (mFlashcardMetaDataAsset != null && mView != null) {
                        // Update the flashcard stats on the UI thread.
                        mView.post(() -> {
                            Fragment fragment = getChildFragmentById(R.id.container);
                            // The instanceof check also covers an empty container, so nothing is
                            // updated if no child is present yet.
                            if (fragment instanceof BaseFlashcardFragment) {
                                ((BaseFlashcardFragment) fragment).updateFlashcardStats(mFlashcardMetaDataAsset);
                            }
                        });
                    }
                }

                @Override
                public void failed(Response response) {
                    // On failure only a log line is written, and mFlashcardMetaDataAsset keeps its
                    // previous value.
                    Debug.v("Failed to fetch flashcard answer stats: %s", response);
                }
            };

            // The URL is the base, then the Api annotation path of FlashcardMetaDataAsset, then
            // the flashcard id, each appended already encoded.
            Uri uri = Uri.parse("https://api.example/api/v3")
                         .buildUpon()
                         .appendEncodedPath(FlashcardMetaDataAsset.class.getAnnotation(Api.class).path())
                         .appendEncodedPath(String.valueOf(mAsset.getId()))
                         .build();

            new NetworkClient.Builder(mContext)
                    .setUrl(uri.toString())
                    .setCallback(callback)
                    .buildAndExecute();
        }
    }

    /**
     * Helper method to restore back ordered response state.
     */
    private void restoreOrderedResponseState() {
        // Nothing is reordered when the card has no stored state, and the answers keep their
        // current order.
        Debug.v();

        if (((FlashcardAsset) mAsset).getFlashcardState() != null) {

            ArrayList<AnswerAsset> answerAssets = ((FlashcardAsset) mAsset).getAnswers();

            // answerIds holds the answer ids in the order the user last arranged them.
            final int answerIds[] = ((FlashcardAsset) mAsset).getFlashcardState().
                                                              getRawAnswerDataAsOrderedResponseEntry().
                                                              getOrderedAnswerIds();

            // Place the answers in the right order so the user's last order can be correctly restored.
            for (int i = 0; i < answerIds.length; ++i) {

                int answerId = answerIds[i];

                for (int j = 0; j < answerAssets.size(); j++) {
                    if (answerAssets.get(j).getId() == answerId) {
                        // The swap moves the matching answer into slot i; with distinct ids,
                        // earlier slots already hold earlier ids, so the match is at j >= i. For
                        // example, answers [1, 2, 3] with ids [3, 1, 2]: i=0 swaps slots 0 and 2
                        // to give [3, 2, 1]; i=1 swaps slots 1 and 2 to give [3, 1, 2]; i=2 swaps
                        // the answer with itself.
                        Collections.swap(answerAssets, i, j);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Whether the back side of the flashcard should be shown.
     */
    private boolean isBackSide() {
        String navigationDestination = mNavigationItemAsset.getNavigationDestination();

        // Quiz reviews, scenario reviews and discussions always open on the back side; for other
        // destinations only a prior flip does.
        boolean backSide = mFlipped
                || NavigationDestination.isQuizReview(navigationDestination)
                || NavigationDestination.isScenarioReview(navigationDestination)
                || "internal_discussion_flashcard".equals(navigationDestination);

        Debug.v("isBackSide: %b", backSide);

        return backSide;
    }
}
