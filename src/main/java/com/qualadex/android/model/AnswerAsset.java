/*
 * Holds one answer option of a flashcard and moves it between three forms: a database Cursor row,
 * ContentValues for insert operations, and a Parcel. Fields marked @Expose each have a same-named
 * column that the cursor constructor reads and getContentValues writes, and matrix_grid_correct is
 * kept in that column as a JSON array string. matrix_grid_selected, selected, hidden and expanded
 * are view state: they are never put in ContentValues, and of the three forms only the Parcel
 * carries them. The text field may itself hold JSON, which getAnswerAsDateFormat and
 * getAnswerAsNumericEntry decode when called.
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

import com.google.common.primitives.Booleans;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The annotations tie this asset to the type name "Answer" and the API path "answers", with a
 * limit of 10000.
 */
@AssetType(type = "Answer")
@Api(path = "answers", limit = 10000)
public class AnswerAsset extends BaseAsset {
    /**
     * Each exposed field below has a matching column read by the cursor constructor and written by
     * getContentValues under the same name.
     */
    @Expose
    private int flashcard_id;
    @Expose
    private int v2_answer_id;
    @Expose
    private String text;
    @Expose
    private String raw_content;
    @Expose
    private boolean correct;
    @Expose
    private int sort_order;
    @Expose
    private String raw_rationale;
    @Expose
    private int correct_order;
    /**
     * The JSON key "navigation_item" maps onto this field, while the database column keeps the
     * name navigation_item_id.
     */
    @Expose
    @SerializedName("navigation_item")
    private int navigation_item_id;
    /**
     * Holds one Boolean per matrix cell and is stored in the database as JSON text such as
     * [true,false,true].
     */
    @Expose
    private ArrayList<Boolean> matrix_grid_correct;
    @Expose
    private String drop_down_identifier;

    /**
     * Holds the selection state for each cell, in step with matrix_grid_correct. It is not
     * persisted: the cursor constructor sizes it, and only the Parcel carries it.
     */
    private ArrayList<Boolean> matrix_grid_selected;
    /**
     * selected, hidden and expanded take part in equals, hashCode and the Parcel but are never
     * written to ContentValues.
     */
    private boolean selected;
    private boolean hidden;
    private boolean expanded;

    /**
     * Default constructor for {@link AnswerAsset} class.
     */
    public AnswerAsset() {
        super();
    }

    /**
     * Cursor based constructor for {@link AnswerAsset} class.
     *
     * @param cursor A populated {@link Cursor} object.
     */
    public AnswerAsset(Cursor cursor) {
        // The base class reads its own columns first. Each lookup below returns -1 for a column
        // missing from the projection, and that field then keeps its default, so a partial
        // projection loads without error.
        super(cursor);

        int columnIndex;

        columnIndex = cursor.getColumnIndex("flashcard_id");
        if (columnIndex != -1) {
            setFlashcardId(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("v2_answer_id");
        if (columnIndex != -1) {
            setV2AnswerId(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("text");
        if (columnIndex != -1) {
            setText(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("raw_content");
        if (columnIndex != -1) {
            setRawContent(cursor.getString(columnIndex));
        }

        // SQLite has no boolean type, so the flag is read as an integer: 1 gives true, and any
        // other value, 0 included, gives false.
        columnIndex = cursor.getColumnIndex("correct");
        if (columnIndex != -1) {
            setCorrect(cursor.getInt(columnIndex) == 1);
        }

        columnIndex = cursor.getColumnIndex("sort_order");
        if (columnIndex != -1) {
            setSortOrder(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("raw_rationale");
        if (columnIndex != -1) {
            setRawRationale(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("correct_order");
        if (columnIndex != -1) {
            setCorrectOrder(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("navigation_item_id");
        if (columnIndex != -1) {
            setNavigationItemId(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("matrix_grid_correct");
        if (columnIndex != -1) {
            // A TypeToken keeps the ArrayList<Boolean> element type that erasure would lose.
            // Stored text of "null" parses to null, which leaves both lists unset.
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<Boolean>>(){
            }.getType();
            ArrayList<Boolean> matrix_grid_correct = gson.fromJson(cursor.getString(columnIndex), type);

            if (matrix_grid_correct != null) {
                setMatrixGridCorrect(matrix_grid_correct);
                // Selection starts all false, with one entry per cell: a correct grid of
                // [true,false,true] gives [false,false,false]. The ArrayList copy turns the
                // fixed-size Booleans.asList view into a resizable list.
                setMatrixGridSelected(new ArrayList<Boolean>(Booleans.asList(new boolean[matrix_grid_correct.size()])));
            }
        }

        columnIndex = cursor.getColumnIndex("drop_down_identifier");
        if (columnIndex != -1) {
            setDropDownIdentifier(cursor.getString(columnIndex));
        }
    }

    /**
     * Parcel based constructor for {@link AnswerAsset} class.
     *
     * @param parcel A populated {@link Parcel} object.
     */
    public AnswerAsset(Parcel parcel) {
        // Fields are read in the same order that writeToParcel writes them.
        super(parcel);
        flashcard_id = parcel.readInt();
        v2_answer_id = parcel.readInt();
        text = parcel.readString();
        raw_content = parcel.readString();
        // Each boolean travels as one byte, and any nonzero byte reads as true, matching the 1 or
        // 0 that writeToParcel writes.
        correct = parcel.readByte() != 0;
        sort_order = parcel.readInt();
        raw_rationale = parcel.readString();
        correct_order = parcel.readInt();
        navigation_item_id = parcel.readInt();
        // A list that writeList wrote as null reads back as null here, so both lists can be null
        // after unparceling.
        matrix_grid_correct = parcel.readArrayList(Boolean.class.getClassLoader());
        drop_down_identifier = parcel.readString();
        matrix_grid_selected = parcel.readArrayList(Boolean.class.getClassLoader());
        selected = parcel.readByte() != 0;
        hidden = parcel.readByte() != 0;
        expanded = parcel.readByte() != 0;
    }

    /**
     * The {@link Parcelable.Creator} that instantiates {@link AnswerAsset} objects.
     */
    public static final Parcelable.Creator<AnswerAsset> CREATOR = new Parcelable.Creator<AnswerAsset>() {
        // The Android framework calls this to rebuild an instance through the parcel constructor.
        @Override
        public AnswerAsset createFromParcel(Parcel parcel) {
            return new AnswerAsset(parcel);
        }

        @Override
        public AnswerAsset[] newArray(int size) {
            return new AnswerAsset[size];
        }
    };

    /* Methods */

    @NonNull
    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        // Builds one delete that matches the row by its id column, on the URI as returned by
        // setUriAsCalledFromSyncAdapter.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation delete = ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[] { String.valueOf(getId()) })
                .build();
        operations.add(delete);

        return operations;
    }

    @NonNull
    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        // Builds one insert whose values come from getContentValues, so any column added there is
        // inserted too.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation insertAnswer = ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build();
        operations.add(insertAnswer);

        return operations;
    }

    @Override
    public int describeContents() {
        // No special contents such as file descriptors are written.
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        // Comparing getClass rather than using instanceof means a subclass instance never equals
        // an AnswerAsset. Base-class state is checked through super.equals before the fields here.
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        if (!super.equals(object)) return false;
        AnswerAsset that = (AnswerAsset) object;
        // View state is compared too, so two copies of the same answer stop being equal once one
        // is selected or expanded.
        return flashcard_id == that.flashcard_id &&
                correct == that.correct &&
                sort_order == that.sort_order &&
                correct_order == that.correct_order &&
                navigation_item_id == that.navigation_item_id &&
                selected == that.selected &&
                hidden == that.hidden &&
                expanded == that.expanded &&
                Objects.equals(text, that.text) &&
                Objects.equals(raw_content, that.raw_content) &&
                Objects.equals(raw_rationale, that.raw_rationale) &&
                Objects.equals(matrix_grid_correct, that.matrix_grid_correct) &&
                Objects.equals(drop_down_identifier, that.drop_down_identifier) &&
                Objects.equals(matrix_grid_selected, that.matrix_grid_selected);
    }

    @Override
    public Uri getDatabaseUri() {
        // Both database operation builders target this answers URI.
        return DatabaseContract.Answers.CONTENT_URI;
    }

    @NonNull
    @Override
    public ContentValues getContentValues() {
        // Starts from the base class values and adds this class's columns. The keys must match the
        // names the cursor constructor looks up.
        ContentValues values = super.getContentValues();
        values.put("flashcard_id", getFlashcardId());
        values.put("v2_answer_id", getV2AnswerId());
        values.put("text", getText());
        values.put("raw_content", getRawContent());
        values.put("correct", getCorrect());
        values.put("sort_order", getSortOrder());
        values.put("raw_rationale", getRawRationale());
        values.put("correct_order", getCorrectOrder());
        values.put("navigation_item_id", getNavigationItemId());
        // Writes the list as JSON text: [true,false] becomes "[true,false]", and a null list
        // becomes the string "null", which the cursor constructor parses back to null.
        values.put("matrix_grid_correct", new Gson().toJson(matrix_grid_correct));
        values.put("drop_down_identifier", getDropDownIdentifier());
        return values;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, plus the base hash, so equal objects give
        // equal hashes.
        return Objects.hash(super.hashCode(), flashcard_id, text, raw_content, correct, sort_order, raw_rationale, correct_order,
                navigation_item_id, matrix_grid_correct, drop_down_identifier, matrix_grid_selected, selected, hidden, expanded);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the read order in the parcel constructor. A field added or
        // moved on one side only shifts every later read.
        super.writeToParcel(parcel, flags);
        parcel.writeInt(flashcard_id);
        parcel.writeInt(v2_answer_id);
        parcel.writeString(text);
        parcel.writeString(raw_content);
        parcel.writeByte((byte) (correct ? 1 : 0));
        parcel.writeInt(sort_order);
        parcel.writeString(raw_rationale);
        parcel.writeInt(correct_order);
        parcel.writeInt(navigation_item_id);
        parcel.writeList(matrix_grid_correct);
        parcel.writeString(drop_down_identifier);
        // View state is written after the persisted fields, so an unparceled answer keeps its
        // selection and expansion.
        parcel.writeList(matrix_grid_selected);
        parcel.writeByte((byte) (selected ? 1 : 0));
        parcel.writeByte((byte) (hidden ? 1 : 0));
        parcel.writeByte((byte) (expanded ? 1 : 0));
    }

    public boolean getCorrect() {
        return correct;
    }

    public int getCorrectOrder() {
        return correct_order;
    }

    public String getDropDownIdentifier() {
        return drop_down_identifier;
    }

    public int getFlashcardId() {
        return flashcard_id;
    }

    public ArrayList<Boolean> getMatrixGridCorrect() {
        return matrix_grid_correct;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it show up in this asset and in
     * equals.
     */
    public ArrayList<Boolean> getMatrixGridSelected() {
        return matrix_grid_selected;
    }

    public int getNavigationItemId() {
        return navigation_item_id;
    }

    public String getRawContent() {
        return raw_content;
    }

    public String getRawRationale() {
        return raw_rationale;
    }

    public int getSortOrder() {
        return sort_order;
    }

    public String getText() {
        return text;
    }

    public int getV2AnswerId() {
        return v2_answer_id;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    public void setCorrectOrder(int correct_order) {
        this.correct_order = correct_order;
    }

    public void setDropDownIdentifier(String drop_down_identifier) {
        this.drop_down_identifier = drop_down_identifier;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setFlashcardId(int flashcard_id) {
        this.flashcard_id = flashcard_id;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Replaces only the correct grid; matrix_grid_selected is left as it is.
     */
    public void setMatrixGridCorrect(ArrayList<Boolean> matrix_grid_correct) {
        this.matrix_grid_correct = matrix_grid_correct;
    }

    public void setMatrixGridSelected(ArrayList<Boolean> matrix_grid_selected) {
        this.matrix_grid_selected = matrix_grid_selected;
    }

    public void setNavigationItemId(int navigation_item_id) {
        this.navigation_item_id = navigation_item_id;
    }

    public void setRawContent(String raw_content) {
        this.raw_content = raw_content;
    }

    public void setRawRationale(String raw_rationale) {
        this.raw_rationale = raw_rationale;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSortOrder(int sort_order) {
        this.sort_order = sort_order;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setV2AnswerId(int v2_answer_id) {
        this.v2_answer_id = v2_answer_id;
    }

    /**
     * Expects text to be a JSON object such as {"date_format":"x"} and returns its date_format
     * value, here "x". Null text, JSON that is not an object, a missing key, or an object or array
     * value all throw inside the try. The catch prints the stack trace and returns null.
     */
    @Nullable
    public String getAnswerAsDateFormat(){
        String value = null;

        try {
            JsonElement jsonElement = JsonParser.parseString(text);
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            value = jsonObject.get("date_format").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Maps text onto AnswerNumericEntry with Gson. A parse failure is caught and printed. A null
     * result, which Gson gives for null or empty text, is replaced by a new default
     * AnswerNumericEntry, so the caller gets an object either way.
     */
    @NonNull
    public AnswerNumericEntry getAnswerAsNumericEntry(){
        AnswerNumericEntry value = null;
        try {
            Gson gson = new Gson();
            value = gson.fromJson(text, AnswerNumericEntry.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(value == null) {
            value = new AnswerNumericEntry();
        }

        return value;
    }
}
