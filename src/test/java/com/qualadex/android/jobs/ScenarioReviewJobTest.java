/*
 * Checks that the scenario review shows a score and an average time computed from saved flashcard
 * states, and that it still shows them after the activity's content is replaced and then restored
 * by back. One answer is written directly through the asset helper. The review is then opened
 * through JobScreens from navigation item 144, with its destination switched to the review screen.
 * The two text views are read once before and once after a round trip through the messages screen.
 */
package com.qualadex.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.R;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The review of the "Scenario" navigation item (category 41, "Clinic Scenario", two questions) shows the score and
 * the average time, also when the user comes back to it from another screen.
 */
@RunWith(AppRunner.class)
public class ScenarioReviewJobTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SampleUser.signUpAndSync(context, "Sam", "sam@mail.example");
    }

    @Test
    public void reviewKeepsItsStatsAfterMessagesAndBack() throws Exception {
        // the scenario's first question answered right in 20 s, as the question pager saves it
        FlashcardAsset first = AssetHelper.loadFlashcard(context, 1041, 41, true, false, false, false);
        // Marked correct with 20 seconds spent; the scenario's other question is left unanswered.
        AssetHelper.updateFlashcardState(context, first, null, true, new int[0], null, 20);
        // as the "Review" choice of a completed scenario opens it (QuizUtils.reviewQuizSession)
        NavigationItemAsset review = new NavigationItemAsset(context, AssetHelper.loadNavigationItem(context, 144));
        // The item loaded for 144 is reused with its destination overridden, so it opens the
        // review instead of its usual screen.
        review.setNavigationDestination("internal_scenario_review");
        ViewActivity activity = JobScreens.<ViewActivity>open(review).get();
        assertEquals("1 / 2", ((TextView) activity.findViewById(R.id.score_value)).getText().toString());
        // The average is taken over both questions: 20 s divided by 2 is 10 s, shown as "0:10".
        // The score counts 1 right answer out of 2.
        assertEquals("0:10", ((TextView) activity.findViewById(R.id.time_value)).getText().toString());

        // the toolbar's messages replace the review in the same activity; back returns to it
        shadowOf(activity).clickMenuItem(R.id.action_messages);
        // Lets the replacement by the messages screen finish, so that back pops it rather than
        // racing it.
        JobScreens.settle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        JobScreens.settle();
        // The same values after returning, so the restored review neither lost nor reset its
        // figures.
        assertEquals("1 / 2", ((TextView) activity.findViewById(R.id.score_value)).getText().toString());
        assertEquals("0:10", ((TextView) activity.findViewById(R.id.time_value)).getText().toString());
    }
}
