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
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.sync.SyncService;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.SampleUser;
import com.qualadex.backend.Backend;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** J34: "Contact us" in the profile builds the support mail to the product's e-mail address. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SupportMailJobTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // the adapter is a process-wide static: an earlier test's one would write into that test's app
        ReflectionHelpers.setStaticField(SyncService.class, "sSyncAdapter", null);
        System.setProperty(NetworkClient.PROPERTY_API_BASE, "http://localhost:" + Backend.start(0));
        context = RuntimeEnvironment.getApplication();
        SampleUser.signUpAndSync(context, "Kim", "kim@mail.example");
    }

    @After
    public void tearDown() {
        Backend.stop();
        System.clearProperty(NetworkClient.PROPERTY_API_BASE);
    }

    @Test
    public void contactUsBuildsTheMailWithDeviceDetailsAndScreenshot() throws Exception {
        // The system's sticky battery state, which every device has: 45 of 50.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        ActivityController<UserAccountActivity> profile = JobScreens.open(AssetHelper.loadNavigationItem(context, 105));
        assertTrue(JobScreens.holder(JobScreens.findText(profile.get().getWindow().getDecorView(), "Contact us")).performClick());

        Intent chooser = shadowOf(profile.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertArrayEquals(new String[]{"help@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Sample Exam Prep feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Sample Exam Prep") && body.contains("kim@mail.example")
                && body.contains(String.valueOf(Build.VERSION.SDK_INT)) && body.contains("90%"));

        // The screenshot of the screen is attached, and the mail app can read it.
        Uri screenshot = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // (left open: closing a ParcelFileDescriptor under Robolectric on Java 17 needs java.io opened to reflection)
        InputStream in = context.getContentResolver().openInputStream(screenshot);
        assertTrue(in.read() >= 0);
    }
}
