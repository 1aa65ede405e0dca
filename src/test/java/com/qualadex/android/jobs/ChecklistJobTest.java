/*
 * Checks that home's checklist widget drops a done item and starts nothing when tapped. setUp
 * builds the state the splash screen leaves for a new user: sign-up, the receipt download, then
 * the onboarding checklist state, in that order, since each step needs the one before it. The test
 * marks one action done, opens home the way FragmentFactory does, then selects the tab that holds
 * the widget. It then marks the last action done and resumes home. After that no item may be
 * shown, and a tap on the same widget view may start no activity.
 */
package com.qualadex.android.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.UserHelper;
import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Home's checklist widget shows the next item of the onboarding checklist ("Getting started": answer practice
 * questions, bookmark the introduction) that the user has not done yet.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ChecklistJobTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The active user must exist before the receipt download and the checklist state, which
        // both work on it.
        SampleUser.signUpAndSync(context, "Chen", "chen@mail.example");
        // the user's receipts (the free order's), as the splash screen downloads them
        SyncUtils.downloadStatesNetworkRequest(context, AssetHelper.loadUser(context, UserHelper.getActiveUser(context)));
        // as the splash screen does for a new user
        ChecklistHelper.createNewClassificationChecklistState(context, "Onboarding");
    }

    @Test
    public void doneChecklistLeavesNoNextItem() throws Exception {
        // the introduction bookmarked, as the topic's bookmark action records it
        ChecklistHelper.completedChecklistAction(context, ChecklistHelper.ASSET_ACTION_BOOKMARK_A_TOPIC);
        // A bare, set-up Activity serves only as the launcher whose started intent is captured
        // next.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The plain empty Intent and the two nulls ask for home with no extra destination.
        FragmentFactory.startHomeActivity(from, new Intent(), null, null);
        ActivityController<HomeWidgetActivity> home = JobScreens.start(shadowOf(from).getNextStartedActivity());
        // its "Getting started" tab (app dashboard 3) holds the checklist widget
        JobScreens.holder(JobScreens.findText(home.get().getWindow().getDecorView(), "Getting started")).performClick();
        JobScreens.settle();
        TextView nextUp = JobScreens.findText(home.get().getWindow().getDecorView(), "Answer practice questions");
        assertNotNull(nextUp);
        // The widget view is kept so the later tap hits the same view that showed the item.
        View widget = JobScreens.holder(nextUp);

        // the last item done in the question pager; back on home
        ChecklistHelper.completedChecklistAction(context, ChecklistHelper.ASSET_ACTION_ANSWER_PRACTICE_QUESTIONS, 1);
        // Pausing and resuming makes home refresh the widget from the updated checklist state.
        home.pause().resume();
        JobScreens.settle();
        assertNull("the done item is still next up", JobScreens.findText(home.get().getWindow().getDecorView(), "Answer practice questions"));
        // a tap on the widget starts no item again
        widget.performClick();
        // A null next intent means the tap started nothing, not even a leftover intent from
        // before.
        assertNull("a tap starts the done item again", shadowOf(home.get()).getNextStartedActivity());
    }
}
