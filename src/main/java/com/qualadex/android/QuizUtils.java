/*
 * Decides how a quiz or quiz grouping is opened and then opens it by swapping in a fragment on the
 * calling Activity. The public entry points read the stored progress for a category or grouping,
 * which is the category status or the grouping state. They then start a fresh session directly, or
 * show a dialog whose buttons continue, restart, review or cancel. Starting fresh shuffles the
 * flashcards unless told not to, resets the stored category and flashcard state, and records an
 * analytics event. Continuing reorders answered cards first when shuffling and resumes from a
 * computed index. A formatter also builds the status text shown for a category.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.QuizGroupingAsset;
import com.qualadex.android.model.UserQuizAsset;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Utility methods associated with quizzes.
 */
public class QuizUtils {

    /**
     * Chooses the entry path from the grouping's integer state: 1 starts a new session, 2 asks
     * whether to continue, 4 offers start over or review, and any other value does nothing. No
     * category state is passed and shuffling is off, so a continued grouping resumes at its first
     * unanswered card.
     */
    public static void checkForGroupingQuizStart(@NonNull Context context,
                                                 @NonNull NavigationItemAsset navigationItemAsset,
                                                 @NonNull QuizGroupingAsset quizGroupingAsset) {
        ArrayList<FlashcardAsset> flashcardAssets = quizGroupingAsset.getFlashcardAssets();
        Debug.v("Quiz count: %d; State: %s", flashcardAssets.size(), quizGroupingAsset.getState());
        switch (quizGroupingAsset.getState()) {
            case 1:
                startNewQuizSession(context, navigationItemAsset, flashcardAssets, null, false);
                break;
            case 2:
                showQuizInProgressDialog(context, navigationItemAsset, flashcardAssets, null, false);
                break;
            case 4:
                showQuizCompletedProgressDialog(context, navigationItemAsset, flashcardAssets, null, false);
                break;
        }
    }

    public static void checkForQuizStart(@NonNull Context context,
                                         @NonNull NavigationItemAsset navigationItemAsset,
                                         int categoryId) {
        Debug.v("categoryId: %d", categoryId);
        // A missing stored state is created on the spot, so categoryState is never null below and
        // the status comparisons cannot dereference null.
        CategoryState categoryState = AssetHelper.loadCategoryState(context, categoryId);
        if (categoryState == null) {
            categoryState = AssetHelper.createCategoryState(context, categoryId, false);
        }
        ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();

        // For user quiz assets, get the "flashcards" of the user quiz.
        switch (navigationItemAsset.getNavigationDestination()) {
            case "internal_user_quiz_item_quiz_style":
            case "internal_user_quiz_item_questions_style":
                // If the user quiz cannot be loaded, the list stays empty; the new or continued
                // session then shows the could-not-display toast instead of opening a fragment.
                UserQuizAsset userQuizAsset = AssetHelper.loadUserQuizWithFlashcards(context, navigationItemAsset.getId(), false);
                if (userQuizAsset != null) {
                    flashcardAssets.addAll(userQuizAsset.getFlashcardAssets());
                }
                break;
            default:
                flashcardAssets.addAll(AssetHelper.loadFlashcards(context, categoryId, false));
                break;
        }

        // Don't shuffle for scenarios.
        boolean shuffle = !NavigationDestination.isScenario(navigationItemAsset.getNavigationDestination());
        // Status ids come from the CategoryStatus singleton and are compared by value. Any status
        // other than in progress or completed, including not started, falls through to a fresh
        // session.
        if (CategoryStatus.getInstance(context).inProgress == categoryState.getCategoryStatusId()) {
            showQuizInProgressDialog(context, navigationItemAsset, flashcardAssets, categoryState, shuffle);
        } else if (CategoryStatus.getInstance(context).completed == categoryState.getCategoryStatusId()) {
            showQuizCompletedProgressDialog(context, navigationItemAsset, flashcardAssets, categoryState, shuffle);
        } else {
            startNewQuizSession(context, navigationItemAsset, flashcardAssets, categoryState, shuffle);
        }
    }

    /**
     * Resumes an existing session after the user picks continue. An empty list shows a toast and
     * returns before any analytics are sent. User quizzes report their name, while other quizzes
     * report the category id when one is known.
     */
    private static void continueQuizSession(@NonNull Context context,
                                            @NonNull NavigationItemAsset navigationItemAsset,
                                            @NonNull ArrayList<FlashcardAsset> flashcardAssets,
                                            @Nullable CategoryState categoryState,
                                            boolean shuffle) {
        Debug.v();
        if (flashcardAssets.size() == 0) {
            Toast.makeText(context, R.string.could_not_display_items, Toast.LENGTH_LONG).show();
            return;
        }
        HashMap<String, String> properties = new HashMap<>();
        if (NavigationDestination.isUserQuiz(navigationItemAsset.getNavigationDestination())) {
            properties.put(context.getString(R.string.property_name_of_quiz), navigationItemAsset.getName());
            Analytics.trackEvent(context.getString(R.string.event_continued_custom_quiz), properties);
        } else {
            if (categoryState != null) {
                properties.put(context.getString(R.string.property_quiz_category_id), String.valueOf(categoryState.getCategoryId()));
            }
            if (NavigationDestination.isScenario(navigationItemAsset.getNavigationDestination())) {
                Analytics.trackEvent(context.getString(R.string.event_continued_case_quiz), properties);
            } else {
                Analytics.trackEvent(context.getString(R.string.event_continued_quiz), properties);
            }
        }
        int quizIndex = 0;
        // With no category state there is no stored position, so the index is that of the first
        // card whose correct flag is null. If every card has been answered, the index stays 0. For
        // example, with flags [true, null, false] the index is 1.
        if (categoryState == null) {
            // Find the first un-answered question.
            for (FlashcardAsset flashcardAsset : flashcardAssets) {
                if (flashcardAsset.getCorrect() == null) {
                    quizIndex = flashcardAssets.indexOf(flashcardAsset);
                    break;
                }
            }
        } else {
            // Start from the last question displayed.
            quizIndex = categoryState.getNumber();
        }

        // Put answered items first only when shuffling; otherwise keep the original order.
        ArrayList<FlashcardAsset> sortedFlashcardAssets = shuffle ? QuizUtils.orderFinishedFirst(flashcardAssets) : flashcardAssets;

        // The meter is sized to the full list, so quizIndex must lie between 0 and size - 1 for
        // setIndex to point at a real card.
        ProgressMeterData progressMeterData = new ProgressMeterData(
                context,
                flashcardAssets.size(),
                0,
                0,
                0,
                false,
                FlashcardStatus.getInstance(context).unanswered);
        progressMeterData.setIndex(quizIndex);
        // The cast requires context to be an Activity; any other Context throws ClassCastException
        // here.
        FragmentFactory.setFragment((Activity) context, navigationItemAsset, sortedFlashcardAssets, progressMeterData);
    }

    /**
     * Gets a String representing the status of a quiz.
     *
     * @param context                   a Context used to access the application environment.
     * @param categoryStatusId          the category status id.
     * @param numberOfAnsweredFlashcard the number of answered flashcards.
     * @param numberOfFlashcard         the number of flashcards.
     * @param correct                   the correct count.
     * @param formattedTime             the time in seconds.
     * @return a String status for a quiz category.
     */
    @NonNull
    public static String getQuizStatusText(@NonNull Context context,
                                           int categoryStatusId,
                                           int numberOfAnsweredFlashcard,
                                           int numberOfFlashcard,
                                           int correct,
                                           long formattedTime) {
        String status = "";
        // A status id of 0 counts as not started, just like the singleton's notStarted value.
        if (categoryStatusId == 0 || categoryStatusId == CategoryStatus.getInstance(context).notStarted) {
            status = context.getString(R.string.not_started);
        } else if (categoryStatusId == CategoryStatus.getInstance(context).completed && numberOfFlashcard > 0) {
            Debug.v("time: %d", formattedTime);
            // The value is split as whole seconds: 3725 gives hours 1, minutes (3725 % 3600) / 60
            // = 2 and seconds 3725 % 60 = 5.
            long seconds = formattedTime % 60;
            long minutes = (formattedTime % 3600) / 60;
            long hours = formattedTime / 3600;
            status = context.getString(R.string.quiz_status_completed,
                    Math.round((correct * 100f) / numberOfFlashcard),
                    hours,
                    minutes,
                    seconds);
        } else if (categoryStatusId == CategoryStatus.getInstance(context).inProgress) {
            status = context.getString(R.string.quiz_status_in_progress,
                    numberOfAnsweredFlashcard,
                    numberOfFlashcard);
        }
        return status;
    }

    /**
     * Returns a new list with the answered cards (non-null correct) first and the unanswered ones
     * after, each group keeping its original relative order. The input list is not modified.
     */
    private static ArrayList<FlashcardAsset> orderFinishedFirst(@NonNull ArrayList<FlashcardAsset> flashcardAssets) {
        Debug.v(flashcardAssets.size());
        ArrayList<FlashcardAsset> sortedFlashcardAssets = new ArrayList<>();

        int finishedIndex = 0;
        // Before step i the new list holds exactly i items, so add(i, …) always appends. Answered
        // items are inserted at finishedIndex, which never exceeds i. For example, [A0, U1, A2]
        // becomes [A0], then [A0, U1], then [A0, A2, U1].
        for (int i = 0, size = flashcardAssets.size(); i < size; i++) {
            FlashcardAsset flashcardAsset = flashcardAssets.get(i);
            if (flashcardAsset.getCorrect() != null) {
                sortedFlashcardAssets.add(finishedIndex, flashcardAsset);
                finishedIndex++;
            } else {
                sortedFlashcardAssets.add(i, flashcardAsset);
            }
        }
        return sortedFlashcardAssets;
    }

    /**
     * Puts a session back to its starting point. When a category state exists, it is reset and
     * then marked in progress, in that order, so the fresh state ends up in progress rather than
     * in whatever state the reset leaves.
     */
    private static void resetQuiz(@NonNull Context context,
                                  @NonNull ArrayList<FlashcardAsset> flashcardAssets,
                                  @Nullable CategoryState categoryState) {
        Debug.v();
        // The time is read once before the loop, so every flashcard is reset with the same start
        // timestamp.
        long startedCategorySate = System.currentTimeMillis();
        if (categoryState != null) {
            AssetHelper.resetCategoryState(context, categoryState, true);
            AssetHelper.updateCategoryState(context,
                    categoryState,
                    CategoryStatus.getInstance(context).inProgress,
                    null,
                    null);
        }
        for (FlashcardAsset flashcardAsset : flashcardAssets) {
            AssetHelper.resetFlashcardState(context, flashcardAsset, true, true, startedCategorySate);
        }
    }

    /**
     * Sends a restart event and then delegates to startNewQuizSession, which sends its own started
     * event. A restart therefore records two analytics events.
     */
    private static void restartedQuizSession(@NonNull Context context,
                                             @NonNull NavigationItemAsset navigationItemAsset,
                                             @NonNull ArrayList<FlashcardAsset> flashcardAssets,
                                             @Nullable CategoryState categoryState,
                                             boolean shuffle) {
        Debug.v();
        HashMap<String, String> properties = new HashMap<>();
        if (categoryState != null) {
            properties.put(context.getString(R.string.property_quiz_category_id), String.valueOf(categoryState.getCategoryId()));
        }
        if (NavigationDestination.isScenario(navigationItemAsset.getNavigationDestination())) {
            Analytics.trackEvent(context.getString(R.string.event_restarted_case_quiz), properties);
        } else {
            Analytics.trackEvent(context.getString(R.string.event_restarted_quiz), properties);
        }
        QuizUtils.startNewQuizSession(context, navigationItemAsset, flashcardAssets, categoryState, shuffle);
    }

    /**
     * Opens a read-only review screen. It builds a new NavigationItemAsset from the given one and
     * sets the review destination only on the new item.
     */
    private static void reviewQuizSession(@NonNull Context context,
                                          @NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);
        NavigationItemAsset reviewNavigationItemAsset = new NavigationItemAsset(context, navigationItemAsset);
        String navigationDestination = "internal_undefined";
        // The checks run in order and the first match wins: grouping, then user quiz, then
        // scenario, then plain quiz. A destination matching none of them keeps the
        // internal_undefined value.
        if (NavigationDestination.isQuizGrouping(navigationItemAsset.getNavigationDestination())) {
            navigationDestination = "internal_quiz_grouping_review";
        } else if (NavigationDestination.isUserQuiz(navigationItemAsset.getNavigationDestination())) {
            navigationDestination = "internal_custom_quiz_review";
        } else if (NavigationDestination.isScenario(navigationItemAsset.getNavigationDestination())) {
            navigationDestination = "internal_scenario_review";
        } else if (NavigationDestination.isQuiz(navigationItemAsset.getNavigationDestination())) {
            navigationDestination = "internal_quiz_review";
        }
        reviewNavigationItemAsset.setNavigationDestination(navigationDestination);
        FragmentFactory.setFragment((Activity) context, reviewNavigationItemAsset);
    }

    /**
     * Shows the dialog for a completed quiz. The lambdas capture the arguments, so start over or
     * review runs later, with these same values, only when the user taps a button.
     */
    private static void showQuizCompletedProgressDialog(@NonNull Context context,
                                                        @NonNull NavigationItemAsset navigationItemAsset,
                                                        @NonNull ArrayList<FlashcardAsset> flashcardAssets,
                                                        @Nullable CategoryState categoryState,
                                                        boolean shuffle) {
        Debug.v("COMPLETED");
        int subTitleResource = R.string.empty_value;
        // Quizzes are checked before scenarios. Any other destination, such as a grouping, gets
        // the empty_value subtitle.
        if (NavigationDestination.isQuiz(navigationItemAsset.getNavigationDestination())) {
            subTitleResource = R.string.start_over_quiz;
        } else if (NavigationDestination.isScenario(navigationItemAsset.getNavigationDestination())) {
            subTitleResource = R.string.start_over_scenario;
        }
        CustomDialogFragment customDialogFragment = new CustomDialogFragment.Builder(context)
                .setSubTitle(subTitleResource)
                .setPositiveButton(R.string.choice_start_over, (dialog, which) -> {
                    QuizUtils.restartedQuizSession(context, navigationItemAsset, flashcardAssets, categoryState, shuffle);
                    dialog.dismiss();
                })
                .setNeutralButton(R.string.review, (dialog, which) -> {
                    QuizUtils.reviewQuizSession(context, navigationItemAsset);
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss()).create();
        customDialogFragment.show();
    }

    /**
     * Shows the dialog for an unfinished quiz. Continue resumes from the stored position, start
     * over resets and reshuffles, and cancel only dismisses. Each action runs in the tap handler
     * before the dialog is dismissed.
     */
    private static void showQuizInProgressDialog(@NonNull Context context,
                                                 @NonNull NavigationItemAsset navigationItemAsset,
                                                 @NonNull ArrayList<FlashcardAsset> flashcardAssets,
                                                 @Nullable CategoryState categoryState,
                                                 boolean shuffle) {
        Debug.v("IN_PROGRESS");
        CustomDialogFragment customDialogFragment = new CustomDialogFragment.Builder(context)
                .setSubTitle(R.string.continue_or_start_over)
                .setPositiveButton(R.string.choice_continue, (dialog, which) -> {
                    QuizUtils.continueQuizSession(context, navigationItemAsset, flashcardAssets, categoryState, shuffle);
                    dialog.dismiss();
                })
                .setNeutralButton(R.string.choice_start_over, (dialog, which) -> {
                    QuizUtils.restartedQuizSession(context, navigationItemAsset, flashcardAssets, categoryState, shuffle);
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss()).create();
        customDialogFragment.show();
    }

    /**
     * Opens the custom quiz builder for the source item. A new navigation item carries over the
     * source's purchase flags and dashboard name extra, and stores the source's destination and
     * resource id in its extras bundle.
     */
    public static void startCustomQuizBuilder(@NonNull Context context,
                                              @NonNull NavigationItemAsset sourceNavigationItemAsset,
                                              @StringRes int analyticsResourceId) {
        Debug.v("sourceNavigationItemAsset: %s", sourceNavigationItemAsset);
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("internal_user_quiz_builder");
        navigationItemAsset.setPurchaseOrderFree(sourceNavigationItemAsset.isPurchaseOrderFree(context));
        navigationItemAsset.setPurchaseOrderPremiumPurchased(sourceNavigationItemAsset.isPurchaseOrderPremiumPurchased());
        navigationItemAsset.getExtraBundle().putString("key_bundle_extra_custom_quiz_source_navigation_destination", sourceNavigationItemAsset.getNavigationDestination());
        navigationItemAsset.getExtraBundle().putInt("key_bundle_extra_custom_quiz_source_resource_id", sourceNavigationItemAsset.getResourceId());
        Utils.copyDashboardNameBundleExtra(sourceNavigationItemAsset, navigationItemAsset);
        FragmentFactory.setFragment((Activity) context, navigationItemAsset);
        // An id of 0 means no event is tracked. The fragment is switched before the event is sent.
        if (analyticsResourceId != 0) {
            Analytics.trackEvent(context.getString(analyticsResourceId));
        }
    }

    /**
     * Begins a session from scratch. It returns with a toast on an empty list, tracks a started
     * event, optionally randomizes the cards, resets stored state and opens the quiz fragment
     * starting from the first card.
     */
    private static void startNewQuizSession(@NonNull Context context,
                                            @NonNull NavigationItemAsset navigationItemAsset,
                                            @NonNull ArrayList<FlashcardAsset> flashcardAssets,
                                            @Nullable CategoryState categoryState,
                                            boolean shuffle) {
        Debug.v();
        if (flashcardAssets.size() == 0) {
            Toast.makeText(context, R.string.could_not_display_items, Toast.LENGTH_LONG).show();
            return;
        }
        HashMap<String, String> properties = new HashMap<>();
        if (categoryState != null) {
            properties.put(context.getString(R.string.property_quiz_category_id), String.valueOf(categoryState.getCategoryId()));
        }
        if (NavigationDestination.isScenario(navigationItemAsset.getNavigationDestination())) {
            Analytics.trackEvent(context.getString(R.string.event_started_case_quiz), properties);
        } else {
            Analytics.trackEvent(context.getString(R.string.event_started_quiz), properties);
        }
        // The shuffled list is what gets reset and shown, so the stored state and the fragment
        // both use the same card order.
        ArrayList<FlashcardAsset> finalFlashcardAssets = shuffle ? Utils.randomizeFlashcards(context, flashcardAssets) : flashcardAssets;
        // The reset runs before the fragment opens, so the quiz never shows answers left over from
        // an earlier attempt.
        QuizUtils.resetQuiz(context, finalFlashcardAssets, categoryState);
        ProgressMeterData progressMeterData = new ProgressMeterData(
                context,
                finalFlashcardAssets.size(),
                0,
                0,
                0,
                false,
                FlashcardStatus.getInstance(context).unanswered);
        FragmentFactory.setFragment((Activity) context, navigationItemAsset, finalFlashcardAssets, progressMeterData);
    }
}
