/*
 * Carries one hotspot definition between the API, the local database and Android parcels. Gson
 * maps the @Expose fields from the server. The Cursor constructor and getContentValues convert the
 * same seven ints to and from database columns of the same names. The Parcel constructor and
 * writeToParcel move those ints after the BaseAsset part. The insert and delete builders pass
 * getDatabaseUri through setUriAsCalledFromSyncAdapter and return one operation each, and
 * HotspotEntry reads the getters to judge a tap.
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
 * Hotspot question definition of a flashcard: the image, its native width (the scale base of
 * the coordinates) and the correct rectangle [x1,x2]x[y1,y2].
 * Names chosen: @Api path "hotspots", DatabaseContract.Hotspots (table hotspots: id, flashcard_id, attachment_id, width,
 * x1, y1, x2, y2).
 */
@Api(path = "hotspots")
public class HotspotAsset extends BaseAsset {
    @Expose
    private int flashcard_id;
    @Expose
    private int attachment_id;
    @Expose
    private int width;
    /**
     * Corners are kept exactly as received; HotspotEntry compares through min and max, so x1 may
     * be greater than x2 and y1 greater than y2.
     */
    @Expose
    private int x1;
    @Expose
    private int y1;
    @Expose
    private int x2;
    @Expose
    private int y2;

    public HotspotAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public HotspotAsset(@NonNull Cursor cursor) {
        // The BaseAsset columns are read first. The lookups below are independent of each other,
        // so a projection holding only x1 fills x1 and leaves the other six ints at 0.
        super(cursor);

        int i;
        if ((i = cursor.getColumnIndex("flashcard_id")) != -1) {
            flashcard_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("attachment_id")) != -1) {
            attachment_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("width")) != -1) {
            width = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("x1")) != -1) {
            x1 = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("y1")) != -1) {
            y1 = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("x2")) != -1) {
            x2 = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("y2")) != -1) {
            y2 = cursor.getInt(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public HotspotAsset(@NonNull Parcel in) {
        // super(in) must come first because writeToParcel writes the BaseAsset part before these
        // ints.
        super(in);
        flashcard_id = in.readInt();
        attachment_id = in.readInt();
        width = in.readInt();
        x1 = in.readInt();
        y1 = in.readInt();
        x2 = in.readInt();
        y2 = in.readInt();
    }

    /**
     * Android uses this to rebuild instances and arrays from a parcel, so it must stay public,
     * static and named CREATOR.
     */
    public static final Parcelable.Creator<HotspotAsset> CREATOR = new Parcelable.Creator<HotspotAsset>() {
        @Override
        public HotspotAsset createFromParcel(Parcel in) {
            return new HotspotAsset(in);
        }

        @Override
        public HotspotAsset[] newArray(int size) {
            return new HotspotAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Hotspots.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // One insert carrying every column from getContentValues, returned as an ArrayList so it
        // can be appended to a larger batch of the kind ContentResolver.applyBatch takes.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Deletes by the inherited id only; for id 42 the selection is id=? with the argument
        // "42", and the other hotspot columns play no part.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        // Starts from the BaseAsset values and adds the seven columns under the same names the
        // Cursor constructor reads, so a row written here reads back field for field.
        ContentValues values = super.getContentValues();
        values.put("flashcard_id", flashcard_id);
        values.put("attachment_id", attachment_id);
        values.put("width", width);
        values.put("x1", x1);
        values.put("y1", y1);
        values.put("x2", x2);
        values.put("y2", y2);
        return values;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so the flag is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(flashcard_id);
        dest.writeInt(attachment_id);
        dest.writeInt(width);
        dest.writeInt(x1);
        dest.writeInt(y1);
        dest.writeInt(x2);
        dest.writeInt(y2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance is never equal to a
        // HotspotAsset even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        HotspotAsset that = (HotspotAsset) o;
        return flashcard_id == that.flashcard_id &&
                attachment_id == that.attachment_id &&
                width == that.width &&
                x1 == that.x1 &&
                y1 == that.y1 &&
                x2 == that.x2 &&
                y2 == that.y2;
    }

    @Override
    public int hashCode() {
        // Mixes in exactly the fields that equals compares, so equal objects keep equal hashes.
        return Objects.hash(super.hashCode(), flashcard_id, attachment_id, width, x1, y1, x2, y2);
    }

    public int getAttachmentId() {
        return attachment_id;
    }

    public int getWidth() {
        return width;
    }

    public int getX1() {
        return x1;
    }

    public int getX2() {
        return x2;
    }

    public int getY1() {
        return y1;
    }

    public int getY2() {
        return y2;
    }
}
