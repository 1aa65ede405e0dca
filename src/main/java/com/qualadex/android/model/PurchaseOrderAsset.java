/*
 * Holds one purchase order read from API JSON through Gson, from a content provider cursor, or
 * from a Parcel. It writes the order back as ContentValues and as insert or delete operations for
 * the purchase_orders table. The int id lists are stored in the table as JSON text and decoded on
 * read. The type name arrives only through a joined query column, and the receipt and store
 * product details are attached in memory after loading; none of these three reach the table. The
 * receipt and product details are also left out of the parcel, equals and hashCode.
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

import com.android.billingclient.api.ProductDetails;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Purchase order (a plan, add-on or extension that can be bought or is free). The type name comes
 * from purchase_order_types; the receipt and the store's product details are attached by the
 * loaders and the billing code.
 * Names chosen: @Api path "purchase_orders", @AssetType "PurchaseOrder", DatabaseContract.PurchaseOrders (table
 * purchase_orders: id + the columns of getContentValues; id lists as JSON text; JSON "order" → sort_order = rank),
 * derived column purchase_order_type_name.
 */
@Api(path = "purchase_orders")
@AssetType(type = "PurchaseOrder")
public class PurchaseOrderAsset extends BaseAsset {
    /**
     * Columns for reading purchase orders through the purchase_orders URIs (joined with
     * purchase_order_types).
     */
    public static final String[] PROJECTION = new String[]{
            DatabaseContractHelper.formatQueryDistinctParameter("purchase_orders.id"),
            "purchase_orders.name",
            "purchase_orders.parent_id",
            "purchase_orders.purchase_order_type_id",
            "purchase_orders.user_classification",
            "purchase_orders.google_product_id",
            "purchase_orders.is_free",
            "purchase_orders.one_time_sub",
            "purchase_orders.days_until_expiration",
            "purchase_orders.description_html",
            "purchase_orders.tagline_html",
            "purchase_orders.upgrade_image_url",
            "purchase_orders.app_dashboard_ids",
            "purchase_orders.attachment_ids",
            "purchase_orders.expired_banner_text_template",
            "purchase_orders.expired_banner_action_text",
            "purchase_orders.extend_banner_text_template",
            "purchase_orders.extend_banner_action_text",
            "purchase_orders.extend_banner_show_days",
            "purchase_orders.sort_order",
            "purchase_order_types.name AS purchase_order_type_name"
    };

    @Expose
    private String name;
    @Expose
    private int parent_id;
    @Expose
    private int purchase_order_type_id;
    @Expose
    private String user_classification;
    @Expose
    private String google_product_id;
    @Expose
    private boolean is_free;
    @Expose
    private boolean one_time_sub;
    @Expose
    private int days_until_expiration;
    @Expose
    private String description_html;
    @Expose
    private String tagline_html;
    @Expose
    private String upgrade_image_url;
    /**
     * Stored in the table as JSON text such as [3,8]; may be null when the source had no list.
     */
    @Expose
    private int[] app_dashboard_ids;
    @Expose
    private int[] attachment_ids;
    @Expose
    private String expired_banner_text_template;
    @Expose
    private String expired_banner_action_text;
    @Expose
    private String extend_banner_text_template;
    @Expose
    private String extend_banner_action_text;
    @Expose
    private int extend_banner_show_days;
    /**
     * Kept in the sort_order column, while the JSON key is order.
     */
    @Expose
    private int order;
    /**
     * Not exposed to Gson and never written to ContentValues. It is filled only from the
     * purchase_order_type_name alias of a joined query, and is then carried through the parcel.
     */
    private String purchaseOrderTypeName;
    /**
     * Attached after loading and not parceled, so a copy restored from a Parcel has no receipt.
     */
    private PurchaseReceiptAsset purchaseReceipt;
    /**
     * Like the receipt, it is not parceled and takes no part in equals or hashCode.
     */
    private ProductDetails productDetails;

    public PurchaseOrderAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public PurchaseOrderAsset(@NonNull Cursor cursor) {
        // The base class reads its own columns from the same cursor first.
        super(cursor);

        int i;
        // getColumnIndex returns -1 for a column the query did not select, so this constructor
        // serves both PROJECTION queries and narrower ones.
        if ((i = cursor.getColumnIndex("name")) != -1) {
            name = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("parent_id")) != -1) {
            parent_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("purchase_order_type_id")) != -1) {
            purchase_order_type_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("user_classification")) != -1) {
            user_classification = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("google_product_id")) != -1) {
            google_product_id = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("is_free")) != -1) {
            // Booleans are stored as integers; only exactly 1 counts as true, and any other value
            // as false.
            is_free = cursor.getInt(i) == 1;
        }
        if ((i = cursor.getColumnIndex("one_time_sub")) != -1) {
            one_time_sub = cursor.getInt(i) == 1;
        }
        if ((i = cursor.getColumnIndex("days_until_expiration")) != -1) {
            days_until_expiration = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("description_html")) != -1) {
            description_html = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("tagline_html")) != -1) {
            tagline_html = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("upgrade_image_url")) != -1) {
            upgrade_image_url = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("app_dashboard_ids")) != -1) {
            // Decodes the JSON text back into an array. A column holding the text null gives a
            // null array, which matches what getContentValues writes for a null field.
            app_dashboard_ids = new Gson().fromJson(cursor.getString(i), int[].class);
        }
        if ((i = cursor.getColumnIndex("attachment_ids")) != -1) {
            attachment_ids = new Gson().fromJson(cursor.getString(i), int[].class);
        }
        if ((i = cursor.getColumnIndex("expired_banner_text_template")) != -1) {
            expired_banner_text_template = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("expired_banner_action_text")) != -1) {
            expired_banner_action_text = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("extend_banner_text_template")) != -1) {
            extend_banner_text_template = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("extend_banner_action_text")) != -1) {
            extend_banner_action_text = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("extend_banner_show_days")) != -1) {
            extend_banner_show_days = cursor.getInt(i);
        }
        // The column name differs from the field name, so this read and the write in
        // getContentValues must change together.
        if ((i = cursor.getColumnIndex("sort_order")) != -1) {
            order = cursor.getInt(i);
        }
        // Present only when the query joins purchase_order_types, as PROJECTION does.
        if ((i = cursor.getColumnIndex("purchase_order_type_name")) != -1) {
            purchaseOrderTypeName = cursor.getString(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public PurchaseOrderAsset(@NonNull Parcel in) {
        // Base fields come first in the parcel, so super must run before any of these reads.
        super(in);
        name = in.readString();
        parent_id = in.readInt();
        purchase_order_type_id = in.readInt();
        user_classification = in.readString();
        google_product_id = in.readString();
        is_free = in.readByte() != 0;
        one_time_sub = in.readByte() != 0;
        days_until_expiration = in.readInt();
        description_html = in.readString();
        tagline_html = in.readString();
        upgrade_image_url = in.readString();
        // createIntArray returns null when a null array was written, so a null id list survives
        // the round trip.
        app_dashboard_ids = in.createIntArray();
        attachment_ids = in.createIntArray();
        expired_banner_text_template = in.readString();
        expired_banner_action_text = in.readString();
        extend_banner_text_template = in.readString();
        extend_banner_action_text = in.readString();
        extend_banner_show_days = in.readInt();
        order = in.readInt();
        purchaseOrderTypeName = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<PurchaseOrderAsset> CREATOR = new Parcelable.Creator<PurchaseOrderAsset>() {
        @Override
        public PurchaseOrderAsset createFromParcel(Parcel in) {
            return new PurchaseOrderAsset(in);
        }

        @Override
        public PurchaseOrderAsset[] newArray(int size) {
            return new PurchaseOrderAsset[size];
        }
    };

    /**
     * Also the base URI for the insert and delete operations below.
     */
    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.PurchaseOrders.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // A single insert of all table columns, sent to the sync-adapter form of the table URI.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Deletes the row whose id matches this asset's id. The id is passed as a bound argument
        // rather than joined into the selection text.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        // Starts from the base class values and adds this class's columns on top.
        ContentValues values = super.getContentValues();
        values.put("name", name);
        values.put("parent_id", parent_id);
        values.put("purchase_order_type_id", purchase_order_type_id);
        values.put("user_classification", user_classification);
        values.put("google_product_id", google_product_id);
        // ContentValues keeps the boolean, which SQLite stores as 1 or 0; this matches the
        // equals-1 test in the cursor constructor.
        values.put("is_free", is_free);
        values.put("one_time_sub", one_time_sub);
        values.put("days_until_expiration", days_until_expiration);
        values.put("description_html", description_html);
        values.put("tagline_html", tagline_html);
        values.put("upgrade_image_url", upgrade_image_url);
        // Gson writes [3,8] for an array and the text null for a null field, and the cursor
        // constructor reverses both.
        values.put("app_dashboard_ids", new Gson().toJson(app_dashboard_ids));
        values.put("attachment_ids", new Gson().toJson(attachment_ids));
        values.put("expired_banner_text_template", expired_banner_text_template);
        values.put("expired_banner_action_text", expired_banner_action_text);
        values.put("extend_banner_text_template", extend_banner_text_template);
        values.put("extend_banner_action_text", extend_banner_action_text);
        values.put("extend_banner_show_days", extend_banner_show_days);
        // The derived type name is left out because it is not a column of this table.
        values.put("sort_order", order);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Super writes first so the reading constructor can call super before its own reads. Each
        // write here has a matching read at the same position.
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeInt(parent_id);
        dest.writeInt(purchase_order_type_id);
        dest.writeString(user_classification);
        dest.writeString(google_product_id);
        dest.writeByte((byte) (is_free ? 1 : 0));
        dest.writeByte((byte) (one_time_sub ? 1 : 0));
        dest.writeInt(days_until_expiration);
        dest.writeString(description_html);
        dest.writeString(tagline_html);
        dest.writeString(upgrade_image_url);
        dest.writeIntArray(app_dashboard_ids);
        dest.writeIntArray(attachment_ids);
        dest.writeString(expired_banner_text_template);
        dest.writeString(expired_banner_action_text);
        dest.writeString(extend_banner_text_template);
        dest.writeString(extend_banner_action_text);
        dest.writeInt(extend_banner_show_days);
        dest.writeInt(order);
        // Written last and read last; the receipt and product details are not written at all.
        dest.writeString(purchaseOrderTypeName);
    }

    /**
     * Compares every stored field except the type name, receipt and product details, so two orders
     * with different attached receipts still count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        PurchaseOrderAsset that = (PurchaseOrderAsset) o;
        // The id arrays use Arrays.equals because == would only compare the array references.
        return Objects.equals(name, that.name) &&
                parent_id == that.parent_id &&
                purchase_order_type_id == that.purchase_order_type_id &&
                Objects.equals(user_classification, that.user_classification) &&
                Objects.equals(google_product_id, that.google_product_id) &&
                is_free == that.is_free &&
                one_time_sub == that.one_time_sub &&
                days_until_expiration == that.days_until_expiration &&
                Objects.equals(description_html, that.description_html) &&
                Objects.equals(tagline_html, that.tagline_html) &&
                Objects.equals(upgrade_image_url, that.upgrade_image_url) &&
                Arrays.equals(app_dashboard_ids, that.app_dashboard_ids) &&
                Arrays.equals(attachment_ids, that.attachment_ids) &&
                Objects.equals(expired_banner_text_template, that.expired_banner_text_template) &&
                Objects.equals(expired_banner_action_text, that.expired_banner_action_text) &&
                Objects.equals(extend_banner_text_template, that.extend_banner_text_template) &&
                Objects.equals(extend_banner_action_text, that.extend_banner_action_text) &&
                extend_banner_show_days == that.extend_banner_show_days &&
                order == that.order;
    }

    @Override
    public int hashCode() {
        // Hashes the arrays through Arrays.hashCode, so hashes agree with the content comparison
        // in equals.
        return Objects.hash(super.hashCode(), name, parent_id, purchase_order_type_id, user_classification, google_product_id, is_free, one_time_sub, days_until_expiration, description_html, tagline_html, upgrade_image_url, Arrays.hashCode(app_dashboard_ids), Arrays.hashCode(attachment_ids), expired_banner_text_template, expired_banner_action_text, extend_banner_text_template, extend_banner_action_text, extend_banner_show_days, order);
    }

    @Nullable
    public String getName() {
        return name;
    }

    public int getParentId() {
        return parent_id;
    }

    /**
     * Null unless the object came from a joined query or from a parcel of one.
     */
    public String getPurchaseOrderTypeName() {
        return purchaseOrderTypeName;
    }

    public String getUserClassification() {
        return user_classification;
    }

    public String getGoogleProductId() {
        return google_product_id;
    }

    public boolean isFree() {
        return is_free;
    }

    public boolean isOneTimeSub() {
        return one_time_sub;
    }

    public int getDaysUntilExpiration() {
        return days_until_expiration;
    }

    public String getDescriptionHtml() {
        return description_html;
    }

    public String getTaglineHtml() {
        return tagline_html;
    }

    public String getUpgradeImageUrl() {
        return upgrade_image_url;
    }

    /**
     * Returns the field itself, so any change the caller makes shows up in this object.
     */
    public int[] getAppDashboardIds() {
        return app_dashboard_ids;
    }

    /**
     * Returns the field itself as well, and may be null when the source had no list.
     */
    public int[] getAttachmentIds() {
        return attachment_ids;
    }

    public String getExpiredBannerTextTemplate() {
        return expired_banner_text_template;
    }

    public String getExpiredBannerActionText() {
        return expired_banner_action_text;
    }

    public String getExtendBannerTextTemplate() {
        return extend_banner_text_template;
    }

    public String getExtendBannerActionText() {
        return extend_banner_action_text;
    }

    public int getExtendBannerShowDays() {
        return extend_banner_show_days;
    }

    /**
     * @return The receipt attached by the loader; null when none is attached.
     */
    public PurchaseReceiptAsset getPurchaseReceipt() {
        return purchaseReceipt;
    }

    public void setPurchaseReceipt(PurchaseReceiptAsset purchaseReceipt) {
        this.purchaseReceipt = purchaseReceipt;
    }

    @Nullable
    public ProductDetails getProductDetails() {
        // Null until setProductDetails has been called.
        return productDetails;
    }

    public void setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }
}
