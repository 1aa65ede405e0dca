/*
 * Represents the signed-in user and moves the user between server JSON, the user table and
 * Parcels. The Cursor constructor, getContentValues, writeToParcel and the Parcel constructor all
 * cover the same eighteen profile fields. Flags are kept as integers in the table and as single
 * bytes in a parcel. The password and the Facebook, Google and admin login tokens are left out of
 * all of these paths, so they exist only in this object until Gson sends them. Sync code applies
 * the user as one insert or one delete by id on the sync-adapter URI.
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
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Signed-in user: profile, session token and flags. The password and the third-party sign-in tokens
 * are only sent with a sign-in or sign-up request and never stored. Times are in seconds.
 * Names chosen: @Api path "user", @AssetType "User", DatabaseContract.User (table user: id + the columns of
 * getContentValues), JSON keys password, facebook_authentication_token, google_authentication_token, admin_login_token.
 */
@Api(path = "user")
@AssetType(type = "User")
public class UserAsset extends BaseAsset {
    @Expose
    private String email;
    @Expose
    private String first_name;
    /**
     * Unlike the sign-in credentials below, this session token is stored, parcelled and compared
     * in equals, so a new token makes the user unequal to an older copy.
     */
    @Expose
    private String authentication_token;
    @Expose
    private int sign_in_count;
    /**
     * In seconds. It is read with getLong and written with writeLong, so the full value survives
     * both the table and a parcel.
     */
    @Expose
    private long created_at;
    @Expose
    private String classification;
    @Expose
    private int classification_id;
    @Expose
    private String phone;
    @Expose
    private String avatar_thumb_url;
    /**
     * In seconds. It is the only time field with a setter, so callers change it locally and then
     * persist the user through getContentValues.
     */
    @Expose
    private long last_shown_share_message;
    @Expose
    private boolean tester;
    @Expose
    private boolean previewer;
    @Expose
    private boolean ab_test_opt_out;
    @Expose
    private boolean banned_from_discussions;
    @Expose
    private String account_type;
    @Expose
    private String institution;
    @Expose
    private String zip_code;
    @Expose
    private String marketing_segment;
    /**
     * It is not read from cursors, is not written to the table or a parcel, and plays no part in
     * equals or hashCode.
     */
    @Expose
    private String password;
    /**
     * Like the password, these tokens are absent from the cursor read, getContentValues, the
     * parcel and the equality check. A user restored from the table or a parcel has them null.
     */
    @Expose
    private String facebook_authentication_token;
    @Expose
    private String google_authentication_token;
    @Expose
    private String admin_login_token;

    public UserAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public UserAsset(@NonNull Cursor cursor) {
        super(cursor);

        int i;
        if ((i = cursor.getColumnIndex("email")) != -1) {
            email = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("first_name")) != -1) {
            first_name = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("authentication_token")) != -1) {
            authentication_token = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("sign_in_count")) != -1) {
            sign_in_count = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("created_at")) != -1) {
            created_at = cursor.getLong(i);
        }
        if ((i = cursor.getColumnIndex("classification")) != -1) {
            classification = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("classification_id")) != -1) {
            classification_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("phone")) != -1) {
            phone = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("avatar_thumb_url")) != -1) {
            avatar_thumb_url = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("last_shown_share_message")) != -1) {
            last_shown_share_message = cursor.getLong(i);
        }
        if ((i = cursor.getColumnIndex("tester")) != -1) {
            // The table holds flags as integers, and only exactly 1 reads as true, so any other
            // value, such as 2, reads as false.
            tester = cursor.getInt(i) == 1;
        }
        if ((i = cursor.getColumnIndex("previewer")) != -1) {
            previewer = cursor.getInt(i) == 1;
        }
        if ((i = cursor.getColumnIndex("ab_test_opt_out")) != -1) {
            ab_test_opt_out = cursor.getInt(i) == 1;
        }
        if ((i = cursor.getColumnIndex("banned_from_discussions")) != -1) {
            banned_from_discussions = cursor.getInt(i) == 1;
        }
        if ((i = cursor.getColumnIndex("account_type")) != -1) {
            account_type = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("institution")) != -1) {
            institution = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("zip_code")) != -1) {
            zip_code = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("marketing_segment")) != -1) {
            marketing_segment = cursor.getString(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public UserAsset(@NonNull Parcel in) {
        // Reads the base fields first, then the eighteen profile fields in writeToParcel's order.
        // The password and tokens are not read and stay null.
        super(in);
        email = in.readString();
        first_name = in.readString();
        authentication_token = in.readString();
        sign_in_count = in.readInt();
        created_at = in.readLong();
        classification = in.readString();
        classification_id = in.readInt();
        phone = in.readString();
        avatar_thumb_url = in.readString();
        last_shown_share_message = in.readLong();
        // Flags come back from single bytes, and any non-zero byte is true, matching
        // writeToParcel's 1 or 0.
        tester = in.readByte() != 0;
        previewer = in.readByte() != 0;
        ab_test_opt_out = in.readByte() != 0;
        banned_from_discussions = in.readByte() != 0;
        account_type = in.readString();
        institution = in.readString();
        zip_code = in.readString();
        marketing_segment = in.readString();
    }

    public static final Parcelable.Creator<UserAsset> CREATOR = new Parcelable.Creator<UserAsset>() {
        @Override
        public UserAsset createFromParcel(Parcel in) {
            return new UserAsset(in);
        }

        @Override
        public UserAsset[] newArray(int size) {
            return new UserAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.User.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Inserts all stored columns in one operation; the password and tokens are missing from
        // getContentValues, so this insert never writes them.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Deleting this row also removes the stored authentication token along with the profile.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        // The four flags are put as Boolean objects, and the cursor constructor reads them back as
        // integers that count as true only when equal to 1.
        ContentValues values = super.getContentValues();
        values.put("email", email);
        values.put("first_name", first_name);
        values.put("authentication_token", authentication_token);
        values.put("sign_in_count", sign_in_count);
        // created_at and last_shown_share_message are put as longs, in seconds.
        values.put("created_at", created_at);
        values.put("classification", classification);
        values.put("classification_id", classification_id);
        values.put("phone", phone);
        values.put("avatar_thumb_url", avatar_thumb_url);
        values.put("last_shown_share_message", last_shown_share_message);
        values.put("tester", tester);
        values.put("previewer", previewer);
        values.put("ab_test_opt_out", ab_test_opt_out);
        values.put("banned_from_discussions", banned_from_discussions);
        values.put("account_type", account_type);
        values.put("institution", institution);
        values.put("zip_code", zip_code);
        values.put("marketing_segment", marketing_segment);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor: base fields first, then the eighteen
        // profile fields, with each flag as one byte of 1 or 0.
        super.writeToParcel(dest, flags);
        dest.writeString(email);
        dest.writeString(first_name);
        dest.writeString(authentication_token);
        dest.writeInt(sign_in_count);
        dest.writeLong(created_at);
        dest.writeString(classification);
        dest.writeInt(classification_id);
        dest.writeString(phone);
        dest.writeString(avatar_thumb_url);
        dest.writeLong(last_shown_share_message);
        dest.writeByte((byte) (tester ? 1 : 0));
        dest.writeByte((byte) (previewer ? 1 : 0));
        dest.writeByte((byte) (ab_test_opt_out ? 1 : 0));
        dest.writeByte((byte) (banned_from_discussions ? 1 : 0));
        dest.writeString(account_type);
        dest.writeString(institution);
        dest.writeString(zip_code);
        dest.writeString(marketing_segment);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Compares all eighteen stored profile fields after the base comparison and none of the
        // credentials, so a user holding a typed password still equals its stored copy.
        if (!super.equals(o)) return false;
        UserAsset that = (UserAsset) o;
        return Objects.equals(email, that.email) &&
                Objects.equals(first_name, that.first_name) &&
                Objects.equals(authentication_token, that.authentication_token) &&
                sign_in_count == that.sign_in_count &&
                created_at == that.created_at &&
                Objects.equals(classification, that.classification) &&
                classification_id == that.classification_id &&
                Objects.equals(phone, that.phone) &&
                Objects.equals(avatar_thumb_url, that.avatar_thumb_url) &&
                last_shown_share_message == that.last_shown_share_message &&
                tester == that.tester &&
                previewer == that.previewer &&
                ab_test_opt_out == that.ab_test_opt_out &&
                banned_from_discussions == that.banned_from_discussions &&
                Objects.equals(account_type, that.account_type) &&
                Objects.equals(institution, that.institution) &&
                Objects.equals(zip_code, that.zip_code) &&
                Objects.equals(marketing_segment, that.marketing_segment);
    }

    @Override
    public int hashCode() {
        // Hashes the same eighteen fields plus the base hash, matching equals.
        return Objects.hash(super.hashCode(), email, first_name, authentication_token, sign_in_count, created_at, classification, classification_id, phone, avatar_thumb_url, last_shown_share_message, tester, previewer, ab_test_opt_out, banned_from_discussions, account_type, institution, zip_code, marketing_segment);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return first_name;
    }

    public void setFirstName(String first_name) {
        this.first_name = first_name;
    }

    /**
     * Returns only what setPassword stored on this object; a user loaded from the table or a
     * parcel returns null.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * There is no setter; the token arrives through Gson, a cursor or a parcel.
     */
    public String getAuthenticationToken() {
        return authentication_token;
    }

    /**
     * Null unless it was set on this object, since it is neither stored nor parcelled.
     */
    public String getFacebookAuthenticationToken() {
        return facebook_authentication_token;
    }

    public void setFacebookAuthenticationToken(String facebook_authentication_token) {
        this.facebook_authentication_token = facebook_authentication_token;
    }

    public String getGoogleAuthenticationToken() {
        return google_authentication_token;
    }

    public void setGoogleAuthenticationToken(String google_authentication_token) {
        this.google_authentication_token = google_authentication_token;
    }

    /**
     * There is no getter, so outside Gson serialisation nothing reads this value, and it is not
     * stored, parcelled or compared.
     */
    public void setAdminLoginToken(String admin_login_token) {
        this.admin_login_token = admin_login_token;
    }

    public int getSignInCount() {
        return sign_in_count;
    }

    /**
     * In seconds, as stored; multiply by 1000 for millisecond APIs, so 1600000000 becomes
     * 1600000000000.
     */
    public long getCreatedAt() {
        return created_at;
    }

    public String getClassification() {
        return classification;
    }

    public int getClassificationId() {
        return classification_id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAvatarThumbUrl() {
        return avatar_thumb_url;
    }

    /**
     * In seconds, like created_at; 0 when it was never set or the column was absent.
     */
    public long getLastShownShareMessage() {
        return last_shown_share_message;
    }

    public void setLastShownShareMessage(long last_shown_share_message) {
        this.last_shown_share_message = last_shown_share_message;
    }

    public boolean isTester() {
        return tester;
    }

    public boolean isPreviewer() {
        return previewer;
    }

    /**
     * Backed by ab_test_opt_out, which is stored in the table as an integer of 1 or 0.
     */
    public boolean isABTestOptOut() {
        return ab_test_opt_out;
    }

    /**
     * True only when the stored integer was exactly 1, or when JSON or a parcel delivered true.
     */
    public boolean isBannedFromDiscussions() {
        return banned_from_discussions;
    }

    public String getAccountType() {
        return account_type;
    }

    public String getInstitution() {
        return institution;
    }

    public String getZipCode() {
        return zip_code;
    }

    /**
     * A plain string from the server or the table; null when the column was absent or the value
     * was never sent.
     */
    public String getMarketingSegment() {
        return marketing_segment;
    }
}
