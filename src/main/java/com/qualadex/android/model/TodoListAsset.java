package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

/**
 * To-do list; its items are TodoListItemAsset rows.
 * Names chosen: @Api path "todo_lists", DatabaseContract.TodoLists (table todo_lists: id, name, todo_list_type).
 */
@Api(path = "todo_lists")
public class TodoListAsset extends BaseAsset {
    @Expose
    private String name;
    @Expose
    private String todo_list_type;

    public TodoListAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public TodoListAsset(@NonNull Cursor cursor) {
        super(cursor);

        int i;
        if ((i = cursor.getColumnIndex("name")) != -1) {
            name = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("todo_list_type")) != -1) {
            todo_list_type = cursor.getString(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public TodoListAsset(@NonNull Parcel in) {
        // Base fields are read first because writeToParcel writes them first through super.
        super(in);
        name = in.readString();
        todo_list_type = in.readString();
    }

    public static final Parcelable.Creator<TodoListAsset> CREATOR = new Parcelable.Creator<TodoListAsset>() {
        @Override
        public TodoListAsset createFromParcel(Parcel in) {
            return new TodoListAsset(in);
        }

        @Override
        public TodoListAsset[] newArray(int size) {
            return new TodoListAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.TodoLists.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("name", name);
        values.put("todo_list_type", todo_list_type);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(todo_list_type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        TodoListAsset that = (TodoListAsset) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(todo_list_type, that.todo_list_type);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal lists hash alike.
        return Objects.hash(super.hashCode(), name, todo_list_type);
    }
}
