/*
 * Maps a topic between the sync API, the local content provider and Android parcels, and builds
 * the SQL projections that topic queries select with. The static projection builders embed the
 * active user's id and the current time as literals in correlated subqueries over bookmarks,
 * content sources and purchase receipts, so each call reflects the user and clock at that moment.
 * A cursor over one of those projections goes to the cursor constructor, which reads only the
 * columns it finds. Card projections use the topics_ prefix and need useAlias set. Writes go the
 * other way through getContentValues and the insert and delete operation lists, which also keep
 * this topic's tags_assets rows in step.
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

import org.apache.commons.lang3.ArrayUtils;

@Api(path = "topics")
@AssetType(type = "Topic")
public class TopicAsset extends BaseAsset implements AssetAssociable, Taggable, Rateable,AssetDescription {

    //region Projections

    public static final String ROOT_ID = "root_id";

    /**
     * ROOT_ID and ROOT_TITLE alias the root columns of getProjectionFts. The cursor constructor
     * looks them up without the topics_ prefix, so they are read the same way whatever useAlias
     * is.
     */
    public static final String ROOT_TITLE = "root_title";

    /**
     * CATEGORY_ID and STATUS alias columns in getProjectionCategoryList. getProjectionFts yields
     * the same result names from its unaliased product_associations.category_id and
     * topic_states.status columns.
     */
    public static final String CATEGORY_ID = "category_id";

    public static final String STATUS = "status";

    /**
     * Alias of the per-user bookmark subquery. The cursor constructor turns a 0 here into
     * bookmarked true, and turns NULL (no bookmark row for the user) or any other value into
     * false.
     */
    private static final String BOOKMARK_DELETED = "topic_bookmark_deleted";

    /**
     * Columns for topics reached through asset_associations, so the query using it must join that
     * table. The association columns are aliased to the asset_association_* names the cursor
     * constructor reads, and the attachment URL has no topics_ prefix, so rows are read with
     * useAlias false. It uses no user id or time, which is why it can be a constant while the
     * other projections are built per call.
     */
    public static final String[] PROJECTION_ASSET_ASSOCIATION = {
            DatabaseContractHelper.formatQueryDistinctParameter("topics.id"),
            "topics.title",
            "topics.content",
            "topics.topic_type",
            "topics.display_title",
            "asset_associations.button_text AS asset_association_button_text",
            "asset_associations.sort_order AS asset_association_order",
            "asset_associations.asset_a_context AS asset_association_asset_a_context",
            "asset_associations.display_type AS asset_association_display_type",
            "(SELECT small_preserved_ratio_url FROM attachments AS a WHERE topics.display_attachment_id=a.id) display_attachment_url"
    };

    /**
     * Builds the card projection, aliasing every column with the topics_ prefix so the cursor is
     * read with useAlias true. The content source name and preview URL subqueries yield NULL when
     * the source is hidden and the active user is not a previewer, because the visibility
     * condition then filters out the only row.
     */
    public static String[] getCardsProjection(@NonNull Context context) {
        // The active user id is embedded as a literal, so the array only fits the user who was
        // active when it was built and has to be rebuilt after a user switch.
        final String activeUserId = String.valueOf(UserHelper.getActiveUser(context));
        // Content source is shown when it is visible or the active user is a previewer
        final String visibleCondition = "(content_sources.visibility IS 1 OR (SELECT previewer FROM user WHERE user.id="
                + activeUserId + ") IS 1)";
        // Because the condition uses IS 1, a NULL visibility or previewer flag counts as false,
        // and a missing user row makes the previewer subquery NULL, which also fails.
        return new String[]{
                "topics.id AS topics_id",
                "topics.topic_type AS topics_topic_type",
                "topics.display_title AS topics_display_title",
                "topics.display_description AS topics_display_description",
                "topics.content AS topics_content",
                "topics.content_source_id AS topics_content_source_id",
                "(SELECT small_preserved_ratio_url FROM attachments AS a WHERE topics.display_attachment_id=a.id) topics_display_attachment_url",
                "(SELECT label FROM difficulty_levels WHERE topics.difficulty_lower_bound=difficulty_levels.difficulty_level) topics_difficulty_lower_bound_label",
                "(SELECT name FROM content_sources WHERE topics.content_source_id=content_sources.id AND " + visibleCondition
                        + ") topics_content_source_name",
                "(SELECT small_preserved_ratio_url FROM content_sources LEFT OUTER JOIN attachments AS a ON content_sources.preview_attachment_id=a.id WHERE topics.content_source_id=content_sources.id AND "
                        + visibleCondition + ") topics_content_source_preview_url",
                "(SELECT bookmarks.deleted FROM bookmarks WHERE topics.id=bookmarks.bookmarkable_id AND bookmarks.bookmarkable_type='Topic' AND bookmarks.user_id="
                        + activeUserId + ") " + BOOKMARK_DELETED
        };
    }

    /**
     * Splits a dot-separated path into integer topic ids, so 12.34.56 gives [12, 34, 56]. Null
     * gives an empty list. A segment that fails to parse, such as x in 12.x.56, is logged and
     * skipped, giving [12, 56].
     */
    public static ArrayList<Integer> getPathAsList(String str){
        ArrayList<Integer> topicIds = new ArrayList<>();
        if (str != null){
            // split takes a regex, so the dot is escaped to split on the literal character. An
            // empty string yields one empty segment, which fails to parse and leaves the list
            // empty.
            for (String s: str.split("\\.")) {
                try {
                    topicIds.add(Integer.parseInt(s));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return topicIds;
    }

    /**
     * Projection for full topic rows, plus two 0-or-1 purchase flags from getPurchasableInfoQuery.
     * The stored column names match the keys getContentValues writes, so a row read through the
     * cursor constructor carries back the same stored values.
     */
    public static String[] getProjection(@NonNull Context context) {
        final String activeUserId = String.valueOf(UserHelper.getActiveUser(context));
        // Every receipt is compared against this one moment, in milliseconds, taken when the array
        // is built. An array kept and reused goes on comparing against the old time.
        final String currentTime = String.valueOf(System.currentTimeMillis());
        return new String[]{
                // Restrict to distinct topic IDs
                DatabaseContractHelper.formatQueryDistinctParameter("topics.id"),
                "topics.parent_id",
                "topics.title",
                "topics.content",
                "topics.sort_order",
                "topics.path",
                "topics.topic_type",
                "topics.created_at",
                "topics.updated_at",
                "topics.content_source_id",
                "topics.display_attachment_id",
                "topics.display_title",
                "topics.display_description",
                "topics.difficulty_lower_bound",
                "topics.difficulty_upper_bound",
                getPurchasableInfoQuery(currentTime, activeUserId, true),
                getPurchasableInfoQuery(currentTime, activeUserId, false)
        };
    }

    /**
     * Projection for topic lists grouped by category. The category id and the topic status use the
     * CATEGORY_ID and STATUS aliases, so the query must join categories and topic_states, which
     * these columns name.
     */
    public static String[] getProjectionCategoryList(@NonNull Context context) {
        final String activeUserId = String.valueOf(UserHelper.getActiveUser(context));
        final String currentTime = String.valueOf(System.currentTimeMillis());
        // Unlike getProjection, the id is aliased to plain id, which the cursor constructor reads
        // as id when useAlias is false.
        return new String[]{
                // Restrict to distinct topic IDs
                DatabaseContractHelper.formatQueryDistinctParameter("topics.id AS id"),
                "topics.title",
                "topics.topic_type",
                "categories.id AS " + CATEGORY_ID,
                "topic_states.status AS " + STATUS,
                "(SELECT bookmarks.deleted FROM bookmarks WHERE topics.id=bookmarks.bookmarkable_id AND bookmarks.bookmarkable_type='Topic' AND bookmarks.user_id="
                        + activeUserId + ")" + BOOKMARK_DELETED,
                getPurchasableInfoQuery(currentTime, activeUserId, true),
                getPurchasableInfoQuery(currentTime, activeUserId, false)
        };
    }

    /**
     * Projection for search rows, which adds each topic's root id and root title. The query must
     * supply topics_root, product_associations, categories and topic_states, because these columns
     * reference them by name.
     */
    public static String[] getProjectionFts(@NonNull Context context) {
        final String activeUserId = String.valueOf(UserHelper.getActiveUser(context));
        final String currentTime = String.valueOf(System.currentTimeMillis());
        // ROOT_ID is the topic's own id when parent_id is 0 or NULL. Otherwise it is the text of
        // path before the first dot, so a path of 12.34.56 gives 12, which the cursor constructor
        // reads as an int.
        return new String[]{
                DatabaseContractHelper.formatQueryDistinctParameter("topics.id"),
                "topics.parent_id",
                "topics.title",
                "topics.topic_type",
                "topics.path",
                "CASE WHEN topics.parent_id != 0" +
                        " THEN SUBSTR(topics.path, 0, INSTR(topics.path, '.'))" +
                        " ELSE topics.id END AS " + ROOT_ID,
                "(SELECT bookmarks.deleted FROM bookmarks WHERE topics.id=bookmarks.bookmarkable_id AND bookmarks.bookmarkable_type='Topic' AND bookmarks.user_id="
                        + activeUserId + ")" + BOOKMARK_DELETED,
                "topics_root.title AS " + ROOT_TITLE,
                "product_associations.category_id",
                "product_associations.sort_order",
                "product_associations.visibility",
                "categories.category_type_id",
                "topic_states.status",
                getPurchasableInfoQuery(currentTime, activeUserId, true),
                getPurchasableInfoQuery(currentTime, activeUserId, false)
        };
    }

    /**
     * Appends topic_states.status, mobile_created_at and the bookmark flag to getProjection, so
     * the query must join topic_states. The extra columns fill status, topicStateMobileCreatedAt
     * and bookmarked in the cursor constructor.
     */
    public static String[] getProjectionWithState(@NonNull Context context) {
        final String activeUserId = String.valueOf(UserHelper.getActiveUser(context));

        final String[] baseProjection = getProjection(context);

        final String[] stateProjection = new String[]{
                "topic_states.status",
                "topic_states.mobile_created_at",
                "(SELECT bookmarks.deleted FROM bookmarks WHERE topics.id=bookmarks.bookmarkable_id AND bookmarks.bookmarkable_type='Topic' AND bookmarks.user_id="
                        + activeUserId + ")" + BOOKMARK_DELETED
        };

        // ArrayUtils.addAll returns a new array with the base columns first and leaves the array
        // from getProjection unchanged.
        return ArrayUtils.addAll(baseProjection, stateProjection);
    }

    /**
     * Returns one SELECT column that is 1 when the active user holds a current receipt for a
     * purchase order of the requested kind, and that order's category is linked to the outer
     * topics row; otherwise it is 0. It is correlated through topics.id, so it only works in a
     * query whose FROM includes topics.
     */
    private static String getPurchasableInfoQuery(@NonNull String currentTime, @NonNull String activeUserId, boolean isFree) {
        final String asColumnName;

        if (isFree) {
            asColumnName = "purchase_order_free";
        } else {
            asColumnName = "purchase_order_premium_purchased";
        }

        // A receipt counts once it has started and either never expires (expires_at 0) or expires
        // later than now. For example, with now at 1000, a receipt with starts_at 900 counts if
        // expires_at is 0 or 1500, but not if it is 1000.
        final String condition = "(purchase_receipts.starts_at<=" + currentTime +
                " AND (purchase_receipts.expires_at=0 OR purchase_receipts.expires_at>" + currentTime + "))" +
                " AND (purchase_receipts.user_id=" + activeUserId + ")" +
                " AND (purchase_orders.is_free=" + (isFree ? "1" : "0") + ")";
        // Receipts reach topics through their order, then the order's categories, then the Topic
        // product associations of those categories. A receipt with no matching association leaves
        // asset_id NULL and fails the topics.id test.
        final String followingTablesName = "purchase_receipts LEFT OUTER JOIN purchase_orders" +
                " ON purchase_receipts.purchase_order_id=purchase_orders.id" +
                " LEFT OUTER JOIN purchase_orders_categories" +
                " ON purchase_receipts.purchase_order_id=purchase_orders_categories.purchase_order_id" +
                " LEFT OUTER JOIN product_associations" +
                " ON purchase_orders_categories.category_id=product_associations.category_id" +
                " AND product_associations.asset_type='Topic'";
        // EXISTS yields 0 or 1 and never NULL, so the flag is set even for topics with no receipts
        // at all.
        final String subQuery = "(SELECT EXISTS (SELECT 1 FROM " + followingTablesName +
                " WHERE (product_associations.asset_id=topics.id) AND " + condition + "))";
        // The column is named purchase_order_free or purchase_order_premium_purchased, so the two
        // calls in each projection produce two distinct columns.
        return subQuery + " " + asColumnName;
    }

    //endregion Projections

    @Expose
    private int[] tag_ids;

    /**
     * Id of the parent topic. 0 marks a root topic, which is what getProjectionFts and
     * supportsViewPager test for.
     */
    @Expose
    private int parent_id;

    @Expose
    private String title;

    @Expose
    private String content;

    /**
     * Stored in and read from the sort_order column, not a column named order.
     */
    @Expose
    private int order;

    /**
     * Dot-separated chain of topic ids whose first segment getProjectionFts takes as the root id.
     * getPathAsList parses the same format.
     */
    @Expose
    private String path;

    /**
     * supportsViewPager compares this with Standard, ignoring case.
     */
    @Expose
    private String topic_type;

    @Expose
    private int featured_attachment_id;

    @Expose
    private long created_at;

    /**
     * Also copied into each tags_assets row as asset_last_updated_at.
     */
    @Expose
    private long updated_at;

    @Expose
    private int content_source_id;

    @Expose
    private int display_attachment_id;

    /**
     * Also stored as asset_title on each tags_assets row for this topic.
     */
    @Expose
    private String display_title;

    @Expose
    private String display_description;

    /**
     * The card projection matches this against difficulty_levels.difficulty_level to produce
     * difficultyLowerBoundLabel.
     */
    @Expose
    private int difficulty_lower_bound;

    @Expose
    private int difficulty_upper_bound;

    /**
     * Child topics set by callers. The field is null until set, and it is not parcelled, copied or
     * stored.
     */
    private ArrayList<TopicAsset> subTopics;
    /**
     * UI expansion flag. It is part of equals and hashCode, so toggling it changes equality. The
     * copy constructor copies it, but it is not parcelled.
     */
    private boolean expanded = false;
    /**
     * Filled from the CATEGORY_ID column, and 0 when the query does not provide that column.
     */
    private int categoryId;
    private String status;
    private int rootId;
    private String rootTitle;
    /**
     * Set only through its setter or a parcel, since no cursor column fills it.
     */
    private String subTopicPath;
    /**
     * The association fields come from PROJECTION_ASSET_ASSOCIATION columns and are neither
     * parcelled nor stored.
     */
    private int asset_association_order;
    private String asset_association_button_text;
    private String asset_association_asset_a_context;
    private String asset_association_display_type;
    /**
     * Starts as an empty list, so getAssetAssociables returns a list unless a caller sets null.
     */
    private ArrayList<AssetAssociable> assetAssociables = new ArrayList<>();
    private AssetAssociable assetAssociablePrimary;
    private long topicStateMobileCreatedAt;
    @NonNull
    private RatingState ratingState = new RatingState();
    /**
     * True only when the user's bookmark row exists with deleted set to 0.
     */
    private boolean bookmarked;
    /**
     * This field and the next three are read from subquery columns. They are parcelled but not
     * stored by getContentValues.
     */
    private String displayAttachmentUrl;
    private String difficultyLowerBoundLabel;
    private String contentSourceName;
    private String contentSourcePreviewUrl;
    private String categoryName;
    private AssetViewAsset assetViewAsset;
    private ContentSourceAsset contentSourceAsset;

    /**
     * Leaves every field at its default, ready for Gson or a caller to fill.
     */
    public TopicAsset() {
    }

    /**
     * Copies only the id, hierarchy, title, content, order, path, type, featured attachment,
     * expansion, category and status. Timestamps, display, difficulty, tag, rating and association
     * fields keep the defaults of a new object.
     */
    public TopicAsset(@NonNull TopicAsset other) {
        this.id = other.id;
        this.parent_id = other.parent_id;
        this.title = other.title;
        this.content = other.content;
        this.order = other.order;
        this.path = other.path;
        this.topic_type = other.topic_type;
        this.featured_attachment_id = other.featured_attachment_id;
        this.expanded = other.expanded;
        this.categoryId = other.categoryId;
        this.status = other.status;
    }

    /**
     * Looks up column names without the topics_ prefix.
     */
    public TopicAsset(Cursor cursor) {
        this(cursor, false);
    }

    /**
     * Reads whichever known columns the cursor has at its current row, so one constructor serves
     * every projection in this class. A column absent from the projection leaves its field at the
     * default. With useAlias true, the topic columns are looked up by their topics_ names,
     * matching getCardsProjection.
     */
    public TopicAsset(Cursor cursor, boolean useAlias) {
        super(cursor);

        // An empty prefix leaves names as they are. With the prefix, id is looked up as topics_id
        // and title as topics_title.
        String prefix = "";
        if (useAlias) {
            prefix = "topics_";
        }

        int index;

        // getColumnIndex returns -1 for an absent column, so each field is read only when its
        // column exists.
        index = cursor.getColumnIndex(prefix + "id");
        if (index != -1) {
            id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex(prefix + "parent_id");
        if (index != -1) {
            parent_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex(prefix + "title");
        if (index != -1) {
            title = cursor.getString(index);
        }

        index = cursor.getColumnIndex(prefix + "content");
        if (index != -1) {
            content = cursor.getString(index);
        }

        index = cursor.getColumnIndex(prefix + "sort_order");
        if (index != -1) {
            order = cursor.getInt(index);
        }

        index = cursor.getColumnIndex(prefix + "path");
        if (index != -1) {
            path = cursor.getString(index);
        }

        index = cursor.getColumnIndex(prefix + "topic_type");
        if (index != -1) {
            topic_type = cursor.getString(index);
        }

        index = cursor.getColumnIndex(prefix + "featured_attachment_id");
        if (index != -1) {
            featured_attachment_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex(prefix + "created_at");
        if (index != -1) {
            created_at = cursor.getLong(index);
        }

        index = cursor.getColumnIndex(prefix + "updated_at");
        if (index != -1) {
            updated_at = cursor.getLong(index);
        }

        index = cursor.getColumnIndex(prefix + "content_source_id");
        if (index != -1) {
            content_source_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex(prefix + "display_attachment_id");
        if (index != -1) {
            display_attachment_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex(prefix + "display_title");
        if (index != -1) {
            display_title = cursor.getString(index);
        }

        index = cursor.getColumnIndex(prefix + "display_description");
        if (index != -1) {
            display_description = cursor.getString(index);
        }

        index = cursor.getColumnIndex(prefix + "difficulty_lower_bound");
        if (index != -1) {
            difficulty_lower_bound = cursor.getInt(index);
        }

        index = cursor.getColumnIndex(prefix + "difficulty_upper_bound");
        if (index != -1) {
            difficulty_upper_bound = cursor.getInt(index);
        }

        // Subquery aliases from the card and association projections. With useAlias true these are
        // read as topics_display_attachment_url and so on.
        index = cursor.getColumnIndex(prefix + "display_attachment_url");
        if (index != -1) {
            displayAttachmentUrl = cursor.getString(index);
        }

        index = cursor.getColumnIndex(prefix + "difficulty_lower_bound_label");
        if (index != -1) {
            difficultyLowerBoundLabel = cursor.getString(index);
        }

        index = cursor.getColumnIndex(prefix + "content_source_name");
        if (index != -1) {
            contentSourceName = cursor.getString(index);
        }

        index = cursor.getColumnIndex(prefix + "content_source_preview_url");
        if (index != -1) {
            contentSourcePreviewUrl = cursor.getString(index);
        }

        // Columns from the category list and search projections

        index = cursor.getColumnIndex(CATEGORY_ID);
        // These aliases are looked up without the prefix, whatever useAlias is.
        if (index != -1) {
            categoryId = cursor.getInt(index);
        }

        index = cursor.getColumnIndex(STATUS);
        if (index != -1) {
            status = cursor.getString(index);
        }

        index = cursor.getColumnIndex(ROOT_ID);
        if (index != -1) {
            rootId = cursor.getInt(index);
        }

        index = cursor.getColumnIndex(ROOT_TITLE);
        if (index != -1) {
            rootTitle = cursor.getString(index);
        }

        // Asset association columns
        index = cursor.getColumnIndex("asset_association_button_text");
        if (index != -1) {
            asset_association_button_text = cursor.getString(index);
        }

        index = cursor.getColumnIndex("asset_association_order");
        if (index != -1) {
            asset_association_order = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("asset_association_asset_a_context");
        if (index != -1) {
            asset_association_asset_a_context = cursor.getString(index);
        }

        index = cursor.getColumnIndex("asset_association_display_type");
        if (index != -1) {
            asset_association_display_type = cursor.getString(index);
        }

        // Read without a prefix from the topic_states.mobile_created_at column of
        // getProjectionWithState.
        index = cursor.getColumnIndex("mobile_created_at");
        if (index != -1) {
            topicStateMobileCreatedAt = cursor.getLong(index);
        }

        index = cursor.getColumnIndex(BOOKMARK_DELETED);
        if (index != -1){
            // isNull is checked first, so a topic with no bookmark row for the user, where the
            // subquery yields NULL, counts as not bookmarked. Otherwise only deleted 0 counts as
            // bookmarked.
            bookmarked = !cursor.isNull(index) && cursor.getInt(index) == 0;
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them after the base fields. A
     * change to one order has to be made in the other too, or every later field is read from the
     * wrong slot.
     */
    public TopicAsset(Parcel in) {
        super(in);
        parent_id = in.readInt();
        title = in.readString();
        content = in.readString();
        order = in.readInt();
        path = in.readString();
        topic_type = in.readString();
        featured_attachment_id = in.readInt();
        created_at = in.readLong();
        updated_at = in.readLong();
        categoryId = in.readInt();
        status = in.readString();
        rootId = in.readInt();
        rootTitle = in.readString();
        subTopicPath = in.readString();
        content_source_id = in.readInt();
        display_attachment_id = in.readInt();
        displayAttachmentUrl = in.readString();
        difficultyLowerBoundLabel = in.readString();
        contentSourceName = in.readString();
        contentSourcePreviewUrl = in.readString();
        display_title = in.readString();
        display_description = in.readString();
        difficulty_lower_bound = in.readInt();
        difficulty_upper_bound = in.readInt();
    }

    /**
     * Lets Android rebuild TopicAsset instances and arrays from a parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<TopicAsset> CREATOR = new Parcelable.Creator<TopicAsset>() {
        @Override
        public TopicAsset createFromParcel(Parcel in) {
            return new TopicAsset(in);
        }

        @Override
        public TopicAsset[] newArray(int size) {
            return new TopicAsset[size];
        }
    };

    /**
     * Writes the base fields first, then this class's fields in the order the Parcel constructor
     * reads them. Tags, sub topics, expansion, bookmark, rating, association and content source
     * objects, among others, are not written, so they are at their defaults after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(parent_id);
        out.writeString(title);
        out.writeString(content);
        out.writeInt(order);
        out.writeString(path);
        out.writeString(topic_type);
        out.writeInt(featured_attachment_id);
        out.writeLong(created_at);
        out.writeLong(updated_at);
        out.writeInt(categoryId);
        out.writeString(status);
        out.writeInt(rootId);
        out.writeString(rootTitle);
        out.writeString(subTopicPath);
        out.writeInt(content_source_id);
        out.writeInt(display_attachment_id);
        out.writeString(displayAttachmentUrl);
        out.writeString(difficultyLowerBoundLabel);
        out.writeString(contentSourceName);
        out.writeString(contentSourcePreviewUrl);
        out.writeString(display_title);
        out.writeString(display_description);
        out.writeInt(difficulty_lower_bound);
        out.writeInt(difficulty_upper_bound);
    }

    @Override
    public int describeContents() {
        // No special contents such as file descriptors are parcelled.
        return 0;
    }

    /**
     * Table holding topic rows, which both operation lists below target.
     */
    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Topics.CONTENT_URI;
    }

    /**
     * Adds this class's stored columns to the base values. The keys match the names the cursor
     * constructor reads, so a stored row reads back into the same fields. Subquery-derived fields
     * and tags are left out; tags are written by createInsertDatabaseOperations.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("parent_id", parent_id);
        values.put("title", title);
        values.put("content", content);
        values.put("sort_order", order);
        values.put("path", path);
        values.put("topic_type", topic_type);
        values.put("featured_attachment_id", featured_attachment_id);
        values.put("created_at", created_at);
        values.put("updated_at", updated_at);
        values.put("content_source_id", content_source_id);
        values.put("display_attachment_id", display_attachment_id);
        values.put("display_title", display_title);
        values.put("display_description", display_description);
        values.put("difficulty_lower_bound", difficulty_lower_bound);
        values.put("difficulty_upper_bound", difficulty_upper_bound);
        return values;
    }

    /**
     * Builds a batch that inserts the topic row, deletes every tags_assets row for this topic,
     * then inserts one row per tag id, so tag_ids {4, 9} gives four operations. The delete has to
     * come before the new inserts or it would remove them. When tag_ids is null, the old tags are
     * still removed and none are added.
     */
    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        // Replace existing tags
        String selectionToDelete = "asset_id=? AND asset_type='" + getType() + "'";
        String[] selectionArgsToDelete = new String[]{String.valueOf(id)};
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.TagsAssets.CONTENT_URI))
                .withSelection(selectionToDelete, selectionArgsToDelete)
                .build());
        // Insert into tags_assets table
        if (tag_ids != null) {
            // Each tags_assets row also copies the display title and update time, so these copies
            // are refreshed whenever the topic is inserted again.
            for (int tagId : tag_ids) {
                ContentValues tagValues = new ContentValues();
                tagValues.put("tag_id", tagId);
                tagValues.put("asset_id", id);
                tagValues.put("asset_type", getType());
                tagValues.put("asset_title", display_title);
                tagValues.put("asset_last_updated_at", updated_at);
                operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.TagsAssets.CONTENT_URI))
                        .withValues(tagValues)
                        .build());
            }
        }
        return operations;
    }

    /**
     * Builds a two-step batch that removes the topic row by id and every tags_assets row for this
     * topic, so no tag rows are left for a deleted topic.
     */
    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Remove the topic
        String selection = "id=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection(selection, selectionArgs)
                .build());
        // Remove any tags
        String selectionToDelete = "asset_id=? AND asset_type='" + getType() + "'";
        String[] selectionArgsToDelete = new String[]{String.valueOf(id)};
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.TagsAssets.CONTENT_URI))
                .withSelection(selectionToDelete, selectionArgsToDelete)
                .build());
        return operations;
    }

    /**
     * Null when no tags were set or received, which createInsertDatabaseOperations handles by
     * adding no tag rows.
     */
    @Override
    public int[] getTagIds() {
        return tag_ids;
    }

    @Override
    public void setTagIds(int[] tagIds) {
        tag_ids = tagIds;
    }

    public int getParentId() {
        return parent_id;
    }

    public void setParentId(int parentId) {
        parent_id = parentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTopicType() {
        return topic_type;
    }

    public void setTopicType(String topicType) {
        topic_type = topicType;
    }

    public int getFeaturedAttachmentId() {
        return featured_attachment_id;
    }

    public void setFeaturedAttachmentId(int featuredAttachmentId) {
        featured_attachment_id = featuredAttachmentId;
    }

    @Override
    public long getCreatedAt() {
        return created_at;
    }

    @Override
    public void setCreatedAt(long createdAt) {
        created_at = createdAt;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public void setUpdatedAt(long updatedAt) {
        updated_at = updatedAt;
    }

    @Override
    public int getContentSourceId() {
        return content_source_id;
    }

    @Override
    public void setContentSourceId(int contentSourceId) {
        content_source_id = contentSourceId;
    }

    @Override
    public int getDisplayAttachmentId() {
        return display_attachment_id;
    }

    @Override
    public void setDisplayAttachmentId(int displayAttachmentId) {
        display_attachment_id = displayAttachmentId;
    }

    @Override
    public int getDifficultyLowerBound() {
        return difficulty_lower_bound;
    }

    @Override
    public void setDifficultyLowerBound(int difficultyLowerBound) {
        difficulty_lower_bound = difficultyLowerBound;
    }

    @Override
    public int getDifficultyUpperBound() {
        return difficulty_upper_bound;
    }

    @Override
    public void setDifficultyUpperBound(int difficultyUpperBound) {
        difficulty_upper_bound = difficultyUpperBound;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Returns the caller-set list itself, or null until one is set.
     */
    public ArrayList<TopicAsset> getSubTopics() {
        return subTopics;
    }

    public void setSubTopics(ArrayList<TopicAsset> subTopics) {
        this.subTopics = subTopics;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getRootId() {
        return rootId;
    }

    public void setRootId(int rootId) {
        this.rootId = rootId;
    }

    public String getRootTitle() {
        return rootTitle;
    }

    public void setRootTitle(String rootTitle) {
        this.rootTitle = rootTitle;
    }

    public String getSubTopicPath() {
        return subTopicPath;
    }

    public void setSubTopicPath(String subTopicPath) {
        this.subTopicPath = subTopicPath;
    }

    @Override
    public int getAssetAssociationOrder() {
        return asset_association_order;
    }

    @Override
    public void setAssetAssociationOrder(int assetAssociationOrder) {
        asset_association_order = assetAssociationOrder;
    }

    @Override
    public String getAssetAssociationButtonText() {
        return asset_association_button_text;
    }

    @Override
    public void setAssetAssociationButtonText(String buttonText) {
        asset_association_button_text = buttonText;
    }

    @Override
    public String getAssetAssociationAssetAContext() {
        return asset_association_asset_a_context;
    }

    @Override
    public String getAssetAssociationDisplayType() {
        return asset_association_display_type;
    }

    /**
     * Returns the list itself, so a caller that adds to it changes this topic's associations.
     */
    public ArrayList<AssetAssociable> getAssetAssociables() {
        return assetAssociables;
    }

    public void setAssetAssociables(ArrayList<AssetAssociable> assetAssociables) {
        this.assetAssociables = assetAssociables;
    }

    public AssetAssociable getAssetAssociablePrimary() {
        return assetAssociablePrimary;
    }

    public void setAssetAssociablePrimary(AssetAssociable assetAssociablePrimary) {
        this.assetAssociablePrimary = assetAssociablePrimary;
    }

    public long getTopicStateMobileCreatedAt() {
        return topicStateMobileCreatedAt;
    }

    public void setTopicStateMobileCreatedAt(long topicStateMobileCreatedAt) {
        this.topicStateMobileCreatedAt = topicStateMobileCreatedAt;
    }

    @Override
    @NonNull
    public RatingState getRatingState() {
        return ratingState;
    }

    @Override
    public void setRatingState(@NonNull RatingState ratingState) {
        this.ratingState = ratingState;
    }

    /**
     * Type name used when rating this asset. It matches the 'Topic' literal used for bookmarks and
     * product associations in the projections.
     */
    @Override
    public String getRateableType() {
        return "Topic";
    }

    @Override
    public boolean isHighlightable() {
        return true;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    @Override
    public String getDisplayTitle() {
        return display_title;
    }

    @Override
    public void setDisplayTitle(String displayTitle) {
        display_title = displayTitle;
    }

    @Override
    public String getDisplayAttachmentUrl() {
        return displayAttachmentUrl;
    }

    @Override
    public void setDisplayAttachmentUrl(String displayAttachmentUrl) {
        this.displayAttachmentUrl = displayAttachmentUrl;
    }

    @Override
    public String getDifficultyLowerBoundLabel() {
        return difficultyLowerBoundLabel;
    }

    @Override
    public void setDifficultyLowerBoundLabel(String difficultyLowerBoundLabel) {
        this.difficultyLowerBoundLabel = difficultyLowerBoundLabel;
    }

    @Override
    public String getContentSourceName() {
        return contentSourceName;
    }

    @Override
    public void setContentSourceName(String contentSourceName) {
        this.contentSourceName = contentSourceName;
    }

    @Override
    public String getContentSourcePreviewUrl() {
        return contentSourcePreviewUrl;
    }

    @Override
    public void setContentSourcePreviewUrl(String contentSourcePreviewUrl) {
        this.contentSourcePreviewUrl = contentSourcePreviewUrl;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    @Override
    public String getDisplayDescription() {
        return display_description;
    }

    @Override
    public void setDisplayDescription(String displayDescription) {
        this.display_description = displayDescription;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The association identity is the base id.
     */
    @Override
    public int getAssetId() {
        return getId();
    }

    @Override
    public AssetViewAsset getAssetViewAsset() {
        return assetViewAsset;
    }

    @Override
    public void setAssetViewAsset(AssetViewAsset assetViewAsset) {
        this.assetViewAsset = assetViewAsset;
    }

    @Override
    public ContentSourceAsset getContentSourceAsset() {
        return contentSourceAsset;
    }

    @Override
    public void setContentSourceAsset(ContentSourceAsset contentSourceAsset) {
        this.contentSourceAsset = contentSourceAsset;
    }

    /**
     * Compares every field except tag_ids, including UI and query-derived state such as expanded,
     * bookmarked and subTopics. Two objects for the same stored topic are therefore unequal if any
     * of these differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // TopicAsset.
        if (o == null || getClass() != o.getClass()) return false;
        // The base class's own check must pass before any field here is compared.
        if (!super.equals(o)) return false;
        TopicAsset topicAsset = (TopicAsset) o;
        return parent_id == topicAsset.parent_id &&
                order == topicAsset.order &&
                featured_attachment_id == topicAsset.featured_attachment_id &&
                created_at == topicAsset.created_at &&
                updated_at == topicAsset.updated_at &&
                content_source_id == topicAsset.content_source_id &&
                display_attachment_id == topicAsset.display_attachment_id &&
                difficulty_lower_bound == topicAsset.difficulty_lower_bound &&
                difficulty_upper_bound == topicAsset.difficulty_upper_bound &&
                expanded == topicAsset.expanded &&
                categoryId == topicAsset.categoryId &&
                rootId == topicAsset.rootId &&
                asset_association_order == topicAsset.asset_association_order &&
                topicStateMobileCreatedAt == topicAsset.topicStateMobileCreatedAt &&
                bookmarked == topicAsset.bookmarked &&
                Objects.equals(title, topicAsset.title) &&
                Objects.equals(content, topicAsset.content) &&
                Objects.equals(path, topicAsset.path) &&
                Objects.equals(topic_type, topicAsset.topic_type) &&
                Objects.equals(display_title, topicAsset.display_title) &&
                Objects.equals(display_description, topicAsset.display_description) &&
                Objects.equals(subTopics, topicAsset.subTopics) &&
                Objects.equals(categoryName, topicAsset.categoryName) &&
                Objects.equals(status, topicAsset.status) &&
                Objects.equals(rootTitle, topicAsset.rootTitle) &&
                Objects.equals(subTopicPath, topicAsset.subTopicPath) &&
                Objects.equals(asset_association_button_text, topicAsset.asset_association_button_text) &&
                Objects.equals(asset_association_asset_a_context, topicAsset.asset_association_asset_a_context) &&
                Objects.equals(asset_association_display_type, topicAsset.asset_association_display_type) &&
                Objects.equals(assetAssociables, topicAsset.assetAssociables) &&
                Objects.equals(assetAssociablePrimary, topicAsset.assetAssociablePrimary) &&
                Objects.equals(ratingState, topicAsset.ratingState) &&
                Objects.equals(displayAttachmentUrl, topicAsset.displayAttachmentUrl) &&
                Objects.equals(difficultyLowerBoundLabel, topicAsset.difficultyLowerBoundLabel) &&
                Objects.equals(contentSourceName, topicAsset.contentSourceName) &&
                Objects.equals(contentSourcePreviewUrl, topicAsset.contentSourcePreviewUrl) &&
                Objects.equals(assetViewAsset, topicAsset.assetViewAsset) &&
                Objects.equals(contentSourceAsset, topicAsset.contentSourceAsset);
    }

    /**
     * Hashes the same fields that equals compares, which keeps the two consistent. Because these
     * include mutable fields such as expanded, changing one while the object is a key in a
     * hash-based set or map leaves it under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), parent_id, title, content, order, path, topic_type, featured_attachment_id, created_at, updated_at, content_source_id, display_attachment_id, display_title, display_description, difficulty_lower_bound, difficulty_upper_bound, subTopics, expanded, categoryId, categoryName, status, rootId, rootTitle, subTopicPath, asset_association_button_text, asset_association_order, asset_association_asset_a_context, asset_association_display_type, assetAssociables, assetAssociablePrimary, topicStateMobileCreatedAt, ratingState, bookmarked, displayAttachmentUrl, difficultyLowerBoundLabel, contentSourceName, contentSourcePreviewUrl, contentSourceAsset, assetViewAsset);
    }

    /**
     * Check if a topic supports View Pager
     */
    public boolean supportsViewPager() {
        // Only a root topic (parent_id 0) whose type is Standard, ignoring case, qualifies.
        // Calling equalsIgnoreCase on the literal makes a null topic_type return false instead of
        // throwing.
        return "Standard".equalsIgnoreCase(topic_type) && parent_id == 0;
    }
}
