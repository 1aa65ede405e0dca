/*
 * Holds one configured user profile field as it comes from the API, is stored in the local content
 * provider and is read back from it. Gson fills the exposed fields from the API response, the
 * cursor constructor rebuilds the object from a query row, and the parcel constructor and
 * writeToParcel carry it between components. getContentValues builds the row that
 * createInsertDatabaseOperations inserts, and createDeleteDatabaseOperations removes that row
 * again by id. Both operations target getDatabaseUri, marked through DatabaseContractHelper as a
 * sync adapter call.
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
 * Configured user profile field; the column name is the key of the matching UserProfileStateEntry.
 * Names chosen: @Api path "user_profile_configurations", DatabaseContract.UserProfileConfigurations
 * (table user_profile_configurations: id, display_name, user_profile_column_name).
 */
@Api(path = "user_profile_configurations")
public class UserProfileConfigurationAsset extends BaseAsset {
    /**
     * Exposed fields are filled by Gson from the API response and are also the two columns
     * getContentValues writes; either may be null when the source omits it.
     */
    @Expose
    private String display_name;
    @Expose
    private String user_profile_column_name;

    public UserProfileConfigurationAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public UserProfileConfigurationAsset(@NonNull Cursor cursor) {
        // The base class reads its own columns first; the two columns here are optional, so a
        // projection that leaves them out still builds an object.
        super(cursor);

        int i;
        if ((i = cursor.getColumnIndex("display_name")) != -1) {
            display_name = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("user_profile_column_name")) != -1) {
            user_profile_column_name = cursor.getString(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public UserProfileConfigurationAsset(@NonNull Parcel in) {
        // The base class's values come first in the parcel, matching the super.writeToParcel call
        // that writeToParcel makes before writing its own two strings.
        super(in);
        display_name = in.readString();
        user_profile_column_name = in.readString();
    }

    public static final Parcelable.Creator<UserProfileConfigurationAsset> CREATOR = new Parcelable.Creator<UserProfileConfigurationAsset>() {
        @Override
        public UserProfileConfigurationAsset createFromParcel(Parcel in) {
            return new UserProfileConfigurationAsset(in);
        }

        @Override
        public UserProfileConfigurationAsset[] newArray(int size) {
            return new UserProfileConfigurationAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.UserProfileConfigurations.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // A single insert that carries the full row from getContentValues; it is returned as a
        // list so it can join other operations in one batch.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Deletes only the row whose id column equals this asset's id; for example, id 12 gives
        // the selection id=? with the argument "12".
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        // Starts from the base class's values so the shared columns are included, then adds this
        // class's two columns under their table names.
        ContentValues values = super.getContentValues();
        values.put("display_name", display_name);
        values.put("user_profile_column_name", user_profile_column_name);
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
        dest.writeString(user_profile_column_name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Base class state must match too; after that, the two fields are compared null-safely.
        if (!super.equals(o)) return false;
        UserProfileConfigurationAsset that = (UserProfileConfigurationAsset) o;
        return Objects.equals(display_name, that.display_name) &&
                Objects.equals(user_profile_column_name, that.user_profile_column_name);
    }

    @Override
    public int hashCode() {
        // Combines the same values that equals compares, so equal objects hash alike.
        return Objects.hash(super.hashCode(), display_name, user_profile_column_name);
    }

    public String getDisplayName() {
        return display_name;
    }

    public String getUserProfileColumnName() {
        return user_profile_column_name;
    }
}
