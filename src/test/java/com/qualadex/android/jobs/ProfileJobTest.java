/*
 * Drives the profile screen: it changes the phone number through its dialog and switches on haptic
 * feedback. It then checks the saved user and a reopened screen. Both changes are made on one
 * activity, which is settled and destroyed before the checks, so they must come from what was
 * stored, not from the views.
 */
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
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The profile screen (the "Profile" navigation item) saves a changed phone and the haptic setting. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ProfileJobTest {

    /**
     * Applied around every test, setUp included.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SampleUser.signUpAndSync(context, "Pat", "pat@mail.example");
    }

    @Test
    public void changedPhoneAndHapticSettingAreKeptAfterReload() throws Exception {
        // Navigation item 105 is the profile entry, opened through FragmentFactory's route.
        ActivityController<UserAccountActivity> profile = JobScreens.open(AssetHelper.loadNavigationItem(context, 105));
        View root = profile.get().getWindow().getDecorView();
        // "Phone: " with nothing after it shows the new user has no phone yet.
        assertEquals("Phone: ", JobScreens.findText(root, "Phone:").getText().toString());
        // The row's label is not clickable, so holder finds the row that opens the edit dialog.
        assertTrue(JobScreens.holder(JobScreens.findText(root, "Phone:")).performClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.phone)).setText("(650) 555-1234");
        // The positive button saves what was typed into the phone field.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

        // The switch sits in the label's parent row, so it is looked up there.
        View haptic = (View) JobScreens.findText(root, "Haptic feedback").getParent();
        // Off to begin with, so the click below turns it on.
        assertFalse(((Checkable) haptic.findViewById(R.id.section_item_switch)).isChecked());
        haptic.findViewById(R.id.section_item_switch).performClick();
        // Lets the save of both changes finish before the activity is torn down.
        JobScreens.settle();
        profile.pause().stop().destroy();

        // The typed "(650) 555-1234" is stored as "+16505551234": punctuation removed and the +1
        // country code added.
        assertEquals("+16505551234", AssetHelper.loadUser(context, UserHelper.getActiveUser(context)).getPhone());
        // Opened again, the profile shows both as saved.
        root = JobScreens.<UserAccountActivity>open(AssetHelper.loadNavigationItem(context, 105)).get().getWindow().getDecorView();
        // The stored number is shown formatted again as "+1 650-555-1234".
        assertNotNull(JobScreens.findText(root, "Phone: +1 650-555-1234"));
        haptic = (View) JobScreens.findText(root, "Haptic feedback").getParent();
        assertTrue(((Checkable) haptic.findViewById(R.id.section_item_switch)).isChecked());
    }
}
