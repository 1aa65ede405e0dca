/*
 * Holds one catalog page and moves it between three forms. It is parsed from JSON through its
 * @Expose fields, and stored as a catalog_pages row plus ordered recommendation link rows. It is
 * rebuilt from a cursor, usually one built with getProjectionCatalogSection, or from a Parcel. The
 * receipt expiries and the section title exist only on the read side, while marquee items live
 * only in memory and parcels. The cursor, parcel and ContentValues paths each cover a different
 * set of fields, so a new field has to be added to every path it should travel through.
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

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Catalog (add-on store) page: texts of the page and its add/remove/rate-limit dialogs, the purchase
 * order it sells, its reviews (JSON "reviews", stored as JSON text) and, per user, the expiry of the
 * receipts of the order (paid) and of its free child order (free): null = no receipt, 0 = never
 * expires, else epoch milliseconds.
 * Names chosen: @Api path "catalog_pages", @AssetType "CatalogPage", DatabaseContract.CatalogPages (table catalog_pages:
 * id + the columns of getContentValues), JSON recommended_catalog_page_ids written as rows of
 * DatabaseContract.CatalogPagesRecommended (catalog_page_id, recommended_catalog_page_id, sort_order), derived columns
 * purchase_receipt_expires_at_free / _paid, outer alias active_user (id of the active user) in the catalog_pages views.
 */
@Api(path = "catalog_pages")
@AssetType(type = "CatalogPage")
public class CatalogPageAsset extends BaseAsset {
    /**
     * Columns for reading catalog pages through the catalog_pages URIs. The two expiry columns are the
     * active user's receipts of the page's order (paid) and of its free child orders (free); a
     * receipt that never expires (0) wins over any other. The user is not written into the SQL: the
     * catalog_pages views join the active user as active_user, which is the user every caller
     * passes.
     *
     * @param userId Id of the active user (callers pass it; the views supply it as active_user).
     */
    public static String[] getProjectionCatalogSection(int userId) {
        // Each expiry subquery folds the user's non-deleted receipts into one value. Receipts at 0
        // and 5000 give MIN 0, so the result is 0. Receipts at 3000 and 5000 give MIN 3000, so the
        // result is MAX 5000. No receipts make MIN NULL, the CASE test fails, and MAX yields NULL.
        // The free column covers receipts for orders whose parent is the page's order and whose
        // is_free is 1. The paid column covers only receipts for the page's order itself. Both
        // aliases must match the names the cursor constructor reads.
        return new String[]{
            DatabaseContractHelper.formatQueryDistinctParameter("catalog_pages.id"),
            "catalog_pages.title",
            "catalog_pages.description",
            "catalog_pages.short_description",
            "catalog_pages.icon_url",
            "catalog_pages.hero_image_url",
            "catalog_pages.enable_button_prefix",
            "catalog_pages.enable_button_text",
            "catalog_pages.add_title",
            "catalog_pages.add_description",
            "catalog_pages.add_icon_url",
            "catalog_pages.add_affirmative_button_text",
            "catalog_pages.add_negative_button_text",
            "catalog_pages.remove_title",
            "catalog_pages.remove_description",
            "catalog_pages.remove_icon_url",
            "catalog_pages.remove_affirmative_button_text",
            "catalog_pages.remove_negative_button_text",
            "catalog_pages.rate_limit_title",
            "catalog_pages.rate_limit_subtitle",
            "catalog_pages.rate_limit_affirmative_button_text",
            "catalog_pages.rate_limit_negative_button_text",
            "catalog_pages.purchase_enabled",
            "catalog_pages.purchase_order_id",
            "catalog_pages.questionnaire_id",
            "catalog_pages.rating",
            "catalog_pages.reviews",
            "(SELECT CASE WHEN MIN(purchase_receipts.expires_at)=0 THEN 0 ELSE MAX(purchase_receipts.expires_at) END"
                + " FROM purchase_receipts WHERE purchase_receipts.user_id=active_user.id AND purchase_receipts.deleted=0"
                + " AND purchase_receipts.purchase_order_id IN (SELECT purchase_orders.id FROM purchase_orders"
                + " WHERE purchase_orders.parent_id=catalog_pages.purchase_order_id AND purchase_orders.is_free=1))"
                + " purchase_receipt_expires_at_free",
            "(SELECT CASE WHEN MIN(purchase_receipts.expires_at)=0 THEN 0 ELSE MAX(purchase_receipts.expires_at) END"
                + " FROM purchase_receipts WHERE purchase_receipts.user_id=active_user.id AND purchase_receipts.deleted=0"
                + " AND purchase_receipts.purchase_order_id=catalog_pages.purchase_order_id)"
                + " purchase_receipt_expires_at_paid"
        };
    }

    @Expose
    private String title;
    @Expose
    private String description;
    @Expose
    private String short_description;
    @Expose
    private String icon_url;
    @Expose
    private String hero_image_url;
    @Expose
    private String enable_button_prefix;
    @Expose
    private String enable_button_text;
    @Expose
    private String add_title;
    @Expose
    private String add_description;
    @Expose
    private String add_icon_url;
    @Expose
    private String add_affirmative_button_text;
    @Expose
    private String add_negative_button_text;
    @Expose
    private String remove_title;
    @Expose
    private String remove_description;
    @Expose
    private String remove_icon_url;
    @Expose
    private String remove_affirmative_button_text;
    @Expose
    private String remove_negative_button_text;
    @Expose
    private String rate_limit_title;
    @Expose
    private String rate_limit_subtitle;
    @Expose
    private String rate_limit_affirmative_button_text;
    @Expose
    private String rate_limit_negative_button_text;
    /**
     * Stored as 1 or 0; the cursor constructor reads back only 1 as true.
     */
    @Expose
    private boolean purchase_enabled;
    /**
     * Key for both expiry subqueries: paid receipts match this order directly, free receipts match
     * its free child orders.
     */
    @Expose
    private int purchase_order_id;
    @Expose
    private int questionnaire_id;
    @Expose
    private float rating;
    /**
     * Not exposed and not written by getContentValues; set only from the derived cursor columns or
     * a parcel.
     */
    private Long purchaseReceiptExpiresAtFree;
    private Long purchaseReceiptExpiresAtPaid;
    /**
     * Set only through setSectionTitle or a parcel; never stored in the table.
     */
    private String sectionTitle;
    /**
     * Starts as an empty list so getReviewAssets and readTypedList always have a list to work on;
     * it is stored as JSON text in the reviews column.
     */
    @Expose
    private ArrayList<CatalogPageReviewAsset> reviews = new ArrayList<>();
    /**
     * Pages recommended on this page, in display order; written as link rows, not as a column.
     */
    @Expose
    private int[] recommended_catalog_page_ids;
    /**
     * Not exposed and not stored; it is filled through setMarqueeAssets and carried only in
     * parcels.
     */
    private ArrayList<CatalogPageMarqueeAsset> marqueeAssets = new ArrayList<>();

    public CatalogPageAsset() { }

    /**
     * Reads whichever columns the cursor holds; a missing column leaves its field at the default.
     */
    public CatalogPageAsset(@NonNull Cursor cursor) {
        // The BaseAsset constructor reads the inherited columns first.
        super(cursor);

        int i;
        // getColumnIndex returns -1 for an absent column, so a projection without some columns
        // leaves those fields at null, 0 or false.
        if ((i = cursor.getColumnIndex("title")) != -1) {
            title = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("description")) != -1) {
            description = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("short_description")) != -1) {
            short_description = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("icon_url")) != -1) {
            icon_url = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("hero_image_url")) != -1) {
            hero_image_url = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("enable_button_prefix")) != -1) {
            enable_button_prefix = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("enable_button_text")) != -1) {
            enable_button_text = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("add_title")) != -1) {
            add_title = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("add_description")) != -1) {
            add_description = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("add_icon_url")) != -1) {
            add_icon_url = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("add_affirmative_button_text")) != -1) {
            add_affirmative_button_text = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("add_negative_button_text")) != -1) {
            add_negative_button_text = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("remove_title")) != -1) {
            remove_title = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("remove_description")) != -1) {
            remove_description = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("remove_icon_url")) != -1) {
            remove_icon_url = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("remove_affirmative_button_text")) != -1) {
            remove_affirmative_button_text = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("remove_negative_button_text")) != -1) {
            remove_negative_button_text = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("rate_limit_title")) != -1) {
            rate_limit_title = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("rate_limit_subtitle")) != -1) {
            rate_limit_subtitle = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("rate_limit_affirmative_button_text")) != -1) {
            rate_limit_affirmative_button_text = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("rate_limit_negative_button_text")) != -1) {
            rate_limit_negative_button_text = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("purchase_enabled")) != -1) {
            // Only a stored 1 counts as enabled; 0 or any other integer reads as false.
            purchase_enabled = cursor.getInt(i) == 1;
        }
        if ((i = cursor.getColumnIndex("purchase_order_id")) != -1) {
            purchase_order_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("questionnaire_id")) != -1) {
            questionnaire_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("rating")) != -1) {
            rating = cursor.getFloat(i);
        }
        // Parsed only when the column is present and not NULL; a stored JSON null parses to null,
        // and the empty default list is kept instead of setting null.
        if ((i = cursor.getColumnIndex("reviews")) != -1 && !cursor.isNull(i)) {
            // The TypeToken keeps the element type through erasure, so Gson builds
            // CatalogPageReviewAsset objects rather than generic maps.
            ArrayList<CatalogPageReviewAsset> storedReviews = new Gson().fromJson(cursor.getString(i),
                    new TypeToken<ArrayList<CatalogPageReviewAsset>>() { }.getType());
            if (storedReviews != null) {
                reviews = storedReviews;
            }
        }
        if ((i = cursor.getColumnIndex("purchase_receipt_expires_at_free")) != -1) {
            // The isNull check keeps NULL as null; getLong on a NULL column reads 0, which would
            // turn no receipt into never expires.
            purchaseReceiptExpiresAtFree = cursor.isNull(i) ? null : cursor.getLong(i);
        }
        if ((i = cursor.getColumnIndex("purchase_receipt_expires_at_paid")) != -1) {
            purchaseReceiptExpiresAtPaid = cursor.isNull(i) ? null : cursor.getLong(i);
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    public CatalogPageAsset(@NonNull Parcel in) {
        // The base part is read first because writeToParcel writes it first; every later read
        // depends on that position.
        super(in);
        title = in.readString();
        description = in.readString();
        short_description = in.readString();
        icon_url = in.readString();
        hero_image_url = in.readString();
        enable_button_prefix = in.readString();
        enable_button_text = in.readString();
        add_title = in.readString();
        add_description = in.readString();
        add_icon_url = in.readString();
        add_affirmative_button_text = in.readString();
        add_negative_button_text = in.readString();
        remove_title = in.readString();
        remove_description = in.readString();
        remove_icon_url = in.readString();
        remove_affirmative_button_text = in.readString();
        remove_negative_button_text = in.readString();
        rate_limit_title = in.readString();
        rate_limit_subtitle = in.readString();
        rate_limit_affirmative_button_text = in.readString();
        rate_limit_negative_button_text = in.readString();
        // The flag travels as one byte, and any non-zero byte reads as true.
        purchase_enabled = in.readByte() != 0;
        purchase_order_id = in.readInt();
        questionnaire_id = in.readInt();
        rating = in.readFloat();
        // readValue pairs with writeValue, which records the value's kind, so a null expiry comes
        // back as null rather than 0.
        purchaseReceiptExpiresAtFree = (Long) in.readValue(Long.class.getClassLoader());
        purchaseReceiptExpiresAtPaid = (Long) in.readValue(Long.class.getClassLoader());
        sectionTitle = in.readString();
        // readTypedList fills the list the field initializer already created; initializers run
        // before this part of the constructor. recommended_catalog_page_ids is not part of the
        // parcel.
        in.readTypedList(reviews, CatalogPageReviewAsset.CREATOR);
        in.readTypedList(marqueeAssets, CatalogPageMarqueeAsset.CREATOR);
    }

    /**
     * Android unparcels through this static CREATOR, so it must keep this name and build objects
     * through the parcel constructor.
     */
    public static final Parcelable.Creator<CatalogPageAsset> CREATOR = new Parcelable.Creator<CatalogPageAsset>() {
        @Override
        public CatalogPageAsset createFromParcel(Parcel in) {
            return new CatalogPageAsset(in);
        }

        @Override
        public CatalogPageAsset[] newArray(int size) {
            return new CatalogPageAsset[size];
        }
    };

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CatalogPages.CONTENT_URI;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        // A batch runs these operations in list order, so the old link rows are deleted before the
        // new ones are inserted; reversing the order would remove the fresh links.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The page row carries every column from getContentValues and goes to the URI marked by
        // DatabaseContractHelper.setUriAsCalledFromSyncAdapter.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        // Recommendations are replaced with the list from the response; its order is the sort order.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.CatalogPagesRecommended.CONTENT_URI))
                .withSelection("catalog_page_id=?", new String[]{String.valueOf(id)})
                .build());
        // When the ids are null or empty, the delete above has already cleared the old links and
        // none are added, so the page ends with no recommendations.
        if (recommended_catalog_page_ids != null) {
            // Example: ids {12, 5, 9} become link rows with sort_order 0, 1 and 2. A repeated id
            // gets a row for each position.
            for (int position = 0; position < recommended_catalog_page_ids.length; position++) {
                ContentValues link = new ContentValues();
                // id is the inherited page id, the same value the delete selects on.
                link.put("catalog_page_id", id);
                link.put("recommended_catalog_page_id", recommended_catalog_page_ids[position]);
                link.put("sort_order", position);
                operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.CatalogPagesRecommended.CONTENT_URI))
                        .withValues(link)
                        .build());
            }
        }
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Removes the page row and the link rows where this page is catalog_page_id; the two
        // deletes are independent of each other's order.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.CatalogPagesRecommended.CONTENT_URI))
                .withSelection("catalog_page_id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        // Starts from the base values, then adds the page columns. Receipt expiries, section title
        // and marquee items are not written, and recommendations go into link rows instead.
        ContentValues values = super.getContentValues();
        values.put("title", title);
        values.put("description", description);
        values.put("short_description", short_description);
        values.put("icon_url", icon_url);
        values.put("hero_image_url", hero_image_url);
        values.put("enable_button_prefix", enable_button_prefix);
        values.put("enable_button_text", enable_button_text);
        values.put("add_title", add_title);
        values.put("add_description", add_description);
        values.put("add_icon_url", add_icon_url);
        values.put("add_affirmative_button_text", add_affirmative_button_text);
        values.put("add_negative_button_text", add_negative_button_text);
        values.put("remove_title", remove_title);
        values.put("remove_description", remove_description);
        values.put("remove_icon_url", remove_icon_url);
        values.put("remove_affirmative_button_text", remove_affirmative_button_text);
        values.put("remove_negative_button_text", remove_negative_button_text);
        values.put("rate_limit_title", rate_limit_title);
        values.put("rate_limit_subtitle", rate_limit_subtitle);
        values.put("rate_limit_affirmative_button_text", rate_limit_affirmative_button_text);
        values.put("rate_limit_negative_button_text", rate_limit_negative_button_text);
        // Stored as 1 or 0, which the cursor constructor compares with 1.
        values.put("purchase_enabled", purchase_enabled);
        values.put("purchase_order_id", purchase_order_id);
        values.put("questionnaire_id", questionnaire_id);
        values.put("rating", rating);
        // An empty list is written as "[]" and reads back as an empty list; the cursor constructor
        // parses this text with Gson.
        values.put("reviews", new Gson().toJson(reviews));
        return values;
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written here is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first, then the page fields in exactly the order the parcel constructor
        // reads them; a new field must be added at the same position in both.
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(short_description);
        dest.writeString(icon_url);
        dest.writeString(hero_image_url);
        dest.writeString(enable_button_prefix);
        dest.writeString(enable_button_text);
        dest.writeString(add_title);
        dest.writeString(add_description);
        dest.writeString(add_icon_url);
        dest.writeString(add_affirmative_button_text);
        dest.writeString(add_negative_button_text);
        dest.writeString(remove_title);
        dest.writeString(remove_description);
        dest.writeString(remove_icon_url);
        dest.writeString(remove_affirmative_button_text);
        dest.writeString(remove_negative_button_text);
        dest.writeString(rate_limit_title);
        dest.writeString(rate_limit_subtitle);
        dest.writeString(rate_limit_affirmative_button_text);
        dest.writeString(rate_limit_negative_button_text);
        dest.writeByte((byte) (purchase_enabled ? 1 : 0));
        dest.writeInt(purchase_order_id);
        dest.writeInt(questionnaire_id);
        dest.writeFloat(rating);
        // writeValue records the value's kind, so a null expiry survives and readValue can restore
        // it.
        dest.writeValue(purchaseReceiptExpiresAtFree);
        dest.writeValue(purchaseReceiptExpiresAtPaid);
        dest.writeString(sectionTitle);
        // Each review and then each marquee item is written through its own writeToParcel, read
        // back with the matching CREATOR.
        dest.writeTypedList(reviews);
        dest.writeTypedList(marqueeAssets);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof means a subclass instance never equals a
        // CatalogPageAsset.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CatalogPageAsset that = (CatalogPageAsset) o;
        // Equality covers the base fields and the scalar page columns; reviews, recommendations,
        // marquee items, section title and receipt expiries do not take part.
        return Objects.equals(title, that.title) &&
                Objects.equals(description, that.description) &&
                Objects.equals(short_description, that.short_description) &&
                Objects.equals(icon_url, that.icon_url) &&
                Objects.equals(hero_image_url, that.hero_image_url) &&
                Objects.equals(enable_button_prefix, that.enable_button_prefix) &&
                Objects.equals(enable_button_text, that.enable_button_text) &&
                Objects.equals(add_title, that.add_title) &&
                Objects.equals(add_description, that.add_description) &&
                Objects.equals(add_icon_url, that.add_icon_url) &&
                Objects.equals(add_affirmative_button_text, that.add_affirmative_button_text) &&
                Objects.equals(add_negative_button_text, that.add_negative_button_text) &&
                Objects.equals(remove_title, that.remove_title) &&
                Objects.equals(remove_description, that.remove_description) &&
                Objects.equals(remove_icon_url, that.remove_icon_url) &&
                Objects.equals(remove_affirmative_button_text, that.remove_affirmative_button_text) &&
                Objects.equals(remove_negative_button_text, that.remove_negative_button_text) &&
                Objects.equals(rate_limit_title, that.rate_limit_title) &&
                Objects.equals(rate_limit_subtitle, that.rate_limit_subtitle) &&
                Objects.equals(rate_limit_affirmative_button_text, that.rate_limit_affirmative_button_text) &&
                Objects.equals(rate_limit_negative_button_text, that.rate_limit_negative_button_text) &&
                purchase_enabled == that.purchase_enabled &&
                purchase_order_id == that.purchase_order_id &&
                questionnaire_id == that.questionnaire_id &&
                rating == that.rating;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, plus the base hash, so equal pages hash
        // alike.
        return Objects.hash(super.hashCode(), title, description, short_description, icon_url, hero_image_url, enable_button_prefix, enable_button_text, add_title, add_description, add_icon_url, add_affirmative_button_text, add_negative_button_text, remove_title, remove_description, remove_icon_url, remove_affirmative_button_text, remove_negative_button_text, rate_limit_title, rate_limit_subtitle, rate_limit_affirmative_button_text, rate_limit_negative_button_text, purchase_enabled, purchase_order_id, questionnaire_id, rating);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getShortDescription() {
        return short_description;
    }

    public String getIconUrl() {
        return icon_url;
    }

    public String getHeroImageUrl() {
        return hero_image_url;
    }

    public String getEnableButtonPrefix() {
        return enable_button_prefix;
    }

    public String getEnableButtonText() {
        return enable_button_text;
    }

    public String getAddTitle() {
        return add_title;
    }

    public String getAddDescription() {
        return add_description;
    }

    public String getAddIconUrl() {
        return add_icon_url;
    }

    public String getAddAffirmativeButtonText() {
        return add_affirmative_button_text;
    }

    public String getAddNegativeButtonText() {
        return add_negative_button_text;
    }

    public String getRemoveTitle() {
        return remove_title;
    }

    public String getRemoveDescription() {
        return remove_description;
    }

    public String getRemoveIconUrl() {
        return remove_icon_url;
    }

    public String getRemoveAffirmativeButtonText() {
        return remove_affirmative_button_text;
    }

    public String getRemoveNegativeButtonText() {
        return remove_negative_button_text;
    }

    public String getRateLimitTitle() {
        return rate_limit_title;
    }

    public String getRateLimitSubtitle() {
        return rate_limit_subtitle;
    }

    public String getRateLimitAffirmativeButtonText() {
        return rate_limit_affirmative_button_text;
    }

    public String getRateLimitNegativeButtonText() {
        return rate_limit_negative_button_text;
    }

    public boolean getPurchaseEnabled() {
        return purchase_enabled;
    }

    public int getPurchaseOrderId() {
        return purchase_order_id;
    }

    public int getQuestionnaireId() {
        return questionnaire_id;
    }

    public float getRating() {
        return rating;
    }

    /**
     * Also null when the cursor lacked the derived column, such as a query without
     * getProjectionCatalogSection's subqueries.
     */
    @Nullable
    public Long getPurchaseReceiptExpiresAtFree() {
        return purchaseReceiptExpiresAtFree;
    }

    /**
     * Also null when the cursor lacked the derived column; a non-null value came from that column
     * or from a parcel.
     */
    @Nullable
    public Long getPurchaseReceiptExpiresAtPaid() {
        return purchaseReceiptExpiresAtPaid;
    }

    /**
     * Null unless setSectionTitle or a parcel supplied it.
     */
    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    /**
     * Returns the list itself, not a copy, so changes through it change this page.
     */
    @NonNull
    public ArrayList<CatalogPageMarqueeAsset> getMarqueeAssets() {
        return marqueeAssets;
    }

    /**
     * The argument must not be null, because getMarqueeAssets promises a non-null list and
     * writeToParcel writes it.
     */
    public void setMarqueeAssets(ArrayList<CatalogPageMarqueeAsset> marqueeAssets) {
        this.marqueeAssets = marqueeAssets;
    }

    /**
     * Returns the list itself, not a copy; the cursor path keeps it non-null even when the stored
     * JSON is null.
     */
    @NonNull
    public ArrayList<CatalogPageReviewAsset> getReviewAssets() {
        return reviews;
    }
}
