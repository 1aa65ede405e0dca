package com.qualadex.android.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.PurchaseHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserHelper.UpgradeStatus.Status;
import com.qualadex.android.UserUtils;
import com.qualadex.android.model.App;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.Requests;
import com.qualadex.android.viewmodel.WidgetUpgradeViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The signed-in user's upgrade status follows the receipts on the device, and a purchase under
 * the real billing client (no store under Robolectric) ends unpaid without a receipt.
 */
@RunWith(AppRunner.class)
public class UserPurchasesTest {

    private static final int FREE = 1;
    private static final int PREMIUM = 2;
    private static final int PREMIUM_PLUS = 3;

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context context;
    private ContentResolver contentResolver;
    private UserAsset user;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        contentResolver = context.getContentResolver();

        UserAsset signUp = new UserAsset();
        signUp.setFirstName("Robin");
        signUp.setEmail("robin@mail.example");
        signUp.setPassword("secret-1");
        Response answer = Requests.await(callback -> UserUtils.registerUser(context, signUp, callback));
        assertTrue(answer.toString(), answer.successful);
        user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        assertNotNull(user);

        insert(DatabaseContract.PurchaseOrderTypes.CONTENT_URI, "id", 1, "name", "Tiered Pricing");
        insert(DatabaseContract.App.CONTENT_URI, "id", 965029864, "purchase_order_type_id", 1);
        insert(DatabaseContract.PurchaseOrders.CONTENT_URI, "id", FREE, "name", "Free", "is_free", true, "sort_order", 0,
                "purchase_order_type_id", 1);
        insert(DatabaseContract.PurchaseOrders.CONTENT_URI, "id", PREMIUM, "name", "Premium", "is_free", false, "sort_order", 1,
                "purchase_order_type_id", 1, "google_product_id", "premium");
        insert(DatabaseContract.PurchaseOrders.CONTENT_URI, "id", PREMIUM_PLUS, "name", "Premium Plus", "is_free", false,
                "sort_order", 2, "purchase_order_type_id", 1, "google_product_id", "premium_plus");
        App.destroy();
        // Every account has the free order (granted by the service at sign-up).
        receipt(FREE, false, 0);
    }

    @After
    public void tearDown() {
        App.destroy();
    }

    @Test
    public void upgradeStatusFollowsTheReceipts() throws InterruptedException {
        assertEquals(Status.UPGRADE_AVAILABLE, UserHelper.getUpgradeStatus(context).status);
        // The dashboard's upgrade widget shows for users who can still upgrade.
        assertTrue(upgradeBannerShown());

        long trialEnd = System.currentTimeMillis() + 1500;
        receipt(PREMIUM_PLUS, true, trialEnd);
        UserHelper.UpgradeStatus trial = UserHelper.getUpgradeStatus(context);
        assertEquals(Status.TRIAL_ACTIVE, trial.status);
        assertEquals(PREMIUM_PLUS, trial.highestTrialActivePurchaseOrder.getId());
        assertEquals(trialEnd, trial.highestTrialActivePurchaseOrder.getPurchaseReceipt().getExpiresAt());

        // The trial runs out.
        Thread.sleep(trialEnd - System.currentTimeMillis() + 100);
        UserHelper.UpgradeStatus expired = UserHelper.getUpgradeStatus(context);
        assertEquals(Status.TRIAL_EXPIRED, expired.status);
        assertEquals(PREMIUM_PLUS, expired.latestTrialExpiredPurchaseOrder.getId());

        receipt(PREMIUM_PLUS, false, 0);
        UserHelper.UpgradeStatus paid = UserHelper.getUpgradeStatus(context);
        assertEquals(Status.NO_UPGRADE_AVAILABLE, paid.status);
        assertEquals(PREMIUM_PLUS, paid.highestNonTrialActivePurchaseOrder.getId());
        assertTrue(UserHelper.isPaidUser(context));
        assertFalse(upgradeBannerShown());
    }

    @Test
    public void purchaseUnderTheBillingClientEndsUnpaid() {
        int receiptsBefore = AssetHelper.loadPurchaseReceipts(contentResolver, user, true).size();

        // As the upgrade screens do: connect, look up the products, then take the owned purchases.
        AtomicReference<Integer> updates = new AtomicReference<>();
        BillingClient billingClient = BillingClient.newBuilder(context).enablePendingPurchases()
                .setListener((billingResult, purchases) -> updates.set(billingResult.getResponseCode())).build();
        AtomicReference<Integer> setup = new AtomicReference<>();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                setup.set(billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        await(setup);
        assertNotEquals(BillingClient.BillingResponseCode.OK, (int) setup.get());

        AtomicReference<List<ProductDetails>> productDetails = new AtomicReference<>();
        billingClient.queryProductDetailsAsync(PurchaseHelper.buildQueryProductDetailsParams(
                        AssetHelper.loadPurchaseOrdersUpgradeScreen(contentResolver, "Tiered Pricing"), "Tiered Pricing"),
                (billingResult, list) -> productDetails.set(list));
        await(productDetails);
        assertTrue(productDetails.get().isEmpty());

        AtomicReference<List<Purchase>> owned = new AtomicReference<>();
        billingClient.queryPurchasesAsync(PurchaseHelper.buildQueryPurchasesParamsWithPurchaseType("Tiered Pricing"),
                (billingResult, purchases) -> {
                    for (Purchase purchase : purchases) {
                        PurchaseHelper.processPurchase(context, billingClient, purchase, null, false);
                    }
                    owned.set(purchases);
                });
        await(owned);
        assertTrue(owned.get().isEmpty());
        billingClient.endConnection();

        assertNull(updates.get());
        assertEquals(receiptsBefore, AssetHelper.loadPurchaseReceipts(contentResolver, user, true).size());
        assertEquals(Status.UPGRADE_AVAILABLE, UserHelper.getUpgradeStatus(context).status);
        assertTrue(upgradeBannerShown());
    }

    /** What the dashboard's upgrade widget decides for the signed-in user. */
    private boolean upgradeBannerShown() {
        WidgetUpgradeViewModel viewModel = new WidgetUpgradeViewModel();
        viewModel.setDashboardWidgetAsset(AssetFactory.createAssetFromResponse(DashboardWidgetAsset.class,
                "{\"id\":1,\"config\":\"{\\\"title\\\":\\\"Upgrade\\\"}\"}"));
        return viewModel.doWork(context).displayBanner;
    }

    /** A receipt of the user for an order, started a minute ago (expiresAt 0: never ends). */
    private void receipt(int purchaseOrderId, boolean trial, long expiresAt) {
        insert(DatabaseContract.PurchaseReceipts.CONTENT_URI, "purchase_order_id", purchaseOrderId, "user_id", user.getId(),
                "platform_receipt", "receipt-" + purchaseOrderId + "-" + trial, "trial_mode", trial,
                "purchased_at", System.currentTimeMillis() - 60_000, "starts_at", System.currentTimeMillis() - 60_000,
                "expires_at", expiresAt);
    }

    private void insert(android.net.Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            String column = (String) columnsAndValues[i];
            if (value instanceof Boolean) {
                values.put(column, (Boolean) value);
            } else if (value instanceof Long) {
                values.put(column, (Long) value);
            } else if (value instanceof Integer) {
                values.put(column, (Integer) value);
            } else {
                values.put(column, String.valueOf(value));
            }
        }
        contentResolver.insert(uri, values);
    }

    /** Lets the main looper run until the value is set (at most 10 s). */
    private static void await(AtomicReference<?> value) {
        for (int i = 0; i < 200 && value.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertNotNull("no answer within 10 s", value.get());
    }
}
