/*
 * Extends a category with per-user display data: answer and flag counts, quiz totals, a nested
 * list of subcategory infos, and UI flags such as expanded and selected. The counts are public
 * fields set by callers. From a Cursor only the subcategory flag is derived, and it is read from
 * the child_id column that CategoryAsset.getProjectionSubcategories selects. The Parcel
 * constructor and writeToParcel must handle the base data, the child list and then each field in
 * exactly the same order, or every later value shifts. toString dumps the object as JSON through
 * Gson.
 */
package com.qualadex.android.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.qualadex.android.annotation.AssetType;

import java.util.ArrayList;
import java.util.Objects;

@AssetType(type="Category")
public class CategoryInfo extends CategoryAsset {

    public final static Parcelable.Creator<CategoryInfo> CREATOR = new Parcelable.Creator<CategoryInfo>() {
        @Override
        public CategoryInfo createFromParcel(Parcel in) {
            return new CategoryInfo(in);
        }

        @Override
        public CategoryInfo[] newArray(int size) {
            return new CategoryInfo[size];
        }
    };

    /**
     * Child infos nested recursively. Each child is parceled with this same CREATOR, so a whole
     * tree travels in one Parcel.
     */
    public ArrayList<CategoryInfo> subcategoryInfos = new ArrayList<>();

    /**
     * True when the joined child row's id is non-zero. In every other case it keeps false.
     */
    public boolean hasSubCategories = false;

    // Counts =================================================================

    public int unansweredTotal = 0;
    public int unansweredPurchased = 0;
    public int incorrect = 0;
    public int correct = 0;

    // Flagged Filters ========================================================

    public int red = 0;
    public int redPurchased = 0;
    public int yellow = 0;
    public int yellowPurchased = 0;
    public int green = 0;
    public int greenPurchased = 0;
    public int saved = 0;
    public int savedPurchased = 0;

    // Active Saved Filters ===================================================

    public int savedRed = 0;
    public int savedYellow = 0;
    public int savedGreen = 0;

    public long time = 0;

    public int quizTotal = 0;
    public int quizFreeTotal = 0;
    public int longestStreak = 0;

    /**
     * UI-only state. It is never read from a Cursor and survives only through parceling.
     */
    public String label;
    public boolean expanded = false;
    public boolean selected = false;

    public CategoryInfo() {
    }

    /**
     * context is not used. Only the fields that the CategoryAsset copy constructor copies are
     * taken from source, so the counts, label, flags and subcategoryInfos start at their defaults.
     */
    public CategoryInfo(@NonNull Context context, CategoryInfo source) {
        super(source);
    }

    public CategoryInfo(@NonNull CategoryAsset categoryAsset) {
        super(categoryAsset);
    }

    /**
     * Reads in the same order writeToParcel writes: base data, child list, flag, the four answer
     * counts, the eight flag counts, the three saved counts, time, the quiz totals and streak,
     * then the UI flags and label. Adding a field means inserting it at the same position on both
     * sides.
     */
    public CategoryInfo(@NonNull Parcel in) {
        super(in);

        ArrayList<CategoryInfo> childInfoList = new ArrayList<>();
        in.readTypedList(childInfoList, CategoryInfo.CREATOR);
        subcategoryInfos.addAll(childInfoList);

        // Booleans travel as one byte, where any non-zero byte reads back as true.
        hasSubCategories = in.readByte() != 0;

        unansweredTotal = in.readInt();
        unansweredPurchased = in.readInt();
        incorrect = in.readInt();
        correct = in.readInt();

        red = in.readInt();
        redPurchased = in.readInt();
        yellow = in.readInt();
        yellowPurchased = in.readInt();
        green = in.readInt();
        greenPurchased = in.readInt();
        saved = in.readInt();
        savedPurchased = in.readInt();

        savedRed = in.readInt();
        savedYellow = in.readInt();
        savedGreen = in.readInt();

        time = in.readLong();

        quizTotal = in.readInt();
        quizFreeTotal = in.readInt();
        longestStreak = in.readInt();

        expanded = in.readByte() != 0;
        selected = in.readByte() != 0;
        label = in.readString();
    }

    /**
     * The CategoryAsset columns are read first. This constructor then adds only the subcategory
     * flag, leaving all counts at 0.
     */
    public CategoryInfo(Cursor cursor) {
        super(cursor);

        int columnIndex = cursor.getColumnIndex("child_id");
        if (columnIndex != -1) {
            hasSubCategories = cursor.getInt(columnIndex) != 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adds subcategoryInfos (compared element by element through List equality, recursing into
     * children) on top of CategoryAsset equality. The counts, time, label and UI flags do not
     * affect the result.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CategoryInfo that = (CategoryInfo) o;
        return Objects.equals(subcategoryInfos, that.subcategoryInfos) &&
                super.equals(o);
    }

    /**
     * Gson walks every field, including the nested subcategoryInfos, so the output grows with the
     * depth and size of the tree.
     */
    @NonNull
    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Base data is written first by super, so CategoryInfo's fields follow it in the Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeTypedList(subcategoryInfos);

        dest.writeByte((byte) (hasSubCategories ? 1 : 0));

        dest.writeInt(unansweredTotal);
        dest.writeInt(unansweredPurchased);
        dest.writeInt(incorrect);
        dest.writeInt(correct);

        dest.writeInt(red);
        dest.writeInt(redPurchased);
        dest.writeInt(yellow);
        dest.writeInt(yellowPurchased);
        dest.writeInt(green);
        dest.writeInt(greenPurchased);
        dest.writeInt(saved);
        dest.writeInt(savedPurchased);

        dest.writeInt(savedRed);
        dest.writeInt(savedYellow);
        dest.writeInt(savedGreen);

        dest.writeLong(time);

        dest.writeInt(quizTotal);
        dest.writeInt(quizFreeTotal);
        dest.writeInt(longestStreak);

        dest.writeByte((byte) (expanded ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeString(label);
    }

}
