/*
 * Adds a list of child associations to an AssetAssociation. The association itself is read like
 * any other from a cursor or Parcel, and the children are filled afterwards through
 * setGroupingAssetAssociations.
 */
package com.qualadex.android.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Asset association whose B side is a grouping; its children are the associations of that
 * grouping, shown one after the other.
 */
public class GroupingAssetAssociation extends AssetAssociation {

    /**
     * Starts empty, so a new or rebuilt association reports no children rather than null.
     */
    private ArrayList<AssetAssociation> groupingAssetAssociations = new ArrayList<>();

    public GroupingAssetAssociation() { }

    public GroupingAssetAssociation(@NonNull Cursor cursor) {
        super(cursor);
    }

    /**
     * Only the association part is parcelled; the children come back empty.
     */
    public GroupingAssetAssociation(@NonNull Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<GroupingAssetAssociation> CREATOR = new Parcelable.Creator<GroupingAssetAssociation>() {
        @Override
        public GroupingAssetAssociation createFromParcel(Parcel in) {
            return new GroupingAssetAssociation(in);
        }

        @Override
        public GroupingAssetAssociation[] newArray(int size) {
            return new GroupingAssetAssociation[size];
        }
    };

    @NonNull
    public ArrayList<AssetAssociation> getGroupingAssetAssociations() {
        return groupingAssetAssociations;
    }

    public void setGroupingAssetAssociations(@NonNull ArrayList<AssetAssociation> groupingAssetAssociations) {
        // Keeps the passed list itself rather than a copy, so later changes to that list show up
        // here.
        this.groupingAssetAssociations = groupingAssetAssociations;
    }
}
