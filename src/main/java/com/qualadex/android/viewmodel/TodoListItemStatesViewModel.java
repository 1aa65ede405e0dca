/*
 * Loads the active items of one to-do list, first looking the list up by id and then by type if no
 * list has that id. One setter must be called before doWork. Both setters also set the attachment
 * flag, so whichever is called last decides it.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.model.TodoListAsset;
import com.qualadex.android.model.TodoListItemState;

import java.util.ArrayList;

public class TodoListItemStatesViewModel extends BaseViewModel<ArrayList<TodoListItemState>> {

    private int mTodoListId;
    private String mTodoListType;
    private boolean bLoadAttachment;

    public void setTodoListId(int todoListId, boolean loadAttachment) {
        mTodoListId = todoListId;
        bLoadAttachment = loadAttachment;
    }

    public void setTodoListType(String todoListType, boolean loadAttachment) {
        mTodoListType = todoListType;
        bLoadAttachment = loadAttachment;
    }

    @Override
    public ArrayList<TodoListItemState> doWork(@NonNull Context context) {
        // Load to-do list asset.
        TodoListAsset todoListAsset = AssetHelper.loadTodoListAsset(context, mTodoListId);
        // The type lookup is only a fallback: an id that matches is used even when a type was also
        // set.
        if (todoListAsset == null) {
            todoListAsset = AssetHelper.loadTodoListAsset(context, mTodoListType);
        }

        // Assign to-do list item states.
        if (todoListAsset != null) {
            // Generate to-do list asset data if needed.
            TodoListHelper.generateTodoList(context, todoListAsset, false);

            // Retrieve all items.
            return AssetHelper.loadActiveTodoListItemStatesForListId(context, todoListAsset, true, true, bLoadAttachment);
        }
        // Returns null, not an empty list, when neither the id nor the type finds a list.
        return null;
    }

}
