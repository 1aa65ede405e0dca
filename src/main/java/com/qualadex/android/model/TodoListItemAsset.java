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
 * Item of a to-do list: a target count and an optional duration in milliseconds (0 = none).
 * Names chosen: @Api path "todo_list_items", DatabaseContract.TodoListItems (table todo_list_items: id, todo_list_id,
 * display_name, num, duration, navigation_item_id, sort_order; JSON "order").
 */
@Api(path = "todo_list_items")
public class TodoListItemAsset extends BaseAsset {
    @Expose
    private int todo_list_id;
    @Expose
    private String display_name;
    @Expose
    private int num;
    /**
     * Kept as a long in milliseconds with 0 meaning no duration, so a 90-second item holds 90000.
     */
    @Expose
    private long duration;
    @Expose
    private int navigation_item_id;
    /**
     * Called order in JSON and in this class but sort_order in the table; the cursor constructor
     * and getContentValues map between the two names.
     */
    @Expose
    private int order;
    @Expose
    private String todo_item_type;
    @Expose
    private String asset_type;
    @Expose
    private int resource_id;

    public TodoListItemAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public TodoListItemAsset(@NonNull Cursor cursor) {
        super(cursor);

        int i;
        if ((i = cursor.getColumnIndex("todo_list_id")) != -1) {
            todo_list_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("display_name")) != -1) {
            display_name = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("num")) != -1) {
            num = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("duration")) != -1) {
            // Read with getLong to keep the full millisecond range. An int would cap durations at
            // 2147483647 ms, about 24.8 days.
            duration = cursor.getLong(i);
        }
        if ((i = cursor.getColumnIndex("navigation_item_id")) != -1) {
            navigation_item_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("sort_order")) != -1) {
            order = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("todo_item_type")) != -1) {
            todo_item_type = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("asset_type")) != -1) {
            asset_type = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("resource_id")) != -1) {
            resource_id = cursor.getInt(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public TodoListItemAsset(@NonNull Parcel in) {
        // Reads the nine item fields after the base fields in exactly the order writeToParcel
        // writes them; one field out of place would shift every value after it.
        super(in);
        todo_list_id = in.readInt();
        display_name = in.readString();
        num = in.readInt();
        duration = in.readLong();
        navigation_item_id = in.readInt();
        order = in.readInt();
        todo_item_type = in.readString();
        asset_type = in.readString();
        resource_id = in.readInt();
    }

    public static final Parcelable.Creator<TodoListItemAsset> CREATOR = new Parcelable.Creator<TodoListItemAsset>() {
        @Override
        public TodoListItemAsset createFromParcel(Parcel in) {
            return new TodoListItemAsset(in);
        }

        @Override
        public TodoListItemAsset[] newArray(int size) {
            return new TodoListItemAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.TodoListItems.CONTENT_URI;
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
        // Writes all nine item columns, so a stored item keeps its item type, asset type and
        // resource id even though equals does not compare them.
        ContentValues values = super.getContentValues();
        values.put("todo_list_id", todo_list_id);
        values.put("display_name", display_name);
        values.put("num", num);
        values.put("duration", duration);
        values.put("navigation_item_id", navigation_item_id);
        values.put("sort_order", order);
        values.put("todo_item_type", todo_item_type);
        values.put("asset_type", asset_type);
        values.put("resource_id", resource_id);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(todo_list_id);
        dest.writeString(display_name);
        dest.writeInt(num);
        dest.writeLong(duration);
        dest.writeInt(navigation_item_id);
        dest.writeInt(order);
        dest.writeString(todo_item_type);
        dest.writeString(asset_type);
        dest.writeInt(resource_id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        TodoListItemAsset that = (TodoListItemAsset) o;
        return todo_list_id == that.todo_list_id &&
                Objects.equals(display_name, that.display_name) &&
                num == that.num &&
                duration == that.duration &&
                navigation_item_id == that.navigation_item_id &&
                order == that.order;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so the three uncompared fields do not
        // change the hash either.
        return Objects.hash(super.hashCode(), todo_list_id, display_name, num, duration, navigation_item_id, order);
    }

    public int getTodoListId() {
        return todo_list_id;
    }

    public String getDisplayName() {
        return display_name;
    }

    public int getNum() {
        return num;
    }

    /**
     * In milliseconds; 0 when the item has no duration.
     */
    public long getDuration() {
        return duration;
    }

    public int getNavigationItemId() {
        return navigation_item_id;
    }
}
