/*
 * Turns the user's saved custom quizzes into navigation items that each carry a status line.
 * Whether the parent navigation item is free or premium-purchased decides, for all quizzes at
 * once, whether each item opens its quiz or leads to "upgrade". Each quiz's status text combines
 * its category state, its flashcard count, and the correct-answer count and total time read from
 * the flashcard states of its category. The text is stored in the item's extra bundle under
 * EXTRA_CUSTOM_QUIZ_STATUS_TEXT.
 */
package com.qualadex.android.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.List;

public class CustomQuizLoader extends AsyncTaskLoader<ArrayList<NavigationItemAsset>> {

	public static final String EXTRA_CUSTOM_QUIZ_STATUS_TEXT = "extra_custom_quiz_status_text";

	private final NavigationItemAsset mNavigationItemAsset;

	public CustomQuizLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
		super(context);

		Debug.v();

		mNavigationItemAsset = navigationItemAsset;
	}

	/**
	 * Counts the flashcard state rows for the category whose correct column is 1. It returns 0
	 * when the query gives no cursor or no row.
	 */
	private int getCorrectAnswerCount(int categoryId) {
		final ContentResolver contentResolver = getContext().getContentResolver();
		final Uri uri = DatabaseContract.FlashcardStates.CONTENT_URI;
		final Cursor cursor = contentResolver.query(uri, new String[] {
				"count(*)"
		}, "category_id=? AND correct=?", new String[] {
				String.valueOf(categoryId),
				"1"
		}, null);

		int correctCount = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				correctCount = cursor.getInt(0);
			}

			cursor.close();
		}

		return correctCount;
	}

	/**
	 * Sums time_in_seconds over the category's flashcard state rows. It returns 0 when the query
	 * gives no cursor or no row.
	 */
	private int getTotalTime(int categoryId) {
		final ContentResolver contentResolver = getContext().getContentResolver();
		final Uri uri = DatabaseContract.FlashcardStates.CONTENT_URI;
		final Cursor cursor = contentResolver.query(uri, new String[] {
				"sum(time_in_seconds)"
		}, "category_id=?", new String[] {
				String.valueOf(categoryId)
		}, null);

		int timeInSeconds = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				timeInSeconds = cursor.getInt(0);
			}

			cursor.close();
		}

		return timeInSeconds;
	}

	@Override
	public ArrayList<NavigationItemAsset> loadInBackground() {
		Debug.v();

		final Context context = getContext();

		ArrayList<NavigationItemAsset> navigationItemAssets = new ArrayList<>();
		boolean isPurchased = mNavigationItemAsset.isPurchaseOrderFree(context) || mNavigationItemAsset.isPurchaseOrderPremiumPurchased();
		List<UserQuizAsset> userQuizAssets = AssetHelper.loadUserQuizzesWithStates(context, true);
		for (UserQuizAsset userQuizAsset : userQuizAssets) {
			NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
			navigationItemAsset.setId(userQuizAsset.getId());
			navigationItemAsset.setName(userQuizAsset.getQuizName());
			if (isPurchased) {
				navigationItemAsset.setPurchaseOrderPremiumPurchased(true);
				// Quizzes set to review after finishing open in quiz style, and the rest open in
				// questions style. Only unlocked items get the quiz category as their resource ID.
				navigationItemAsset.setNavigationDestination(userQuizAsset.isReviewAfterFinish() ? "internal_user_quiz_item_quiz_style" : "internal_user_quiz_item_questions_style");
				navigationItemAsset.setResourceId(userQuizAsset.getCategoryId());
			}
			else {
				navigationItemAsset.setPurchaseOrderPremiumPurchased(false);
				navigationItemAsset.setNavigationDestination("upgrade");
			}

			// Two content provider queries run for each quiz, so the cost grows with the number of
			// saved quizzes.
			int correctAnswerCount = getCorrectAnswerCount(userQuizAsset.getCategoryId());
			int totalTime = getTotalTime(userQuizAsset.getCategoryId());
			String customQuizStatus = QuizUtils.getQuizStatusText(context, userQuizAsset.getCategoryStateStatusId(), userQuizAsset.getCategoryStateNumber(), userQuizAsset.getFlashcardIds().length, correctAnswerCount, totalTime);
			navigationItemAsset.getExtraBundle().putString(EXTRA_CUSTOM_QUIZ_STATUS_TEXT, customQuizStatus);

			navigationItemAssets.add(navigationItemAsset);
		}

		return navigationItemAssets;
	}

	/**
	 * No result is kept, so every start reloads and picks up the latest quiz progress.
	 */
	@Override
	protected void onStartLoading() {
		forceLoad();
	}

}
