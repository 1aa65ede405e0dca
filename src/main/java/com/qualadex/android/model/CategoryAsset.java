/*
 * Maps a quiz category between a server JSON form, a content provider row and a Parcel, and builds
 * the SQL projections used to query categories. The static getProjection* methods each add two
 * correlated EXISTS subqueries from getPurchasableInfoQuery, evaluated for the active user at the
 * moment the array is built. The Cursor constructor reads back whichever of its known columns a
 * query returned. getContentValues and the two create*DatabaseOperations methods turn an instance
 * into provider insert or delete batches addressed through sync-adapter URIs. Parceling and base
 * identity, such as id and deleted, are handled by BaseAsset.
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
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

@Api(limit=200, path="categories", params="all=true")
@AssetType(type="Category")
public class CategoryAsset extends BaseAsset {

    /**
     * Aliased columns give each value a distinct name ("categories_id", "categories_name"), so the
     * result stays unambiguous when this projection is joined with other tables.
     */
    public final static String[] PROJECTION_CARDS = new String[] {
            "categories.id AS categories_id",
            "categories.name AS categories_name"
    };

    /**
     * The time and user id are captured once, when the array is built, so a cached projection
     * keeps testing purchases against that moment and that user. Build a fresh array for each
     * query.
     */
    public static String[] getProjection(@NonNull Context context) {
        String userId = String.valueOf(UserHelper.getActiveUser(context));
        String currentTime = String.valueOf(System.currentTimeMillis());
        return new String[]{
                "categories.id",
                "categories.name",
                "categories.parent_category_id",
                "categories.category_type_id",
                "categories.randomize_answers",
                "categories.number",
                getPurchasableInfoQuery(currentTime, userId, true),
                getPurchasableInfoQuery(currentTime, userId, false)
        };
    }

    public static String[] getProjectionCategory(@NonNull Context context) {
        String userId = String.valueOf(UserHelper.getActiveUser(context));
        String currentTime = String.valueOf(System.currentTimeMillis());
        return new String[]{
                "categories.id",
                getPurchasableInfoQuery(currentTime, userId, true),
                getPurchasableInfoQuery(currentTime, userId, false)
        };
    }

    public static String[] getProjectionResume(@NonNull Context context) {
        String userId = String.valueOf(UserHelper.getActiveUser(context));
        String currentTime = String.valueOf(System.currentTimeMillis());
        return new String[]{
                "categories.id",
                "categories.name",
                "categories.parent_category_id",
                "categories.category_type_id",
                "navigation_items.navigation_destination",
                getPurchasableInfoQuery(currentTime, userId, true),
                getPurchasableInfoQuery(currentTime, userId, false)
        };
    }

    public static String[] getProjectionSubcategories(@NonNull Context context) {
        String userId = String.valueOf(UserHelper.getActiveUser(context));
        String currentTime = String.valueOf(System.currentTimeMillis());
        return new String[]{
                "categories.id",
                "categories.name",
                "categories.parent_category_id",
                "categories.category_type_id",
                "categories.number",
                "categories_child.id AS child_id",
                getPurchasableInfoQuery(currentTime, userId, true),
                getPurchasableInfoQuery(currentTime, userId, false)
        };
    }

    /**
     * Returns a scalar subquery that yields 1 if the active user holds a current receipt for an
     * order containing this category, and 0 otherwise. value picks the free-order (true) or
     * paid-order (false) test and the column alias. It is correlated on categories.id, so the
     * outer query must have the categories table in scope. The arguments are concatenated into the
     * SQL text rather than bound, so they must already be plain numbers, as the projection
     * builders pass them.
     */
    public static String getPurchasableInfoQuery(@NonNull String currentTime, @NonNull String userId, boolean value){
        StringBuilder expressionBuilder = new StringBuilder();
        // A receipt counts when starts_at <= now and either expires_at is 0 or expires_at > now.
        // For example, with now = 1000, a receipt starting at 900 with expires_at 0 matches, while
        // one with expires_at 950 does not. Times are compared as System.currentTimeMillis values.
        expressionBuilder.append("(SELECT EXISTS (SELECT 1 FROM purchase_receipts LEFT OUTER JOIN purchase_orders ON purchase_receipts.purchase_order_id=purchase_orders.id LEFT OUTER JOIN purchase_orders_categories ON purchase_receipts.purchase_order_id=purchase_orders_categories.purchase_order_id WHERE (purchase_orders_categories.category_id=categories.id) AND (purchase_receipts.starts_at<=");
        expressionBuilder.append(currentTime);
        expressionBuilder.append(" AND (purchase_receipts.expires_at=0 OR purchase_receipts.expires_at>");
        expressionBuilder.append(currentTime);
        expressionBuilder.append(")) AND (purchase_receipts.user_id=");
        expressionBuilder.append(userId);
        expressionBuilder.append(") AND (purchase_orders.is_free=");
        expressionBuilder.append(value ? "1" : "0");
        expressionBuilder.append("))) ");
        // These alias names match the purchase_order_free and purchase_order_premium_purchased
        // fields copied in the copy constructor, so each result column lines up with one of those
        // fields.
        expressionBuilder.append(value ? "purchase_order_free" : "purchase_order_premium_purchased");
        return expressionBuilder.toString();
    }

    /**
     * Rebuilds instances through the Parcel constructor, which only restores BaseAsset state.
     */
    public static final Parcelable.Creator<CategoryAsset> CREATOR = new Parcelable.Creator<CategoryAsset>() {
        @Override
        public CategoryAsset createFromParcel(Parcel in) {
            return new CategoryAsset(in);
        }

        @Override
        public CategoryAsset[] newArray(int size) {
            return new CategoryAsset[size];
        }
    };

    @Expose
    private String name;

    @Expose
    private int number;

    @Expose
    private int parent_category_id;

    @Expose
    private int category_type_id;

    @Expose
    private boolean randomize_answers;

    @Expose
    private String large_image_url;

    @Expose
    private String small_image_url;

    @Expose
    private boolean published;

    public int category_state_status_id;
    public int category_state_number;
    public int category_state_longest_streak;

    /**
     * Related objects attached through setters. They are not part of getContentValues or equals,
     * and the copy constructor shares the same references instead of cloning them.
     */
    private CategoryTypeAsset categoryType = null;
    private CategoryState categoryState = null;
    /**
     * Filled from the navigation_items.navigation_destination column that getProjectionResume
     * selects.
     */
    private String navigation_destination;

    public CategoryAsset() {
    }

    /**
     * Field-by-field shallow copy. Strings and the categoryType and categoryState references are
     * shared with the source, so mutating a shared CategoryState through either object affects
     * both.
     */
    public CategoryAsset(@NonNull CategoryAsset categoryAsset) {
        super();

        this.id = categoryAsset.id;
        this.name = categoryAsset.name;
        this.number = categoryAsset.number;
        this.parent_category_id = categoryAsset.parent_category_id;
        this.category_type_id = categoryAsset.category_type_id;
        this.randomize_answers = categoryAsset.randomize_answers;
        this.published = categoryAsset.published;
        this.large_image_url = categoryAsset.large_image_url;
        this.small_image_url = categoryAsset.small_image_url;
        this.deleted = categoryAsset.deleted;
        this.category_state_status_id = categoryAsset.category_state_status_id;
        this.category_state_number = categoryAsset.category_state_number;
        this.category_state_longest_streak = categoryAsset.category_state_longest_streak;
        this.categoryType = categoryAsset.categoryType;
        this.categoryState = categoryAsset.categoryState;
        this.navigation_destination = categoryAsset.navigation_destination;

        this.purchase_order_free = categoryAsset.purchase_order_free;
        this.purchase_order_premium_purchased = categoryAsset.purchase_order_premium_purchased;
    }

    /**
     * All reading is delegated to BaseAsset, mirroring writeToParcel, so both sides of the Parcel
     * format stay in step.
     */
    public CategoryAsset(@NonNull Parcel in) {
        super(in);
    }

    /**
     * Each column is optional: when getColumnIndex returns -1 the field keeps its Java default
     * (null, 0 or false). This lets one constructor serve every projection above, each of which
     * selects a different subset of columns.
     */
    public CategoryAsset(Cursor cursor) {
        super(cursor);

        int columnIndex;

        columnIndex = cursor.getColumnIndex("name");
        if (columnIndex != -1) {
            name = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("number");
        if (columnIndex != -1) {
            number = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("parent_category_id");
        if (columnIndex != -1) {
            parent_category_id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("category_type_id");
        if (columnIndex != -1) {
            category_type_id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("randomize_answers");
        if (columnIndex != -1) {
            // Booleans are stored as integers, and only exactly 1 reads as true. For example, a
            // stored 1 gives true, while 0 or any other value gives false.
            randomize_answers = cursor.getInt(columnIndex) == 1;
        }

        columnIndex = cursor.getColumnIndex("large_image_url");
        if (columnIndex != -1) {
            large_image_url = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("small_image_url");
        if (columnIndex != -1) {
            small_image_url = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("published");
        if (columnIndex != -1) {
            published = cursor.getInt(columnIndex) == 1;
        }

        columnIndex = cursor.getColumnIndex("category_state_status_id");
        if (columnIndex != -1) {
            category_state_status_id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("category_state_number");
        if (columnIndex != -1) {
            category_state_number = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("category_state_longest_streak");
        if (columnIndex != -1) {
            category_state_longest_streak = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("navigation_destination");
        if (columnIndex != -1) {
            navigation_destination = cursor.getString(columnIndex);
        }
    }

    /**
     * Builds a three-step batch: the category row by id, then every flashcard-state and
     * category-state row whose category_id matches. Each URI passes through
     * setUriAsCalledFromSyncAdapter. The caller is expected to apply the list as one batch so that
     * no state rows are left pointing at the removed category.
     */
    @NonNull
    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        Uri uri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri());
        ContentProviderOperation operation = ContentProviderOperation.newDelete(uri)
                .withSelection("id=?", new String[]{ String.valueOf(id) })
                .build();
        operations.add(operation);

        // Dependent rows are matched on category_id, not id, so a single operation clears every
        // state row belonging to this category.
        uri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.FlashcardStates.CONTENT_URI);
        operation = ContentProviderOperation.newDelete(uri)
                .withSelection("category_id=?", new String[]{ String.valueOf(id) })
                .build();
        operations.add(operation);

        uri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.CategoryStates.CONTENT_URI);
        operation = ContentProviderOperation.newDelete(uri)
                .withSelection("category_id=?", new String[]{ String.valueOf(id) })
                .build();
        operations.add(operation);

        return operations;
    }

    /**
     * One insert of getContentValues into the categories URI. Category state and
     * navigation_destination are not included.
     */
    @NonNull
    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        Uri uri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri());
        ContentProviderOperation operation = ContentProviderOperation.newInsert(uri)
                .withValues(getContentValues())
                .build();
        operations.add(operation);

        return operations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Requires the same concrete class and BaseAsset equality, then compares the scalar and string
     * fields. categoryType and categoryState are not compared, so two instances that differ only
     * in those attached objects are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CategoryAsset that = (CategoryAsset) o;
        return number == that.number &&
                parent_category_id == that.parent_category_id &&
                category_type_id == that.category_type_id &&
                randomize_answers == that.randomize_answers &&
                published == that.published &&
                category_state_status_id == that.category_state_status_id &&
                category_state_number == that.category_state_number &&
                category_state_longest_streak == that.category_state_longest_streak &&
                Objects.equals(name, that.name) &&
                Objects.equals(large_image_url, that.large_image_url) &&
                Objects.equals(small_image_url, that.small_image_url) &&
                Objects.equals(navigation_destination, that.navigation_destination);
    }

    public CategoryState getCategoryState() {
        return categoryState;
    }

    /**
     * Extends the BaseAsset values with the eight persisted category columns. Keys must match the
     * column names the Cursor constructor reads for a write and read-back to round-trip.
     */
    @NonNull
    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("name", name);
        values.put("number", number);
        values.put("parent_category_id", parent_category_id);
        values.put("category_type_id", category_type_id);
        // ContentValues stores a Boolean, which SQLite keeps as 1 or 0. That is what the Cursor
        // constructor's == 1 test expects.
        values.put("randomize_answers", randomize_answers);
        values.put("large_image_url", large_image_url);
        values.put("small_image_url", small_image_url);
        values.put("published", published);

        return values;
    }

    public CategoryTypeAsset getCategoryType() {
        return categoryType;
    }

    public int getCategoryTypeId() {
        return category_type_id;
    }

    @Override
    @NonNull
    public Uri getDatabaseUri() {
        return DatabaseContract.Categories.CONTENT_URI;
    }

    public String getLargeImageUrl() {
        return large_image_url;
    }

    public String getName() {
        return name;
    }

    public String getNavigationDestination() {
        return navigation_destination;
    }

    public int getNumber() {
        return number;
    }

    public int getParentCategoryId() {
        return parent_category_id;
    }

    public boolean getRandomizeAnswers() {
        return randomize_answers;
    }

    public String getSmallImageUrl() {
        return small_image_url;
    }

    public boolean isPublished() {
        return published;
    }

    public void setCategoryState(CategoryState categoryState) {
        this.categoryState = categoryState;
    }

    public void setCategoryType(CategoryTypeAsset categoryType) {
        this.categoryType = categoryType;
    }

    public void setCategoryTypeId(int category_type_id) {
        this.category_type_id = category_type_id;
    }

    public void setLargeImageUrl(String largeImageUrl) {
        this.large_image_url = largeImageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNavigationDestination(String navigationDestination) {
        this.navigation_destination = navigationDestination;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setParentCategoryId(int parent_category_id) {
        this.parent_category_id = parent_category_id;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public void setRandomizeAnswers(boolean randomize_answers) {
        this.randomize_answers = randomize_answers;
    }

    public void setSmallImageUrl(String smallImageUrl) {
        this.small_image_url = smallImageUrl;
    }

    /**
     * Writes only BaseAsset state. Subclasses append their own data after calling this, so the
     * base portion always comes first in the Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

}
