/*
 * Keeps per-device user state in the default shared preferences and works out the active user's
 * purchase standing from the content provider. The active user id feeds most members: recent
 * searches and the upgrade pop-up timestamp are stored under keys formatted with that id, so
 * switching users switches their data, and with nobody signed in id 0 is used as an ordinary key.
 * getUpgradeStatus makes two passes, one over owned orders and one over all receipts, then picks a
 * single status by priority, and isPaidUser reads that result. A custom quiz is inserted through
 * the provider and then given a category derived from its row id in a second write.
 */
package com.qualadex.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.model.App;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseOrderTypeAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.SavedSearch;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The signed-in user and what that user owns. The active user is kept in the default shared
 * preferences (id and the user's JSON, so a user whose database row was reset can be restored);
 * what the user owns is read only from the user's purchase receipts.
 * Names chosen: prefs "pref_active_user_id", "pref_active_user", "pref_recent_searches_<user id>",
 * "pref_viewed_upgrade_screen_popup_<user id>"; a user quiz answers in its own category -(quiz id).
 */
public final class UserHelper {

    static final String PREF_ACTIVE_USER_ID = "pref_active_user_id";
    /**
     * Package-visible so UserUtils.restoreUserForAppReset can read the stored JSON copy alongside
     * the id.
     */
    static final String PREF_ACTIVE_USER = "pref_active_user";
    /**
     * Formatted with the active user id; for example, user 42 gives pref_recent_searches_42, so
     * each user on the device keeps a separate list.
     */
    private static final String PREF_RECENT_SEARCHES_USER_X = "pref_recent_searches_%1$d";
    private static final String PREF_VIEWED_UPGRADE_SCREEN_POPUP_USER_X = "pref_viewed_upgrade_screen_popup_%1$d";
    /**
     * Cap enforced by addRecentSearch, which drops entries from the oldest end.
     */
    private static final int MAX_RECENT_SEARCHES = 10;
    /**
     * A custom quiz's category is this plus the quiz id: above 0, as ViewPagerActivity.updateStats
     * needs, and above the ids of the content's categories.
     */
    private static final int USER_QUIZ_CATEGORY_ID_BASE = 1000000000;

    /**
     * Static helpers only; never instantiated.
     */
    private UserHelper() { }

    /**
     * What the active user can still buy, with the orders the screens show for it. Each order has
     * the receipt it was chosen by attached.
     */
    public static class UpgradeStatus {
        /**
         * getUpgradeStatus sets exactly one of these, using the priority order of the checks at
         * its end rather than this declaration order.
         */
        public enum Status {
            /** The user can buy a higher order (also after an ended trial when a paid order is held). */
            UPGRADE_AVAILABLE,
            /** A trial of a paid order is running. */
            TRIAL_ACTIVE,
            /** A trial has ended and no paid order is held. */
            TRIAL_EXPIRED,
            /** The user holds the highest paid order (for a subscription app: any paid subscription). */
            NO_UPGRADE_AVAILABLE,
            /** The app sells no paid order. */
            NOT_UPGRADEABLE_APP
        }

        /**
         * Every path of getUpgradeStatus overwrites this default.
         */
        public Status status = Status.UPGRADE_AVAILABLE;
        /** The highest order held without trial (free orders included). */
        public PurchaseOrderAsset highestNonTrialActivePurchaseOrder;
        /** The highest order held without trial whose receipt expires. */
        public PurchaseOrderAsset highestNonTrialExpiresAtPurchaseOrder;
        /** The highest order held in trial. */
        public PurchaseOrderAsset highestTrialActivePurchaseOrder;
        /** The order of the trial that ended last. */
        public PurchaseOrderAsset latestTrialExpiredPurchaseOrder;
        /** The order of the user's first paid receipt. */
        public PurchaseOrderAsset firstPurchaseOrder;

        @NonNull
        @Override
        public String toString() {
            // Prints order ids rather than whole assets; an absent order shows as null.
            return String.format(Locale.US, "UpgradeStatus{status=%s, highestNonTrialActive=%s, highestNonTrialExpiresAt=%s, highestTrialActive=%s, latestTrialExpired=%s, first=%s}",
                    status, id(highestNonTrialActivePurchaseOrder), id(highestNonTrialExpiresAtPurchaseOrder),
                    id(highestTrialActivePurchaseOrder), id(latestTrialExpiredPurchaseOrder), id(firstPurchaseOrder));
        }

        private static Integer id(@Nullable PurchaseOrderAsset purchaseOrderAsset) {
            // Boxes the id so that a missing order prints as null instead of failing.
            return purchaseOrderAsset == null ? null : purchaseOrderAsset.getId();
        }
    }

    // *********************************************************************************************
    // Active user
    // *********************************************************************************************

    /**
     * @return The id of the signed-in user, 0 when nobody is signed in.
     */
    public static int getActiveUser(@NonNull Context context) {
        // The default 0 doubles as the signed-out value, and the per-user preference keys then use
        // it as an ordinary id.
        return prefs(context).getInt(PREF_ACTIVE_USER_ID, 0);
    }

    /**
     * Makes a user the active one (null signs the active user out); the user's JSON is kept with
     * the id.
     */
    static void setActiveUser(@NonNull Context context, @Nullable UserAsset userAsset) {
        Debug.v("userId: %d", userAsset == null ? 0 : userAsset.getId());
        SharedPreferences.Editor editor = prefs(context).edit();
        if (userAsset == null) {
            // Both keys go together, so restoreUserForAppReset finds no id and does not bring back
            // the signed-out user.
            editor.remove(PREF_ACTIVE_USER_ID).remove(PREF_ACTIVE_USER);
        } else {
            // The JSON copy is what restoreUserForAppReset parses when the user's row is missing;
            // it is written together with the id so the two stay consistent.
            editor.putInt(PREF_ACTIVE_USER_ID, userAsset.getId())
                    .putString(PREF_ACTIVE_USER, AssetFactory.createJsonFromAsset(userAsset));
        }
        // commit writes to disk before returning, unlike the apply calls elsewhere in this class,
        // so a sign-in or sign-out is persisted by the time the caller continues.
        editor.commit();
    }

    // *********************************************************************************************
    // Upgrade status
    // *********************************************************************************************

    /**
     * Reads the status from the active user's receipts: the app's highest paid order (of the app's
     * purchase order type) held without trial means no upgrade, else a running trial, else an
     * ended trial without a paid order, else an upgrade is available. Never null.
     */
    @NonNull
    public static UpgradeStatus getUpgradeStatus(@NonNull Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        UpgradeStatus upgradeStatus = new UpgradeStatus();
        // userAsset can be null, as the checks below allow; it is still passed to
        // loadPurchaseOrdersOwned, while the receipt pass is skipped.
        UserAsset userAsset = AssetHelper.loadUser(context, getActiveUser(context));
        String purchaseOrderTypeName = App.getInstance(context).getPurchaseOrderTypeName();
        // In a subscription app any paid subscription counts as paid up, not only the top order.
        boolean subscriptionApp = PurchaseOrderTypeAsset.SUBSCRIPTION.equals(purchaseOrderTypeName);

        // Without a purchase order type name there is no highest order, and the result becomes
        // NOT_UPGRADEABLE_APP.
        PurchaseOrderAsset highestPurchaseOrder = purchaseOrderTypeName == null ? null
                : AssetHelper.loadPurchaseOrderHighestIgnoreOwnership(contentResolver, purchaseOrderTypeName);
        // Set when a held non-trial, non-free order is the app's top order, or when it is any
        // subscription in a subscription app.
        boolean paidUp = false;

        // Held top-level orders, highest first, each with its active receipt.
        for (PurchaseOrderAsset purchaseOrderAsset : AssetHelper.loadPurchaseOrdersOwned(contentResolver, userAsset, null,
                true, true, false, false, false)) {
            PurchaseReceiptAsset purchaseReceiptAsset = purchaseOrderAsset.getPurchaseReceipt();
            // A trial order is recorded only as the first trial seen and never counts towards
            // paid-up or the non-trial fields.
            if (purchaseReceiptAsset.isTrialMode()) {
                if (upgradeStatus.highestTrialActivePurchaseOrder == null) {
                    upgradeStatus.highestTrialActivePurchaseOrder = purchaseOrderAsset;
                }
                continue;
            }
            // Because the loop keeps only the first match for each field, each non-trial field
            // holds the first order of its kind in the list.
            if (upgradeStatus.highestNonTrialActivePurchaseOrder == null) {
                upgradeStatus.highestNonTrialActivePurchaseOrder = purchaseOrderAsset;
            }
            // expiresAt 0 means the receipt never ends, so only time-limited holdings qualify
            // here.
            if (upgradeStatus.highestNonTrialExpiresAtPurchaseOrder == null && purchaseReceiptAsset.getExpiresAt() != 0) {
                upgradeStatus.highestNonTrialExpiresAtPurchaseOrder = purchaseOrderAsset;
            }
            // Ids are compared rather than objects. Example: with top order id 7, holding paid
            // order 7 sets paidUp; in a subscription app, holding order 5 of the subscription type
            // also does; a free order never does.
            if (highestPurchaseOrder != null && !purchaseOrderAsset.isFree()
                    && (purchaseOrderAsset.getId() == highestPurchaseOrder.getId()
                    || (subscriptionApp && PurchaseOrderTypeAsset.SUBSCRIPTION.equals(purchaseOrderAsset.getPurchaseOrderTypeName())))) {
                paidUp = true;
            }
        }

        // Receipts by purchase time: the first paid one and the trial that ended last.
        long now = System.currentTimeMillis();
        PurchaseReceiptAsset latestTrialExpired = null;
        if (userAsset != null) {
            for (PurchaseReceiptAsset purchaseReceiptAsset : AssetHelper.loadPurchaseReceipts(contentResolver, userAsset, false)) {
                if (purchaseReceiptAsset.isTrialMode()) {
                    // A trial counts as ended only if it has a real end time that has been
                    // reached, and among those the latest expiresAt wins. Example: with now at
                    // 400, trials ending at 100 and 300 pick 300, and one ending at 500 is ignored
                    // here.
                    if (purchaseReceiptAsset.getExpiresAt() != 0 && purchaseReceiptAsset.getExpiresAt() <= now
                            && (latestTrialExpired == null || purchaseReceiptAsset.getExpiresAt() > latestTrialExpired.getExpiresAt())) {
                        latestTrialExpired = purchaseReceiptAsset;
                    }
                } else if (upgradeStatus.firstPurchaseOrder == null && !purchaseReceiptAsset.isUnrealized()) {
                    PurchaseOrderAsset purchaseOrderAsset = withReceipt(contentResolver, purchaseReceiptAsset);
                    // A receipt whose order cannot be loaded or is free does not end the search,
                    // so a later paid receipt can still become the first.
                    if (purchaseOrderAsset != null && !purchaseOrderAsset.isFree()) {
                        upgradeStatus.firstPurchaseOrder = purchaseOrderAsset;
                    }
                }
            }
        }
        if (latestTrialExpired != null) {
            // The order is loaded once, after the loop, and only for the winning receipt; it stays
            // null if no order row matches.
            upgradeStatus.latestTrialExpiredPurchaseOrder = withReceipt(contentResolver, latestTrialExpired);
        }

        // Free holdings do not cancel TRIAL_EXPIRED; only a paid non-trial order does.
        boolean paidOrderHeld = upgradeStatus.highestNonTrialActivePurchaseOrder != null
                && !upgradeStatus.highestNonTrialActivePurchaseOrder.isFree();
        // The order of these checks is the priority. A paid-up user with a running trial still
        // gets NO_UPGRADE_AVAILABLE, and a running trial outranks an ended one.
        if (highestPurchaseOrder == null) {
            upgradeStatus.status = UpgradeStatus.Status.NOT_UPGRADEABLE_APP;
        } else if (paidUp) {
            upgradeStatus.status = UpgradeStatus.Status.NO_UPGRADE_AVAILABLE;
        } else if (upgradeStatus.highestTrialActivePurchaseOrder != null) {
            upgradeStatus.status = UpgradeStatus.Status.TRIAL_ACTIVE;
        } else if (upgradeStatus.latestTrialExpiredPurchaseOrder != null && !paidOrderHeld) {
            upgradeStatus.status = UpgradeStatus.Status.TRIAL_EXPIRED;
        } else {
            upgradeStatus.status = UpgradeStatus.Status.UPGRADE_AVAILABLE;
        }
        return upgradeStatus;
    }

    @Nullable
    private static PurchaseOrderAsset withReceipt(@NonNull ContentResolver contentResolver, @NonNull PurchaseReceiptAsset purchaseReceiptAsset) {
        // Returns the order with the receipt attached, so UpgradeStatus fields carry the receipt
        // they were chosen by; returns null when no order row matches the receipt's order id.
        PurchaseOrderAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrder(contentResolver, purchaseReceiptAsset.getPurchaseOrderId());
        if (purchaseOrderAsset != null) {
            purchaseOrderAsset.setPurchaseReceipt(purchaseReceiptAsset);
        }
        return purchaseOrderAsset;
    }

    /**
     * Same rule as the receipt checks of the database: started, not ended (0 = never ends).
     */
    public static boolean isPurchaseReceiptActive(@NonNull PurchaseReceiptAsset purchaseReceiptAsset, long nowMillis) {
        // Example with now at 1000: startsAt 1000 with expiresAt 0 is active, while expiresAt 1000
        // has already ended, because the start is inclusive and the end is exclusive.
        return !purchaseReceiptAsset.isDeleted() && purchaseReceiptAsset.getStartsAt() <= nowMillis
                && (purchaseReceiptAsset.getExpiresAt() == 0 || purchaseReceiptAsset.getExpiresAt() > nowMillis);
    }

    /**
     * @return Whether the user has nothing left to buy (or the app sells nothing).
     */
    public static boolean isPaidUser(@NonNull Context context) {
        // Runs the full two-pass scan of getUpgradeStatus on every call.
        UpgradeStatus.Status status = getUpgradeStatus(context).status;
        return status == UpgradeStatus.Status.NO_UPGRADE_AVAILABLE || status == UpgradeStatus.Status.NOT_UPGRADEABLE_APP;
    }

    /**
     * @return Whether the active user holds a subscription order (trials included).
     */
    public static boolean isSubscriptionUser(@NonNull Context context) {
        UserAsset userAsset = AssetHelper.loadUser(context, getActiveUser(context));
        // A null user means no subscription; otherwise any owned order of the subscription type
        // counts.
        return userAsset != null && AssetHelper.loadPurchaseOrderHighestOwned(context.getContentResolver(), userAsset,
                PurchaseOrderTypeAsset.SUBSCRIPTION) != null;
    }

    /**
     * @return The names of the orders the user holds, highest first, comma separated.
     */
    @NonNull
    public static String getOwnedPackagesString(@NonNull Context context, @NonNull UserAsset userAsset) {
        ArrayList<String> names = new ArrayList<>();
        // The flags differ from those of the owned-order query in getUpgradeStatus (the fifth
        // argument is true here), so the two lists need not match.
        for (PurchaseOrderAsset purchaseOrderAsset : AssetHelper.loadPurchaseOrdersOwned(context.getContentResolver(), userAsset,
                null, true, true, true, false, false)) {
            names.add(purchaseOrderAsset.getName());
        }
        // An empty list gives an empty string.
        return TextUtils.join(", ", names);
    }

    // *********************************************************************************************
    // Upgrade pop-up
    // *********************************************************************************************

    /**
     * The upgrade pop-up is shown at most once a day: it is disabled for 24 hours after the
     * active user has seen it.
     */
    public static boolean isUpgradeScreenPopupDisabled(@NonNull Context context) {
        // A missing key reads as 0, so a user who never saw the pop-up is far past 24 hours and
        // the pop-up is enabled.
        long viewedAt = prefs(context).getLong(String.format(Locale.US, PREF_VIEWED_UPGRADE_SCREEN_POPUP_USER_X, getActiveUser(context)), 0);
        // Example: seen at 10:00 and checked at 09:00 the next day, 23 hours have passed and it is
        // still disabled; a clock set back gives a negative difference, which also counts as
        // disabled.
        return System.currentTimeMillis() - viewedAt < TimeUnit.HOURS.toMillis(24);
    }

    public static void setViewedUpgradeScreenPopup(@NonNull Context context) {
        // Keyed by the active user, so each user on the device has a separate 24-hour window.
        prefs(context).edit()
                .putLong(String.format(Locale.US, PREF_VIEWED_UPGRADE_SCREEN_POPUP_USER_X, getActiveUser(context)), System.currentTimeMillis())
                .apply();
    }

    // *********************************************************************************************
    // Recent searches
    // *********************************************************************************************

    /**
     * @param newestFirst Whether the newest search comes first; else the oldest.
     */
    @NonNull
    public static ArrayList<SavedSearch> getRecentSearches(@NonNull Context context, boolean newestFirst) {
        String json = prefs(context).getString(recentSearchesKey(context), null);
        ArrayList<SavedSearch> savedSearches = json == null ? null
                : new Gson().fromJson(json, new TypeToken<ArrayList<SavedSearch>>() {}.getType());
        // Covers both a missing key and JSON that Gson parses to null.
        if (savedSearches == null) {
            savedSearches = new ArrayList<>();
        }
        if (!newestFirst) {
            // Reverses only the freshly parsed copy; the stored value is unchanged.
            Collections.reverse(savedSearches);
        }
        return savedSearches;
    }

    /**
     * Puts a search first, dropping an equal earlier one; only the last ten are kept.
     */
    public static void addRecentSearch(@NonNull Context context, @NonNull SavedSearch savedSearch) {
        ArrayList<SavedSearch> savedSearches = getRecentSearches(context, true);
        // SavedSearch equality decides what counts as a duplicate, and only the first equal entry
        // is removed.
        savedSearches.remove(savedSearch);
        savedSearches.add(0, savedSearch);
        // Example: ten stored plus one new makes eleven, so the oldest entry at the end is
        // dropped.
        while (savedSearches.size() > MAX_RECENT_SEARCHES) {
            savedSearches.remove(savedSearches.size() - 1);
        }
        // apply writes to disk in the background, but the new value can be read back from these
        // preferences at once.
        prefs(context).edit().putString(recentSearchesKey(context), new Gson().toJson(savedSearches)).apply();
    }

    public static void clearRecentSearches(@NonNull Context context) {
        // Removes only the active user's list.
        prefs(context).edit().remove(recentSearchesKey(context)).apply();
    }

    @NonNull
    private static String recentSearchesKey(@NonNull Context context) {
        return String.format(Locale.US, PREF_RECENT_SEARCHES_USER_X, getActiveUser(context));
    }

    // *********************************************************************************************
    // User quizzes
    // *********************************************************************************************

    /**
     * Stores a custom quiz of the given flashcards. Its id is its local row id; its answers are
     * kept in a category of its own, USER_QUIZ_CATEGORY_ID_BASE + quiz id, which no content category uses.
     */
    @NonNull
    public static UserQuizAsset createUserQuiz(@NonNull Context context, @NonNull String quizName, @NonNull int[] flashcardIds,
                                               boolean reviewAfterFinish) {
        Debug.v("quizName: %s", quizName);
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("quiz_name", quizName);
        values.put("review_after_finish", reviewAfterFinish);
        values.put("flashcard_ids", new Gson().toJson(flashcardIds));
        Uri uri = contentResolver.insert(DatabaseContract.UserQuizzes.CONTENT_URI, values);
        // The row id is the last segment of the returned URI; a null URI leaves it 0, and a
        // non-numeric segment makes Integer.parseInt throw.
        int userQuizId = uri == null ? 0 : Integer.parseInt(uri.getLastPathSegment());

        ContentValues category = new ContentValues();
        // Example: quiz 17 gets category 1000000017.
        category.put("category_id", USER_QUIZ_CATEGORY_ID_BASE + userQuizId);
        // A second write is needed because the category depends on the id the insert just
        // assigned.
        contentResolver.update(DatabaseContract.UserQuizzes.CONTENT_URI, category, "id=?", new String[]{String.valueOf(userQuizId)});

        UserQuizAsset userQuizAsset = AssetHelper.loadUserQuiz(contentResolver, userQuizId);
        // Never null: a blank UserQuizAsset is returned when the row cannot be read back.
        return userQuizAsset != null ? userQuizAsset : new UserQuizAsset();
    }

    /**
     * Deletes a custom quiz with the answers given in it.
     */
    public static void deleteUserQuiz(@NonNull Context context, int userQuizId) {
        Debug.v("userQuizId: %d", userQuizId);
        ContentResolver contentResolver = context.getContentResolver();
        UserQuizAsset userQuizAsset = AssetHelper.loadUserQuiz(contentResolver, userQuizId);
        // The base check limits the state deletions to quiz categories; a category at or below the
        // base is never cleared here.
        if (userQuizAsset != null && userQuizAsset.getCategoryId() > USER_QUIZ_CATEGORY_ID_BASE) {
            String[] categoryArgs = {String.valueOf(userQuizAsset.getCategoryId())};
            // Answers are stored per category, so deleting by this quiz's category removes only
            // its flashcard and category states.
            contentResolver.delete(DatabaseContract.FlashcardStates.CONTENT_URI, "category_id=?", categoryArgs);
            contentResolver.delete(DatabaseContract.CategoryStates.CONTENT_URI, "category_id=?", categoryArgs);
        }
        // The quiz row is deleted even when it could not be loaded.
        contentResolver.delete(DatabaseContract.UserQuizzes.CONTENT_URI, "id=?", new String[]{String.valueOf(userQuizId)});
    }

    @NonNull
    static SharedPreferences prefs(@NonNull Context context) {
        // Everything this class keeps in preferences lives in the app's default preferences file.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
