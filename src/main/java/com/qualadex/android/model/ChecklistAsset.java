/*
 * Holds a checklist's stored fields plus runtime data that callers attach: its items, the user's
 * state and the id of the completed item. display_name and context come from JSON or the cursor
 * and are the only columns getContentValues adds. completedChecklistItemId is only read from a
 * cursor column and carried through parcels. checklistItems and checklistState are set through
 * setters and appear in no cursor, parcel or database path here, although checklistState takes
 * part in equals and hashCode.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Checklist with its items and the user's state (null = not started). The completed item id is the
 * item matched by the action query of a loader (0 = none).
 * Names chosen: @Api path "checklists", DatabaseContract.Checklists (table checklists: id, display_name, context with a
 * ChecklistContext value), derived column completed_checklist_item_id.
 */
@Api(path = "checklists")
public class ChecklistAsset extends BaseAsset {
    @Expose
    private String display_name;
    @Expose
    private String context;
    /**
     * Filled only from the completed_checklist_item_id cursor column or a parcel and never sent to
     * the database; it is 0 when the column is absent.
     */
    private int completedChecklistItemId;
    /**
     * Starts empty so getChecklistItems returns a list until the setter replaces it; the getter
     * returns this list itself, not a copy.
     */
    private ArrayList<ChecklistItemAsset> checklistItems = new ArrayList<>();
    /**
     * Stays null until setChecklistState is called, since no constructor fills it.
     */
    private ChecklistState checklistState;

    public ChecklistAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public ChecklistAsset(@NonNull Cursor cursor) {
        super(cursor);

        int i;
        if ((i = cursor.getColumnIndex("display_name")) != -1) {
            display_name = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("context")) != -1) {
            context = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("completed_checklist_item_id")) != -1) {
            completedChecklistItemId = cursor.getInt(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public ChecklistAsset(@NonNull Parcel in) {
        // Reads the base part, display_name, context and then completedChecklistItemId, matching
        // writeToParcel. Items and state are not parceled, so an unparceled checklist has an empty
        // item list and a null state.
        super(in);
        display_name = in.readString();
        context = in.readString();
        completedChecklistItemId = in.readInt();
    }

    public static final Parcelable.Creator<ChecklistAsset> CREATOR = new Parcelable.Creator<ChecklistAsset>() {
        @Override
        public ChecklistAsset createFromParcel(Parcel in) {
            return new ChecklistAsset(in);
        }

        @Override
        public ChecklistAsset[] newArray(int size) {
            return new ChecklistAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Checklists.CONTENT_URI;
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
        // Only display_name and context are added to the base values, so an insert never writes
        // completed_checklist_item_id.
        ContentValues values = super.getContentValues();
        values.put("display_name", display_name);
        values.put("context", context);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(display_name);
        dest.writeString(context);
        dest.writeInt(completedChecklistItemId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ChecklistAsset that = (ChecklistAsset) o;
        // Compares display_name, context and checklistState beyond base equality, so the same
        // checklist with a different user state is unequal. completedChecklistItemId and the items
        // are not compared, and hashCode uses the same fields.
        return Objects.equals(display_name, that.display_name) &&
                Objects.equals(context, that.context) &&
                Objects.equals(checklistState, that.checklistState);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), display_name, context, checklistState);
    }

    public String getDisplayName() {
        return display_name;
    }

    public int getCompletedChecklistItemId() {
        return completedChecklistItemId;
    }

    @NonNull
    public ArrayList<ChecklistItemAsset> getChecklistItems() {
        return checklistItems;
    }

    public void setChecklistItems(ArrayList<ChecklistItemAsset> checklistItems) {
        this.checklistItems = checklistItems;
    }

    @Nullable
    public ChecklistState getChecklistState() {
        return checklistState;
    }

    public void setChecklistState(ChecklistState checklistState) {
        this.checklistState = checklistState;
    }
}
