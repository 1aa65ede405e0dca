/*
 * Checks that marking a term card as known is both stored and counted. The Key Terms category is
 * loaded through the list's view model before and after the tap. In between, the term's activity
 * is built from the intent the navigation starts, the card fragment is found in the nested
 * fragment tree, and its front and back are clicked as a user would click them. The stored status
 * must equal the status table's green id, and the category's green count must rise by one while
 * its unanswered total falls by one.
 */
package com.qualadex.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.fragment.TerminologyContainerFragment;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;
import com.qualadex.android.viewmodel.CategoriesViewModel;

import kotlinx.coroutines.Dispatchers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A term card (flashcard 1031 of "Key Terms", category 31) tagged "Know" on its back keeps that status,
 * and the terms list counts it as known and no longer as unanswered.
 */
@RunWith(AppRunner.class)
public class TerminologyJobTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SampleUser.signUpAndSync(context, "Terry", "terry@mail.example");
    }

    @Test
    public void knownTermIsStoredAndCountedInTheTermsList() throws Exception {
        CategoryInfo before = termCategory();
        // The user starts with no known terms, so the later count of 1 comes from this tap alone.
        assertEquals(0, before.green);

        // the "A term" navigation item opens the term's card
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentFactory.setFragment(host, AssetHelper.loadNavigationItem(context, 136));
        // The host only records the intent; the activity class is read from it and the activity is
        // built with that same intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(cls, intent).setup().visible().get();
        TerminologyContainerFragment card = null;
        // Up to 100 rounds of idling plus a 50 ms sleep. The card may appear late, and the loop
        // stops as soon as a card with a view is found.
        for (int i = 0; i < 100 && card == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            card = find(activity.getSupportFragmentManager().getFragments());
            Thread.sleep(50);
        }
        assertTrue("no term card", card != null);

        // tap the card to its back, then "Know"
        Fragment front = card.getChildFragmentManager().findFragmentByTag("TerminologyFrontFragment");
        // Tapping the question area turns the card; the idle lets the transaction that shows the
        // back commit before the back is looked up.
        front.getView().findViewById(R.id.question_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment back = card.getChildFragmentManager().findFragmentByTag("TerminologyBackFragment");
        // btn_green is the "Know" answer, which matches the green status id asserted below.
        back.getView().findViewById(R.id.btn_green).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The green id is looked up from the status table rather than written as a literal,
        // because the stored state holds that id.
        int green = FlashcardStatus.getInstance(context).green;
        assertEquals(green, AssetHelper.loadFlashcard(context, 1031, 31, true, false, false, false)
                .getFlashcardState().getFlashcardStatusId());
        CategoryInfo after = termCategory();
        assertEquals(1, after.green);
        // Measured against the first load, so the test does not depend on how many terms the
        // category holds.
        assertEquals(before.unansweredTotal - 1, after.unansweredTotal);
    }

    /**
     * Searches depth-first through the fragments and their child managers. Only a container with a
     * created view counts, so one without a view is passed over and the search goes on.
     */
    private static TerminologyContainerFragment find(java.util.List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof TerminologyContainerFragment && fragment.getView() != null) {
                return (TerminologyContainerFragment) fragment;
            }
            TerminologyContainerFragment inner = find(fragment.getChildFragmentManager().getFragments());
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** "Key Terms" as the "Terms" navigation item's list loads it. */
    private CategoryInfo termCategory() {
        // The unconfined dispatcher runs the load on the calling thread until its first
        // suspension, and the idle then delivers anything posted to the main looper before
        // getValue reads it.
        CategoriesViewModel viewModel = new CategoriesViewModel(Dispatchers.getUnconfined());
        viewModel.loadData(context, AssetHelper.loadNavigationItem(context, 135), false);
        shadowOf(Looper.getMainLooper()).idle();
        CategoryInfoHolder holder = viewModel.getData().getValue();
        for (CategoryInfo categoryInfo : holder.categoryInfoList) {
            // Category 31 is Key Terms; the other entries in the list are ignored.
            if (categoryInfo.getId() == 31) {
                return categoryInfo;
            }
        }
        // The loaded list goes into the failure message, so a missing id can be compared with what
        // was loaded.
        throw new AssertionError("no Key Terms in " + holder.categoryInfoList);
    }
}
