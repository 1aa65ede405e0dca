/*
 * Checks the possibility-of-passing figure as answers pile up. answer saves a question's state the
 * way its front does on submit. A fresh PossibilityOfPassingViewModel then runs doWork on the test
 * thread, and its percentage, title and range text are compared. State builds up across calls, so
 * the second figure counts both answers.
 */
package com.qualadex.android.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;
import com.qualadex.android.viewmodel.PossibilityOfPassingViewModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The possibility of passing widget uploads the user's answers and shows the range the backend's
 * figure falls in: one right answer gives 100 % ("Likely to pass", 80–100), a second, wrong one 50 %
 * ("Needs more practice", 0–60).
 */
@RunWith(AppRunner.class)
public class PossibilityOfPassingJobTest {

    /**
     * Applied around every test, setUp included.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SampleUser.signUpAndSync(context, "Poppy", "poppy@mail.example");
    }

    @Test
    public void rangeFollowsTheAnswersTheBackendReceives() {
        // One right answer out of one gives 100 %, which falls in the 80–100 range.
        answer(1001, true);
        PossibilityOfPassingViewModel.Data data = new PossibilityOfPassingViewModel().doWork(context);
        assertEquals(100, data.percentage);
        assertEquals("Likely to pass", String.valueOf(data.title));
        // The range text is built from the same string resource with the bounds, so only the
        // bounds are checked, not the wording.
        assertEquals(context.getString(R.string.pop_segment_percentage_info, 80, 100), data.detailInfo);

        // A wrong answer added makes 1 right of 2, that is 50 %, inside 0–60.
        answer(1002, false);
        // A new view model is built because doWork has to read the updated state again.
        data = new PossibilityOfPassingViewModel().doWork(context);
        assertEquals(50, data.percentage);
        assertEquals("Needs more practice", String.valueOf(data.title));
        assertEquals(context.getString(R.string.pop_segment_percentage_info, 0, 60), data.detailInfo);
    }

    /** The state a question's front saves on submit. */
    private void answer(int flashcardId, boolean right) {
        // Loads the question in category 15 with the flags passed here; the card then goes on to
        // the state update.
        FlashcardAsset card = AssetHelper.loadFlashcard(context, flashcardId, 15, true, false, false, false);
        // The right flag is saved as the result; the empty id array means no answers are recorded
        // as selected.
        AssetHelper.updateFlashcardState(context, card, null, right, new int[0], null, 10);
    }
}
