package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The user's progress on one to-do list item: how many of its steps are done and when it was
 * completed (null or empty = not completed). The item and its preview attachment are attached
 * when loaded; they are not stored with the state.
 * Names chosen: API path and table "todo_list_item_states"; columns todo_list_item_id,
 * display_name, progress, completed_at, mobile_created_at, deleted.
 */
@Api(path = "todo_list_item_states")
public class TodoListItemState extends BaseState {

    //region Members
    @Expose
    private int todo_list_item_id;
    @Expose
    private String display_name;
    @Expose
    private int progress;
    @Expose
    private String completed_at;

    /**
     * Set only through setTodoListItemAsset; it is null until attached and null again after a
     * parcel round trip.
     */
    private TodoListItemAsset todoListItemAsset;
    private AttachmentAsset attachmentAsset;
    //endregion

    //region Constructor
    public TodoListItemState() {}
    public TodoListItemState(Cursor cursor) {
        super(cursor);

        // Each column is optional. An absent column leaves its default, for example progress 0 and
        // completed_at null, and a null completed_at reads as not completed.
        int index = cursor.getColumnIndex("todo_list_item_id");
        if (index != -1) {
            todo_list_item_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("display_name");
        if (index != -1) {
            display_name = cursor.getString(index);
        }

        index = cursor.getColumnIndex("progress");
        if (index != -1) {
            progress = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("completed_at");
        if (index != -1) {
            completed_at = cursor.getString(index);
        }
    }
    /**
     * The attached item and attachment do not come through a parcel.
     */
    public TodoListItemState(Parcel in) {
        super(in);

        // Field order must match writeToParcel and follows the base state's own fields.
        todo_list_item_id = in.readInt();
        display_name = in.readString();
        progress = in.readInt();
        completed_at = in.readString();
    }
    //endregion

    //region Overridden Methods
    public static final Parcelable.Creator<TodoListItemState> CREATOR = new Parcelable.Creator<TodoListItemState>() {
        @Override
        public TodoListItemState createFromParcel(Parcel in) {
            return new TodoListItemState(in);
        }

        @Override
        public TodoListItemState[] newArray(int size) {
            return new TodoListItemState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContentValues getContentValues() {
        // Adds mobile_created_at and deleted from BaseState's getters next to the item columns, so
        // every state row written here carries both.
        ContentValues values = super.getContentValues();
        values.put("todo_list_item_id", todo_list_item_id);
        values.put("display_name", display_name);
        values.put("progress", progress);
        // A null completed_at is put as a null value, which the class treats as not completed.
        values.put("completed_at", completed_at);
        values.put("mobile_created_at", getMobileCreatedAt());
        values.put("deleted", isDeleted());

        return values;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.TodoListItemStates.CONTENT_URI;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(todo_list_item_id);
        dest.writeString(display_name);
        dest.writeInt(progress);
        dest.writeString(completed_at);
    }
    //endregion

    //region Getters
    public int getTodoListItemId() {
        return todo_list_item_id;
    }
    public String getDisplayName() {
        return display_name;
    }
    public int getProgress() {
        return progress;
    }
    /**
     * Null or empty when the item is not completed; check for both before treating the value as a
     * time.
     */
    @Nullable
    public String getCompletedAt() {
        return completed_at;
    }
    @Nullable
    public TodoListItemAsset getTodoListItemAsset() {
        return todoListItemAsset;
    }
    @Nullable
    public AttachmentAsset getAttachmentAsset() {
        return attachmentAsset;
    }
    //endregion

    //region Setters
    public void setProgress(int progress) {
        this.progress = progress;
    }
    public void setCompletedAt(String completed_at) {
        this.completed_at = completed_at;
    }
    public void setTodoListItemAsset(TodoListItemAsset todoListItemAsset) {
        this.todoListItemAsset = todoListItemAsset;
    }
    public void setAttachmentAsset(AttachmentAsset attachmentAsset) {
        this.attachmentAsset = attachmentAsset;
    }
    //endregion
}
