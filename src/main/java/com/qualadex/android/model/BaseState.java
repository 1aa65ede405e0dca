/*
 * Holds the fields every per-user state row shares and moves them between a cursor, a Parcel and
 * ContentValues. Subclasses call the cursor or parcel constructor first, then extend
 * getContentValues and writeToParcel with their own columns after these. getDatabaseUri names the
 * table they write into. The local _id decides whether getContentValues yields values for a fresh
 * insert or for a stored row.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;

import java.util.Objects;

/**
 * Base for per-user state rows: the local row id, the creation time on the device, a deleted flag
 * and whether the row has been uploaded. Subclasses write mobile_created_at and deleted into
 * their own ContentValues where their table has them.
 * Names chosen: column "synced" (INTEGER 0/1, in every state table), local id column "_id".
 */
public abstract class BaseState extends Asset {

    /**
     * Column names shared by the cursor constructor and getContentValues, so the read and write
     * sides use the same keys.
     */
    public static final String LOCAL_ID = "_id";
    public static final String MOBILE_CREATED_AT = "mobile_created_at";
    public static final String DELETED = "deleted";
    public static final String SYNCED = "synced";

    /** Local row id; 0 until the row is stored. */
    protected int _id;
    /** Creation time on the device, in milliseconds. */
    @Expose
    protected long mobile_created_at;
    @Expose
    protected boolean deleted;
    /**
     * Not exposed, so it never travels in JSON; it lives only in the local table and in parcels.
     */
    protected boolean synced;

    public BaseState() { }

    /**
     * Reads whichever base columns the cursor holds; a missing column leaves its default.
     */
    public BaseState(@NonNull Cursor cursor) {
        int columnIndex = cursor.getColumnIndex(LOCAL_ID);
        if (columnIndex != -1) {
            _id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(MOBILE_CREATED_AT);
        if (columnIndex != -1) {
            mobile_created_at = cursor.getLong(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(DELETED);
        if (columnIndex != -1) {
            // Booleans are stored as integers; only 1 reads as true, any other value as false.
            deleted = cursor.getInt(columnIndex) == 1;
        }

        columnIndex = cursor.getColumnIndex(SYNCED);
        if (columnIndex != -1) {
            synced = cursor.getInt(columnIndex) == 1;
        }
    }

    /**
     * Order must match writeToParcel: local id, creation time, then the two flag bytes.
     */
    public BaseState(@NonNull Parcel in) {
        _id = in.readInt();
        mobile_created_at = in.readLong();
        // Flags travel as single bytes; any non-zero byte reads back as true.
        deleted = in.readByte() != 0;
        synced = in.readByte() != 0;
    }

    /**
     * Writes the local id (only when the row is already stored, so an insert gets a new one) and
     * the synced flag.
     */
    @CallSuper
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // Example: a new state with _id 0 gets no _id key and the table assigns one; a stored
        // state with _id 17 carries that key.
        if (_id != 0) {
            values.put(LOCAL_ID, _id);
        }
        // The boolean is stored as 1 or 0, which the cursor constructor reads back with == 1.
        values.put(SYNCED, synced);
        return values;
    }

    public abstract Uri getDatabaseUri();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeLong(mobile_created_at);
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeByte((byte) (synced ? 1 : 0));
    }

    @Override
    public int hashCode() {
        // All four fields can change through setters or direct access, so changing one after the
        // object is in a hash set or map key changes its hash.
        return Objects.hash(_id, mobile_created_at, deleted, synced);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public long getMobileCreatedAt() {
        return mobile_created_at;
    }

    public void setMobileCreatedAt(long mobile_created_at) {
        this.mobile_created_at = mobile_created_at;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
