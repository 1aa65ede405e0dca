/*
 * Checks home's share prompt from the dialog through to the outgoing text. First an activity that
 * accepts plain-text sends is registered and a free-order receipt is inserted. Home is then
 * started with the intent that the app's own start call produces. The shown dialog carrying the
 * share wording is clicked, and the started intents are scanned for the chooser. Finally the
 * wrapped send intent's text is compared with the message, URL and share code read from the
 * home_share_message product variable.
 */
package com.qualadex.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Home's share prompt shares the message and link of the home_share_message product variable. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ShareJobTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SampleUser.signUpAndSync(context, "Lee", "lee@mail.example");
    }

    @Test
    public void homePromptSharesTheMessageAndLink() throws Exception {
        // A messaging app on the device takes plain text.
        ComponentName messenger = new ComponentName("com.example.messenger", "com.example.messenger.Share");
        // The shadow package manager starts with no such activity; this adds one and then gives it
        // a filter matching a plain-text ACTION_SEND.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit intents passed to startActivity only match filters that declare
        // CATEGORY_DEFAULT, so the filter needs it to resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(messenger, filter);

        // The free order's receipt that the onboarding gave the user a minute ago.
        ContentValues receipt = new ContentValues();
        receipt.put("purchase_order_id", 1);
        receipt.put("user_id", UserHelper.getActiveUser(context));
        // Both times are a minute in the past, so the receipt has already started when home reads
        // it.
        receipt.put("purchased_at", System.currentTimeMillis() - 60_000);
        receipt.put("starts_at", System.currentTimeMillis() - 60_000);
        receipt.put("expires_at", 0);
        context.getContentResolver().insert(DatabaseContract.PurchaseReceipts.CONTENT_URI, receipt);

        // Home as the app starts it.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow records the intent the app builds instead of launching home; that intent is
        // replayed on the next line.
        FragmentFactory.startHomeActivity(from, new Intent(), null, null);
        HomeWidgetActivity home = JobScreens.<HomeWidgetActivity>start(shadowOf(from).getNextStartedActivity()).get();

        Dialog prompt = null;
        // Every dialog shown so far is scanned. Only one that is still showing and contains the
        // prompt wording is taken; if several matched, the last would win.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && JobScreens.findText(dialog.getWindow().getDecorView(), "Share the app") != null) {
                prompt = dialog;
            }
        }
        assertNotNull("no share prompt", prompt);
        // performClick returns true only when a click listener handled the click, so this also
        // checks that the button is wired.
        assertTrue(prompt.findViewById(R.id.button_positive).performClick());

        Intent chooser = shadowOf(home).getNextStartedActivity();
        // Other activities may have been started before the chooser. They are skipped until an
        // ACTION_CHOOSER intent turns up or the recorded intents run out.
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull("no share chooser", chooser);
        // The chooser carries the actual send intent in EXTRA_INTENT. The typed getParcelableExtra
        // overload used here exists from API 33 on.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        // The message, then the link with the share code, all from the product variable.
        JsonObject shareMessage = JsonParser.parseString(AssetHelper.loadProductVar(context, "home_share_message", "{}"))
                .getAsJsonObject();
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The expected prefix is the message text, a colon, the URL and "?sc="; a message "M" and
        // URL "U" give "M:U?sc=", followed by the code.
        String link = shareMessage.get("message_text").getAsString() + ":" + shareMessage.get("url").getAsString() + "?sc=";
        // Checked before the share code, so a wrong message or link is reported with the full sent
        // text as the failure message.
        assertTrue(text, text.startsWith(link));
        assertTrue("the product variable has no share code", shareMessage.has("sc"));
        assertEquals(link + shareMessage.get("sc").getAsString(), text);
    }
}
