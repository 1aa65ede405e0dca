/*
 * Writes a category, its purchase orders and the links between them through the models' insert
 * operations, applied as provider batches, then reads them back with the loaders. One test checks
 * that inserting the same id again replaces the row instead of adding one. The other adds receipts
 * one at a time and checks, after each, whether the category counts as free or as
 * premium-purchased for the active user, whom setUp sets to 7.
 */
package com.qualadex.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.PurchasableCategory;
import com.qualadex.android.testing.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Content written as the sync writes it (the models' insert operations) is read back by the
 * loaders the screens call; content is owned only through an active receipt of the active user.
 */
@RunWith(AppRunner.class)
public class DatabaseProviderTest {

    /**
     * The one category the tests use; order 1 (free) and order 2 (paid) are linked to it.
     */
    private static final int CATEGORY_ID = 10;
    private static final int FREE_ORDER = 1;
    private static final int PAID_ORDER = 2;

    private Context context;
    private ContentResolver contentResolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        contentResolver = context.getContentResolver();
        // Signs user 7 in, as UserHelper keeps the active user.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_active_user_id", 7).commit();
    }

    /**
     * Builds the category from JSON and applies its insert operations in one batch; the name
     * parameter lets a second call show replacement.
     */
    private void insertCategory(String name) throws Exception {
        CategoryAsset category = AssetFactory.createAssetFromResponse(CategoryAsset.class,
                "{\"id\":" + CATEGORY_ID + ",\"name\":\"" + name + "\",\"category_type_id\":3}");
        contentResolver.applyBatch(DatabaseContract.CONTENT_AUTHORITY, category.createInsertDatabaseOperations());
    }

    @Test
    public void insertedContentIsReadBackAndReplacedOnReinsert() throws Exception {
        insertCategory("Pharmacology");
        assertEquals("Pharmacology", AssetHelper.loadCategory(context, CATEGORY_ID, false, false).getName());

        insertCategory("Pharmacology II");
        assertEquals("Pharmacology II", AssetHelper.loadCategory(context, CATEGORY_ID, false, false).getName());
        // count(*) for the id must be 1: the second insert replaced the first row instead of
        // adding a duplicate.
        try (Cursor cursor = contentResolver.query(DatabaseContract.Categories.CONTENT_URI, new String[]{"count(*)"},
                "id=?", new String[]{String.valueOf(CATEGORY_ID)}, null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(0));
        }
    }

    /**
     * Inserts the order row, then a PurchasableCategory whose id is the category id, linking this
     * order to CATEGORY_ID.
     */
    private void insertOrder(int id, boolean free) throws Exception {
        ContentValues order = new ContentValues();
        order.put("id", id);
        order.put("is_free", free);
        contentResolver.insert(DatabaseContract.PurchaseOrders.CONTENT_URI, order);
        PurchasableCategory link = AssetFactory.createAssetFromResponse(PurchasableCategory.class,
                "{\"id\":" + CATEGORY_ID + ",\"purchase_order_id\":" + id + "}");
        contentResolver.applyBatch(DatabaseContract.CONTENT_AUTHORITY, link.createInsertDatabaseOperations());
    }

    private void insertReceipt(int orderId, int userId, long startsAt, long expiresAt) {
        ContentValues receipt = new ContentValues();
        receipt.put("purchase_order_id", orderId);
        receipt.put("user_id", userId);
        receipt.put("starts_at", startsAt);
        receipt.put("expires_at", expiresAt);
        contentResolver.insert(DatabaseContract.PurchaseReceipts.CONTENT_URI, receipt);
    }

    /**
     * Index 0 is whether the category counts as free for the active user, index 1 whether a
     * premium order is purchased; the category is reloaded on each call, so it reflects every
     * receipt inserted so far.
     */
    private boolean[] ownership() {
        CategoryAsset category = AssetHelper.loadCategory(context, CATEGORY_ID, false, false);
        return new boolean[]{category.isPurchaseOrderFree(context), category.isPurchaseOrderPremiumPurchased()};
    }

    @Test
    public void contentIsOwnedOnlyThroughAnActiveReceiptOfTheActiveUser() throws Exception {
        long now = System.currentTimeMillis();
        int user = UserHelper.getActiveUser(context);
        insertCategory("Pharmacology");
        insertOrder(FREE_ORDER, true);
        insertOrder(PAID_ORDER, false);
        // Orders alone give nothing: the free order still needs a receipt.
        assertFalse(ownership()[0]);

        // Receipts of another user, not started yet, or expired grant nothing.
        insertReceipt(FREE_ORDER, user + 1, now - 60_000, 0);
        // This receipt starts a minute from now, so it is not active yet.
        insertReceipt(FREE_ORDER, user, now + 60_000, 0);
        // Started two minutes ago and expired one minute ago.
        insertReceipt(PAID_ORDER, user, now - 120_000, now - 60_000);
        assertFalse(ownership()[0]);
        assertFalse(ownership()[1]);

        // A receipt that never expires (0) of the free order makes the content free.
        insertReceipt(FREE_ORDER, user, now - 60_000, 0);
        // Free now holds but premium does not, since only the free order has an active receipt.
        assertTrue(ownership()[0]);
        assertFalse(ownership()[1]);

        // A paid receipt expiring later makes it purchased.
        insertReceipt(PAID_ORDER, user, now - 60_000, now + 60_000);
        assertTrue(ownership()[1]);
    }
}
