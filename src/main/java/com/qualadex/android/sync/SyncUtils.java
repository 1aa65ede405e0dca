/*
 * Holds the app's sync entry points. It creates the sync account, asks the system's sync manager
 * for content syncs, decides at start whether the user must wait for content, and releases the
 * waiting screens when the sync adapter reports the end. It also uploads and downloads the user's
 * states, model by model in the order of STATES. An upload reads the unsynced rows, posts them as
 * one JSON array and marks them synced; a download replaces the synced rows with the service's
 * copy unless isStored finds that copy already stored. Requests block, so the state methods run on
 * a worker thread or on the single EXECUTOR.
 */
package com.qualadex.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Callback;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.ShortcutsHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.AssetAssociationState;
import com.qualadex.android.model.AttachmentState;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.BaseState;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.ChecklistState;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.HighlightState;
import com.qualadex.android.model.NoteState;
import com.qualadex.android.model.PossibilityOfPassingState;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.model.RatingState;
import com.qualadex.android.model.TodoListItemState;
import com.qualadex.android.model.TopicState;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserProfileState;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.network.AssetData;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Sync with the web service. Content is downloaded by the content sync adapter (SyncService) on
 * the sync account, requested through the ContentResolver; the user's states are uploaded and
 * downloaded by the requests here, each state model under its own @Api path.
 * Names chosen: account "Content" of type com.qualadex.agnpcertification.account; sync extra
 * "full" (download all content, not only the changes); the sync history (table sync_history) holds
 * per @Api path when its content was last downloaded, in seconds.
 */
public final class SyncUtils {

    public static final String ACCOUNT_TYPE = "com.qualadex.agnpcertification.account";
    public static final String AUTHORITY = DatabaseContract.CONTENT_AUTHORITY;
    /**
     * The one account the sync adapter runs on; setupSyncAccount adds it, and every sync request
     * here names it.
     */
    static final Account ACCOUNT = new Account("Content", ACCOUNT_TYPE);

    /** Sync extra: download all content, not only what changed since the last sync. */
    static final String EXTRA_FULL = "full";

    static final String API_URL = "https://web-service.example/api/v3/";

    // Preferences, and local broadcasts of the same names, that BaseActivity and SplashActivity
    // wait on: while either is true the app shows that it is upgrading.
    static final String SYNC_FORCED_CONTENT_UPDATE = "SYNC_FORCED_CONTENT_UPDATE";
    static final String SYNC_PRIORITY_ASSETS = "SYNC_PRIORITY_ASSETS";

    static final String ACTION_SYNC_CONTENT_COMPLETED = "com.qualadex.agnpcertification.SYNC_CONTENT_COMPLETED";

    /** The user's states, uploaded and downloaded in this order (receipts first: they unlock content). */
    private static final List<Class<? extends BaseState>> STATES = Arrays.asList(
            PurchaseReceiptAsset.class,
            UserProfileStateEntry.class,
            FlashcardState.class,
            CategoryState.class,
            BookmarkState.class,
            NoteState.class,
            RatingState.class,
            HighlightState.class,
            AttachmentState.class,
            AssetAssociationState.class,
            TopicState.class,
            ChecklistState.class,
            TodoListItemState.class,
            QuestionsAnsweredCountState.class);

    /**
     * One thread for the background work started here, so uploads started through these methods
     * run one after another.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private SyncUtils() { }

    /*
     * ********************************************************************************************
     * Content
     * ********************************************************************************************
     */

    /**
     * Adds the sync account once; its content syncs run on request and its uploads whenever
     * local data changes.
     */
    public static void setupSyncAccount(@NonNull Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // An existing account of this type means setup already ran, and nothing is changed.
        if (accountManager.getAccountsByType(ACCOUNT_TYPE).length > 0) {
            return;
        }

        Debug.v("Adding sync account");
        // No password and no user data are given. Only a newly added account is made syncable and
        // set to sync automatically, which lets content changes flagged for the network start
        // upload-only syncs.
        if (accountManager.addAccountExplicitly(ACCOUNT, null, null)) {
            ContentResolver.setIsSyncable(ACCOUNT, AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(ACCOUNT, AUTHORITY, true);
        } else {
            Debug.e("Could not add the sync account");
            Analytics.trackEvent(context.getString(R.string.event_sync_account_setup_error));
        }
    }

    /** Requests a content sync of what changed since the last one. */
    public static void syncContent() {
        requestContentSync(false);
    }

    private static void requestContentSync(boolean full) {
        Debug.v("full: %b", full);
        Bundle extras = new Bundle();
        // Manual and expedited make the sync manager run the sync promptly, ignoring backoff and
        // the user's auto-sync setting.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // Read by the sync adapter to decide whether deltas are skipped.
        extras.putBoolean(EXTRA_FULL, full);
        ContentResolver.requestSync(ACCOUNT, AUTHORITY, extras);
    }

    public static boolean isSyncRunning() {
        return ContentResolver.isSyncActive(ACCOUNT, AUTHORITY);
    }

    /**
     * Decides the content sync at start: content that was never downloaded is what the user waits
     * for (SYNC_PRIORITY_ASSETS); a reset of the mobile data ordered by the service after the last
     * sync downloads everything again while the user waits (SYNC_FORCED_CONTENT_UPDATE); otherwise
     * the changes are downloaded in the background.
     */
    @WorkerThread
    public static void updateSyncLogic(@NonNull Context context, @NonNull UserAsset userAsset) {
        // 0 when the app record was never downloaded.
        long lastSync = AssetHelper.loadSyncHistoryItem(context.getContentResolver(), AppAsset.class).updated_at;

        String waitFor = null;
        if (lastSync == 0) {
            waitFor = SYNC_PRIORITY_ASSETS;
        } else {
            // Asks the service for the app record alone, to read when it last ordered a mobile
            // data reset.
            Response response = request(context, userAsset, AppAsset.class, NetworkClient.Method.GET, null);
            AppAsset appAsset = response.successful ? AssetFactory.createAssetFromResponse(AppAsset.class, response.content) : null;
            // Compared in seconds with the app's last sync: with lastSync 1000, a reset at 1200
            // forces a full download and one at 900 does not. A failed request or an unreadable
            // reply falls back to a background delta sync.
            if (appAsset != null && appAsset.getLastForcedMobileDataResetAt() > lastSync) {
                waitFor = SYNC_FORCED_CONTENT_UPDATE;
            }
        }
        Debug.v("lastSync: %d, waitFor: %s", lastSync, waitFor);

        if (waitFor != null) {
            // commit() writes synchronously, so the flag is set before the broadcast and before
            // contentSyncFinished can read and clear it.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(waitFor, true).commit();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(waitFor));
        }
        // Only the forced update is full; a first download needs no full flag because no path has
        // a last sync yet.
        requestContentSync(SYNC_FORCED_CONTENT_UPDATE.equals(waitFor));
    }

    /** Called by the sync adapter when a content sync ends, whether it succeeded or not. */
    static void contentSyncFinished(@NonNull Context context) {
        // The app record is read again on next use.
        App.destroy();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // True when some screen was told to wait, under either name.
        boolean waited = preferences.getBoolean(SYNC_FORCED_CONTENT_UPDATE, false)
                || preferences.getBoolean(SYNC_PRIORITY_ASSETS, false);
        // Both flags are cleared whatever the sync's outcome, so a failed sync does not leave the
        // app showing that it is upgrading.
        preferences.edit().putBoolean(SYNC_FORCED_CONTENT_UPDATE, false).putBoolean(SYNC_PRIORITY_ASSETS, false).commit();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        if (waited) {
            // Both names are broadcast because which flag was set is not kept, so a receiver of
            // either learns that the wait is over.
            broadcastManager.sendBroadcast(new Intent(SYNC_FORCED_CONTENT_UPDATE));
            broadcastManager.sendBroadcast(new Intent(SYNC_PRIORITY_ASSETS));
        }
        broadcastManager.sendBroadcast(new Intent(ACTION_SYNC_CONTENT_COMPLETED));
        ShortcutsHelper.updateShortcuts(context);
    }

    /*
     * ********************************************************************************************
     * User states
     * ********************************************************************************************
     */

    /** Uploads the states changed on the device; false when an upload failed. */
    @WorkerThread
    public static boolean uploadStatesNetworkRequest(@NonNull Context context, @NonNull UserAsset userAsset) {
        boolean successful = true;
        for (Class<? extends BaseState> stateClass : STATES) {
            // &= does not short-circuit, so one failed model does not stop the later ones from
            // uploading; the result is false if any of them failed.
            successful &= uploadStates(context, userAsset, stateClass);
        }
        return successful;
    }

    /** Downloads the user and all of the user's states; false when a download failed. */
    @WorkerThread
    public static boolean downloadStatesNetworkRequest(@NonNull Context context, @NonNull UserAsset userAsset) {
        // The user comes first, and PossibilityOfPassingState comes last outside STATES, since it
        // is downloaded here but not uploaded.
        boolean successful = downloadStates(context, userAsset, UserAsset.class).successful;
        for (Class<? extends BaseState> stateClass : STATES) {
            successful &= downloadStates(context, userAsset, stateClass).successful;
        }
        return successful & downloadStates(context, userAsset, PossibilityOfPassingState.class).successful;
    }

    /**
     * Uploads the changed states in the background, then, when download is set, downloads the
     * states; the callback gets on the main thread whether all of it succeeded.
     */
    public static void uploadStates(@NonNull Context context, @NonNull UserAsset userAsset, boolean download,
                                    @Nullable Callback callback) {
        final Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            // The single & still runs the download when the upload failed; the callback gets false
            // if either part failed.
            boolean successful = uploadStatesNetworkRequest(appContext, userAsset)
                    & (!download || downloadStatesNetworkRequest(appContext, userAsset));
            if (callback != null) {
                // Posted to the main looper so the callback runs on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(successful));
            }
        });
    }

    @WorkerThread
    public static void uploadFlashcardStates(@NonNull Context context, @NonNull UserAsset userAsset) {
        // Blocks the calling thread for the request and sends only flashcard states.
        uploadStates(context, userAsset, FlashcardState.class);
    }

    /** Uploads the active user's changed profile entries in the background. */
    public static void uploadUserProfileStates(@NonNull Context context) {
        final Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            // Loaded on the executor thread; with no active user nothing is uploaded.
            UserAsset userAsset = AssetHelper.loadUser(appContext, UserHelper.getActiveUser(appContext));
            if (userAsset != null) {
                uploadStates(appContext, userAsset, UserProfileStateEntry.class);
            }
        });
    }

    /**
     * Downloads the user's records of one state model (or the user) and stores them: the service's
     * copy replaces the states uploaded before, states changed since stay. The profile state is
     * kept as its entries, which are synced under their own path.
     */
    @NonNull
    @WorkerThread
    public static AssetData downloadStates(@NonNull Context context, @NonNull UserAsset userAsset,
                                           @NonNull Class<? extends Asset> assetClass) {
        // The profile state is requested as its entries, so UserProfileState itself is never
        // fetched by this method.
        Class<? extends Asset> stateClass = assetClass == UserProfileState.class ? UserProfileStateEntry.class : assetClass;
        Debug.v("stateClass: %s", stateClass.getSimpleName());

        Response response = request(context, userAsset, stateClass, NetworkClient.Method.GET, null);
        if (!response.successful) {
            // A failed request leaves the stored states untouched and returns an empty AssetData.
            return new AssetData();
        }

        List<? extends Asset> assets = AssetFactory.createAssetsFromResponse(stateClass, response.content).assets;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ArrayList<ContentValues> rows = new ArrayList<>();
        // States replace only the user's synced rows: the delete comes first in the same batch,
        // then each downloaded state is inserted as synced, and rows with synced=0 keep waiting
        // for upload.
        if (BaseState.class.isAssignableFrom(stateClass)) {
            Uri uri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(databaseUri(stateClass));
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("user_id=? AND synced=1", new String[]{String.valueOf(userAsset.getId())})
                    .build());
            for (Asset asset : assets) {
                BaseState state = (BaseState) asset;
                // Marked synced before its values are taken, so both the inserted row and the
                // compared row hold synced=1.
                state.setSynced(true);
                rows.add(state.getContentValues());
                operations.add(ContentProviderOperation.newInsert(uri).withValues(state.getContentValues()).build());
            }
        } else {
            for (Asset asset : assets) {
                // The user, or any other non-state asset, goes through its own insert operations
                // with no delete before them.
                rows.add(((BaseAsset) asset).getContentValues());
                operations.addAll(((BaseAsset) asset).createInsertDatabaseOperations());
            }
        }
        // The stored copy is left alone when it already is the service's: rewriting unchanged user
        // or receipt rows wakes their observers (home reloads its navigation and loses the tab).
        if (isStored(context.getContentResolver(), stateClass == UserAsset.class ? DatabaseContract.User.CONTENT_URI : databaseUri(stateClass),
                stateClass == UserAsset.class ? "id=?" : "user_id=? AND synced=1", userAsset.getId(), rows)) {
            // The comparison is with the user's row by id, or with the user's synced state rows;
            // when they already match, nothing is written and the result still counts as success.
            return new AssetData(true, assets);
        }

        // Success depends on the batch as well as the request, and the assets are returned either
        // way.
        return new AssetData(applyBatch(context.getContentResolver(), operations), assets);
    }

    /** Uploads the unsynced rows of one state model and marks them synced; false when it failed. */
    @WorkerThread
    private static boolean uploadStates(@NonNull Context context, @NonNull UserAsset userAsset,
                                        @NonNull Class<? extends BaseState> stateClass) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = databaseUri(stateClass);
        StringBuilder body = new StringBuilder();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentValues synced = new ContentValues();
        synced.put(BaseState.SYNCED, true);

        // Only this user's rows that are not yet synced are read; each is rebuilt by the state
        // model's constructor taking a Cursor.
        Cursor cursor = contentResolver.query(uri, null, "user_id=? AND synced=0",
                new String[]{String.valueOf(userAsset.getId())}, null);
        if (cursor == null) {
            // A failed query counts as a failed upload, and no request is made.
            return false;
        }
        try {
            // getLong reads a null mobile_created_at as 0, and the update's IFNULL treats the
            // column the same way, so such rows still match their own update.
            while (cursor.moveToNext()) {
                BaseState state = stateClass.getConstructor(Cursor.class).newInstance(cursor);
                // Builds a JSON array: two rows give "[a,b]" once the closing bracket is appended
                // before the request.
                body.append(body.length() == 0 ? "[" : ",").append(AssetFactory.createJsonFromAsset(state));
                // A row saved again after this read keeps its new change unsynced.
                operations.add(ContentProviderOperation.newUpdate(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(uri))
                        .withValues(synced)
                        .withSelection(BaseState.LOCAL_ID + "=? AND IFNULL(" + BaseState.MOBILE_CREATED_AT + ",0)=CAST(? AS INTEGER)", new String[]{
                                cursor.getString(cursor.getColumnIndexOrThrow(BaseState.LOCAL_ID)),
                                String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(BaseState.MOBILE_CREATED_AT)))})
                        .build());
            }
        } catch (ReflectiveOperationException e) {
            // A state model without a public Cursor constructor cannot be read, so the failure is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }

        if (operations.isEmpty()) {
            // Nothing is unsynced: success without a request.
            return true;
        }
        Debug.v("Uploading %d %s", operations.size(), stateClass.getSimpleName());

        Response response = request(context, userAsset, stateClass, NetworkClient.Method.POST, body.append("]").toString());
        // Rows are marked synced only after the service has accepted them, so a failed request
        // leaves them unsynced for the next upload.
        return response.successful && applyBatch(contentResolver, operations);
    }

    /** A request to the @Api path of a model, signed by the user. */
    @NonNull
    @WorkerThread
    private static Response request(@NonNull Context context, @NonNull UserAsset userAsset, @NonNull Class<?> modelClass,
                                    @NonNull NetworkClient.Method method, @Nullable String body) {
        // The path comes from the model's @Api annotation; a model without one fails with a
        // NullPointerException.
        return new NetworkClient.Builder(context)
                .setUrl(API_URL + modelClass.getAnnotation(Api.class).path())
                .setMethod(method)
                .setUserAsset(userAsset)
                .setRequestBody(body)
                .buildAndRunSynchronously();
    }

    /** Whether the rows of the selection (user id) hold just these values, compared as text. */
    private static boolean isStored(@NonNull ContentResolver contentResolver, @NonNull Uri uri, @NonNull String selection,
                                    int userId, @NonNull List<ContentValues> rows) {
        // Each row becomes one block of text, and both lists are sorted so that row order does not
        // matter, although a repeated row must appear equally often on both sides.
        List<String> given = new ArrayList<>();
        List<String> stored = new ArrayList<>();
        for (ContentValues row : rows) {
            given.add(rowText(row.keySet(), row::get));
        }
        try (Cursor cursor = contentResolver.query(uri, null, selection, new String[]{String.valueOf(userId)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Stored rows are read with the keys of the first downloaded row, and a key that
                // is not a column reads as empty text. With no downloaded rows, any stored row
                // makes the result false, and no stored rows give true.
                stored.add(rowText(rows.isEmpty() ? Collections.emptySet() : rows.get(0).keySet(),
                        key -> cursor.getColumnIndex(key) < 0 ? "" : cursor.getString(cursor.getColumnIndex(key))));
            }
        }
        Collections.sort(given);
        Collections.sort(stored);
        // For example, given rows id=2 and id=1 match stored rows id=1 and id=2, while one extra
        // stored row makes the result false.
        return given.equals(stored);
    }

    @NonNull
    private static String rowText(@NonNull Set<String> keys, @NonNull Function<String, Object> values) {
        StringBuilder text = new StringBuilder();
        // Keys are sorted so both sides list a row's values in the same order.
        for (String key : new TreeSet<>(keys)) {
            Object value = values.apply(key);
            // Booleans become 1 and 0 to match their stored form read back as text; id 4 and
            // synced true give the lines id=4 and synced=1.
            text.append(key).append('=').append(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value).append('\n');
        }
        return text.toString();
    }

    @NonNull
    private static Uri databaseUri(@NonNull Class<?> stateClass) {
        try {
            // Builds a throwaway instance only to ask for its URI, so each state model needs a
            // public no-argument constructor.
            return ((BaseState) stateClass.getConstructor().newInstance()).getDatabaseUri();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Applies the operations in one batch; false when the database refused them. */
    private static boolean applyBatch(@NonNull ContentResolver contentResolver, @NonNull ArrayList<ContentProviderOperation> operations) {
        try {
            // The whole list goes in one call, with no splitting into batches.
            contentResolver.applyBatch(AUTHORITY, operations);
            return true;
        } catch (OperationApplicationException | RemoteException e) {
            // These two errors are logged and reported as false rather than thrown to the caller.
            Debug.e("applyBatch failed: %s", e);
            return false;
        }
    }
}
