/*
 * Runs the active user's to-do lists in two phases. generateTodoList inserts one fresh state row
 * per item of a list; the update methods then find the items whose rules match an action and add
 * one to each matching item's state. Items are read in sort_order by loadItems, and states are
 * looked up per item and active user by loadState, so an item without a state for this user is
 * never advanced. startTodoListItem opens an item's navigation destination.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TodoListAsset;
import com.qualadex.android.model.TodoListItemAsset;
import com.qualadex.android.model.TodoListItemState;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Creates the active user's to-do list states and advances them as the user acts.
 * <p>
 * An item names the action that advances it in the columns todo_item_type ("view_asset",
 * "view_asset_type", "view_navigation_item", "answer_question", "answer_qotd",
 * "start_free_trial"), asset_type (an asset type or navigation destination; empty = any) and
 * resource_id (0 = any). Each matching action adds one to the item's progress; the item is
 * completed when the progress reaches its num (at least 1).
 */
public class TodoListHelper {

    /**
     * Item columns used to build the match selections below.
     */
    private static final String ITEM_TODO_ITEM_TYPE = "todo_item_type";
    private static final String ITEM_ASSET_TYPE = "asset_type";
    private static final String ITEM_RESOURCE_ID = "resource_id";

    /**
     * Generates the list with the given type for the active user.
     *
     * @param todoListType - List type, e.g. "main".
     * @param reset        - True to start every item over (a new user).
     */
    public static void generateTodoList(@NonNull Context context, @Nullable String todoListType, boolean reset) {
        // An unknown list type does nothing.
        TodoListAsset todoListAsset = AssetHelper.loadTodoListAsset(context, todoListType);
        if (todoListAsset != null) {
            generateTodoList(context, todoListAsset, reset);
        }
    }

    /**
     * Gives each item of the list a state of the active user, unless it has one already.
     *
     * @param reset - True to replace existing states with new ones.
     */
    public static void generateTodoList(@NonNull Context context, @NonNull TodoListAsset todoListAsset, boolean reset) {
        Debug.v("todoListId: %d, reset: %b", todoListAsset.getId(), reset);
        ContentResolver contentResolver = context.getContentResolver();

        // Items of the list, in their sort order.
        for (TodoListItemAsset itemAsset : loadItems(contentResolver, "todo_list_id=?", new String[]{String.valueOf(todoListAsset.getId())})) {
            // Without reset an existing state keeps its progress and no second row is inserted;
            // with reset a new row is inserted even when one exists.
            if (!reset && loadState(context, itemAsset) != null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("todo_list_item_id", itemAsset.getId());
            values.put("display_name", itemAsset.getDisplayName());
            // Progress 0 and a null completed_at mark the item as not started.
            values.put("progress", 0);
            values.putNull("completed_at");
            values.put("mobile_created_at", System.currentTimeMillis());
            values.put("deleted", false);
            // A new row starts unsynced.
            values.put("synced", false);
            contentResolver.insert(DatabaseContract.TodoListItemStates.CONTENT_URI, values);
        }
    }

    /**
     * Advances the items that count the action, for actions without an asset.
     */
    public static void updateTodoListItemStatesForTodoItemType(@NonNull Context context, @NonNull String todoItemType) {
        // Selects on the type alone, so items restricted to an asset type or resource are counted
        // for this action too.
        updateItemStates(context, loadItems(context.getContentResolver(), ITEM_TODO_ITEM_TYPE + "=?", new String[]{todoItemType}));
    }

    /**
     * Advances the items that count the action on the asset type (or destination) and resource.
     */
    public static void updateTodoListItemStatesForTodoItemType(@NonNull Context context, @NonNull String todoItemType, @Nullable String assetType, int resourceId) {
        // Empty or null asset_type and resource_id 0 are wildcards. Action ("view_asset",
        // "article", 12) matches items (view_asset, "", 0), (view_asset, "article", 0) and
        // (view_asset, "article", 12), but not (view_asset, "video", 0) or (view_asset, "article",
        // 13).
        String selection = ITEM_TODO_ITEM_TYPE + "=?"
                + " AND (" + ITEM_ASSET_TYPE + " IS NULL OR " + ITEM_ASSET_TYPE + "='' OR " + ITEM_ASSET_TYPE + "=?)"
                + " AND (" + ITEM_RESOURCE_ID + "=0 OR " + ITEM_RESOURCE_ID + "=?)";
        // A null asset type becomes "", so only items without an asset type match it.
        String[] selectionArgs = {todoItemType, assetType == null ? "" : assetType, String.valueOf(resourceId)};
        updateItemStates(context, loadItems(context.getContentResolver(), selection, selectionArgs));
    }

    /**
     * Opens the destination of the item.
     */
    public static void startTodoListItem(@NonNull Activity activity, @NonNull TodoListItemAsset todoListItemAsset) {
        // The item's navigation item id decides the destination.
        NavigationItemAsset navigationItemAsset = AssetHelper.loadNavigationItem(activity, todoListItemAsset.getNavigationItemId());
        Debug.v("navigationItemAsset: %s", navigationItemAsset);
        // An item without a navigation destination opens nothing.
        if (navigationItemAsset != null && navigationItemAsset.getNavigationDestination() != null) {
            FragmentFactory.setFragment(activity, navigationItemAsset);
        }
    }

    private static void updateItemStates(@NonNull Context context, @NonNull ArrayList<TodoListItemAsset> itemAssets) {
        for (TodoListItemAsset itemAsset : itemAssets) {
            // Only lists generated for the user are tracked; completed items stay as they are.
            TodoListItemState state = loadState(context, itemAsset);
            if (state == null || !TextUtils.isEmpty(state.getCompletedAt())) {
                continue;
            }
            // With num 3, progress goes 1, 2, 3 and the third action completes the item; num 0 or
            // below counts as 1, so the first action completes it.
            int progress = state.getProgress() + 1;
            state.setProgress(progress);
            if (progress >= Math.max(1, itemAsset.getNum())) {
                // The completion time is stored as an ISO-8601 string; a non-empty value blocks
                // further progress above.
                state.setCompletedAt(Utils.formatCalendarAsISO8601(Calendar.getInstance(), true, false));
            }
            Debug.v("todoListItemId: %d, progress: %d", itemAsset.getId(), progress);
            // Each item's state is saved on its own as the loop goes.
            AssetHelper.saveState(context, state);
        }
    }

    @NonNull
    private static ArrayList<TodoListItemAsset> loadItems(@NonNull ContentResolver contentResolver, @NonNull String selection, @NonNull String[] selectionArgs) {
        ArrayList<TodoListItemAsset> itemAssets = new ArrayList<>();
        // A null cursor gives an empty list.
        try (Cursor cursor = contentResolver.query(DatabaseContract.TodoListItems.CONTENT_URI, null, selection, selectionArgs, "sort_order")) {
            while (cursor != null && cursor.moveToNext()) {
                itemAssets.add(new TodoListItemAsset(cursor));
            }
        }
        return itemAssets;
    }

    /**
     * @return - The active user's state of the item, or null.
     */
    @Nullable
    private static TodoListItemState loadState(@NonNull Context context, @NonNull TodoListItemAsset itemAsset) {
        // Deleted states are skipped and only the first matching row is used.
        try (Cursor cursor = context.getContentResolver().query(DatabaseContract.TodoListItemStates.CONTENT_URI, null,
                "todo_list_item_id=? AND user_id=? AND deleted=0",
                new String[]{String.valueOf(itemAsset.getId()), String.valueOf(UserHelper.getActiveUser(context))}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new TodoListItemState(cursor);
            }
        }
        return null;
    }
}
