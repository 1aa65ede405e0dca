/*
 * Models a navigation entry as a navigation_items table row, as a Gson-mapped API object and as a
 * Parcelable. getProjection builds the query columns, including two correlated subqueries from
 * getPurchasableInfoQuery that report whether the active user holds a current free or paid receipt
 * for the item. The Cursor constructor then reads a row of that shape by column name.
 * getContentValues is the reverse mapping and feeds createInsertDatabaseOperations, while
 * createDeleteDatabaseOperations targets the row by id. extraBundle, extraSource, the two asset
 * counts and assets are in-memory state that getContentValues does not write.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

@Api(path = "navigation_items")
public class NavigationItemAsset extends BaseAsset {
    /**
     * Rebuilds instances through the Parcel constructor, so that constructor and writeToParcel
     * must keep the same field order.
     */
    public static final Parcelable.Creator<NavigationItemAsset> CREATOR = new Parcelable.Creator<NavigationItemAsset>() {
        @Override
        public NavigationItemAsset createFromParcel(Parcel source) {
            return new NavigationItemAsset(source);
        }

        @Override
        public NavigationItemAsset[] newArray(int size) {
            return new NavigationItemAsset[size];
        }
    };

    @Expose
    private String name;
    @Expose
    private String active_name;
    @Expose
    private int navigation_icon_id;
    @Expose
    private int active_navigation_icon_id;
    @Expose
    private int resource_id;
    /**
     * Kept when neither the cursor nor the two-argument constructor supplies a destination.
     */
    @Expose
    private String navigation_destination = "internal_undefined";
    @Expose
    private int navigation_group_id;
    /**
     * Stored in the sort_order column, not one named order; the Cursor constructor and
     * getContentValues both use that column name.
     */
    @Expose
    private int order;
    @Expose
    private long created_at;
    @Expose
    private long updated_at;
    @Expose
    private String theme_color_key;

    private Bundle extraBundle = new Bundle();
    private String extraSource;
    private int purchasedAssetsCount;
    private int totalAssetsCount;
    /**
     * The copy constructor copies this list, but not its elements.
     */
    private ArrayList<? extends BaseAsset> assets = new ArrayList<>();

    public NavigationItemAsset() {

    }

    /**
     * Reads the base fields first, then exactly what writeToParcel writes, in the same order.
     * active_name, the icon ids, navigation_group_id, order, the timestamps and assets are not in
     * the parcel, so they keep their defaults.
     */
    public NavigationItemAsset(Parcel in) {
        super(in);

        name = in.readString();
        resource_id = in.readInt();
        navigation_destination = in.readString();
        theme_color_key = in.readString();
        extraSource = in.readString();
        purchasedAssetsCount = in.readInt();
        totalAssetsCount = in.readInt();
        // Passes this class's loader so that Parcelable values inside the bundle can be resolved.
        extraBundle = in.readBundle(getClass().getClassLoader());
    }

    /**
     * Each column is optional: getColumnIndex returns -1 for a missing one, and the field keeps
     * its default. A partial projection therefore still builds an object.
     */
    public NavigationItemAsset(Cursor cursor) {
        super(cursor);

        // Now get values from cursor.
        int index;

        index = cursor.getColumnIndex("name");
        if (index != -1) {
            name = cursor.getString(index);
        }

        index = cursor.getColumnIndex("active_name");
        if (index != -1) {
            active_name = cursor.getString(index);
        }

        index = cursor.getColumnIndex("navigation_icon_id");
        if (index != -1) {
            navigation_icon_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("active_navigation_icon_id");
        if (index != -1) {
            active_navigation_icon_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("resource_id");
        if (index != -1) {
            resource_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("navigation_destination");
        if (index != -1) {
            navigation_destination = cursor.getString(index);
        }

        index = cursor.getColumnIndex("navigation_group_id");
        if (index != -1) {
            navigation_group_id = cursor.getInt(index);
        }

        // The sort_order column feeds the order field, the inverse of getContentValues.
        index = cursor.getColumnIndex("sort_order");
        if (index != -1) {
            order = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("created_at");
        if (index != -1) {
            created_at = cursor.getLong(index);
        }

        index = cursor.getColumnIndex("updated_at");
        if (index != -1) {
            updated_at = cursor.getLong(index);
        }

        index = cursor.getColumnIndex("theme_color_key");
        if (index != -1) {
            theme_color_key = cursor.getString(index);
        }
    }

    /**
     * Builds a minimal item in which type replaces the internal_undefined default; every other
     * field keeps its default.
     */
    public NavigationItemAsset(int resourceId, String type) {
        this();

        this.resource_id = resourceId;
        this.navigation_destination = type;
    }

    /**
     * Copies the persisted and in-memory fields plus the inherited id and purchase flags.
     * extraBundle and assets get new containers, so adding or removing entries on the copy leaves
     * the original alone, but the objects inside are shared.
     */
    public NavigationItemAsset(@NonNull Context context, @NonNull NavigationItemAsset original) {
        this();

        id = original.id;
        name = original.name;
        active_name = original.active_name;
        navigation_icon_id = original.navigation_icon_id;
        active_navigation_icon_id = original.active_navigation_icon_id;
        resource_id = original.resource_id;
        navigation_destination = original.navigation_destination;
        navigation_group_id = original.navigation_group_id;
        order = original.order;
        created_at = original.created_at;
        updated_at = original.updated_at;
        theme_color_key = original.theme_color_key;
        extraBundle = new Bundle(original.extraBundle);
        extraSource = original.extraSource;
        purchasedAssetsCount = original.purchasedAssetsCount;
        totalAssetsCount = original.totalAssetsCount;
        assets = new ArrayList<>(original.assets);
        purchase_order_free = original.purchase_order_free;
        purchase_order_premium_purchased = original.purchase_order_premium_purchased;
    }

    /**
     * Captures the current time and the active user once, so both purchase subqueries judge
     * receipts against the same instant. A cached array keeps judging against the moment it was
     * built.
     */
    public static String[] getProjection(@NonNull Context context) {
        String userId = String.valueOf(UserHelper.getActiveUser(context));
        String time = String.valueOf(System.currentTimeMillis());
        return new String[]{
                "navigation_items.id",
                "navigation_items.name",
                "navigation_items.active_name",
                "navigation_items.navigation_icon_id",
                "navigation_items.active_navigation_icon_id",
                "navigation_items.resource_id",
                "navigation_items.navigation_destination",
                "navigation_items.navigation_group_id",
                "navigation_items.sort_order",
                "navigation_items.created_at",
                "navigation_items.updated_at",
                "navigation_items.theme_color_key",
                getPurchasableInfoQuery(time, userId, true),
                getPurchasableInfoQuery(time, userId, false)};
    }

    /**
     * Returns one projection column: an EXISTS subquery that yields 1 or 0, aliased
     * purchase_order_free or purchase_order_premium_purchased. It yields 1 when the user has a
     * receipt that is active at time and linked to this item through
     * purchase_orders_navigation_items, for an order whose is_free matches isFreeOrder. It refers
     * to navigation_items.id from the outer query, so it only works inside a query on
     * navigation_items.
     */
    public static String getPurchasableInfoQuery(@NonNull String time, @NonNull String userId, boolean isFreeOrder) {
        // A receipt counts when starts_at <= time and expires_at is either 0 or later than time.
        // For example, with time 1000, a receipt starting at 900 with expires_at 0 or 1500 counts,
        // while one with expires_at 1000 does not.
        return "(" + "SELECT EXISTS ("
                + "SELECT 1 FROM purchase_receipts"
                + " LEFT OUTER JOIN purchase_orders ON purchase_receipts.purchase_order_id=purchase_orders.id"
                + " LEFT OUTER JOIN purchase_orders_navigation_items ON purchase_receipts.purchase_order_id=purchase_orders_navigation_items.purchase_order_id"
                + " WHERE (purchase_orders_navigation_items.navigation_item_id=navigation_items.id)"
                + " AND (purchase_receipts.starts_at<=" + time + " AND " + "(purchase_receipts.expires_at=0 OR purchase_receipts.expires_at>" + time + ")" + ")"
                + " AND (purchase_receipts.user_id=" + userId + ")"
                + " AND (purchase_orders.is_free=" + (isFreeOrder ? "1" : "0") + ")"
                + ")) " + (isFreeOrder ? "purchase_order_free" : "purchase_order_premium_purchased");
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Deletes by the id column, so an id with no matching row deletes nothing; the URI first
        // passes through setUriAsCalledFromSyncAdapter.
        operations.add(ContentProviderOperation
                .newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());

        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // A single insert carrying every column from getContentValues, sent to the URI marked the
        // same way as for delete.
        operations.add(ContentProviderOperation
                .newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());

        return operations;
    }

    @Override
    public int describeContents() {
        // Returns no content flags.
        return 0;
    }

    /**
     * Compares the inherited state, resource_id, the two counts, the destination, and extraBundle
     * through Utils.bundleEquals. name, the icon ids, order, the timestamps, extraSource and
     * assets do not affect the result.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of any subclass never equals a
        // plain NavigationItemAsset.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        NavigationItemAsset mediaAsset = (NavigationItemAsset) obj;
        return super.equals(obj)
                && resource_id == mediaAsset.resource_id
                && purchasedAssetsCount == mediaAsset.purchasedAssetsCount
                && totalAssetsCount == mediaAsset.totalAssetsCount
                && Objects.equals(navigation_destination, mediaAsset.navigation_destination)
                && Utils.bundleEquals(extraBundle, mediaAsset.extraBundle);
    }

    public String getActiveName() {
        return active_name;
    }

    public int getActiveNavigationIconId() {
        return active_navigation_icon_id;
    }

    public ArrayList<? extends BaseAsset> getAssets() {
        return assets;
    }

    /**
     * Adds this class's columns to the base values, using the same names the Cursor constructor
     * reads, with order going to sort_order. The purchase aliases from getProjection are not
     * written, because they are computed per query.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("name", name);
        values.put("active_name", active_name);
        values.put("navigation_icon_id", navigation_icon_id);
        values.put("active_navigation_icon_id", active_navigation_icon_id);
        values.put("resource_id", resource_id);
        values.put("navigation_destination", navigation_destination);
        values.put("navigation_group_id", navigation_group_id);
        values.put("sort_order", order);
        values.put("updated_at", updated_at);
        values.put("created_at", created_at);
        values.put("theme_color_key", theme_color_key);
        return values;
    }

    public long getCreatedAt() {
        return created_at;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.NavigationItems.CONTENT_URI;
    }

    /**
     * Returns the live bundle, so a caller that changes it also changes this item and its equals
     * result.
     */
    public Bundle getExtraBundle() {
        return extraBundle;
    }

    public String getExtraSource() {
        return extraSource;
    }

    public String getName() {
        return name;
    }

    public String getNavigationDestination() {
        return navigation_destination;
    }

    public int getNavigationGroupId() {
        return navigation_group_id;
    }

    public int getNavigationIconId() {
        return navigation_icon_id;
    }

    public int getOrder() {
        return order;
    }

    public int getPurchasedAssetsCount() {
        return purchasedAssetsCount;
    }

    public int getResourceId() {
        return resource_id;
    }

    public String getThemeColorKey() {
        return theme_color_key;
    }

    public int getTotalAssetsCount() {
        return totalAssetsCount;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, resource_id, navigation_destination, extraBundle, extraSource, assets);
    }

    public void setActiveName(String activeName) {
        active_name = activeName;
    }

    public void setActiveNavigationIconId(int activeIconId) {
        active_navigation_icon_id = activeIconId;
    }

    public void setAssetCounts(int purchased, int total) {
        purchasedAssetsCount = purchased;
        totalAssetsCount = total;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to that list show through
     * getAssets.
     */
    public void setAssets(ArrayList<? extends BaseAsset> newAssets) {
        assets = newAssets;
    }

    public void setCreatedAt(long createdAt) {
        created_at = createdAt;
    }

    public void setExtraSource(String extraSource) {
        this.extraSource = extraSource;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNavigationDestination(String destination) {
        navigation_destination = destination;
    }

    public void setNavigationGroupId(int navigationGroupId) {
        navigation_group_id = navigationGroupId;
    }

    public void setNavigationIconId(int navigationIconId) {
        navigation_icon_id = navigationIconId;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPurchasedAssetsCount(int purchasedAssetsCount) {
        this.purchasedAssetsCount = purchasedAssetsCount;
    }

    public void setResourceId(int resourceId) {
        resource_id = resourceId;
    }

    public void setThemeColorKey(String themeColorKey) {
        theme_color_key = themeColorKey;
    }

    public void setTotalAssetsCount(int totalAssetsCount) {
        this.totalAssetsCount = totalAssetsCount;
    }

    public void setUpdatedAt(long updatedAt) {
        updated_at = updatedAt;
    }

    /**
     * Writes the base state first, then the fields in the order the Parcel constructor reads them.
     * Changing one side means changing the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(name);
        dest.writeInt(resource_id);
        dest.writeString(navigation_destination);
        dest.writeString(theme_color_key);
        dest.writeString(extraSource);
        dest.writeInt(purchasedAssetsCount);
        dest.writeInt(totalAssetsCount);
        dest.writeBundle(extraBundle);
    }
}
