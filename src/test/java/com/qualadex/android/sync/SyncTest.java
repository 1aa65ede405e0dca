/*
 * Runs a new user's first sync from start to end against the local backend that BackendRule starts
 * for each test. It registers through UserUtils, runs the same sync steps the splash screen runs,
 * and lets HostJobs run the content sync the app requested. It then checks that every category,
 * flashcard and navigation item in the backend's content file can be loaded. Last, it bookmarks a
 * topic, runs the user sync job and asks the backend's bookmarks endpoint whether the bookmark
 * arrived. The steps must stay in this order: the user must exist before the sync calls, and topic
 * 201 can only be loaded after the content sync.
 */
package com.qualadex.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.HostJobs;
import com.qualadex.android.testing.Requests;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** A new user's first sync against the backend stand-in (stubs/backend), as at the app's start. */
@RunWith(AppRunner.class)
public class SyncTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context mContext;
    /**
     * The records the backend's content file holds, read so the test checks every id in it instead
     * of repeating them.
     */
    private JsonObject mContent;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // The relative path resolves against the working directory, so the tests must run from the
        // module root.
        mContent = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/content.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    public void newUserGetsTheContentAndUploadsABookmark() {
        UserAsset signUp = new UserAsset();
        signUp.setFirstName("Sam");
        signUp.setEmail("sam@mail.example");
        signUp.setPassword("sample-password");
        // Requests.await turns the callback call into a returned Response; the assertion message
        // prints the whole response on failure.
        Response answer = Requests.await(callback -> UserUtils.registerUser(mContext, signUp, callback));
        assertTrue(String.valueOf(answer), answer.successful);
        // Registration has made the new user the active one, so its id loads the stored user.
        UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        assertNotNull(user);

        // What the splash screen does for a signed-in user; the content sync waits for the host.
        SyncUtils.setupSyncAccount(mContext);
        assertTrue(SyncUtils.uploadStatesNetworkRequest(mContext, user));
        SyncUtils.downloadStatesNetworkRequest(mContext, user);
        // After these calls the priority flag is set; the content sync below clears it.
        SyncUtils.updateSyncLogic(mContext, user);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        assertTrue(preferences.getBoolean("SYNC_PRIORITY_ASSETS", false));

        // Exactly one content sync was requested. Running it clears the flag and leaves a sync
        // history entry for AppAsset with a positive updated_at.
        assertEquals(1, HostJobs.runSyncs(mContext));
        assertFalse(preferences.getBoolean("SYNC_PRIORITY_ASSETS", true));
        assertTrue(AssetHelper.loadSyncHistoryItem(mContext.getContentResolver(), AppAsset.class).updated_at > 0);

        for (JsonElement record : mContent.getAsJsonArray("categories")) {
            int id = record.getAsJsonObject().get("id").getAsInt();
            // The message names the failing id, so a missing record is identified at once.
            assertNotNull("category " + id, AssetHelper.loadCategory(mContext, id, false, false));
        }
        for (JsonElement record : mContent.getAsJsonArray("flashcards")) {
            int id = record.getAsJsonObject().get("id").getAsInt();
            assertNotNull("flashcard " + id, AssetHelper.loadFlashcard(mContext, id, 0, false, false, true, false));
        }
        for (JsonElement record : mContent.getAsJsonArray("navigation_items")) {
            int id = record.getAsJsonObject().get("id").getAsInt();
            NavigationItemAsset navigationItem = AssetHelper.loadNavigationItem(mContext, id);
            assertNotNull("navigation item " + id, navigationItem);
        }

        // The receipt of the free order unlocks its category; a paid one stays locked.
        CategoryAsset free = AssetHelper.loadCategory(mContext, 11, false, false);
        CategoryAsset paid = AssetHelper.loadCategory(mContext, 12, false, false);
        // Category 11 is unlocked by the receipt of a free order. Category 12 is neither free nor
        // bought, so both checks on it are false.
        assertTrue(free.isPurchaseOrderFree(mContext));
        assertFalse(paid.isPurchaseOrderFree(mContext) || paid.isPurchaseOrderPremiumPurchased());

        // A bookmark saved on the device is uploaded by the user sync job.
        TopicAsset topic = AssetHelper.loadTopicAsset(mContext, 201);
        assertNotNull(topic);
        // Saved only on the device so far; the user sync job is what uploads it.
        AssetHelper.updateBookmarkState(mContext, topic, null, null, null, false);
        SyncUserService.schedule(mContext);
        // At least one, since the scheduler may hold other pending jobs besides the user sync job.
        assertTrue(HostJobs.runJobs(mContext) >= 1);

        // Asks the backend for the bookmarks it holds, sending the user's credentials through
        // setUserAsset.
        Response bookmarks = new NetworkClient.Builder(mContext)
                .setUrl("https://web-service.example/api/v3/bookmarks")
                .setUserAsset(user)
                .buildAndRunSynchronously();
        assertTrue(bookmarks.toString(), bookmarks.successful);
        boolean found = false;
        for (JsonElement record : JsonParser.parseString(bookmarks.content).getAsJsonObject().getAsJsonArray("records")) {
            JsonObject bookmark = record.getAsJsonObject();
            // |= keeps found true once any record is the Topic with id 201.
            found |= "Topic".equals(bookmark.get("bookmarkable_type").getAsString()) && bookmark.get("bookmarkable_id").getAsInt() == 201;
        }
        assertTrue(bookmarks.content, found);
        // No bookmark row is left with synced=0, so the upload also marked the local row;
        // try-with-resources closes the cursor.
        try (Cursor unsynced = mContext.getContentResolver().query(DatabaseContract.Bookmarks.CONTENT_URI, null,
                "synced=0", null, null)) {
            assertEquals(0, unsynced.getCount());
        }
    }
}
