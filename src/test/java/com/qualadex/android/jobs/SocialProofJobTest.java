/*
 * Checks that home's social proof figures follow the answers the user uploaded. Two flashcard
 * states are written, then the user sync is scheduled and run through the host job runner so that
 * the backend receives them. Home is then started the way the app starts it. The four figures are
 * read from home's decor view, which reaches the widget's views wherever they sit in the
 * hierarchy.
 */
package com.qualadex.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.sync.SyncUserService;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.HostJobs;
import com.qualadex.android.testing.SampleUser;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Home's social proof widget shows the community figures that follow the answers uploaded. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SocialProofJobTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SampleUser.signUpAndSync(context, "Max", "max@mail.example");
    }

    @Test
    public void widgetShowsTheFiguresAfterTwoAnswers() throws Exception {
        // Two answers, one right and one wrong, as the flashcard screen saves them; the user sync uploads them.
        List<FlashcardAsset> flashcards = AssetHelper.loadFlashcards(context, 15, true);
        AssetHelper.updateFlashcardState(context, flashcards.get(0), null, true, new int[0], null, 20);
        // The seconds spent, 20 and 30, do not enter the figures checked below, which count
        // members and answers.
        AssetHelper.updateFlashcardState(context, flashcards.get(1), null, false, new int[0], null, 30);
        SyncUserService.schedule(context);
        // runJobs returns how many jobs it ran; at least one means the scheduled sync ran before
        // home loads its figures.
        assertTrue(HostJobs.runJobs(context) >= 1);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentFactory.startHomeActivity(from, new Intent(), null, null);
        // Started after the upload, so home's figures come from a backend that already holds both
        // answers.
        View home = JobScreens.<HomeWidgetActivity>start(shadowOf(from).getNextStartedActivity()).get()
                .getWindow().getDecorView();

        // One member (studying now too), two answers, both today.
        assertEquals("1", ((TextView) home.findViewById(R.id.members)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.members_studying)).getText().toString());
        assertEquals("2", ((TextView) home.findViewById(R.id.answers)).getText().toString());
        // Both answers were saved during this test, so both fall on today.
        assertEquals("2", ((TextView) home.findViewById(R.id.today)).getText().toString());
    }
}
