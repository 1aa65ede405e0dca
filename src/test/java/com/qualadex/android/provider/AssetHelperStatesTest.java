/*
 * Exercises AssetHelper's read and write paths for user state through the app's ContentResolver:
 * bookmarks toggled and read back, purchase orders chosen from the active user's receipts, and
 * user quizzes created and deleted. setUp stores user 7 as the active user in default preferences
 * before each test, because the helpers scope their rows to that user. The tests insert orders and
 * receipts straight through the provider's content URIs.
 */
package com.qualadex.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.testing.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The user's bookmarks, purchases and quizzes as the screens save and read them.
 */
@RunWith(AppRunner.class)
public class AssetHelperStatesTest {

    /**
     * Application context and its resolver, set again in setUp for each test.
     */
    private Context context;
    private ContentResolver contentResolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        contentResolver = context.getContentResolver();
        // Signs user 7 in, as UserHelper keeps the active user.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_active_user_id", 7).commit();
    }

    @Test
    public void savedBookmarkIsReadBackAndUnsynced() {
        TopicAsset topic = AssetFactory.createAssetFromResponse(TopicAsset.class, "{\"id\":5,\"title\":\"Heart\"}");
        // With no row yet, loading returns a state marked deleted rather than null, so it can be
        // tested with isDeleted directly.
        assertTrue(AssetHelper.loadBookmarkState(context, topic, null).isDeleted());

        // The last argument false adds the bookmark; true, further down, removes it.
        AssetHelper.updateBookmarkState(context, topic, null, null, null, false);
        BookmarkState bookmark = AssetHelper.loadBookmarkState(context, topic, null);
        assertFalse(bookmark.isDeleted());
        // Queried straight from the table to check the row the helper wrote: one row for Topic 5
        // with synced 0, so it is marked unsynced.
        try (Cursor cursor = contentResolver.query(DatabaseContract.Bookmarks.CONTENT_URI, new String[]{"synced"},
                "bookmarkable_type='Topic' AND bookmarkable_id=5", null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(0, cursor.getInt(0));
        }

        // Tapping again removes the bookmark.
        AssetHelper.updateBookmarkState(context, topic, null, null, null, true);
        assertTrue(AssetHelper.loadBookmarkState(context, topic, null).isDeleted());
    }

    /**
     * Writes a purchase order of type 1; rank goes to sort_order, which decides which owned order
     * counts as highest.
     */
    private void insertOrder(int id, boolean free, int rank) {
        ContentValues order = new ContentValues();
        order.put("id", id);
        order.put("is_free", free);
        order.put("sort_order", rank);
        order.put("purchase_order_type_id", 1);
        contentResolver.insert(DatabaseContract.PurchaseOrders.CONTENT_URI, order);
    }

    /**
     * Every receipt starts a minute before now; expiresAt 0 means it never expires, and a past
     * value means it has expired.
     */
    private void insertReceipt(int orderId, int userId, long expiresAt) {
        ContentValues receipt = new ContentValues();
        receipt.put("purchase_order_id", orderId);
        receipt.put("user_id", userId);
        receipt.put("starts_at", System.currentTimeMillis() - 60_000);
        receipt.put("expires_at", expiresAt);
        contentResolver.insert(DatabaseContract.PurchaseReceipts.CONTENT_URI, receipt);
    }

    @Test
    public void purchaseOrderLoadersPickTheHighestOwnedAndTheFreeOrder() {
        UserAsset user = AssetFactory.createAssetFromResponse(UserAsset.class, "{\"id\":" + UserHelper.getActiveUser(context) + "}");
        ContentValues type = new ContentValues();
        type.put("id", 1);
        type.put("name", "Subscription");
        // The type's name is what the highest-owned loader filters by.
        contentResolver.insert(DatabaseContract.PurchaseOrderTypes.CONTENT_URI, type);
        insertOrder(1, true, 0);
        insertOrder(2, false, 1);
        insertOrder(3, false, 2);
        long now = System.currentTimeMillis();
        // Order 1 (free, rank 0) never expires, order 2 (rank 1) expires in a minute, and order 3
        // (rank 2) expired a millisecond ago, so the highest active order is 2, not 3.
        insertReceipt(1, user.getId(), 0);
        insertReceipt(2, user.getId(), now + 60_000);
        insertReceipt(3, user.getId(), now - 1);

        PurchaseOrderAsset highest = AssetHelper.loadPurchaseOrderHighestOwned(contentResolver, user, "Subscription");
        assertEquals(2, highest.getId());
        assertNotNull(highest.getPurchaseReceipt());
        // The free loader picks order 1 through is_free and attaches its receipt too.
        PurchaseOrderAsset free = AssetHelper.loadPurchaseOrderFree(contentResolver, user);
        assertEquals(1, free.getId());
        assertNotNull(free.getPurchaseReceipt());

        // A second, never-expiring receipt for order 3 makes it active, and its higher sort_order
        // now wins over order 2.
        insertReceipt(3, user.getId(), 0);
        assertEquals(3, AssetHelper.loadPurchaseOrderHighestOwned(contentResolver, user, "Subscription").getId());
    }

    @Test
    public void deletedUserQuizLeavesTheList() {
        // Creates a quiz over cards 11 and 12 for the active user and keeps the id that deleting
        // needs.
        int quizId = UserHelper.createUserQuiz(context, "Cardiac", new int[]{11, 12}, true).getId();
        assertEquals(1, AssetHelper.loadUserQuizzesWithStates(context, true).size());
        assertEquals("Cardiac", AssetHelper.loadUserQuizzesWithStates(context, true).get(0).getQuizName());

        // Deleting by the id returned at creation removes the quiz from the list.
        UserHelper.deleteUserQuiz(context, quizId);
        assertEquals(0, AssetHelper.loadUserQuizzesWithStates(context, true).size());
    }
}
