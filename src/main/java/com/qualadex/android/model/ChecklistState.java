/*
 * Keeps one checklist's completion state and moves it between three forms: a database row (the
 * cursor constructor and getContentValues), a Parcel (the Parcel constructor and writeToParcel),
 * and Gson JSON through the @Expose fields. In the Parcel, these fields follow the BaseState part
 * in the same order both ways. The completed item ids are stored in one column as JSON array text,
 * e.g. [3,7], and parcelled as a list. Callers fill a new state through the setters and
 * addCompletedChecklistItemId, then store it through getContentValues under the URI from
 * getDatabaseUri.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.Debug;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The user's progress through one checklist: which items are done and whether the whole list is.
 * Names chosen: API path and table "checklist_states"; columns checklist_id, completed (0/1),
 * completed_checklist_item_ids (JSON array of ids), mobile_created_at, deleted.
 */
@Api(path = "checklist_states")
public class ChecklistState extends BaseState {

    //region Members
    @Expose
    private int checklist_id;
    @Expose
    private boolean completed;
    @Expose
    private ArrayList<Integer> completed_checklist_item_ids = new ArrayList<>();
    //endregion

    //region Constructor
    public ChecklistState() {}
    public ChecklistState(Cursor cursor) {
        super(cursor);

        int index = cursor.getColumnIndex("checklist_id");
        if (index != -1) {
            checklist_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("completed");
        if (index != -1) {
            // The column holds 0 or 1 because getContentValues stores the boolean that way; any
            // other number reads as false.
            completed = cursor.getInt(index) == 1;
        }

        index = cursor.getColumnIndex("completed_checklist_item_ids");
        if (index != -1 && !cursor.isNull(index)) {
            try {
                // For a column holding [3,7] this yields a list of 3 and 7. A stored text of null
                // makes Gson return null, and the check below then keeps the empty list.
                ArrayList<Integer> ids = new Gson().fromJson(cursor.getString(index), new TypeToken<ArrayList<Integer>>() {}.getType());
                if (ids != null) {
                    completed_checklist_item_ids = ids;
                }
            } catch (Exception e) {
                // A malformed column counts as nothing completed.
                Debug.v("Invalid completed_checklist_item_ids: %s", e);
            }
        }
    }
    public ChecklistState(Parcel in) {
        super(in);

        checklist_id = in.readInt();
        completed = in.readByte() != 0;
        // readList appends into the list made by the field initializer, which has already run
        // because field initializers run right after super(in) returns.
        in.readList(completed_checklist_item_ids, Integer.class.getClassLoader());
    }
    //endregion

    //region Overridden Methods
    public static final Parcelable.Creator<ChecklistState> CREATOR = new Parcelable.Creator<ChecklistState>() {
        @Override
        public ChecklistState createFromParcel(Parcel in) {
            return new ChecklistState(in);
        }

        @Override
        public ChecklistState[] newArray(int size) {
            return new ChecklistState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("checklist_id", checklist_id);
        values.put("completed", completed);
        // An empty list is stored as [], which the cursor constructor reads back as an empty list.
        values.put("completed_checklist_item_ids", new Gson().toJson(completed_checklist_item_ids));
        values.put("mobile_created_at", getMobileCreatedAt());
        values.put("deleted", isDeleted());

        return values;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.ChecklistStates.CONTENT_URI;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(checklist_id);
        dest.writeByte((byte) (completed ? 1 : 0));
        dest.writeList(completed_checklist_item_ids);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChecklistState that = (ChecklistState) o;
        return checklist_id == that.checklist_id && completed == that.completed &&
                Objects.equals(completed_checklist_item_ids, that.completed_checklist_item_ids);
    }

    @Override
    public int hashCode() {
        return Objects.hash(checklist_id, completed, completed_checklist_item_ids);
    }
    //endregion

    //region Getters and Setters
    public boolean isCompleted() {
        return completed;
    }
    /**
     * Returns the live list, so changes made through it change this state and its equality.
     */
    public List<Integer> getCompletedChecklistItemIds() {
        return completed_checklist_item_ids;
    }

    public void setChecklistId(int checklist_id) {
        this.checklist_id = checklist_id;
    }
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
    /**
     * Callers check for duplicates themselves.
     */
    public void addCompletedChecklistItemId(int checklistItemId) {
        completed_checklist_item_ids.add(checklistItemId);
    }
    //endregion
}
