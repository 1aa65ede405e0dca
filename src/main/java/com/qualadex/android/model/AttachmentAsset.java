/*
 * Models one attachment as it moves between three forms: Gson-mapped JSON fields, rows in the
 * local content-provider database, and Android parcels. The static projection builders produce the
 * column lists that queries ask for. The Cursor constructor reads those columns back by name,
 * optionally with the "attachments_" prefix that the cards projection uses. The two
 * create*DatabaseOperations methods build batches of sync-adapter operations that keep the
 * tags_assets link rows in step with the attachment row. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order for a round trip to work.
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
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

@Api(
        path = "attachments"
)
@AssetType(type = "Attachment")
public class AttachmentAsset extends BaseAsset implements AssetAssociable, Taggable, Rateable, AssetDescription {

    /**
     * Retention SOURCE means the compiler drops this annotation, so it only groups the two size
     * constants for source-level checks and has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ImageSize {
        int SMALL = 0;
        int LARGE = 1;
    }

    /**
     * Columns for queries that join attachments with asset_associations. The asset_association_*
     * aliases match the bare names the Cursor constructor reads whatever withAliases is, and the
     * unprefixed attachment columns fit withAliases false. Here display_attachment_url takes the
     * small_preserved_ratio_url of the attachment named by display_attachment_id.
     */
    public static final String[] PROJECTION_ASSET_ASSOCIATION = {
            "attachments.id",
            "attachments.name",
            "attachments.content_content_type",
            "attachments.content_meta",
            "attachments.url",
            "attachments.small_content_url",
            "attachments.large_content_url",
            "attachments.small_preserved_ratio_url",
            "attachments.large_custom_preview_url",
            "attachments.display_title",
            "asset_associations.button_text AS asset_association_button_text",
            "asset_associations.sort_order AS asset_association_order",
            "asset_associations.asset_a_context AS asset_association_asset_a_context",
            "(SELECT small_preserved_ratio_url FROM attachments AS a WHERE attachments.display_attachment_id=a.id) display_attachment_url"
    };

    /**
     * Android uses this to rebuild instances from a Parcel; each element comes from the Parcel
     * constructor below, so both depend on writeToParcel's field order.
     */
    public static final Parcelable.Creator<AttachmentAsset> CREATOR = new Parcelable.Creator<AttachmentAsset>() {
        @Override
        public AttachmentAsset createFromParcel(Parcel parcel) {
            return new AttachmentAsset(parcel);
        }

        @Override
        public AttachmentAsset[] newArray(int size) {
            return new AttachmentAsset[size];
        }
    };

    @Expose
    private String url;

    @Expose
    private String name;

    @Expose
    private String content_content_type;

    @Expose
    private String content_file_name;

    @Expose
    private long content_file_size;

    @Expose
    private String content_updated_at;

    /**
     * Held as a parsed JSON tree; getContentValues stores it as JSON text, and the Cursor
     * constructor parses it back and derives duration from it.
     */
    @Expose
    private JsonElement content_meta;

    @Expose
    private long created_at;

    @Expose
    private long updated_at;

    @Expose
    private String small_content_url;

    @Expose
    private String large_content_url;

    @Expose
    private String small_preserved_ratio_url;

    @Expose
    private String large_custom_preview_url;

    /**
     * Stays null until set; createInsertDatabaseOperations then inserts no tag links, but it still
     * deletes the existing ones.
     */
    @Expose
    private int[] tag_ids = null;

    @Expose
    private int content_source_id;

    /**
     * Id of another attachments row; projections look that row up to fill displayAttachmentUrl.
     */
    @Expose
    private int display_attachment_id;

    @Expose
    private String display_title;

    @Expose
    private String display_description;

    /**
     * The lower bound is matched against difficulty_levels.difficulty_level in the projections to
     * produce difficultyLowerBoundLabel.
     */
    @Expose
    private int difficulty_lower_bound;

    @Expose
    private int difficulty_upper_bound;


    // FRIENDLY PROPERTIES
    // --------------------------------------------------------------------------------------------

    private long duration;
    /**
     * Not filled from a cursor or written by getContentValues; it only travels through parcels, as
     * a Serializable.
     */
    private HashMap<String, String> sourceProperties = new HashMap<>();
    /**
     * Starts non-null so callers can use it before a cursor is read; the Cursor constructor
     * replaces it with a state read from the same row.
     */
    private AttachmentState attachmentState = new AttachmentState();
    /**
     * The fields from here on are derived from joins or subqueries and are never written by
     * getContentValues, so they exist only in memory and in parcels.
     */
    private String displayAttachmentUrl;
    private String difficultyLowerBoundLabel;
    private String contentSourceName;
    private String contentSourcePreviewUrl;

    // ASSET ASSOCIATION
    private String asset_association_button_text;
    /**
     * Filled from the asset_association_order alias in PROJECTION_ASSET_ASSOCIATION; stays 0 for
     * other projections.
     */
    private int asset_association_order;
    private String asset_association_asset_a_context;

    // JOINED FROM THE CATEGORIES TABLE
    private int categoryId;
    /**
     * Filled only when getProjectionWithStateAndCategory columns are present.
     */
    private String categoryName;
    /**
     * True only when this user's bookmarks row exists and its deleted column is 0; see the Cursor
     * constructor.
     */
    private boolean bookmarked;
    @NonNull
    private RatingState ratingState = new RatingState();

    // CHILD ASSETS
    private AssetViewAsset assetViewAsset;
    /**
     * Child assets are set through their setters and are not read from a cursor here.
     */
    private ContentSourceAsset contentSourceAsset;

    /**
     * These alias names are shared between the projection builders and the Cursor constructor, so
     * renaming one side breaks the other.
     */
    private static final String CATEGORY_ID = "category_id";
    private static final String CATEGORY_NAME = "category_name";
    private static final String BOOKMARK_DELETED = "attachment_bookmark_deleted";

    /**
     * Every column is aliased with the "attachments_" prefix, so a cursor from this projection
     * must be read with AttachmentAsset(cursor, true). The content source name and preview URL
     * come back NULL unless the source has visibility 1 or the active user has previewer 1. The
     * bookmark column is NULL when this user has no bookmarks row for the attachment.
     */
    public static String[] getCardsProjection(@NonNull Context context) {
        final String currentUserId = String.valueOf(UserHelper.getActiveUser(context));
        // Content source is visible to everyone or the active user is a previewer
        final String userContentSourcesSubquery = "(content_sources.visibility IS 1 OR (SELECT previewer FROM user WHERE user.id="
                + currentUserId + ") IS 1)";
        // The active user id is inlined into the SQL text when this array is built, so the array
        // only fits the user who was active at that moment.
        return new String[]{
                "attachments.id AS attachments_id",
                "attachments.display_title AS attachments_display_title",
                "attachments.display_description AS attachments_display_description",
                "attachments.content_content_type AS attachments_content_content_type",
                "attachments.content_meta AS attachments_content_meta",
                "attachments.url AS attachments_url",
                "attachments.content_source_id AS attachments_content_source_id",
                "attachment_states.current_timestamp AS attachment_states_current_timestamp",
                "(SELECT small_preserved_ratio_url FROM attachments AS a WHERE attachments.display_attachment_id=a.id) attachments_display_attachment_url",
                "(SELECT label FROM difficulty_levels WHERE attachments.difficulty_lower_bound=difficulty_levels.difficulty_level) attachments_difficulty_lower_bound_label",
                "(SELECT name FROM content_sources WHERE attachments.content_source_id=content_sources.id AND " + userContentSourcesSubquery + ") attachments_content_source_name",
                "(SELECT small_preserved_ratio_url FROM content_sources LEFT OUTER JOIN attachments AS a ON content_sources.preview_attachment_id=a.id WHERE attachments.content_source_id=content_sources.id AND " + userContentSourcesSubquery + ") attachments_content_source_preview_url",
                "(SELECT bookmarks.deleted FROM bookmarks WHERE attachments.id=bookmarks.bookmarkable_id AND bookmarks.bookmarkable_type='Attachment' AND bookmarks.user_id=" + currentUserId + ") attachment_bookmark_deleted"
        };
    }

    /**
     * Plain column names with no prefix, meant for the Cursor constructor with withAliases false.
     * display_attachment_url here is the display attachment's large_content_url, which differs
     * from the small URL used by the other two projections. The last two entries add 1/0 columns
     * for free and premium purchases.
     */
    public static String[] getProjection(@NonNull Context context) {
        final String currentUserId = String.valueOf(UserHelper.getActiveUser(context));
        // Captured once so both purchase subqueries compare against the same instant; the value is
        // fixed in the SQL text, so a reused array keeps checking against the time it was built.
        final String currentTime = String.valueOf(System.currentTimeMillis());
        return new String[]{
                DatabaseContractHelper.formatQueryDistinctParameter("attachments.id"),
                "attachments.name",
                "attachments.content_file_name",
                "attachments.content_content_type",
                "attachments.content_file_size",
                "attachments.content_updated_at",
                "attachments.content_meta",
                "attachments.created_at",
                "attachments.updated_at",
                "attachments.url",
                "attachments.small_content_url",
                "attachments.large_content_url",
                "attachments.small_preserved_ratio_url",
                "attachments.large_custom_preview_url",
                "attachments.content_source_id",
                "attachments.display_attachment_id",
                "attachments.display_title",
                "attachments.display_description",
                "attachments.difficulty_lower_bound",
                "attachments.difficulty_upper_bound",
                "(SELECT large_content_url FROM attachments AS a WHERE a.id = attachments.display_attachment_id) display_attachment_url",
                "(SELECT label FROM difficulty_levels WHERE difficulty_levels.difficulty_level = attachments.difficulty_lower_bound) difficulty_lower_bound_label",
                getPurchasableInfoQuery(currentTime, currentUserId, true),
                getPurchasableInfoQuery(currentTime, currentUserId, false)
        };
    }

    /**
     * Result order is the base projection, then the four attachment_states columns, then the
     * bookmark subquery. The query using it must have attachment_states in its FROM clause for
     * those column references to resolve.
     */
    public static String[] getProjectionWithState(@NonNull Context context) {
        final String currentUserId = String.valueOf(UserHelper.getActiveUser(context));
        final String[] stateFields = new String[]{
                "attachment_states.attachment_id",
                "attachment_states.elapsed_seconds",
                "attachment_states.current_timestamp",
                "attachment_states.total_time",
        };
        // ArrayUtils.addAll returns a new array each time, so the result has to be reassigned on
        // every step.
        String[] result = getProjection(context);
        result = ArrayUtils.addAll(result, stateFields);
        result = ArrayUtils.addAll(result,
                "(SELECT bookmarks.deleted FROM bookmarks WHERE attachments.id=bookmarks.bookmarkable_id AND bookmarks.bookmarkable_type='Attachment' AND bookmarks.user_id=" + currentUserId + ") attachment_bookmark_deleted"
        );
        return result;
    }

    /**
     * Extends the state projection with category id and name aliased to CATEGORY_ID and
     * CATEGORY_NAME, which the Cursor constructor reads without a prefix. The query must also join
     * the categories table.
     */
    public static String[] getProjectionWithStateAndCategory(@NonNull Context context) {
        final String[] categoryFields = new String[]{
                "categories.id" + " AS " + CATEGORY_ID,
                "categories.name" + " AS " + CATEGORY_NAME
        };
        String[] result = getProjectionWithState(context);
        result = ArrayUtils.addAll(result, categoryFields);
        return result;
    }

    /**
     * Builds a scalar subquery that yields 1 when this user holds an active receipt for an order
     * that contains this attachment and whose is_free matches checkIsFree, and 0 otherwise. For
     * example, with currentTime 1000, a receipt with starts_at 900 and expires_at 0 counts, as
     * does one expiring at 1500, but one expiring at 950 or starting at 1100 does not.
     */
    private static String getPurchasableInfoQuery(@NonNull String currentTime,
                                                  @NonNull String currentUserId,
                                                  boolean checkIsFree) {
        final String tableNamePurchaseReceipts = "purchase_receipts";
        final String tableNamePurchaseOrders = "purchase_orders";
        final String tableNamePurchaseOrdersAttachments = "purchase_orders_attachments";
        final StringBuilder query = new StringBuilder();
        // The WHERE test on purchase_orders_attachments.attachment_id rejects rows whose LEFT
        // OUTER JOIN found no link, because NULL never equals attachments.id, so only receipts
        // whose order lists this attachment qualify.
        query.append("(SELECT EXISTS (")
                .append("SELECT 1 FROM ").append(tableNamePurchaseReceipts)
                .append(" LEFT OUTER JOIN ").append(tableNamePurchaseOrders)
                .append(" ON ").append(tableNamePurchaseReceipts).append(".").append("purchase_order_id")
                .append("=").append(tableNamePurchaseOrders).append(".").append("id")
                .append(" LEFT OUTER JOIN ").append(tableNamePurchaseOrdersAttachments)
                .append(" ON ").append(tableNamePurchaseReceipts).append(".").append("purchase_order_id")
                .append("=").append(tableNamePurchaseOrdersAttachments).append(".").append("purchase_order_id")
                .append(" WHERE (").append(tableNamePurchaseOrdersAttachments).append(".").append("attachment_id")
                .append("=").append("attachments.id")
                .append(") AND (").append(tableNamePurchaseReceipts).append(".").append("starts_at")
                .append("<=").append(currentTime)
                .append(" AND (").append(tableNamePurchaseReceipts).append(".").append("expires_at").append("=0")
                .append(" OR ").append(tableNamePurchaseReceipts).append(".").append("expires_at").append(">").append(currentTime)
                .append(")) AND (").append(tableNamePurchaseReceipts).append(".").append("user_id").append("=").append(currentUserId).append(")")
                .append(" AND (").append(tableNamePurchaseOrders).append(".").append("is_free").append("=").append(checkIsFree ? "1" : "0").append(")")
                .append("))");
        // The alias names the result column after the kind of check: purchase_order_free for free
        // orders and purchase_order_premium_purchased for paid ones.
        if (checkIsFree) {
            query.append(" ").append("purchase_order_free");
        } else {
            query.append(" ").append("purchase_order_premium_purchased");
        }
        return query.toString();
    }

    /**
     * Returns three deletes keyed on this id: the attachment row, its flashcards_attachments rows,
     * and its tags_assets rows for this asset type. Every URI is marked as coming from the sync
     * adapter, which the provider can use to treat these deletes differently from user edits.
     */
    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        final ArrayList<ContentProviderOperation> dbOperations = new ArrayList<>();

        // DELETE ATTACHMENT ASSET
        final Uri attachmentAssetUri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri());
        dbOperations.add(ContentProviderOperation.newDelete(attachmentAssetUri)
                .withSelection("id=?", new String[]{
                        String.valueOf(id)
                }).build());

        // DELETE DEPENDENT FLASHCARDS/ATTACHMENTS DATA
        final Uri flashcardsAttachmentsUri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.FlashcardsAttachments.CONTENT_URI);
        dbOperations.add(ContentProviderOperation.newDelete(flashcardsAttachmentsUri)
                .withSelection("attachment_id=?", new String[]{
                        String.valueOf(id)
                }).build());

        // DELETE DEPENDENT TAGS/ASSETS DATA
        final Uri tagAssetUri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.TagsAssets.CONTENT_URI);
        // The id is bound through the ? argument while the asset type is inlined, so the type must
        // be text that is valid inside single quotes.
        dbOperations.add(ContentProviderOperation.newDelete(tagAssetUri)
                .withSelection("asset_id=? AND asset_type='" + getType() + "'", new String[]{
                        String.valueOf(id)
                }).build());

        return dbOperations;
    }

    /**
     * Inserts the attachment row, deletes every existing tag link for it, then inserts one link
     * per tag id, so the batch replaces the whole tag set. The delete has to come before the
     * inserts or it would remove the new links. An empty or null tag_ids leaves the asset with no
     * links, and a repeated id produces two inserts.
     */
    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        final ArrayList<ContentProviderOperation> dbOperations = new ArrayList<>();

        // INSERT ATTACHMENT ASSET
        final Uri attachmentAssetUri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri());
        dbOperations.add(ContentProviderOperation.newInsert(attachmentAssetUri)
                .withValues(getContentValues())
                .build());

        // DELETE DEPENDENT TAGS/ASSETS DATA
        final Uri tagAssetUri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.TagsAssets.CONTENT_URI);
        dbOperations.add(ContentProviderOperation.newDelete(tagAssetUri)
                .withSelection("asset_id=? AND asset_type='" + getType() + "'", new String[]{
                        String.valueOf(id)
                }).build());
        if (tag_ids != null) {
            for (final int tagId : tag_ids) {
                final ContentValues tagAssetValues = new ContentValues();
                tagAssetValues.put("tag_id", tagId);
                tagAssetValues.put("asset_id", id);
                tagAssetValues.put("asset_type", getType());
                // Title and updated_at are copied into each link row, so the link rows are only
                // current as of this insert.
                tagAssetValues.put("asset_title", getDisplayTitle());
                tagAssetValues.put("asset_last_updated_at", updated_at);
                dbOperations.add(ContentProviderOperation.newInsert(tagAssetUri)
                        .withValues(tagAssetValues)
                        .build());
            }
        }

        return dbOperations;
    }

    /**
     * Returns 0, because this object holds no file descriptors. Parcelable only checks this value for
     * the file descriptor bit, so any value that sets that bit changes how the parcel is treated.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only objects of exactly the same runtime class can be equal, so a subclass instance never
     * equals an AttachmentAsset. Base fields are checked through super.equals. tag_ids is compared
     * by content with Arrays.equals, and sourceProperties goes through Utils.hashMapEquals.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        final AttachmentAsset that = (AttachmentAsset) obj;
        return (content_file_size == that.content_file_size
                && created_at == that.created_at
                && updated_at == that.updated_at
                && content_source_id == that.content_source_id
                && display_attachment_id == that.display_attachment_id
                && difficulty_lower_bound == that.difficulty_lower_bound
                && difficulty_upper_bound == that.difficulty_upper_bound
                && asset_association_order == that.asset_association_order
                && categoryId == that.categoryId
                && duration == that.duration
                && bookmarked == that.bookmarked
                && Objects.equals(name, that.name)
                && Objects.equals(content_file_name, that.content_file_name)
                && Objects.equals(content_content_type, that.content_content_type)
                && Objects.equals(content_updated_at, that.content_updated_at)
                && Objects.equals(content_meta, that.content_meta)
                && Objects.equals(url, that.url)
                && Objects.equals(small_content_url, that.small_content_url)
                && Objects.equals(large_content_url, that.large_content_url)
                && Objects.equals(small_preserved_ratio_url, that.small_preserved_ratio_url)
                && Objects.equals(large_custom_preview_url, that.large_custom_preview_url)
                && Arrays.equals(tag_ids, that.tag_ids)
                && Objects.equals(display_title, that.display_title)
                && Objects.equals(display_description, that.display_description)
                && Objects.equals(displayAttachmentUrl, that.displayAttachmentUrl)
                && Objects.equals(difficultyLowerBoundLabel, that.difficultyLowerBoundLabel)
                && Objects.equals(contentSourceName, that.contentSourceName)
                && Objects.equals(contentSourcePreviewUrl, that.contentSourcePreviewUrl)
                && Objects.equals(asset_association_button_text, that.asset_association_button_text)
                && Objects.equals(asset_association_asset_a_context, that.asset_association_asset_a_context)
                && Objects.equals(categoryName, that.categoryName)
                && Utils.hashMapEquals(sourceProperties, that.sourceProperties)
                && Objects.equals(attachmentState, that.attachmentState)
                && Objects.equals(ratingState, that.ratingState)
                && Objects.equals(assetViewAsset, that.assetViewAsset)
                && Objects.equals(contentSourceAsset, that.contentSourceAsset));
    }

    @Override
    public String getAssetAssociationButtonText() {
        return asset_association_button_text;
    }

    @Override
    public int getAssetAssociationOrder() {
        return asset_association_order;
    }

    /**
     * Attachments carry no display type, so callers always get null here.
     */
    @Override
    public String getAssetAssociationDisplayType() {
        return null;
    }

    @Override
    public String getAssetAssociationAssetAContext() {
        return asset_association_asset_a_context;
    }

    /**
     * Uses the id inherited from BaseAsset, which is also the id the Cursor constructor sets.
     */
    @Override
    public int getAssetId() {
        return getId();
    }

    @Override
    public AssetViewAsset getAssetViewAsset() {
        return assetViewAsset;
    }

    public AttachmentState getAttachmentState() {
        return attachmentState;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    @Nullable
    public String getContentContentType() {
        return content_content_type;
    }

    public String getContentFileName() {
        return content_file_name;
    }

    public long getContentFileSize() {
        return content_file_size;
    }

    public JsonElement getContentMeta() {
        return content_meta;
    }

    @Override
    public ContentSourceAsset getContentSourceAsset() {
        return contentSourceAsset;
    }

    @Override
    public int getContentSourceId() {
        return content_source_id;
    }

    @Override
    public String getContentSourceName() {
        return contentSourceName;
    }

    @Override
    public String getContentSourcePreviewUrl() {
        return contentSourcePreviewUrl;
    }

    public String getContentUpdatedAt() {
        return content_updated_at;
    }

    /**
     * Starts from the base class values and adds only the columns stored in the attachments table.
     * Derived fields such as displayAttachmentUrl, duration, category and bookmark state are left
     * out because they come from joins.
     */
    @Override
    public ContentValues getContentValues() {
        final ContentValues values = super.getContentValues();
        values.put("name", name);
        values.put("content_file_name", content_file_name);
        values.put("content_content_type", content_content_type);
        values.put("content_file_size", content_file_size);
        values.put("content_updated_at", content_updated_at);
        // Stored as JSON text through a new Gson instance; the Cursor constructor turns it back
        // into a tree with JsonParser.
        values.put("content_meta", new Gson().toJson(content_meta));
        values.put("created_at", created_at);
        values.put("updated_at", updated_at);
        values.put("url", url);
        values.put("small_content_url", small_content_url);
        values.put("large_content_url", large_content_url);
        values.put("small_preserved_ratio_url", small_preserved_ratio_url);
        values.put("large_custom_preview_url", large_custom_preview_url);
        values.put("content_source_id", content_source_id);
        values.put("display_attachment_id", display_attachment_id);
        values.put("display_title", display_title);
        values.put("display_description", display_description);
        values.put("difficulty_lower_bound", difficulty_lower_bound);
        values.put("difficulty_upper_bound", difficulty_upper_bound);
        return values;
    }

    @Override
    public long getCreatedAt() {
        return created_at;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Attachments.CONTENT_URI;
    }

    @Override
    public int getDifficultyLowerBound() {
        return difficulty_lower_bound;
    }

    @Override
    public String getDifficultyLowerBoundLabel() {
        return difficultyLowerBoundLabel;
    }

    @Override
    public int getDifficultyUpperBound() {
        return difficulty_upper_bound;
    }

    @Override
    public int getDisplayAttachmentId() {
        return display_attachment_id;
    }

    @Override
    public String getDisplayAttachmentUrl() {
        return displayAttachmentUrl;
    }

    @Override
    public String getDisplayDescription() {
        return display_description;
    }

    @Override
    public String getDisplayTitle() {
        return this.display_title;
    }

    public long getDuration() {
        return duration;
    }

    public String getLargeContentUrl() {
        return large_content_url;
    }

    public String getLargeCustomPreviewUrl() {
        return large_custom_preview_url;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getRateableType() {
        return "Attachment";
    }

    @NonNull
    @Override
    public RatingState getRatingState() {
        return ratingState;
    }

    public String getSmallContentUrl() {
        return small_content_url;
    }

    public String getSmallPreservedRatioUrl() {
        return small_preserved_ratio_url;
    }

    /**
     * Returns the live map, so changes made by the caller change this object and its equality.
     */
    public HashMap<String, String> getSourceProperties() {
        return sourceProperties;
    }

    @Override
    public int[] getTagIds() {
        return tag_ids;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Mixes in tag_ids with Arrays.hashCode after Objects.hash, because passing the array inside
     * Objects.hash would hash it by identity. That would break agreement with equals, which
     * compares tag_ids by content.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                super.hashCode(),
                name,
                content_file_name,
                content_content_type,
                content_file_size,
                content_updated_at,
                content_meta,
                created_at,
                updated_at,
                url,
                small_content_url,
                large_content_url,
                small_preserved_ratio_url,
                large_custom_preview_url,
                content_source_id,
                display_attachment_id,
                display_title,
                display_description,
                difficulty_lower_bound,
                difficulty_upper_bound,
                asset_association_button_text,
                asset_association_order,
                asset_association_asset_a_context,
                categoryId,
                categoryName,
                displayAttachmentUrl,
                difficultyLowerBoundLabel,
                contentSourceName,
                contentSourcePreviewUrl,
                duration,
                sourceProperties,
                attachmentState,
                ratingState,
                contentSourceAsset,
                assetViewAsset,
                bookmarked
        ) * 31 + Arrays.hashCode(tag_ids);
    }

    /**
     * Only meaningful after reading a cursor that held the attachment_bookmark_deleted column, or
     * after setBookmarked; otherwise it is false.
     */
    public boolean isBookmarked() {
        return bookmarked;
    }

    @Override
    public void setAssetAssociationButtonText(String assetAssociationButtonText) {
        this.asset_association_button_text = assetAssociationButtonText;
    }

    @Override
    public void setAssetAssociationOrder(int assetAssociationOrder) {
        this.asset_association_order = assetAssociationOrder;
    }

    @Override
    public void setAssetViewAsset(AssetViewAsset assetViewAsset) {
        this.assetViewAsset = assetViewAsset;
    }

    /**
     * Replaces the state object reference directly; it is not copied.
     */
    public void setAttachmentState(AttachmentState attachmentState) {
        this.attachmentState = attachmentState;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setContentContentType(String content_content_type) {
        this.content_content_type = content_content_type;
    }

    public void setContentFileName(String contentFileName) {
        this.content_file_name = contentFileName;
    }

    public void setContentFileSize(long contentFileSize) {
        this.content_file_size = contentFileSize;
    }

    public void setContentMeta(JsonElement content_meta) {
        this.content_meta = content_meta;
    }

    @Override
    public void setContentSourceAsset(ContentSourceAsset contentSourceAsset) {
        this.contentSourceAsset = contentSourceAsset;
    }

    @Override
    public void setContentSourceId(int content_source_id) {
        this.content_source_id = content_source_id;
    }

    @Override
    public void setContentSourceName(String contentSourceName) {
        this.contentSourceName = contentSourceName;
    }

    @Override
    public void setContentSourcePreviewUrl(String contentSourcePreviewUrl) {
        this.contentSourcePreviewUrl = contentSourcePreviewUrl;
    }

    public void setContentUpdatedAt(String content_updated_at) {
        this.content_updated_at = content_updated_at;
    }

    @Override
    public void setCreatedAt(long created_at) {
        this.created_at = created_at;
    }

    @Override
    public void setDifficultyLowerBound(int difficulty_lower_bound) {
        this.difficulty_lower_bound = difficulty_lower_bound;
    }

    @Override
    public void setDifficultyLowerBoundLabel(String difficultyLowerBoundLabel) {
        this.difficultyLowerBoundLabel = difficultyLowerBoundLabel;
    }

    @Override
    public void setDifficultyUpperBound(int difficulty_upper_bound) {
        this.difficulty_upper_bound = difficulty_upper_bound;
    }

    @Override
    public void setDisplayAttachmentId(int display_attachment_id) {
        this.display_attachment_id = display_attachment_id;
    }

    @Override
    public void setDisplayAttachmentUrl(String displayAttachmentUrl) {
        this.displayAttachmentUrl = displayAttachmentUrl;
    }

    @Override
    public void setDisplayDescription(String display_description) {
        this.display_description = display_description;
    }

    @Override
    public void setDisplayTitle(String display_title) {
        this.display_title = display_title;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setLargeContentUrl(String large_content_url) {
        this.large_content_url = large_content_url;
    }

    public void setLargeCustomPreviewUrl(String large_custom_preview_url) {
        this.large_custom_preview_url = large_custom_preview_url;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Callers must not pass null, since getRatingState promises a non-null result.
     */
    @Override
    public void setRatingState(@NonNull RatingState ratingState) {
        this.ratingState = ratingState;
    }

    public void setSmallContentUrl(String small_content_url) {
        this.small_content_url = small_content_url;
    }

    public void setSmallPreservedRatioUrl(String small_preserved_ratio_url) {
        this.small_preserved_ratio_url = small_preserved_ratio_url;
    }

    /**
     * Stores the caller's array reference, so later edits to that array show up in inserts, equals
     * and hashCode.
     */
    @Override
    public void setTagIds(int[] tag_ids) {
        this.tag_ids = tag_ids;
    }

    public void setUpdatedAt(long updated_at) {
        this.updated_at = updated_at;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The base fields go first, then these fields in a fixed order that the Parcel constructor
     * reads in exactly the same sequence. Fields not written here, such as content_file_name,
     * content_meta, tag_ids and bookmarked, come back at their field defaults after a round trip.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(url);
        parcel.writeString(name);
        parcel.writeString(content_content_type);
        parcel.writeString(small_content_url);
        parcel.writeString(large_content_url);
        parcel.writeString(small_preserved_ratio_url);
        parcel.writeString(large_custom_preview_url);
        parcel.writeInt(categoryId);
        parcel.writeString(categoryName);
        parcel.writeLong(duration);
        // The HashMap is written as a Serializable, so its entries are serialized with Java
        // serialization.
        parcel.writeSerializable(sourceProperties);
        // The nested state writes itself and is read back with AttachmentState's class loader.
        parcel.writeParcelable(attachmentState, flags);
        parcel.writeInt(content_source_id);
        parcel.writeInt(display_attachment_id);
        parcel.writeString(displayAttachmentUrl);
        parcel.writeString(difficultyLowerBoundLabel);
        parcel.writeString(contentSourceName);
        parcel.writeString(contentSourcePreviewUrl);
        parcel.writeString(display_title);
        parcel.writeString(display_description);
        parcel.writeInt(difficulty_lower_bound);
        parcel.writeInt(difficulty_upper_bound);
        parcel.writeLong(created_at);
        parcel.writeLong(updated_at);
    }

    // ASSET CONSTRUCTORS
    // --------------------------------------------------------------------------------------------

    @SuppressWarnings("unused")
    public AttachmentAsset() {
    }

    /**
     * Reads unprefixed column names, which fits getProjection and the projections built on it.
     */
    public AttachmentAsset(final Cursor cursor) {
        this(cursor, false);
    }

    /**
     * Each column is read only when the cursor has it, because getColumnIndex returns -1 for a
     * missing name. Missing fields keep their defaults, which lets one constructor serve every
     * projection. With withAliases true, "display_title" is looked up as
     * "attachments_display_title", the alias getCardsProjection defines.
     */
    public AttachmentAsset(final Cursor cursor, final boolean withAliases) {
        // The base constructor reads its own columns first; the id assignment below then sets id
        // again from the possibly prefixed name.
        super(cursor);

        final String alias;
        if (withAliases) {
            alias = "attachments" + "_";
        } else {
            alias = "";
        }

        int columnIndex;
        columnIndex = cursor.getColumnIndex(alias + "id");
        if (columnIndex != -1) {
            id = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "name");
        if (columnIndex != -1) {
            name = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "content_file_name");
        if (columnIndex != -1) {
            content_file_name = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "content_content_type");
        if (columnIndex != -1) {
            content_content_type = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "content_file_size");
        if (columnIndex != -1) {
            content_file_size = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "content_updated_at");
        if (columnIndex != -1) {
            content_updated_at = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "content_meta");
        // The NULL check avoids parsing a missing value. Without a meta value, duration stays 0,
        // because it is only derived from a parsed meta tree.
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            content_meta = JsonParser.parseString(cursor.getString(columnIndex));
            duration = Utils.getAttachmentDurationMillis(content_meta);
        }
        columnIndex = cursor.getColumnIndex(alias + "created_at");
        if (columnIndex != -1) {
            created_at = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "updated_at");
        if (columnIndex != -1) {
            updated_at = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "url");
        if (columnIndex != -1) {
            url = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "small_content_url");
        if (columnIndex != -1) {
            small_content_url = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "large_content_url");
        if (columnIndex != -1) {
            large_content_url = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "small_preserved_ratio_url");
        if (columnIndex != -1) {
            small_preserved_ratio_url = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "large_custom_preview_url");
        if (columnIndex != -1) {
            large_custom_preview_url = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "content_source_id");
        if (columnIndex != -1) {
            content_source_id = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "display_attachment_id");
        if (columnIndex != -1) {
            display_attachment_id = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "display_title");
        if (columnIndex != -1) {
            display_title = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "display_description");
        if (columnIndex != -1) {
            display_description = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "difficulty_lower_bound");
        if (columnIndex != -1) {
            difficulty_lower_bound = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "difficulty_upper_bound");
        if (columnIndex != -1) {
            difficulty_upper_bound = cursor.getInt(columnIndex);
        }
        // What this holds depends on the projection: the display attachment's large_content_url
        // from getProjection, but its small_preserved_ratio_url from the cards and
        // asset-association projections.
        columnIndex = cursor.getColumnIndex(alias + "display_attachment_url");
        if (columnIndex != -1) {
            displayAttachmentUrl = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "difficulty_lower_bound_label");
        if (columnIndex != -1) {
            difficultyLowerBoundLabel = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "content_source_name");
        if (columnIndex != -1) {
            contentSourceName = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(alias + "content_source_preview_url");
        if (columnIndex != -1) {
            contentSourcePreviewUrl = cursor.getString(columnIndex);
        }

        // ASSET ASSOCIATIONS
        columnIndex = cursor.getColumnIndex("asset_association_button_text");
        // Association columns are always read by their bare alias names, whatever withAliases is.
        if (columnIndex != -1) {
            asset_association_button_text = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("asset_association_order");
        if (columnIndex != -1) {
            asset_association_order = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("asset_association_asset_a_context");
        if (columnIndex != -1) {
            asset_association_asset_a_context = cursor.getString(columnIndex);
        }

        // CATEGORY INFORMATION
        columnIndex = cursor.getColumnIndex(CATEGORY_ID);
        // Category columns are read through the unprefixed CATEGORY_ID and CATEGORY_NAME aliases.
        if (columnIndex != -1) {
            categoryId = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(CATEGORY_NAME);
        if (columnIndex != -1) {
            categoryName = cursor.getString(columnIndex);
        }

        // The bookmark column has no prefix in any projection, so it is looked up by the bare
        // constant name.
        columnIndex = cursor.getColumnIndex(BOOKMARK_DELETED);
        if(columnIndex != -1){
            // If there is no bookmark row, the column is NULL and the result is false. With
            // deleted 0 it is true, and with deleted 1 it is false.
            bookmarked = !cursor.isNull(columnIndex) && cursor.getInt(columnIndex) == 0;
        }

        // ATTACHMENT STATE
        attachmentState = new AttachmentState(cursor, withAliases);
    }

    /**
     * Must read in exactly the order writeToParcel writes, starting with the base fields through
     * super; any mismatch shifts every later value.
     */
    public AttachmentAsset(final Parcel inParcel) {
        super(inParcel);
        url = inParcel.readString();
        name = inParcel.readString();
        content_content_type = inParcel.readString();
        small_content_url = inParcel.readString();
        large_content_url = inParcel.readString();
        small_preserved_ratio_url = inParcel.readString();
        large_custom_preview_url = inParcel.readString();
        categoryId = inParcel.readInt();
        categoryName = inParcel.readString();
        duration = inParcel.readLong();
        // Unchecked cast: the parcel stores the map as a Serializable, so the cast trusts that
        // writeToParcel put a HashMap<String, String> here.
        sourceProperties = (HashMap<String, String>) inParcel.readSerializable();
        // Passing AttachmentState's class loader lets the parcel find that class when it rebuilds
        // the nested object.
        attachmentState = (AttachmentState) inParcel.readParcelable(AttachmentState.class.getClassLoader());
        content_source_id = inParcel.readInt();
        display_attachment_id = inParcel.readInt();
        displayAttachmentUrl = inParcel.readString();
        difficultyLowerBoundLabel = inParcel.readString();
        contentSourceName = inParcel.readString();
        contentSourcePreviewUrl = inParcel.readString();
        display_title = inParcel.readString();
        display_description = inParcel.readString();
        difficulty_lower_bound = inParcel.readInt();
        difficulty_upper_bound = inParcel.readInt();
        created_at = inParcel.readLong();
        updated_at = inParcel.readLong();
    }

}
