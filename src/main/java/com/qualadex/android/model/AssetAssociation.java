/*
 * Models one association row. The row is filled from JSON through its @Expose fields, written to
 * the asset_associations table as a single insert, deleted by its id, and rebuilt from a cursor or
 * a Parcel. Every path runs the BaseAsset step first and then handles the association fields in a
 * fixed sequence. The cursor and parcel paths also carry state, which getContentValues never
 * writes. So an object gets that value only from a cursor that includes it or from a parcel.
 */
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
 * Link from an A asset (grouping, module section, topic …) to a B asset ("Grouping", "Topic",
 * "V3Flashcard" …), with the user's viewed state from asset_association_states.
 * Names chosen: @Api path "asset_associations", DatabaseContract.AssetAssociations (table asset_associations: columns
 * as in the existing SQL; JSON "order" → sort_order), joined column "state".
 */
@Api(path = "asset_associations")
public class AssetAssociation extends BaseAsset {
    @Expose
    private String asset_a_type;
    @Expose
    private int asset_a_id;
    @Expose
    private String asset_a_context;
    @Expose
    private String asset_b_type;
    @Expose
    private int asset_b_id;
    @Expose
    private String button_text;
    @Expose
    private String display_type;
    @Expose
    private int order;
    /**
     * Neither exposed nor written by getContentValues; only the cursor and parcel constructors set
     * it, yet it takes part in equals, hashCode and the parcel.
     */
    private String state;

    public AssetAssociation() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public AssetAssociation(@NonNull Cursor cursor) {
        // The BaseAsset constructor reads the inherited columns first; this constructor then adds
        // the association columns.
        super(cursor);

        int i;
        // getColumnIndex returns -1 for a column the projection lacks, so a narrow query leaves
        // the other fields at null or 0 instead of failing.
        if ((i = cursor.getColumnIndex("asset_a_type")) != -1) {
            asset_a_type = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("asset_a_id")) != -1) {
            asset_a_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("asset_a_context")) != -1) {
            asset_a_context = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("asset_b_type")) != -1) {
            asset_b_type = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("asset_b_id")) != -1) {
            asset_b_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("button_text")) != -1) {
            button_text = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("display_type")) != -1) {
            display_type = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("sort_order")) != -1) {
            order = cursor.getInt(i);
        }
        // The state column is present only in queries that supply it; otherwise state stays null.
        if ((i = cursor.getColumnIndex("state")) != -1) {
            state = cursor.getString(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public AssetAssociation(@NonNull Parcel in) {
        // The base part is read first because writeToParcel writes it first through
        // super.writeToParcel; moving either call would shift every later value.
        super(in);
        asset_a_type = in.readString();
        asset_a_id = in.readInt();
        asset_a_context = in.readString();
        asset_b_type = in.readString();
        asset_b_id = in.readInt();
        button_text = in.readString();
        display_type = in.readString();
        order = in.readInt();
        state = in.readString();
    }

    /**
     * Android unparcels through this static CREATOR, so it must keep this name and build objects
     * through the parcel constructor.
     */
    public static final Parcelable.Creator<AssetAssociation> CREATOR = new Parcelable.Creator<AssetAssociation>() {
        @Override
        public AssetAssociation createFromParcel(Parcel in) {
            return new AssetAssociation(in);
        }

        @Override
        public AssetAssociation[] newArray(int size) {
            return new AssetAssociation[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.AssetAssociations.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // One insert carrying every column from getContentValues, sent to the URI marked by
        // DatabaseContractHelper.setUriAsCalledFromSyncAdapter; returning a list lets callers
        // batch it with other operations.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Deletes by the inherited id, passed as a selection argument rather than concatenated
        // into the selection text.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        // Starts from the base values so the inherited columns are included; a key put here would
        // replace a base key of the same name.
        ContentValues values = super.getContentValues();
        values.put("asset_a_type", asset_a_type);
        values.put("asset_a_id", asset_a_id);
        values.put("asset_a_context", asset_a_context);
        values.put("asset_b_type", asset_b_type);
        values.put("asset_b_id", asset_b_id);
        values.put("button_text", button_text);
        values.put("display_type", display_type);
        values.put("sort_order", order);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first, then the association fields in exactly the order the parcel
        // constructor reads them, with state last.
        super.writeToParcel(dest, flags);
        dest.writeString(asset_a_type);
        dest.writeInt(asset_a_id);
        dest.writeString(asset_a_context);
        dest.writeString(asset_b_type);
        dest.writeInt(asset_b_id);
        dest.writeString(button_text);
        dest.writeString(display_type);
        dest.writeInt(order);
        dest.writeString(state);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof means a subclass instance never equals an
        // AssetAssociation.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AssetAssociation that = (AssetAssociation) o;
        return Objects.equals(asset_a_type, that.asset_a_type) &&
                asset_a_id == that.asset_a_id &&
                Objects.equals(asset_a_context, that.asset_a_context) &&
                Objects.equals(asset_b_type, that.asset_b_type) &&
                asset_b_id == that.asset_b_id &&
                Objects.equals(button_text, that.button_text) &&
                Objects.equals(display_type, that.display_type) &&
                order == that.order &&
                Objects.equals(state, that.state);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, including the base hash, so equal objects hash
        // alike.
        return Objects.hash(super.hashCode(), asset_a_type, asset_a_id, asset_a_context, asset_b_type, asset_b_id, button_text, display_type, order, state);
    }

    public int getAssetAId() {
        return asset_a_id;
    }

    public int getAssetBId() {
        return asset_b_id;
    }

    public String getAssetBType() {
        return asset_b_type;
    }

    public int getOrder() {
        return order;
    }

    public String getState() {
        return state;
    }
}
