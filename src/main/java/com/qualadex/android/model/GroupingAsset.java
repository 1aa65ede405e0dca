/*
 * Models a content grouping with a name, a type string and a completion time. It also holds two
 * values that never reach the groupings table: a display type read from a joined column and a card
 * state set at runtime. Rows come in through the cursor constructor, API JSON fills the @Expose
 * fields, and the Parcel pair carries everything except the topic list. getContentValues and the
 * two operation builders write name, type and completion time back under getDatabaseUri. As a
 * CardState it gives cards a fixed label and icon along with its completion time and state.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.R;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Grouping of content: a quiz ("Quiz", see QuizGroupingAsset), a case study, a progress grouping, a
 * scenario box, or an asset tray whose tabs are groupings of topics.
 * Names chosen: @Api path "groupings", DatabaseContract.Groupings (table groupings: id, name, grouping_type,
 * completion_time), joined column asset_association_display_type.
 */
@Api(path = "groupings")
@AssetType(type = "Grouping")
public class GroupingAsset extends BaseAsset implements CardState {
    /**
     * Columns for reading groupings joined with cards, aliased with a "groupings_" prefix (read by
     * CardAsset).
     */
    public static final String[] PROJECTION_CARDS = new String[]{
            "groupings.id AS groupings_id",
            "groupings.grouping_type AS groupings_grouping_type",
            "groupings.completion_time AS groupings_completion_time"
    };

    @Expose
    protected String name;
    @Expose
    protected String grouping_type;
    @Expose
    protected int completion_time;
    /**
     * Filled only when the query joins in asset_association_display_type. Gson does not expose it
     * and getContentValues does not store it, but it is parcelled.
     */
    protected String assetAssociationDisplayType;
    /**
     * Runtime card state, changed only through setState. It survives a Parcel and counts toward
     * equality, but is never stored in the table or sent as JSON.
     */
    protected int state;
    /**
     * Starts empty and is not parcelled, so a grouping rebuilt from a Parcel or a cursor has no
     * topics until setAssets is called.
     */
    protected ArrayList<TopicAsset> assets = new ArrayList<>();

    public GroupingAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public GroupingAsset(@NonNull Cursor cursor) {
        super(cursor);

        int i;
        if ((i = cursor.getColumnIndex("name")) != -1) {
            name = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("grouping_type")) != -1) {
            grouping_type = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("completion_time")) != -1) {
            completion_time = cursor.getInt(i);
        }
        // Present only when the query joined it in; a plain read of the groupings table leaves
        // this null.
        if ((i = cursor.getColumnIndex("asset_association_display_type")) != -1) {
            assetAssociationDisplayType = cursor.getString(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public GroupingAsset(@NonNull Parcel in) {
        super(in);
        name = in.readString();
        grouping_type = in.readString();
        completion_time = in.readInt();
        assetAssociationDisplayType = in.readString();
        // state is read last, after the display type, matching the write order in writeToParcel.
        state = in.readInt();
    }

    public static final Parcelable.Creator<GroupingAsset> CREATOR = new Parcelable.Creator<GroupingAsset>() {
        @Override
        public GroupingAsset createFromParcel(Parcel in) {
            return new GroupingAsset(in);
        }

        @Override
        public GroupingAsset[] newArray(int size) {
            return new GroupingAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Groupings.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The row gets name, grouping_type and completion_time with the base values; the display
        // type and state are not part of it.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Deletes only the row whose id equals this grouping's id.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("name", name);
        values.put("grouping_type", grouping_type);
        values.put("completion_time", completion_time);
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
        dest.writeString(grouping_type);
        dest.writeInt(completion_time);
        dest.writeString(assetAssociationDisplayType);
        dest.writeInt(state);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        GroupingAsset that = (GroupingAsset) o;
        // Equality covers name, type, completion time and state on top of the base part. The
        // display type and the topic list play no part, so two groupings holding different topics
        // can still be equal.
        return Objects.equals(name, that.name) &&
                Objects.equals(grouping_type, that.grouping_type) &&
                completion_time == that.completion_time &&
                state == that.state;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, grouping_type, completion_time, state);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupingType() {
        return grouping_type;
    }

    public void setGroupingType(String grouping_type) {
        this.grouping_type = grouping_type;
    }

    @Override
    public int getCompletionTime() {
        return completion_time;
    }

    public void setCompletionTime(int completion_time) {
        this.completion_time = completion_time;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    public String getAssetAssociationDisplayType() {
        return assetAssociationDisplayType;
    }

    @NonNull
    public ArrayList<TopicAsset> getAssets() {
        return assets;
    }

    public void setAssets(ArrayList<TopicAsset> assets) {
        this.assets = assets;
    }

    @Override
    public String getCardLabel() {
        // The same label for every grouping, whatever its grouping_type.
        return "ics";
    }

    @Override
    @DrawableRes
    public int getIcon() {
        return R.drawable.ic_asset_description_ics;
    }
}
