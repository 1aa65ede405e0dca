/*
 * Checks the figures CategoriesViewModel works out for three navigation items' category lists:
 * open and locked counts, published-only filtering, and a modules category's total. Each test
 * builds the view model on the unconfined dispatcher, calls loadData, then idles the main looper
 * so the LiveData value is set before getData().getValue() reads it. setUp signs up a user and
 * downloads their receipts first, because the free or paid state of a category depends on them.
 * The category helper turns a missing id into a clear failure.
 */
package com.qualadex.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;
import com.qualadex.android.viewmodel.CategoriesViewModel;

import kotlinx.coroutines.Dispatchers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The "Quizzes" list of an unpaid user, as its navigation item loads it: the free "Practice Quiz 1"
 * (2 questions) is open with its questions, the paid "Practice Quiz 2" (1 question) is locked and none of its
 * questions is counted as open. (The "Question sets" list opens every set while the user has rate-limit
 * credits left, so it shows no lock to a new user.)
 */
@RunWith(AppRunner.class)
public class CategoryListJobTest {

    /**
     * Applied around every test, setUp included.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The download that follows needs this user to be the active one, so sign-up must come
        // first.
        SampleUser.signUpAndSync(context, "Cat", "cat@mail.example");
        // the user's receipts (the free order's), as the splash screen downloads them
        SyncUtils.downloadStatesNetworkRequest(context, AssetHelper.loadUser(context, UserHelper.getActiveUser(context)));
    }

    @Test
    public void freeCategoryIsOpenAndPaidOneLockedWithTheirCounts() {
        // With the unconfined dispatcher the coroutine starts on this thread at once; without it
        // the loaded value could still be pending when the test reads it.
        CategoriesViewModel viewModel = new CategoriesViewModel(Dispatchers.getUnconfined());
        viewModel.loadData(context, AssetHelper.loadNavigationItem(context, 140), false);
        // Drains whatever loadData posts to the main thread, so the LiveData holds its value after
        // this call.
        shadowOf(Looper.getMainLooper()).idle();
        CategoryInfoHolder holder = viewModel.getData().getValue();

        CategoryInfo free = category(holder, 21);
        // Free here follows from the free order's receipt that setUp downloaded.
        assertTrue(free.isPurchaseOrderFree(context));
        assertEquals(2, free.unansweredTotal);
        // For the free category every unanswered question counts as open: purchased equals total,
        // 2 and 2.
        assertEquals(2, free.unansweredPurchased);

        CategoryInfo paid = category(holder, 22);
        // Locked means neither free nor bought as premium; either one being true would open it.
        assertFalse(paid.isPurchaseOrderFree(context) || paid.isPurchaseOrderPremiumPurchased());
        assertEquals(1, paid.unansweredTotal);
        // Its one question is in the total but not among the open ones: 1 and 0.
        assertEquals(0, paid.unansweredPurchased);
        // Summed over both categories, so the check holds whichever of the two holds the single
        // free quiz.
        assertEquals(1, free.quizFreeTotal + paid.quizFreeTotal);
    }

    @Test
    public void questionSetsLeaveOutUnpublishedCategories() {
        CategoriesViewModel viewModel = new CategoriesViewModel(Dispatchers.getUnconfined());
        viewModel.loadData(context, AssetHelper.loadNavigationItem(context, 130), false);
        shadowOf(Looper.getMainLooper()).idle();
        // "Preview Set" (14) and "Questionnaire questions" (91) are unpublished; the user is no previewer.
        for (CategoryInfo categoryInfo : viewModel.getData().getValue().categoryInfoList) {
            // The category name is the assertion message, so a failure names which unpublished
            // category slipped through.
            assertTrue(categoryInfo.getName(), categoryInfo.getId() != 14 && categoryInfo.getId() != 91);
        }
    }

    @Test
    public void modulesCategoryCountsBothItsModules() {
        CategoriesViewModel viewModel = new CategoriesViewModel(Dispatchers.getUnconfined());
        viewModel.loadData(context, AssetHelper.loadNavigationItem(context, 165), false);
        shadowOf(Looper.getMainLooper()).idle();
        // Category 61's total of 2 comes from both of its modules; counting only one would give 1.
        assertEquals(2, category(viewModel.getData().getValue(), 61).unansweredTotal);
    }

    /**
     * Linear search by id; it throws an AssertionError listing the loaded categories instead of
     * returning null, so a missing id fails with what was there.
     */
    private static CategoryInfo category(CategoryInfoHolder holder, int id) {
        for (CategoryInfo categoryInfo : holder.categoryInfoList) {
            if (categoryInfo.getId() == id) {
                return categoryInfo;
            }
        }
        throw new AssertionError("no category " + id + " in " + holder.categoryInfoList);
    }
}
