package com.qualadex.android.viewmodel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * Turns each stored user quiz into a navigation item, routing to the quiz or to the upgrade
 * screen, with a status line in its extras.
 */
public class CustomQuizViewModel extends BaseViewModel<ArrayList<NavigationItemAsset>> {
    public static final String EXTRA_CUSTOM_QUIZ_STATUS_TEXT = "extra_custom_quiz_status_text";

    private NavigationItemAsset mNavigationItemAsset;

    /**
     * Counts correct flashcard states for the category. Returns 0 when the query yields no cursor
     * or no row.
     */
    private int getCorrectAnswerCount(Context context, int categoryId) {
        int correctAnswerCount = 0;
        Cursor cursor = context.getContentResolver().query(DatabaseContract.FlashcardStates.CONTENT_URI, new String[] {
                "count(*)"
        }, "category_id=? AND correct=?", new String[] {
                String.valueOf(categoryId),
                "1"
        }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                correctAnswerCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return correctAnswerCount;
    }

    /**
     * Sums answer time for the category. SQL sum over no rows gives NULL, which getInt reads as 0
     * here.
     */
    private int getTotalTime(Context context, int categoryId) {
        int totalTimeInSeconds = 0;
        Cursor cursor = context.getContentResolver().query(DatabaseContract.FlashcardStates.CONTENT_URI, new String[] {
                "sum(time_in_seconds)"
        }, "category_id=?", new String[] {
                String.valueOf(categoryId)
        }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                totalTimeInSeconds = cursor.getInt(0);
            }
            cursor.close();
        }
        return totalTimeInSeconds;
    }

    public void setNavigationItemAsset(NavigationItemAsset navigationItemAsset) {
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    public ArrayList<NavigationItemAsset> doWork(@NonNull Context context) {
        Debug.v();

        ArrayList<NavigationItemAsset> navigationItemAssets = new ArrayList<>();

        // Retrieve all the user quizzes along with their states...
        ArrayList<UserQuizAsset> userQuizAssets = AssetHelper.loadUserQuizzesWithStates(context, true);
        for (UserQuizAsset userQuizAsset : userQuizAssets) {
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setId(userQuizAsset.getId());
            navigationItemAsset.setName(userQuizAsset.getQuizName());
            // Every quiz inherits the purchase flags of the parent item, so setNavigationItemAsset
            // must be called before doWork.
            navigationItemAsset.setPurchaseOrderFree(mNavigationItemAsset.isPurchaseOrderFree(context));
            navigationItemAsset.setPurchaseOrderPremiumPurchased(mNavigationItemAsset.isPurchaseOrderPremiumPurchased());

            // If the user quiz type is free, or premium has been purchased for the category type, then allow launching the quiz
            // activity; otherwise, launch the upgrade activity...
            if (mNavigationItemAsset.isPurchaseOrderFree(context) || mNavigationItemAsset.isPurchaseOrderPremiumPurchased()) {
                // Set the navigation destination to the user quiz style...
                navigationItemAsset.setNavigationDestination(userQuizAsset.isReviewAfterFinish() ? "internal_user_quiz_item_quiz_style" : "internal_user_quiz_item_questions_style");

                // Set the resource id to the category id...
                navigationItemAsset.setResourceId(userQuizAsset.getCategoryId());
            } else {
                // Set the navigation destination to the upgrade...
                navigationItemAsset.setNavigationDestination("upgrade");
            }

            // TODO - Investigate if doing the lookups from the provider is more efficient or not...
            int correctAnswerCount = getCorrectAnswerCount(context, userQuizAsset.getCategoryId());
            // Both lookups run once per quiz, so the cost is two provider queries for each quiz
            // listed.
            int totalTimeSeconds = getTotalTime(context, userQuizAsset.getCategoryId());

            // Build the status text and store it with the extra bundle...
            String statusText = QuizUtils.getQuizStatusText(context,
                    userQuizAsset.getCategoryStateStatusId(), userQuizAsset.getCategoryStateNumber(),
                    userQuizAsset.getFlashcardIds().length, correctAnswerCount, totalTimeSeconds);
            // The status text travels in the item's extra bundle under
            // EXTRA_CUSTOM_QUIZ_STATUS_TEXT, for readers of that key.
            Bundle extraBundle = navigationItemAsset.getExtraBundle();
            extraBundle.putString(EXTRA_CUSTOM_QUIZ_STATUS_TEXT, statusText);

            navigationItemAssets.add(navigationItemAsset);
        }

        return navigationItemAssets;
    }
}
