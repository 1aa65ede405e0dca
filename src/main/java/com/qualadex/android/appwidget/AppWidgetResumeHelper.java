/*
 * Supports the resume home-screen widget. getResumeData, annotated for a worker thread, finds the
 * category to resume, builds its breadcrumb title and lock state, and counts its flashcards by
 * color status and by answer. requestUpdate asks the widget provider to refresh, but only when
 * widget instances exist. startFlashcardCategories opens a study session over a category's
 * unanswered cards, or shows a completion dialog when none are left.
 */
package com.qualadex.android.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

public class AppWidgetResumeHelper {

    //region Constants

    public static final String BUNDLE_EXTRAS_ANALYTICS_RESUME_APP_WIDGET_CLICK = "bundle_extras_analytics_resume_app_widget_click";

    //endregion

    //region Nested Classes

    public static class ResumeData {

        //region Member Variables

        public CategoryAsset categoryAsset;
        /**
         * Starts as an empty list, so a result with no resume category can still be iterated.
         */
        public ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();
        public String title;
        public boolean locked;
        /**
         * total counts every loaded card, while totalAnswered counts only cards with a non-null
         * correct flag, so it always equals correct plus incorrect.
         */
        public int total;
        public int totalAnswered;
        /**
         * Each card adds to at most one of green, yellow and red; a card whose status id matches
         * none of the three adds to none.
         */
        public int green;
        public int yellow;
        public int red;
        public int correct;
        public int incorrect;

        //endregion

        //region Object Overrides

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ResumeData that = (ResumeData) o;
            return locked == that.locked &&
                    total == that.total &&
                    totalAnswered == that.totalAnswered &&
                    green == that.green &&
                    yellow == that.yellow &&
                    red == that.red &&
                    correct == that.correct &&
                    incorrect == that.incorrect &&
                    Objects.equals(categoryAsset, that.categoryAsset) &&
                    Objects.equals(flashcardAssets, that.flashcardAssets) &&
                    Objects.equals(title, that.title);
        }

        @Override
        public int hashCode() {
            // Hashes the same fields that equals compares, which keeps the two consistent.
            return Objects.hash(categoryAsset, flashcardAssets, title, locked, total, totalAnswered, green, yellow, red, correct, incorrect);
        }

        @Override
        @NonNull
        public String toString() {
            // Lists only the counters; the category, cards, title and lock state do not appear in
            // the log text.
            return "total: " + total +
                    ", totalAnswered: " + totalAnswered +
                    ", green: " + green +
                    ", yellow: " + yellow +
                    ", red: " + red +
                    ", correct: " + correct +
                    ", incorrect: " + incorrect;
        }

        //endregion
    }

    //endregion

    //region Methods

    @NonNull
    @WorkerThread
    public static ResumeData getResumeData(@NonNull Context context) {
        ResumeData resumeData = new ResumeData();

        resumeData.categoryAsset = AssetHelper.loadCategoryResume(context);
        Debug.v("categoryAsset: %s", resumeData.categoryAsset);
        // With no resume category the result keeps its defaults: zero counts, an empty card list,
        // a null title and locked set to false.
        if (resumeData.categoryAsset != null) {

            // Create resume title
            StringBuilder title = new StringBuilder(resumeData.categoryAsset.getName());
            CategoryAsset currentCategoryAsset = resumeData.categoryAsset;
            // Walks up through parent ids until one is 0, prepending each ancestor's name. For a
            // category Verbs whose parent Spanish has parent id 0, the title becomes Spanish >
            // Verbs.
            while (currentCategoryAsset.getParentCategoryId() != 0) {
                currentCategoryAsset = AssetHelper.loadCategory(context, currentCategoryAsset.getParentCategoryId(), false, false);
                if (currentCategoryAsset != null) {
                    title.insert(0, currentCategoryAsset.getName() + " > ");
                } else {
                    // A parent that cannot be loaded ends the walk, and the title keeps the names
                    // gathered so far.
                    break;
                }
            }
            resumeData.title = title.toString();

            // Locked unless the category is free or its premium purchase is owned
            resumeData.locked = !resumeData.categoryAsset.isPurchaseOrderFree(context)
                    && !resumeData.categoryAsset.isPurchaseOrderPremiumPurchased();

            // Load flashcards for the category and tally their stats
            FlashcardStatus flashcardStatus = FlashcardStatus.getInstance(context);
            resumeData.flashcardAssets = AssetHelper.loadFlashcards(context, resumeData.categoryAsset.getId(), true);
            for (FlashcardAsset flashcardAsset : resumeData.flashcardAssets) {
                FlashcardState flashcardState = flashcardAsset.getFlashcardState();
                if (flashcardState != null) {
                    // Color stats
                    int flashcardStatusId = flashcardState.getFlashcardStatusId();
                    // Status ids are compared against the green, yellow and red values of the
                    // shared FlashcardStatus instance.
                    if (flashcardStatus.green == flashcardStatusId) {
                        resumeData.green++;
                    } else if (flashcardStatus.yellow == flashcardStatusId) {
                        resumeData.yellow++;
                    } else if (flashcardStatus.red == flashcardStatusId) {
                        resumeData.red++;
                    }
                    // Answer stats
                    Boolean flashcardStateCorrect = flashcardState.getCorrect();
                    // A null correct flag means the card has not been answered, so the card counts
                    // toward total but not toward totalAnswered.
                    if (flashcardStateCorrect != null) {
                        if (flashcardStateCorrect) {
                            resumeData.correct++;
                        } else {
                            resumeData.incorrect++;
                        }
                        resumeData.totalAnswered++;
                    }
                }
                // Runs for every card, including those with no state. For three cards with one
                // correct, one incorrect and one with no state, total is 3 and totalAnswered is 2.
                resumeData.total++;
            }
        }

        Debug.v("resumeData: %s", resumeData);
        return resumeData;
    }

    public static void requestUpdate(@NonNull Context context) {
        Debug.v();

        // Broadcast an update only if at least one resume widget instance exists
        try {
            // The manager lookup, the component and the broadcast all go through the application
            // context, whatever Context the caller passed.
            Context appContext = context.getApplicationContext();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
            ComponentName componentName = new ComponentName(appContext, AppWidgetResumeProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

            Debug.v("appWidgetIds: %s", Arrays.toString(appWidgetIds));
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                // Mark for update
                Intent intent = new Intent(appContext, AppWidgetResumeProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // The broadcast reaches AppWidgetResumeProvider, whose AppWidgetProvider base
                // dispatches ACTION_APPWIDGET_UPDATE with these ids to onUpdate, which then
                // schedules the update service.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                appContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            // Any failure is only logged, so callers never see an exception from a refresh
            // request.
            Debug.v(e);
        }
    }

    public static void startFlashcardCategories(@NonNull Activity activity,
                                                @NonNull NavigationItemAsset navigationItemAsset,
                                                @NonNull CategoryAsset categoryAsset,
                                                @NonNull ArrayList<FlashcardAsset> flashcardAssets) {
        Debug.v("navigationItemAsset: %s, categoryAsset: %s", navigationItemAsset, categoryAsset);
        // Filter unanswered cards
        ArrayList<FlashcardAsset> unansweredFlashcardAssets = new ArrayList<>();
        for (FlashcardAsset flashcardAsset : flashcardAssets) {
            FlashcardState flashcardState = flashcardAsset.getFlashcardState();
            // Unanswered means no state or a null correct flag, which matches how getResumeData
            // leaves a card out of totalAnswered.
            if (flashcardState == null || flashcardState.getCorrect() == null) {
                unansweredFlashcardAssets.add(flashcardAsset);
            }
        }

        if (unansweredFlashcardAssets.size() == 0) {
            // All cards answered: offer to continue studying
            new CustomDialogFragment.Builder(activity)
                    .setIcon(R.drawable.ic_radio_correct)
                    .setIconHeight(R.dimen.answer_graphic_size)
                    .setTitle(activity.getString(R.string.you_ve_completed_the_x_category, categoryAsset.getName()))
                    .setPositiveButton(R.string.continue_studying, (dialog, pos) -> {
                        Debug.v();
                        NavigationItemAsset destinationNavigationItemAsset = new NavigationItemAsset();
                        destinationNavigationItemAsset.setNavigationDestination(navigationItemAsset.getNavigationDestination());
                        // The continue action goes to the same navigation destination, but with
                        // the category's type id as the resource rather than the category id.
                        destinationNavigationItemAsset.setResourceId(categoryAsset.getCategoryTypeId());
                        FragmentFactory.setFragment(activity, destinationNavigationItemAsset);
                    })
                    .create()
                    .show();
        } else {
            // Shuffle and start the unanswered flashcards
            Collections.shuffle(unansweredFlashcardAssets);
            // The meter is sized to the unanswered card count, with the remaining numeric
            // arguments set to zero and the unanswered status taken from FlashcardStatus.
            ProgressMeterData progressMeterData = new ProgressMeterData(activity, unansweredFlashcardAssets.size(), 0, 0, 0, false, FlashcardStatus.getInstance(activity).unanswered);
            // The shuffled list is what the session receives, so card order can differ from one
            // start to the next.
            FragmentFactory.setFragment(activity, navigationItemAsset, unansweredFlashcardAssets, progressMeterData);
        }
    }

    //endregion
}
