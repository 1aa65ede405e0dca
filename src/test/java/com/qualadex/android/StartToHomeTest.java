/*
 * Drives one new user through the app as a launcher would, using LaunchApp to start activities,
 * type into views, click views by name, press back and wait, while BackendRule serves the backend
 * for the whole test. The single test walks through sign-up, the questionnaire and home, then
 * finishes every activity and launches again to check that the stored session skips sign-up.
 * assertHome and shownLock inspect the home screen. waitUntil polls any condition while the host
 * keeps running, so each asynchronous step must be awaited before the next click.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.activity.QuestionnaireOnboardingActivity;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.dev.LaunchApp;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The first job from the app's start, as a new user does it: launcher, welcome, sign up (once with an empty
 * e-mail), content sync, the onboarding questionnaire, home with its navigation and widgets; then the app is
 * started again and goes straight home. The start runner (dev/LaunchApp) does the host's part.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartToHomeTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void newUserSignsUpAndReachesHome() throws Exception {
        LaunchApp host = new LaunchApp();
        host.launch();
        // The first screen after launch must be the account activity, because the later clicks
        // look up views by name inside it.
        assertTrue(host.top() instanceof UserAccountActivity);

        assertTrue(host.click("sign_up"));
        host.type("first_name", "Ada");
        host.type("email", "");
        host.type("password", "secret123");
        // the form's own error: the e-mail is required and the button stays off
        assertFalse(host.click("create_account"));
        assertTrue(host.find("textinput_error") instanceof TextView);

        host.type("email", "ada@example.com");
        assertTrue(host.click("create_account"));
        // Account creation and the content sync that follows run asynchronously, and waitUntil
        // gives them up to about 30 seconds.
        waitUntil(host, () -> host.top() instanceof QuestionnaireOnboardingActivity);

        // the onboarding questionnaire of the sample content: a date, then a classification
        host.click("begin_button");
        waitUntil(host, () -> host.find("date_picker") != null);
        host.click("Next");
        waitUntil(host, () -> host.find("Student") != null);
        host.click("Student");
        waitUntil(host, () -> host.find("begin_button") != null);
        host.click("begin_button");
        // Home can sit below other activities at this point, so the whole stack is searched
        // instead of only the top.
        waitUntil(host, () -> host.stack.stream().anyMatch(s -> s.ctl.get() instanceof HomeWidgetActivity));

        // an unpaid user is offered the upgrade and the share prompt on top of home
        for (int i = 0; i < 5 && !(host.top() instanceof HomeWidgetActivity && host.dialog() == null); i++) {
            host.back();
            host.settle();
        }
        assertHome(host);

        // started again: the same user goes straight home
        host.finishAll();
        host.launch();
        waitUntil(host, () -> host.top() instanceof HomeWidgetActivity);
        assertHome(host);
    }

    private static void assertHome(LaunchApp host) throws Exception {
        // The navigation menu fills in after the activity appears, so its size is polled before
        // the first item's title is read.
        waitUntil(host, () -> ((BottomNavigationView) host.find("bottom_navigation")).getMenu().size() > 0);
        BottomNavigationView navigation = (BottomNavigationView) host.find("bottom_navigation");
        assertEquals("Home", navigation.getMenu().getItem(0).getTitle().toString());
        waitUntil(host, () -> host.find("dashboard_widgets_holder") != null
                && ((ViewGroup) host.find("dashboard_widgets_holder")).getChildCount() > 0);
        // locked content shows its lock for this unpaid user
        assertTrue(shownLock(host.top().getWindow().getDecorView()));
    }

    /**
     * Depth-first search for a visible lock image. A hidden parent prunes its whole subtree, so a
     * lock inside a gone container never counts.
     */
    private static boolean shownLock(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.getId() == R.id.img_lock) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shownLock(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static void waitUntil(LaunchApp host, BooleanSupplier condition) throws Exception {
        // 150 tries of 200 ms each bound the wait to about 30 seconds. The condition is checked
        // once more after the loop, so a failure reports the activity that was on top at the
        // timeout.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            host.waitFor(200);
        }
        assertTrue("timed out on " + host.top(), condition.getAsBoolean());
    }
}
