package com.qualadex.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.sync.SyncService;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.SampleUser;
import com.qualadex.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J26: the profile screen (the "Profile" navigation item) saves a changed phone and the haptic setting. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ProfileJobTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // the adapter is a process-wide static: an earlier test's one would write into that test's app
        ReflectionHelpers.setStaticField(SyncService.class, "sSyncAdapter", null);
        System.setProperty(NetworkClient.PROPERTY_API_BASE, "http://localhost:" + Backend.start(0));
        context = RuntimeEnvironment.getApplication();
        SampleUser.signUpAndSync(context, "Pat", "pat@mail.example");
    }

    @After
    public void tearDown() {
        Backend.stop();
        System.clearProperty(NetworkClient.PROPERTY_API_BASE);
    }

    @Test
    public void changedPhoneAndHapticSettingAreKeptAfterReload() throws Exception {
        ActivityController<UserAccountActivity> profile = JobScreens.open(AssetHelper.loadNavigationItem(context, 105));
        View root = profile.get().getWindow().getDecorView();
        assertEquals("Phone: ", JobScreens.findText(root, "Phone:").getText().toString());
        assertTrue(JobScreens.holder(JobScreens.findText(root, "Phone:")).performClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.phone)).setText("(650) 555-1234");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

        View haptic = (View) JobScreens.findText(root, "Haptic feedback").getParent();
        assertFalse(((Checkable) haptic.findViewById(R.id.section_item_switch)).isChecked());
        haptic.findViewById(R.id.section_item_switch).performClick();
        JobScreens.settle();
        profile.pause().stop().destroy();

        assertEquals("+16505551234", AssetHelper.loadUser(context, UserHelper.getActiveUser(context)).getPhone());
        // Opened again, the profile shows both as saved.
        root = JobScreens.<UserAccountActivity>open(AssetHelper.loadNavigationItem(context, 105)).get().getWindow().getDecorView();
        assertNotNull(JobScreens.findText(root, "Phone: +1 650-555-1234"));
        haptic = (View) JobScreens.findText(root, "Haptic feedback").getParent();
        assertTrue(((Checkable) haptic.findViewById(R.id.section_item_switch)).isChecked());
    }
}
