/*
 * Represents a quiz the user assembles on the device from chosen flashcards, stored as one row in
 * the local provider. The cursor constructor reads the stored columns plus two category state
 * columns that a query can supply. getContentValues writes only the stored columns, with the
 * flashcard id array encoded as JSON text. The parcel constructor and writeToParcel carry the
 * stored fields and the two category state numbers in the same order. The loaded FlashcardAsset
 * list lives only in memory: it is filled through setFlashcardAssets and is neither parceled nor
 * stored.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Custom quiz built on the device from chosen questions; its questions are answered in the quiz's own
 * category. Not downloaded, so it has no @Api.
 * Names chosen: DatabaseContract.UserQuizzes (table user_quizzes: id, quiz_name, review_after_finish, category_id,
 * flashcard_ids as JSON text), derived columns category_state_status_id, category_state_number.
 */
public class UserQuizAsset extends BaseAsset {
    @Expose
    private String quiz_name;
    @Expose
    private boolean review_after_finish;
    @Expose
    private int category_id;
    /**
     * Ids of the chosen flashcards, in order; a null array stays null through both the JSON text
     * and the parcel.
     */
    @Expose
    private int[] flashcard_ids;
    /**
     * These category state values come only from a cursor or a parcel; they are never written to
     * the row and take no part in equals or hashCode.
     */
    private int categoryStateStatusId;
    private int categoryStateNumber;
    /**
     * Starts as an empty list, so getFlashcardAssets returns a list even before setFlashcardAssets
     * is called.
     */
    private ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();

    public UserQuizAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public UserQuizAsset(@NonNull Cursor cursor) {
        super(cursor);

        int i;
        if ((i = cursor.getColumnIndex("quiz_name")) != -1) {
            quiz_name = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("review_after_finish")) != -1) {
            // The column holds 1 or 0; any other value reads as false.
            review_after_finish = cursor.getInt(i) == 1;
        }
        if ((i = cursor.getColumnIndex("category_id")) != -1) {
            category_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("flashcard_ids")) != -1) {
            // Parses JSON array text, so "[3,7,12]" gives {3, 7, 12}; a null column gives a null
            // array.
            flashcard_ids = new Gson().fromJson(cursor.getString(i), int[].class);
        }
        // These columns exist only when the query supplies them; otherwise both fields stay 0.
        if ((i = cursor.getColumnIndex("category_state_status_id")) != -1) {
            categoryStateStatusId = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("category_state_number")) != -1) {
            categoryStateNumber = cursor.getInt(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public UserQuizAsset(@NonNull Parcel in) {
        super(in);
        quiz_name = in.readString();
        // The boolean travels as one byte, with 1 meaning true.
        review_after_finish = in.readByte() != 0;
        category_id = in.readInt();
        // Returns null when a null array was written, matching how writeIntArray encodes null.
        flashcard_ids = in.createIntArray();
        categoryStateStatusId = in.readInt();
        categoryStateNumber = in.readInt();
    }

    public static final Parcelable.Creator<UserQuizAsset> CREATOR = new Parcelable.Creator<UserQuizAsset>() {
        @Override
        public UserQuizAsset createFromParcel(Parcel in) {
            return new UserQuizAsset(in);
        }

        @Override
        public UserQuizAsset[] newArray(int size) {
            return new UserQuizAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.UserQuizzes.CONTENT_URI;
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
        // Removes the row whose id matches this quiz's id; no other column plays a part in the
        // match.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("quiz_name", quiz_name);
        // SQLite stores the boolean as 1 or 0, which the cursor constructor reads back with
        // getInt.
        values.put("review_after_finish", review_after_finish);
        values.put("category_id", category_id);
        // The array becomes JSON text, so {3, 7, 12} gives "[3,7,12]", the same form the cursor
        // constructor parses.
        values.put("flashcard_ids", new Gson().toJson(flashcard_ids));
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(quiz_name);
        dest.writeByte((byte) (review_after_finish ? 1 : 0));
        dest.writeInt(category_id);
        dest.writeIntArray(flashcard_ids);
        dest.writeInt(categoryStateStatusId);
        dest.writeInt(categoryStateNumber);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        UserQuizAsset that = (UserQuizAsset) o;
        // Only stored fields are compared; flashcard ids are compared by content and order, so {3,
        // 7} and {7, 3} are not equal.
        return Objects.equals(quiz_name, that.quiz_name) &&
                review_after_finish == that.review_after_finish &&
                category_id == that.category_id &&
                Arrays.equals(flashcard_ids, that.flashcard_ids);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode keeps the hash consistent with the content-based array comparison in
        // equals.
        return Objects.hash(super.hashCode(), quiz_name, review_after_finish, category_id, Arrays.hashCode(flashcard_ids));
    }

    public String getQuizName() {
        return quiz_name;
    }

    public boolean isReviewAfterFinish() {
        return review_after_finish;
    }

    public int getCategoryId() {
        return category_id;
    }

    public int[] getFlashcardIds() {
        return flashcard_ids;
    }

    public int getCategoryStateStatusId() {
        return categoryStateStatusId;
    }

    public int getCategoryStateNumber() {
        return categoryStateNumber;
    }

    @NonNull
    public ArrayList<FlashcardAsset> getFlashcardAssets() {
        return flashcardAssets;
    }

    public void setFlashcardAssets(ArrayList<FlashcardAsset> flashcardAssets) {
        this.flashcardAssets = flashcardAssets;
    }
}
