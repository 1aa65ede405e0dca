/*
 * Downloads the app's content into the content provider during a system sync, one kind of content
 * at a time in a fixed order; on an upload-only sync it instead uploads the active user's states
 * through SyncUtils. onPerformSync walks CONTENT, and for each entry download() builds paged
 * requests. It turns each page into provider operations, either the model's own insert or delete
 * operations or plain column rows from addRowOperations, and applies them through applyBatches.
 * The time the whole sync started is then stored in the sync history under the content's path, and
 * loadLastSync reads it back on the next sync so that only later changes are requested. Every
 * content run ends in SyncUtils.contentSyncFinished.
 */
package com.qualadex.android.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.AnnotationAsset;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.AppDashboardAsset;
import com.qualadex.android.model.AssetAssociation;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CatalogPageMarqueeAsset;
import com.qualadex.android.model.CatalogSectionAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryStatusAsset;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.ClassificationAsset;
import com.qualadex.android.model.ContentSourceAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.DifficultyLevelAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.ModuleSectionAsset;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchasableAppDashboard;
import com.qualadex.android.model.PurchasableAttachment;
import com.qualadex.android.model.PurchasableCategory;
import com.qualadex.android.model.PurchasableLearningModule;
import com.qualadex.android.model.PurchasableNavigationItem;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseOrderTypeAsset;
import com.qualadex.android.model.ResponseData;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.model.TodoListAsset;
import com.qualadex.android.model.TodoListItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserProfileConfigurationAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Content sync of the sync account: downloads the content of every model from its @Api path
 * (paged by its limit, with its params, only the changes since the last sync where deltas are
 * on) and stores it with the model's own insert and delete operations, in batches; records the
 * service marks deleted are removed. An upload-only sync (local data changed) uploads the user's
 * states instead.
 * Names chosen: paths checklist_items, themes, product_vars, flashcard_statuses and
 * product_associations (content without an @Api model; the last four are stored as plain rows of
 * the table of the same name).
 */
class SyncAdapter extends AbstractThreadedSyncAdapter {

    /** Operations applied in one transaction of the provider. */
    private static final int BATCH_SIZE = 500;

    /** One kind of content: a model, or plain rows of the table named by the path (model null). */
    private static final class Content {
        /**
         * Null for plain rows; download() then stores each record through addRowOperations instead
         * of through an asset's operations.
         */
        @Nullable final Class<? extends BaseAsset> model;
        final String path;
        /**
         * Records per page; 0 means a single request with no paging parameters and no paging
         * header.
         */
        final int limit;
        /**
         * Query string sent with every request, placed before the paging parameters; may be empty.
         */
        final String params;
        /**
         * When true and the sync is not full, only the records changed since the path's last sync
         * are requested.
         */
        final boolean deltas;

        Content(@Nullable Class<? extends BaseAsset> model, String path, int limit, String params, boolean deltas) {
            this.model = model;
            this.path = path;
            this.limit = limit;
            this.params = params;
            this.deltas = deltas;
        }

        static Content of(Class<? extends BaseAsset> model) {
            // Every model given here must carry @Api; without it api is null, and building CONTENT
            // fails when the class is initialized.
            Api api = model.getAnnotation(Api.class);
            return new Content(model, api.path(), api.limit(), api.params(), api.deltas());
        }

        static Content rows(String table) {
            // Plain rows are never paged and never requested as deltas, so every sync downloads
            // the whole table again.
            return new Content(null, table, 0, "", false);
        }
    }

    /** Downloaded in this order: the app, purchase orders and settings first. */
    private static final List<Content> CONTENT = Arrays.asList(
            Content.of(AppAsset.class),
            Content.rows("themes"),
            Content.of(PurchaseOrderTypeAsset.class),
            Content.of(PurchaseOrderAsset.class),
            Content.of(ClassificationAsset.class),
            Content.of(UserProfileConfigurationAsset.class),
            Content.rows("product_vars"),
            Content.of(CategoryStatusAsset.class),
            Content.rows("flashcard_statuses"),
            Content.of(DifficultyLevelAsset.class),
            Content.of(ContentSourceAsset.class),
            Content.of(TagAsset.class),
            Content.of(CategoryTypeAsset.class),
            Content.of(CategoryAsset.class),
            Content.of(PurchasableCategory.class),
            Content.of(PurchasableAttachment.class),
            Content.of(PurchasableLearningModule.class),
            Content.of(PurchasableNavigationItem.class),
            Content.of(PurchasableAppDashboard.class),
            Content.rows("product_associations"),
            Content.of(FlashcardAsset.class),
            Content.of(AnswerAsset.class),
            Content.of(HotspotAsset.class),
            Content.of(AttachmentAsset.class),
            Content.of(TopicAsset.class),
            Content.of(AnnotationAsset.class),
            Content.of(DeckAsset.class),
            Content.of(CardAsset.class),
            Content.of(LearningModuleAsset.class),
            Content.of(ModuleSectionAsset.class),
            Content.of(AssetAssociation.class),
            Content.of(GroupingAsset.class),
            Content.of(ChecklistAsset.class),
            new Content(ChecklistItemAsset.class, "checklist_items", 0, "", true),
            Content.of(TodoListAsset.class),
            Content.of(TodoListItemAsset.class),
            Content.of(CatalogPageAsset.class),
            Content.of(CatalogSectionAsset.class),
            Content.of(CatalogPageMarqueeAsset.class),
            Content.of(NavigationGroupAsset.class),
            Content.of(NavigationItemAsset.class),
            Content.of(DashboardWidgetAsset.class),
            Content.rows("dashboard_widgets_decks"),
            Content.of(AppDashboardAsset.class));

    SyncAdapter(@NonNull Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        Debug.v("extras: %s", extras);
        Context context = getContext();
        // May be null when no user is signed in; the upload branch then does nothing, and the
        // downloads run with a null user asset.
        UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));

        // An upload-only sync, which the system requests when local data changed, must not
        // download content: it only uploads the states and returns without calling
        // contentSyncFinished.
        if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD)) {
            if (userAsset != null && !SyncUtils.uploadStatesNetworkRequest(context, userAsset)) {
                // Counting an I/O error makes the sync manager treat the run as a soft error and
                // retry it later.
                syncResult.stats.numIoExceptions++;
            }
            return;
        }

        boolean full = extras.getBoolean(SyncUtils.EXTRA_FULL);
        // Taken before the first request and stored as every path's last sync, so records that
        // change on the service while this sync runs are requested again by the next one.
        long startedAt = System.currentTimeMillis() / 1000;
        try {
            for (Content content : CONTENT) {
                // A failed request only marks this content as failed, and the loop goes on with
                // the next kind. Its sync history stays unchanged, so the next delta sync asks
                // again from the same point.
                if (!download(provider, userAsset, content, full, startedAt)) {
                    syncResult.stats.numIoExceptions++;
                }
            }
        } catch (RemoteException | OperationApplicationException | RuntimeException e) {
            // A database or parse failure aborts the remaining content, while batches applied
            // before it stay in the database.
            Debug.e("Content sync failed: %s", e);
            syncResult.databaseError = true;
        } finally {
            // Runs after a failure too, so screens waiting on the sync are released either way.
            SyncUtils.contentSyncFinished(context);
        }
        Debug.v("syncResult: %s", syncResult);
    }

    /** Downloads one kind of content page by page; false when a request failed. */
    private boolean download(@NonNull ContentProviderClient provider, @Nullable UserAsset userAsset, @NonNull Content content,
                             boolean full, long startedAt) throws RemoteException, OperationApplicationException {
        Context context = getContext();
        long lastSync = loadLastSync(provider, content.path);
        // Deltas are used only when the model asks for them and the sync is not full; a since of 0
        // requests the whole content.
        long since = content.deltas && !full ? lastSync : 0;
        int received = 0;

        // Pages are numbered from 1, and the loop ends through the break below, not through its
        // condition.
        for (int page = 1; ; page++) {
            String query = content.params;
            if (content.limit > 0) {
                // For example, params "a=1" with limit 100 on page 2 give the query
                // "a=1&limit=100&page=2"; with empty params the query starts at limit.
                query += (query.isEmpty() ? "" : "&") + "limit=" + content.limit + "&page=" + page;
            }
            String url = SyncUtils.API_URL + content.path + (query.isEmpty() ? "" : "?" + query);

            NetworkClient.Builder builder = new NetworkClient.Builder(context).setUrl(url).setUserAsset(userAsset);
            if (content.limit > 0) {
                builder.setHeader(context.getString(R.string.api_header_hlt_paging), context.getString(R.string.api_header_hlt_paging_true));
            }
            // A full sync of content downloaded before sends neither header, so deleted records
            // come too and remove what the device still holds.
            if (since > 0) {
                builder.setHeader(context.getString(R.string.api_header_hlt_last_updated_at), String.valueOf(since));
            } else if (lastSync == 0) {
                // Nothing of it is on the device yet, so deleted records are of no use.
                builder.setHeader(context.getString(R.string.api_header_hlt_only_active), context.getString(R.string.api_header_hlt_only_active_true));
            }

            Response response = builder.buildAndRunSynchronously();
            if (!response.successful) {
                Debug.e("Download of %s failed: %s", content.path, response);
                // Returns before writing the sync history, so pages already stored stay and the
                // next sync starts again from the previous point.
                return false;
            }

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            int count;
            int total;
            if (content.model != null) {
                // An asset marked deleted contributes its own delete operations and any other
                // asset its insert operations; totalRecords is the service's count across all
                // pages.
                ResponseData<? extends BaseAsset> responseData = AssetFactory.createAssetsFromResponse(content.model, response.content);
                for (BaseAsset asset : responseData.assets) {
                    operations.addAll(asset.isDeleted() ? asset.createDeleteDatabaseOperations() : asset.createInsertDatabaseOperations());
                }
                count = responseData.assets.size();
                total = responseData.totalRecords;
            } else {
                count = addRowOperations(provider, content.path, response.content, operations);
                // Plain rows are not paged, so one response holds them all.
                total = count;
            }
            // Applied page by page, so only one page of operations is held at a time.
            applyBatches(provider, operations);

            received += count;
            Debug.v("%s: %d of %d", content.path, received, total);
            // Stops on unpaged content, on an empty page, or once the count reaches the total.
            // With limit 100 and a total of 250, the pages bring the received count to 100, 200
            // and 250, and the third page ends the loop.
            if (content.limit == 0 || count == 0 || received >= total) {
                break;
            }
        }

        // Reached only when every page succeeded; the row records the sync's start time in seconds
        // under the content's path.
        ContentValues values = new ContentValues();
        values.put("name", content.path);
        values.put("updated_at", startedAt);
        provider.insert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.SyncHistory.CONTENT_URI), values);
        return true;
    }

    /** When the content of a path was last downloaded, in seconds; 0 when never. */
    private static long loadLastSync(@NonNull ContentProviderClient provider, @NonNull String path) throws RemoteException {
        // Reads the updated_at of the first history row named by the path.
        try (Cursor cursor = provider.query(DatabaseContract.SyncHistory.CONTENT_URI, new String[]{"updated_at"}, "name=?",
                new String[]{path}, null)) {
            // A missing row or a null cursor gives 0, which download() treats as never synced: no
            // deltas, and only active records are requested.
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Operations storing the records of a table without a model: each record's plain fields that
     * are columns of the table; records marked deleted are removed by id (or by name, for rows
     * without an id). Returns the number of records.
     */
    private static int addRowOperations(@NonNull ContentProviderClient provider, @NonNull String table, @Nullable String json,
                                        @NonNull ArrayList<ContentProviderOperation> operations) throws RemoteException {
        // A null body counts as an empty list and yields 0; the service may answer with a bare
        // array or with an object that holds the array under records.
        JsonElement element = json == null ? new JsonArray() : JsonParser.parseString(json);
        JsonArray records = element.isJsonArray() ? element.getAsJsonArray() : element.getAsJsonObject().getAsJsonArray("records");
        // An object without records stores nothing and counts as zero records, which also ends
        // download()'s page loop.
        if (records == null) {
            return 0;
        }

        // The table's URI is the provider's base URI plus the path, so the path must name a table
        // the provider serves.
        Uri uri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.BASE_CONTENT_URI.buildUpon().appendPath(table).build());
        List<String> columns;
        // Selection "0" matches no row: the query is made only to learn the column names, so that
        // response fields the table lacks are dropped below.
        try (Cursor cursor = provider.query(uri, null, "0", null, null)) {
            columns = cursor == null ? new ArrayList<>() : Arrays.asList(cursor.getColumnNames());
        }

        for (JsonElement record : records) {
            JsonObject object = record.getAsJsonObject();
            // Rows without an id field are identified by name in the delete below.
            String key = object.has(BaseAsset.ID) ? BaseAsset.ID : "name";
            // A record marked deleted is removed rather than stored.
            if (object.has("deleted") && object.get("deleted").getAsBoolean()) {
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection(key + "=?", new String[]{object.get(key).getAsString()})
                        .build());
                continue;
            }

            ContentValues values = new ContentValues();
            for (Map.Entry<String, JsonElement> field : object.entrySet()) {
                // Only primitives are kept: nested objects, arrays and JSON nulls are skipped, so
                // those columns take the table's defaults on insert.
                if (columns.contains(field.getKey()) && field.getValue().isJsonPrimitive()) {
                    JsonPrimitive value = field.getValue().getAsJsonPrimitive();
                    if (value.isBoolean()) {
                        values.put(field.getKey(), value.getAsBoolean());
                    } else {
                        // Numbers go in as their text; for example 3 is put as "3".
                        values.put(field.getKey(), value.getAsString());
                    }
                }
            }
            // Each record that is not deleted becomes one insert operation with the values
            // gathered above.
            operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
        }
        // Counts deleted and inserted records alike.
        return records.size();
    }

    private static void applyBatches(@NonNull ContentProviderClient provider, @NonNull ArrayList<ContentProviderOperation> operations)
            throws RemoteException, OperationApplicationException {
        // Splits the operations into batches of BATCH_SIZE: 1200 operations go as 0–499, 500–999
        // and 1000–1199, and an empty list makes no call.
        for (int from = 0; from < operations.size(); from += BATCH_SIZE) {
            // subList is a view of operations, so it is copied into the ArrayList that applyBatch
            // takes.
            provider.applyBatch(new ArrayList<>(operations.subList(from, Math.min(operations.size(), from + BATCH_SIZE))));
        }
    }
}
