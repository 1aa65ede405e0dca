/*
 * Represents one difficulty level, a number paired with a text label. It converts that level
 * between a Cursor row, ContentValues, ContentProviderOperation batches and a Parcel. DeckAsset's
 * projections fetch a label from the difficulty_levels table by matching difficulty_level against
 * a deck's lower bound. In each conversion the base class handles its own part first, and then the
 * level and label are added.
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
 * DifficultyLevel Object
 */
@Api(path = "difficulty_levels")
public class DifficultyLevelAsset extends BaseAsset {

  @Expose
  private int difficulty_level;
  @Expose
  private String label;

  public static final Parcelable.Creator<DifficultyLevelAsset> CREATOR
      = new Parcelable.Creator<DifficultyLevelAsset>() {
    @Override
    public DifficultyLevelAsset createFromParcel(Parcel in) {
      return new DifficultyLevelAsset(in);
    }

    @Override
    public DifficultyLevelAsset[] newArray(int size) {
      return new DifficultyLevelAsset[size];
    }
  };

  public DifficultyLevelAsset() {
  }

  /**
   * The base class reads its columns first. A column missing from the cursor leaves its field at 0
   * or null.
   */
  public DifficultyLevelAsset(Cursor cursor) {
    super(cursor);

    int columnIndex;
    columnIndex = cursor.getColumnIndex("difficulty_level");
    if (columnIndex != -1) {
      difficulty_level = cursor.getInt(columnIndex);
    }
    columnIndex = cursor.getColumnIndex("label");
    if (columnIndex != -1) {
      label = cursor.getString(columnIndex);
    }
  }

  /**
   * Reads the base part, then the level, then the label, which is the order writeToParcel uses.
   */
  public DifficultyLevelAsset(Parcel in) {
    super(in);

    difficulty_level = in.readInt();
    label = in.readString();
  }

  @Override
  public Uri getDatabaseUri() {
    return DatabaseContract.DifficultyLevels.CONTENT_URI;
  }

  /**
   * Delete difficulty levels from the database.
   */
  @Override
  public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
    // Removes only the row whose id matches. The selection uses the inherited id, not
    // difficulty_level.
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

    operations.add(ContentProviderOperation.newDelete(
        DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
        .withSelection("id=?", new String[]{String.valueOf(id)})
        .build());

    return operations;
  }

  /**
   * Insert difficulty levels from the Sync
   */
  @Override
  public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
    // A single insert built from getContentValues. Unlike a deck, a difficulty level has no linked
    // rows to rewrite.
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

    operations.add(ContentProviderOperation.newInsert(
        DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
        .withValues(getContentValues()).build());

    return operations;
  }

  /**
   * Get the column to values mapping for the database column names
   */
  @Override
  public ContentValues getContentValues() {
    // Adds the level and label to the base class's columns. Both values are stored, unlike the
    // computed fields in DeckAsset.
    ContentValues values = super.getContentValues();
    values.put("difficulty_level", difficulty_level);
    values.put("label", label);
    return values;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);

    dest.writeInt(difficulty_level);
    dest.writeString(label);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    if (!super.equals(obj)) return false;
    // Two levels are equal only when the base parts, the numeric levels and the labels all match.
    // A null label equals only another null label.
    DifficultyLevelAsset that = (DifficultyLevelAsset) obj;
    return difficulty_level == that.difficulty_level &&
        Objects.equals(label, that.label);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal levels share a hash.
    return Objects.hash(super.hashCode(), difficulty_level, label);
  }

  public int getDifficultyLevel() {
    return difficulty_level;
  }

  public void setDifficultyLevel(int difficulty_level) {
    this.difficulty_level = difficulty_level;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  @NonNull
  @Override
  public String toString() {
    // Includes the id alongside the level and label, so rows with the same level still print
    // differently.
    return "DifficultyLevelAsset{" +
        "id=" + id +
        ", difficulty_level=" + difficulty_level +
        ", label='" + label + '\'' +
        '}';
  }
}
