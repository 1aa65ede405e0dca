/*
 * Represents one checklist item row and moves it between a database cursor, a Parcel,
 * ContentValues and content provider operations, with BaseAsset supplying the id and other shared
 * fields. Queries built from getProjection join navigation item columns under aliases, and the
 * cursor constructor reads those into the nested NavigationItemAsset alongside the item's own
 * columns. getContentValues feeds createInsertDatabaseOperations, while
 * createDeleteDatabaseOperations targets the row by id; both use the checklist items URI passed
 * through setUriAsCalledFromSyncAdapter. equals and hashCode cover the same fields, the nested
 * navigation item included.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.UserHelper;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

public class ChecklistItemAsset extends BaseAsset {

    //region Members
    @Expose
    private String action;
    @Expose
    private int checklist_id;
    @Expose
    private long created_at;
    @Expose
    private String display_name;
    @Expose
    private int navigation_item_id;
    /**
     * Created up front so the cursor constructor can call its setters directly. It is filled only
     * from joined navigation_items columns and is neither written to the database nor to the
     * parcel.
     */
    private NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
    @Expose
    private int sort_order;
    @Expose
    private long updated_at;
    @Expose
    private int value;
    //endregion

    //region Constructor
    public ChecklistItemAsset() {}
    /**
     * Reads both the item's own columns and the aliased navigation item columns, each one
     * optional, with a missing column leaving its default. A cursor from getProjection selects no
     * checklist_id, value, navigation_item_id, sort_order or timestamps, so those come out as
     * zero.
     */
    public ChecklistItemAsset(Cursor cursor) {
        super(cursor);

        // Checklist ID.
        final int checklist_id_column = cursor.getColumnIndex("checklist_id");
        if (checklist_id_column != -1) {
            checklist_id = cursor.getInt(checklist_id_column);
        }

        final int display_name_column = cursor.getColumnIndex("display_name");
        if (display_name_column != -1) {
            display_name = cursor.getString(display_name_column);
        }

        final int action_column = cursor.getColumnIndex("action");
        if (action_column != -1) {
            action = cursor.getString(action_column);
        }

        final int value_column = cursor.getColumnIndex("value");
        if (value_column != -1) {
            value = cursor.getInt(value_column);
        }

        final int navigation_item_id_column = cursor.getColumnIndex("navigation_item_id");
        if (navigation_item_id_column != -1) {
            navigation_item_id = cursor.getInt(navigation_item_id_column);
        }

        final int sort_order_column = cursor.getColumnIndex("sort_order");
        if (sort_order_column != -1) {
            sort_order = cursor.getInt(sort_order_column);
        }

        final int created_at_column = cursor.getColumnIndex("created_at");
        if (created_at_column != -1) {
            created_at = cursor.getLong(created_at_column);
        }

        final int updated_at_column = cursor.getColumnIndex("updated_at");
        if (updated_at_column != -1) {
            updated_at = cursor.getLong(updated_at_column);
        }

        // These aliased names come from getProjection and refer to the joined table. They are
        // distinct from navigation_item_id above, which is the item's own foreign key column.
        final int nav_item_id_column = cursor.getColumnIndex("navigation_items_id");
        if (nav_item_id_column != -1) {
            navigationItemAsset.setId(cursor.getInt(nav_item_id_column));
        }

        final int nav_item_resource_id = cursor.getColumnIndex("navigation_items_resource_id");
        if (nav_item_resource_id != -1) {
            navigationItemAsset.setResourceId(cursor.getInt(nav_item_resource_id));
        }

        final int nav_item_destination = cursor.getColumnIndex("navigation_items_navigation_destination");
        if (nav_item_destination != -1) {
            navigationItemAsset.setNavigationDestination(cursor.getString(nav_item_destination));
        }

        // The purchase flags arrive as integers, and only exactly 1 counts as true.
        final int purchase_order_free = cursor.getColumnIndex("purchase_order_free");
        if (purchase_order_free != -1) {
            navigationItemAsset.setPurchaseOrderFree(cursor.getInt(purchase_order_free) == 1);
        }

        final int purchase_order_premium_purchased = cursor.getColumnIndex("purchase_order_premium_purchased");
        if (purchase_order_premium_purchased != -1) {
            navigationItemAsset.setPurchaseOrderPremiumPurchased(cursor.getInt(purchase_order_premium_purchased) == 1);
        }
    }
    /**
     * Reads the eight item fields in the exact order writeToParcel writes them after the base
     * fields. The nested navigation item is not in the parcel, so a restored copy holds a fresh
     * default NavigationItemAsset.
     */
    public ChecklistItemAsset(Parcel parcel) {
        super(parcel);

        checklist_id = parcel.readInt();
        display_name = parcel.readString();
        action = parcel.readString();
        value = parcel.readInt();
        navigation_item_id = parcel.readInt();
        sort_order = parcel.readInt();
        created_at = parcel.readLong();
        updated_at = parcel.readLong();
    }
    //endregion

    //region Overridden Methods
    public static final Parcelable.Creator<ChecklistItemAsset> CREATOR = new Parcelable.Creator<ChecklistItemAsset>() {
        @Override
        public ChecklistItemAsset createFromParcel(Parcel parcel) {
            return new ChecklistItemAsset(parcel);
        }

        @Override
        public ChecklistItemAsset[] newArray(int size) {
            return new ChecklistItemAsset[size];
        }
    };

    /**
     * Create operations.
     *
     * @return Array list of operations.
     */
    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        // Builds a one-element list holding a delete for the row whose id column equals this
        // object's id, on the URI returned by setUriAsCalledFromSyncAdapter for this table.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation operation;

        // Delete operation.
        operation = ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[] { String.valueOf(id) })
                .build();
        operations.add(operation);

        return operations;
    }

    /**
     * Create operations.
     *
     * @return Array list of operations.
     */
    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        // Builds a single insert whose values come from getContentValues, so only the columns
        // listed there are written.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation operation;

        // Insert operation.
        operation = ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build();
        operations.add(operation);

        return operations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means an instance never equals a subclass
        // instance, which keeps equality symmetric. The base comparison runs before the field
        // checks.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ChecklistItemAsset that = (ChecklistItemAsset) o;
        return checklist_id == that.checklist_id &&
                value == that.value &&
                navigation_item_id == that.navigation_item_id &&
                sort_order == that.sort_order &&
                created_at == that.created_at &&
                updated_at == that.updated_at &&
                Objects.equals(display_name, that.display_name) &&
                Objects.equals(action, that.action) &&
                Objects.equals(navigationItemAsset, that.navigationItemAsset);
    }

    /**
     * Get the content values to insert into the database.
     *
     * @return The content values to insert into the database.
     */
    @Override
    public ContentValues getContentValues() {
        // Adds the eight item columns on top of the base values. The nested navigation item and
        // its purchase flags are not stored by this method.
        ContentValues values = super.getContentValues();

        values.put("checklist_id", checklist_id);
        values.put("display_name", display_name);
        values.put("action", action);
        values.put("value", value);
        values.put("navigation_item_id", navigation_item_id);
        values.put("sort_order", sort_order);
        values.put("created_at", created_at);
        values.put("updated_at", updated_at);

        return values;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.ChecklistItems.CONTENT_URI;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects share a hash. Changing
        // either method without the other breaks HashMap and HashSet lookups.
        return Objects.hash(super.hashCode(), checklist_id, display_name, action, value,
                navigation_item_id, sort_order, created_at, updated_at, navigationItemAsset);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the base fields first, then the item fields in the order the Parcel constructor
        // reads them. The two strings may be null, which writeString accepts.
        super.writeToParcel(parcel, flags);

        parcel.writeInt(checklist_id);
        parcel.writeString(display_name);
        parcel.writeString(action);
        parcel.writeInt(value);
        parcel.writeInt(navigation_item_id);
        parcel.writeInt(sort_order);
        parcel.writeLong(created_at);
        parcel.writeLong(updated_at);
    }
    //endregion

    //region Getters
    public String getAction() {
        return action;
    }
    public int getChecklistId() {
        return checklist_id;
    }
    public long getCreatedAt() {
        return created_at;
    }
    public String getDisplayName() {
        return display_name;
    }
    public NavigationItemAsset getNavigationItemAsset() {
        return navigationItemAsset;
    }
    public int getNavigationItemId() {
        return navigation_item_id;
    }
    public int getSortOrder() {
        return sort_order;
    }
    public long getUpdatedAt() {
        return updated_at;
    }
    public int getValue() {
        return value;
    }
    //endregion

    //region Setters
    public void setAction(String action) {
        this.action = action;
    }
    public void setChecklistId(int checklist_id) {
        this.checklist_id = checklist_id;
    }
    public void setCreatedAt(long created_at) {
        this.created_at = created_at;
    }
    public void setDisplayName(String display_name) {
        this.display_name = display_name;
    }
    public void setNavigationItemAsset(NavigationItemAsset navigationItemAsset) {
        this.navigationItemAsset = navigationItemAsset;
    }
    public void setNavigationItemId(int navigation_item_id) {
        this.navigation_item_id = navigation_item_id;
    }
    public void setSortOrder(int sort_order) {
        this.sort_order = sort_order;
    }
    public void setUpdatedAt(long updated_at) {
        this.updated_at = updated_at;
    }
    public void setValue(int value) {
        this.value = value;
    }
    //endregion

    //region Statics
    /**
     * Get the projection for queries.
     *
     * @param context The context.
     *
     * @return The projection for queries.
     */
    public static String[] getProjection(@NonNull Context context) {
        // Other variables.
        final String current_user_id = String.valueOf(UserHelper.getActiveUser(context));
        // Both the user ID and the time are captured when this runs, so the purchasable-info
        // columns reflect the moment the projection is built. Reusing an older array reuses its
        // time.
        final String current_time = String.valueOf(System.currentTimeMillis());

        // Positions 6 and 7 both come from NavigationItemAsset.getPurchasableInfoQuery, differing
        // only in the boolean argument.
        return new String[]{
                "checklist_items.id", // 0
                "checklist_items.display_name", // 1
                "checklist_items.action", // 2
                "navigation_items.id AS navigation_items_id", // 3
                "navigation_items.resource_id AS navigation_items_resource_id", // 4
                "navigation_items.navigation_destination AS navigation_items_navigation_destination", // 5
                NavigationItemAsset.getPurchasableInfoQuery(current_time, current_user_id, true), // 6
                NavigationItemAsset.getPurchasableInfoQuery(current_time, current_user_id, false) // 7
        };
    }
    //endregion
}
