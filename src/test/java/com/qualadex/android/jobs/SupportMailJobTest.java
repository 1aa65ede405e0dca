/*
 * Checks the support mail built by the profile's contact entry. A sticky battery broadcast is sent
 * first, then the profile opens through JobScreens from navigation item 105, and the clickable
 * holder of the contact row is clicked. The test then checks the chooser's wrapped ACTION_SENDTO
 * intent: the mailto scheme, the recipient and the subject, and a body containing the product
 * name, the user's e-mail, the SDK level and the battery percentage. It also checks that the
 * attached screenshot can be read.
 */
package com.qualadex.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** "Contact us" in the profile builds the support mail to the product's e-mail address. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SupportMailJobTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SampleUser.signUpAndSync(context, "Kim", "kim@mail.example");
    }

    @Test
    public void contactUsBuildsTheMailWithDeviceDetailsAndScreenshot() throws Exception {
        // The system's sticky battery state, which every device has: 45 of 50.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        ActivityController<UserAccountActivity> profile = JobScreens.open(AssetHelper.loadNavigationItem(context, 105));
        // findText finds the label view, and holder goes from it to the clickable row;
        // performClick returns true only when a listener handled the click.
        assertTrue(JobScreens.holder(JobScreens.findText(profile.get().getWindow().getDecorView(), "Contact us")).performClick());

        Intent chooser = shadowOf(profile.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // ACTION_SENDTO with a mailto URI asks for mail apps only, while the address itself
        // travels in EXTRA_EMAIL.
        assertEquals("mailto", mail.getData().getScheme());
        assertArrayEquals(new String[]{"help@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Sample Exam Prep feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // A single assertion with the body as its message, so a failure shows the whole text.
        assertTrue(body, body.contains("Sample Exam Prep") && body.contains("kim@mail.example")
                && body.contains(String.valueOf(Build.VERSION.SDK_INT)) && body.contains("90%"));

        // The screenshot of the screen is attached, and the mail app can read it.
        Uri screenshot = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The URI is opened through the resolver as the mail app would open it. read() returns -1
        // on an empty stream, so at least one byte must be there.
        try (InputStream in = context.getContentResolver().openInputStream(screenshot)) {
            assertTrue(in.read() >= 0);
        }
    }
}
