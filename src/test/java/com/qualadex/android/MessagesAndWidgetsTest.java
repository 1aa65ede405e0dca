/*
 * Three independent checks against the backend rule. Messages loaded by MessageHelper arrive with
 * the backend's titles. A saved category state sends an app widget update broadcast to the resume
 * provider. Signing up with a sync publishes the expected dynamic shortcuts. The inbox check polls
 * the main looper until the callback has stored the messages. The other two read Robolectric's
 * shadows of the sent broadcasts and of ShortcutManager right after the call returns.
 */
package com.qualadex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import com.qualadex.android.appwidget.AppWidgetResumeProvider;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;
import com.urbanairship.messagecenter.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The parts that the app's start and its writes hand on to: the Airship inbox filled from the
 * backend, the resume widget refreshed when a study state is saved, and the dynamic shortcuts
 * published after the content sync.
 */
@RunWith(AppRunner.class)
public class MessagesAndWidgetsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Application mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void backendMessagesReachTheInbox() {
        // Stays null until the callback runs; the holder lets the lambda set the list and the loop
        // below see it.
        AtomicReference<ArrayList<Message>> loaded = new AtomicReference<>();
        // the screens that load messages are activities: the helper calls back through one
        MessageHelper.loadMessages(Robolectric.setupActivity(Activity.class), false, (messages, hasUnreadMessages, minDaysOld) -> loaded.set(messages));
        long deadline = System.currentTimeMillis() + 10_000;
        while (loaded.get() == null && System.currentTimeMillis() < deadline) {
            // Each idle runs what is queued on the main looper, giving the load up to 10 seconds
            // to call back.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Titles are compared in the order the loaded list holds them.
        assertEquals(List.of("New practice questions are ready", "Welcome to your study plan"),
                loaded.get().stream().map(Message::getTitle).collect(Collectors.toList()));
    }

    @Test
    public void savingAStudyStateRefreshesTheResumeWidget() {
        ComponentName provider = new ComponentName(mContext, AppWidgetResumeProvider.class);
        // Widget id 7 is bound to the resume provider so that an update has an id to name.
        shadowOf(AppWidgetManager.getInstance(mContext)).bindAppWidgetId(7, provider);
        CategoryAsset category = new CategoryAsset();
        // A category with only its id set is all updateCategoryState receives here.
        category.setId(131);

        AssetHelper.updateCategoryState(mContext, category, null, 1, null);

        Intent update = shadowOf(mContext).getBroadcastIntents().stream()
                .filter(intent -> provider.equals(intent.getComponent())).findFirst().orElseThrow();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        // The extra must hold exactly the id bound above.
        assertArrayEquals(new int[]{7}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    @Test
    public void shortcutsArePublishedAfterTheContentSync() {
        SampleUser.signUpAndSync(mContext, "Ada", "shortcuts@example.com");

        List<ShortcutInfo> shortcuts = mContext.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // Labels are compared in the order ShortcutManager returns them.
        assertEquals(List.of("Quick start", "Search"),
                shortcuts.stream().map(shortcut -> shortcut.getShortLabel().toString()).collect(Collectors.toList()));
    }
}
