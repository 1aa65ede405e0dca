/*
 * Maps an app dashboard between database cursor rows, ContentValues and content-provider batches
 * for local storage, and a Parcel. Reading starts at getProjection, whose column list includes two
 * EXISTS subqueries that check, for the active user and the current time, whether a free or a
 * premium purchase receipt covers the dashboard. The cursor constructor and BaseAsset's cursor
 * constructor then pick up those columns by name. Writing goes through
 * createInsertDatabaseOperations, which stores the dashboard row and then one link row per nested
 * widget, each keyed by the dashboard id.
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
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

@Api(path = "app_dashboards", deltas = false)
public class AppDashboardAsset extends BaseAsset {
    public static final String KEY_DASHBOARD_NAME = "key_dashboard_name";

    @Expose
    private String name;
    @Expose
    private String platform;
    @Expose
    private String user_classification;
    @Expose
    private boolean hidden_show_on_purchase;
    /**
     * Widget links arrive only through this exposed field or the setter. The cursor and Parcel
     * constructors leave it null, and the insert path treats null as having no widget rows.
     */
    @Expose
    private ArrayList<AppDashboardDashboardWidget> app_dashboards_dashboard_widgets;

    public AppDashboardAsset() { }

    /**
     * Each column is read only if the cursor has it, so a narrower projection leaves the missing
     * fields at their defaults of null or false. The flag column holds an integer, and only the
     * value 1 counts as true.
     */
    public AppDashboardAsset(@NonNull Cursor cursor) {
        super(cursor);

        int columnIndex = cursor.getColumnIndex("name");
        if (columnIndex != -1) {
            name = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("platform");
        if (columnIndex != -1) {
            platform = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("user_classification");
        if (columnIndex != -1) {
            user_classification = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("hidden_show_on_purchase");
        if (columnIndex != -1) {
            hidden_show_on_purchase = (cursor.getInt(columnIndex) == 1);
        }
    }

    /**
     * Used by CREATOR. It reads back only what BaseAsset's part of writeToParcel wrote, so the two
     * must change together.
     */
    private AppDashboardAsset(Parcel in) {
        super(in);
    }

    /**
     * The active user id and the current time in epoch milliseconds are captured once here, so
     * both purchase subqueries test the same moment. The subqueries refer to app_dashboards.id, so
     * the outer query must select from the app_dashboards table.
     */
    @NonNull
    public static String[] getProjection(@NonNull Context context) {
        String user = String.valueOf(UserHelper.getActiveUser(context));
        String now = String.valueOf(System.currentTimeMillis());
        return new String[] {
                "app_dashboards.id",
                "app_dashboards.name",
                "app_dashboards.platform",
                "app_dashboards.user_classification",
                "app_dashboards.hidden_show_on_purchase",
                getPurchasableInfoQuery(now, user, true),
                getPurchasableInfoQuery(now, user, false)
        };
    }

    /**
     * Returns a correlated subquery column that yields 1 when at least one matching receipt exists
     * and 0 otherwise. A receipt matches when it is linked to this dashboard's purchase orders,
     * belongs to the user, has started, has not expired, and its order's is_free equals isFree.
     * The column is aliased purchase_order_free or purchase_order_premium_purchased, the names
     * BaseAsset's cursor constructor reads. Example: with timeNow 5000, a receipt starting at 4000
     * with expires_at 0 counts, because 0 means no expiry. One expiring at exactly 5000 does not,
     * since the test is strictly greater.
     */
    @NonNull
    private static String getPurchasableInfoQuery(@NonNull String timeNow, @NonNull String user, boolean isFree) {
        // Receipts reach the dashboard through purchase_orders_app_dashboards on the shared
        // purchase_order_id, and reach purchase_orders for the is_free flag. These are outer
        // joins, so a receipt with no matching order row has a NULL is_free and fails the final
        // test.
        return "(SELECT EXISTS "
                + "(SELECT 1 "
                + "FROM purchase_receipts "

                + "LEFT OUTER JOIN purchase_orders ON "
                + "purchase_receipts.purchase_order_id=purchase_orders.id "

                + "LEFT OUTER JOIN purchase_orders_app_dashboards ON "
                + "purchase_receipts.purchase_order_id=purchase_orders_app_dashboards.purchase_order_id "

                + "WHERE ("
                        // Associated with app dashboard
                        + "purchase_orders_app_dashboards.app_dashboard_id=app_dashboards.id)"
                        + " AND "
                        // Started time
                        + "(purchase_receipts.starts_at<=" + timeNow + " "
                        + "AND "
                        // Not expired
                        + "(purchase_receipts.expires_at=0 OR purchase_receipts.expires_at>" + timeNow + ")"
                        + ") AND "
                        // Associated with user
                        + "(purchase_receipts.user_id=" + user + ") AND "
                        // Is free option
                        + "(purchase_orders.is_free=" + (isFree ? "1" : "0") + ")))"
                + " "
                + (isFree ? AppDashboardAsset.PURCHASE_ORDER_FREE : AppDashboardAsset.PURCHASE_ORDER_PREMIUM_PURCHASED);
    }

    /**
     * Extends BaseAsset's values, which hold id, with the dashboard columns. The boolean goes in
     * as a Boolean, which SQLite stores as 1 or 0, matching the "== 1" read in the cursor
     * constructor. Widgets are not included; createInsertDatabaseOperations writes them as
     * separate rows.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();

        contentValues.put("name", name);
        contentValues.put("platform", platform);
        contentValues.put("user_classification", user_classification);
        contentValues.put("hidden_show_on_purchase", hidden_show_on_purchase);

        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.AppDashboards.CONTENT_URI;
    }

    /**
     * Returns a batch whose first operation inserts the dashboard row and whose following
     * operations insert one link row per widget, in list order. Every URI is first passed through
     * setUriAsCalledFromSyncAdapter.
     */
    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Create the parent operation to insert the app dashboard
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues()).build());

        // A null or empty widget list yields a batch holding only the parent insert.
        if (app_dashboards_dashboard_widgets != null) {
            for (AppDashboardDashboardWidget dashboardWidget : app_dashboards_dashboard_widgets) {
                // Widgets flagged deleted get no row.
                if (!dashboardWidget.isDeleted()) {
                    // Every link row carries getId(), so the dashboard id must be set before this
                    // batch is built.
                    operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.AppDashboardsDashboardWidgets.CONTENT_URI))
                            .withValues(dashboardWidget.getContentValues(getId()))
                            .build());
                }
            }
        }

        return operations;
    }

    /**
     * Removes only the dashboard row matching this id. The single-element batch mirrors the parent
     * operation of the insert batch and holds no operations for widget link rows.
     */
    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        // Delete the parent.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{ String.valueOf(getId()) }).build());
        return operations;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getUserClassification() {
        return user_classification;
    }

    public void setUserClassification(String user_classification) {
        this.user_classification = user_classification;
    }

    public boolean getHiddenShowOnPurchase() {
        return hidden_show_on_purchase;
    }

    public void setHiddenShowOnPurchase(boolean hidden_show_on_purchase) {
        this.hidden_show_on_purchase = hidden_show_on_purchase;
    }

    public ArrayList<AppDashboardDashboardWidget> getAppDashboardsDashboardWidgets() {
        return app_dashboards_dashboard_widgets;
    }

    public void setAppDashboardDashboardWidgets(@NonNull ArrayList<AppDashboardDashboardWidget> app_dashboards_dashboard_widgets) {
        this.app_dashboards_dashboard_widgets = app_dashboards_dashboard_widgets;
    }

    /**
     * Requires the exact same runtime class and equal BaseAsset fields before comparing the
     * dashboard fields. hashCode below folds in the same fields, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AppDashboardAsset that = (AppDashboardAsset) o;
        return hidden_show_on_purchase == that.hidden_show_on_purchase &&
                Objects.equals(name, that.name) &&
                Objects.equals(platform, that.platform) &&
                Objects.equals(user_classification, that.user_classification) &&
                Objects.equals(app_dashboards_dashboard_widgets, that.app_dashboards_dashboard_widgets);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, platform, user_classification, hidden_show_on_purchase, app_dashboards_dashboard_widgets);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Writes only BaseAsset's fields, which is exactly what the private Parcel constructor reads
     * back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<AppDashboardAsset> CREATOR = new Parcelable.Creator<AppDashboardAsset>() {
        @NonNull
        @Override
        public AppDashboardAsset createFromParcel(Parcel source) {
            return new AppDashboardAsset(source);
        }

        @NonNull
        @Override
        public AppDashboardAsset[] newArray(int size) {
            return new AppDashboardAsset[size];
        }
    };

    /**
     * One widget link as received in JSON. It holds no parent id, so getContentValues takes the
     * dashboard id from the enclosing asset.
     */
    public static class AppDashboardDashboardWidget {
        @Expose
        private int dashboard_widget_id;
        /**
         * Checked by createInsertDatabaseOperations to skip the link. It is not among the columns
         * getContentValues writes.
         */
        @Expose
        private boolean deleted;
        /**
         * The JSON field order is stored in the sort_order column and exposed through getSortOrder
         * and setSortOrder.
         */
        @Expose
        private int order;
        @Expose
        private boolean hidden;

        public AppDashboardDashboardWidget() { }

        public int getDashboardWidgetId() {
            return dashboard_widget_id;
        }

        public void setDashboardWidgetId(int dashboard_widget_id) {
            this.dashboard_widget_id = dashboard_widget_id;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        public int getSortOrder() {
            return order;
        }

        public void setSortOrder(int order) {
            this.order = order;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        /**
         * Builds one row of the link table. Example: with app_dashboard_id 7 and widget 12 at
         * order 3, the row holds app_dashboard_id 7, dashboard_widget_id 12, sort_order 3 and the
         * hidden flag.
         */
        @NonNull
        public ContentValues getContentValues(int app_dashboard_id) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("app_dashboard_id", app_dashboard_id);
            contentValues.put("dashboard_widget_id", dashboard_widget_id);
            contentValues.put("sort_order", order);
            contentValues.put("hidden", hidden);

            return contentValues;
        }
    }
}
