/*
 * Seeds one main to-do list (id 5) with two items through the content provider and runs the same
 * list generation the app runs after sign-up. It then reads the list back through the view model.
 * The items are inserted out of order, so the expected order shows that sort_order decides it, not
 * insertion order or id. The second doWork call checks that loading again neither duplicates nor
 * drops the generated states.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.qualadex.android.model.TodoListItemState;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.viewmodel.TodoListItemStatesViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * A new user gets the main to-do list with every item open, in item order.
 */
@RunWith(AppRunner.class)
public class TodoListHelperTest {

    @Test
    public void newUserGetsTheMainListWithOpenItems() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver contentResolver = context.getContentResolver();

        ContentValues list = new ContentValues();
        list.put("id", 5);
        list.put("name", "Get started");
        list.put("todo_list_type", "main");
        contentResolver.insert(DatabaseContract.TodoLists.CONTENT_URI, list);
        // Item 51 has sort_order 2 and item 52 has sort_order 1, so item 52 ("Read a topic") must
        // come first in the states.
        insertItem(contentResolver, 51, "Answer 10 questions", 10, 2);
        insertItem(contentResolver, 52, "Read a topic", 1, 1);

        // What the splash screen does after a sign-up.
        TodoListHelper.generateTodoList(context, "main", true);

        TodoListItemStatesViewModel viewModel = new TodoListItemStatesViewModel();
        viewModel.setTodoListType("main", false);
        ArrayList<TodoListItemState> states = viewModel.doWork(context);

        assertEquals(2, states.size());
        assertEquals("Read a topic", states.get(0).getDisplayName());
        assertEquals("Answer 10 questions", states.get(1).getDisplayName());
        for (TodoListItemState state : states) {
            // Every generated state starts with zero progress and no completion time.
            assertEquals(0, state.getProgress());
            assertNull(state.getCompletedAt());
            assertTrue(state.getTodoListItemAsset() != null);
        }
        // num travels from the inserted row to the item's asset: item 51 was inserted with num 10
        // and is second in sort order.
        assertEquals(10, states.get(1).getTodoListItemAsset().getNum());

        // Loading the list again keeps the user's states.
        assertEquals(2, viewModel.doWork(context).size());
    }

    /**
     * Every item points at list 5, the id of the list inserted in the test, so both items land in
     * the main list.
     */
    private static void insertItem(ContentResolver contentResolver, int id, String displayName, int num, int sortOrder) {
        ContentValues item = new ContentValues();
        item.put("id", id);
        item.put("todo_list_id", 5);
        item.put("display_name", displayName);
        item.put("num", num);
        item.put("sort_order", sortOrder);
        contentResolver.insert(DatabaseContract.TodoListItems.CONTENT_URI, item);
    }
}
