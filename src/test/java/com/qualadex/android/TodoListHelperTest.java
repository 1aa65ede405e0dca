package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.jobs.JobScreens;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TodoListItemState;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.viewmodel.TodoListItemStatesViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * A new user gets the main to-do list with every item open, in item order; its screen lets go of its list's
 * view when another screen covers it.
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
        insertItem(contentResolver, 51, "Answer 10 questions", 10, 2);
        insertItem(contentResolver, 52, "Read a topic", 1, 1);

        // What the splash screen does after a sign-up.
        TodoListHelper.generateTodoList(context, "main", true);

        TodoListItemStatesViewModel viewModel = new TodoListItemStatesViewModel();
        viewModel.setTodoListType("main", false);
        ArrayList<TodoListItemState> states = viewModel.doWork(context);

        assertEquals(2, states.size());
        // Item 52 has sort_order 1 and item 51 has sort_order 2, so "Read a topic" is expected at
        // index 0 and "Answer 10 questions" at index 1. The states are ordered by sort_order, not
        // by id or by insertion order.
        assertEquals("Read a topic", states.get(0).getDisplayName());
        assertEquals("Answer 10 questions", states.get(1).getDisplayName());
        for (TodoListItemState state : states) {
            assertEquals(0, state.getProgress());
            assertNull(state.getCompletedAt());
            assertTrue(state.getTodoListItemAsset() != null);
        }
        // The num of 10 that insertItem gave item 51 is carried through to the asset of the second
        // state.
        assertEquals(10, states.get(1).getTodoListItemAsset().getNum());

        // Loading the list again keeps the user's states.
        assertEquals(2, viewModel.doWork(context).size());
    }

    @Test
    public void todoListLetsGoOfItsListUnderTheNextScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues list = new ContentValues();
        list.put("id", 5);
        list.put("todo_list_type", "main");
        contentResolver.insert(DatabaseContract.TodoLists.CONTENT_URI, list);
        insertItem(contentResolver, 51, "Read a topic", 1, 1);
        TodoListHelper.generateTodoList(context, "main", true);

        // the to-do list screen, as its navigation item opens it
        NavigationItemAsset todoList = new NavigationItemAsset();
        todoList.setNavigationDestination("todo_list");
        // This must match the id of the list row inserted above; that list's single item gives the
        // adapter count of 1 checked below.
        todoList.setResourceId(5);
        Activity activity = JobScreens.open(todoList).get();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter();
        assertEquals(1, adapter.getItemCount());

        // the toolbar's messages replace the list in the same activity, which keeps its fragment for back
        shadowOf(activity).clickMenuItem(R.id.action_messages);
        // Runs the main looper and waits for the background loaders, so the fragment swap has
        // finished before the adapter is checked.
        JobScreens.settle();
        // A RecyclerView registers an observer on its adapter while it holds it, so no observers
        // left means no view of the old list still refers to this adapter.
        assertFalse("the list's adapter still holds the list's old view", adapter.hasObservers());
    }

    /**
     * Every item goes to list 5, the id the tests give their list row; sort_order decides the
     * display order, as traced in the first test.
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
