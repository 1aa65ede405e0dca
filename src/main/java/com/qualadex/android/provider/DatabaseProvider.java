/*
 * Every call first turns its URI into a Target: the table that writes and notifications use, the
 * FROM clause, an optional GROUP BY, and the WHERE condition with its arguments that the path
 * implies. query builds raw SQL from that Target and binds all arguments itself, while insert,
 * update and delete hand the bare table and the merged arguments to SQLiteDatabase. DatabaseHelper
 * generates the whole schema from the column-spec arrays and seeds one app row. VIEW_MAP and
 * STATE_TABLE_NAMES are filled once by the static block, before resolve or createTable can read
 * them. Each successful write notifies the bare table's URI, and applyBatch wraps a batch of these
 * calls in one transaction.
 */
package com.qualadex.android.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The app's local database. The first path segment of a URI names the table; a few URIs name a
 * joined view instead (see VIEWS) or carry values in further path segments, which become
 * parameters of the WHERE clause. Projections, selections and sort orders are used verbatim, as
 * the models' projections hold DISTINCT, sub-queries, CASE and aliases. Inserts replace a row with
 * the same server id (or the same link pair / the same state key), because the sync inserts again
 * without deleting first.
 */
public class DatabaseProvider extends ContentProvider {

    private static final String DATABASE_NAME = "qualadex.db";
    /**
     * SQLiteOpenHelper runs onCreate only when this database file does not exist yet, so edits to
     * the table arrays below reach a device that already has the database only when this version
     * rises and onUpgrade changes the tables.
     */
    private static final int DATABASE_VERSION = 1;

    /** Query parameter limiting the number of rows of a query. */
    public static final String QUERY_PARAMETER_LIMIT = "limit";

    /*
     * Schema. Columns are written "name" (INTEGER), "name:t" (TEXT) or "name:r" (REAL); a trailing
     * "!" makes the column NOT NULL with an empty default, for columns of a unique key.
     * Content tables get _id and the server id (unique); state tables also get user_id,
     * mobile_created_at, deleted and synced, are unique on their key and on a server id above 0.
     */
    private static final String[][] CONTENT_TABLES = {
            {"app", "name:t product_name:t product_email:t product_phone:t product_website:t google_play_link:t facebook_link:t twitter_link:t default_trial_duration last_forced_mobile_data_reset_at purchase_order_type_id theme_id rate_limiting_cycle_day rate_limiting_cycle_credits"},
            {"themes", "name:t content_css:t"},
            {"app_dashboards", "name:t platform:t user_classification:t hidden_show_on_purchase"},
            {"navigation_items", "name:t active_name:t navigation_icon_id active_navigation_icon_id resource_id navigation_destination:t navigation_group_id sort_order created_at updated_at theme_color_key:t"},
            {"categories", "name:t number parent_category_id category_type_id randomize_answers large_image_url:t small_image_url:t published"},
            {"category_statuses", "name:t"},
            {"flashcard_statuses", "name:t"},
            {"difficulty_levels", "difficulty_level label:t"},
            {"content_sources", "name:t description_html:t featured_attachment_id preview_attachment_id visibility"},
            {"flashcards", "v2_flashcard_id question:t rationale:t question_type:t blank_text_columns seconds_per_question_delta column_headers:t key_takeaway:t exam_tip:t"},
            {"answers", "flashcard_id v2_answer_id text:t raw_content:t correct sort_order raw_rationale:t correct_order navigation_item_id matrix_grid_correct:t drop_down_identifier:t"},
            {"product_associations", "category_id asset_type:t asset_id sort_order visibility"},
            {"topics", "parent_id title:t content:t sort_order path:t topic_type:t featured_attachment_id created_at updated_at content_source_id display_attachment_id display_title:t display_description:t difficulty_lower_bound difficulty_upper_bound"},
            {"attachments", "url:t name:t content_content_type:t content_file_name:t content_file_size content_updated_at content_meta:t created_at updated_at small_content_url:t large_content_url:t small_preserved_ratio_url:t large_custom_preview_url:t content_source_id display_attachment_id display_title:t display_description:t difficulty_lower_bound difficulty_upper_bound"},
            {"decks", "title:t icon_id deck_type:t created_at updated_at content_source_id display_attachment_id display_title:t display_description:t difficulty_lower_bound difficulty_upper_bound"},
            {"cards", "deck_id sort_order title:t description:t asset_type:t asset_id featured_image_id config:t"},
            {"asset_associations", "asset_a_type:t asset_a_id asset_a_context:t asset_b_type:t asset_b_id button_text:t sort_order display_type:t"},
            {"learning_modules", "title:t description:t additional_information_html:t completion_page_html:t learning_module_type:t featured_attachment_id created_at updated_at completion_time"},
            {"checklist_items", "checklist_id display_name:t action:t value navigation_item_id sort_order created_at updated_at"},
            {"purchase_order_types", "name:t"},
            {"category_types", "name:t display_name_singular:t display_name_plural:t"},
            {"classifications", "name:t display_name:t"},
            {"user_profile_configurations", "display_name:t user_profile_column_name:t"},
            {"navigation_groups", "name:t"},
            {"dashboard_widgets", "name:t widget_type:t config:t navigation_group_id"},
            {"hotspots", "flashcard_id attachment_id width x1 y1 x2 y2"},
            {"annotations", "title:t content:t"},
            {"todo_lists", "name:t todo_list_type:t"},
            {"todo_list_items", "todo_list_id display_name:t num duration navigation_item_id sort_order todo_item_type:t asset_type:t resource_id"},
            {"catalog_page_marquees", "catalog_page_id title:t description:t icon_url:t image_url:t sort_order"},
            {"user", "email:t first_name:t authentication_token:t sign_in_count created_at classification:t classification_id phone:t avatar_thumb_url:t last_shown_share_message tester previewer ab_test_opt_out banned_from_discussions account_type:t institution:t zip_code:t marketing_segment:t"},
            {"user_quizzes", "quiz_name:t review_after_finish category_id flashcard_ids:t"},
            {"groupings", "name:t grouping_type:t completion_time"},
            {"module_sections", "learning_module_id title:t description:t completion_page_html:t sort_order"},
            {"tags", "name:t parent_id sort_order"},
            {"checklists", "display_name:t context:t"},
            {"purchase_orders", "name:t parent_id purchase_order_type_id user_classification:t google_product_id:t is_free one_time_sub days_until_expiration description_html:t tagline_html:t upgrade_image_url:t app_dashboard_ids:t attachment_ids:t expired_banner_text_template:t expired_banner_action_text:t extend_banner_text_template:t extend_banner_action_text:t extend_banner_show_days sort_order"},
            {"catalog_pages", "title:t description:t short_description:t icon_url:t hero_image_url:t enable_button_prefix:t enable_button_text:t add_title:t add_description:t add_icon_url:t add_affirmative_button_text:t add_negative_button_text:t remove_title:t remove_description:t remove_icon_url:t remove_affirmative_button_text:t remove_negative_button_text:t rate_limit_title:t rate_limit_subtitle:t rate_limit_affirmative_button_text:t rate_limit_negative_button_text:t purchase_enabled purchase_order_id questionnaire_id rating:r reviews:t"},
            {"catalog_sections", "catalog_id title:t sort_order"},
    };

    /**
     * Link tables get no id or user columns besides _id; their "!" columns form the UNIQUE key, so
     * inserting a row with an existing key replaces that row. For example, a second product_vars
     * row with the same name overwrites the stored value.
     */
    private static final String[][] LINK_TABLES = {
            {"app_dashboards_dashboard_widgets", "app_dashboard_id! dashboard_widget_id! sort_order hidden"},
            {"flashcards_attachments", "flashcard_id! attachment_id!"},
            {"tags_assets", "tag_id! asset_id! asset_type:t! asset_title:t asset_last_updated_at"},
            {"purchase_orders_app_dashboards", "purchase_order_id! app_dashboard_id!"},
            {"purchase_orders_attachments", "purchase_order_id! attachment_id!"},
            {"purchase_orders_categories", "purchase_order_id! category_id!"},
            {"purchase_orders_learning_modules", "purchase_order_id! learning_module_id!"},
            {"purchase_orders_navigation_items", "purchase_order_id! navigation_item_id!"},
            {"product_vars", "name:t! value:t"},
            {"sync_history", "name:t! updated_at"},
            {"catalog_pages_catalog_sections", "catalog_section_id! catalog_page_id! sort_order"},
            {"catalog_pages_recommended", "catalog_page_id! recommended_catalog_page_id! sort_order"},
            {"dashboard_widgets_decks", "dashboard_widget_id! deck_id! sort_order"},
            {"mathml_images", "md5:t! content:t"},
            {"questionnaire_states", "hlt_user_id:t! questionnaire_id:t! question_id:t! timestamp response:t"},
    };

    /**
     * Each state row is unique on user_id plus its "!" columns, so one user holds one bookmark per
     * bookmarkable id, type and context. purchase_receipts has no "!" column and so gets no such
     * key, and possibility_of_passing and user_states list user_id themselves, so it is not added
     * a second time.
     */
    private static final String[][] STATE_TABLES = {
            {"bookmarks", "bookmarkable_id! bookmarkable_type:t! context_id! context_type:t!"},
            {"notes", "notable_id! notable_type:t! context_id! context_type:t! content:t created_at updated_at"},
            {"category_states", "category_id! category_status_id number longest_streak"},
            {"flashcard_states", "flashcard_id! category_id! flashcard_status_id raw_answer_data:t time_in_seconds correct last_reset_at answer_ids:t"},
            {"attachment_states", "attachment_id! elapsed_seconds current_timestamp total_time"},
            {"asset_association_states", "asset_association_id! state:t timestamp"},
            {"ratings", "rateable_id! rateable_type:t! rating_type:t! rating"},
            {"possibility_of_passing", "user_id! calculated_at confidence:r next_adjustment:r possibility_of_passing:r questions_answered questions_considered total_adjustments segments:t"},
            {"purchase_receipts", "purchase_order_id platform:t platform_receipt:t payment_method:t purchased_at starts_at expires_at unrealized trial_mode"},
            {"topic_states", "topic_id! status:t"},
            {"checklist_states", "checklist_id! completed completed_checklist_item_ids:t"},
            {"highlight_states", "highlightable_id! highlightable_type:t! section_id:t! highlight_text:t! occurrence!"},
            {"questions_answered_counts", "date:t! count"},
            {"todo_list_item_states", "todo_list_item_id! display_name:t progress completed_at"},
            {"user_profile_state_entries", "key:t! value:t value_type:t display_name:t classification_name:t"},
            {"user_states", "user_id! longest_streak"},
    };

    /**
     * The items of a learning module, with their states: the asset associations of its sections, and for a grouping in
     * a section the grouping's own associations, as LearningModuleActivity saves the state of each item it shows.
     */
    private static final String LEARNING_MODULE_ITEMS = " LEFT OUTER JOIN module_sections ON module_sections.learning_module_id=learning_modules.id"
            + " LEFT OUTER JOIN asset_associations AS section_items ON section_items.asset_a_type='ModuleSection'"
            + " AND section_items.asset_a_id=module_sections.id"
            + " LEFT OUTER JOIN asset_associations ON (section_items.asset_b_type!='Grouping' AND asset_associations.id=section_items.id)"
            + " OR (section_items.asset_b_type='Grouping' AND asset_associations.asset_a_type='Grouping'"
            + " AND asset_associations.asset_a_id=section_items.asset_b_id)"
            + " LEFT OUTER JOIN asset_association_states ON asset_association_states.asset_association_id=asset_associations.id";

    /** The learning modules of categories: counted as they are (CategoriesViewModel), listed with LEARNING_MODULE_ITEMS. */
    private static final String PRODUCT_ASSOCIATIONS_LEARNING_MODULES = "product_associations"
            + " JOIN learning_modules ON product_associations.asset_id=learning_modules.id AND product_associations.asset_type='LearningModule'"
            + " JOIN categories ON product_associations.category_id=categories.id";

    /**
     * Joined views, by URI path: {path, FROM clause, GROUP BY or null}. A "?" in the FROM clause
     * is the active user (catalog pages read the user's receipts as active_user).
     */
    private static final String[][] VIEWS = {
            {"app", "app LEFT OUTER JOIN themes ON app.theme_id=themes.id"
                    + " LEFT OUTER JOIN purchase_order_types ON app.purchase_order_type_id=purchase_order_types.id", null},
            {"purchase_orders", "purchase_orders LEFT OUTER JOIN purchase_order_types"
                    + " ON purchase_orders.purchase_order_type_id=purchase_order_types.id", null},
            {"product_associations/flashcards", "product_associations"
                    + " JOIN flashcards ON product_associations.asset_id=flashcards.id AND product_associations.asset_type='V3Flashcard'"
                    + " JOIN categories ON product_associations.category_id=categories.id"
                    + " LEFT OUTER JOIN flashcard_states ON flashcard_states.flashcard_id=flashcards.id AND flashcard_states.category_id=categories.id"
                    + " LEFT OUTER JOIN bookmarks ON bookmarks.bookmarkable_id=flashcards.id AND bookmarks.bookmarkable_type='Flashcard'"
                    + " AND bookmarks.context_id=categories.id AND bookmarks.deleted=0", null},
            {"product_associations/topics", "product_associations"
                    + " JOIN topics ON product_associations.asset_id=topics.id AND product_associations.asset_type='Topic'"
                    + " JOIN categories ON product_associations.category_id=categories.id"
                    + " LEFT OUTER JOIN topic_states ON topic_states.topic_id=topics.id", null},
            {"product_associations/attachments", "product_associations"
                    + " JOIN attachments ON product_associations.asset_id=attachments.id AND product_associations.asset_type='Attachment'"
                    + " JOIN categories ON product_associations.category_id=categories.id"
                    + " LEFT OUTER JOIN attachment_states ON attachment_states.attachment_id=attachments.id", null},
            {"product_associations/learning_modules", PRODUCT_ASSOCIATIONS_LEARNING_MODULES, null},
            {"product_associations/learning_modules/items", PRODUCT_ASSOCIATIONS_LEARNING_MODULES + LEARNING_MODULE_ITEMS,
                    "learning_modules.id"},
            {"product_associations/groupings", "product_associations"
                    + " JOIN groupings ON product_associations.asset_id=groupings.id AND product_associations.asset_type='Grouping'"
                    + " JOIN categories ON product_associations.category_id=categories.id", null},
            {"categories/states", "categories LEFT OUTER JOIN category_states ON category_states.category_id=categories.id", null},
            {"categories/navigation_items", "categories JOIN navigation_items ON navigation_items.resource_id=categories.category_type_id"
                    + " LEFT OUTER JOIN category_states ON category_states.category_id=categories.id", null},
            {"topics/states", "topics LEFT OUTER JOIN topic_states ON topic_states.topic_id=topics.id", null},
            {"topics/search", "topics LEFT OUTER JOIN topics AS topics_root ON topics_root.id=(CASE WHEN topics.parent_id != 0"
                    + " THEN SUBSTR(topics.path, 0, INSTR(topics.path, '.')) ELSE topics.id END)"
                    + " JOIN product_associations ON product_associations.asset_id=topics_root.id AND product_associations.asset_type='Topic'"
                    + " JOIN categories ON product_associations.category_id=categories.id"
                    + " LEFT OUTER JOIN topic_states ON topic_states.topic_id=topics.id", null},
            {"topics/asset_associations", "asset_associations JOIN topics ON asset_associations.asset_b_id=topics.id"
                    + " AND asset_associations.asset_b_type='Topic'", null},
            {"attachments/states", "attachments LEFT OUTER JOIN attachment_states ON attachment_states.attachment_id=attachments.id", null},
            {"attachments/asset_associations", "asset_associations JOIN attachments ON asset_associations.asset_b_id=attachments.id"
                    + " AND asset_associations.asset_b_type='Attachment'", null},
            {"flashcards/asset_associations", "asset_associations JOIN flashcards ON asset_associations.asset_b_id=flashcards.id"
                    + " AND asset_associations.asset_b_type='V3Flashcard'", null},
            {"flashcards/groupings", "asset_associations JOIN flashcards ON asset_associations.asset_b_id=flashcards.id"
                    + " AND asset_associations.asset_b_type='V3Flashcard'"
                    + " LEFT OUTER JOIN flashcard_states ON flashcard_states.flashcard_id=flashcards.id"
                    + " AND flashcard_states.category_id=asset_associations.id", null},
            {"cards/assets", "cards JOIN decks ON cards.deck_id=decks.id"
                    + " LEFT OUTER JOIN attachments ON cards.asset_id=attachments.id AND cards.asset_type='Attachment'"
                    + " LEFT OUTER JOIN attachment_states ON attachment_states.attachment_id=attachments.id"
                    + " LEFT OUTER JOIN topics ON cards.asset_id=topics.id AND cards.asset_type='Topic'"
                    + " LEFT OUTER JOIN groupings ON cards.asset_id=groupings.id AND cards.asset_type='Grouping'"
                    + " LEFT OUTER JOIN learning_modules ON cards.asset_id=learning_modules.id AND cards.asset_type='LearningModule'"
                    + " LEFT OUTER JOIN categories ON cards.asset_id=categories.id AND cards.asset_type='Category'",
                    null},
            {"tags_assets/assets", "tags_assets"
                    + " LEFT OUTER JOIN attachments ON tags_assets.asset_id=attachments.id AND tags_assets.asset_type='Attachment'"
                    + " LEFT OUTER JOIN attachment_states ON attachment_states.attachment_id=attachments.id"
                    + " LEFT OUTER JOIN topics ON tags_assets.asset_id=topics.id AND tags_assets.asset_type='Topic'"
                    + " LEFT OUTER JOIN decks ON tags_assets.asset_id=decks.id AND tags_assets.asset_type='Deck'",
                    null},
            {"learning_modules/items", "learning_modules"
                    + LEARNING_MODULE_ITEMS,
                    "learning_modules.id"},
            {"asset_associations/states", "asset_associations LEFT OUTER JOIN asset_association_states"
                    + " ON asset_association_states.asset_association_id=asset_associations.id", null},
            {"bookmarks/assets", "bookmarks"
                    + " LEFT OUTER JOIN attachments ON bookmarks.bookmarkable_id=attachments.id AND bookmarks.bookmarkable_type='Attachment'"
                    + " LEFT OUTER JOIN attachment_states ON attachment_states.attachment_id=attachments.id"
                    + " LEFT OUTER JOIN topics ON bookmarks.bookmarkable_id=topics.id AND bookmarks.bookmarkable_type='Topic'", null},
            {"dashboard_widgets/app_dashboards", "dashboard_widgets JOIN app_dashboards_dashboard_widgets"
                    + " ON app_dashboards_dashboard_widgets.dashboard_widget_id=dashboard_widgets.id", null},
            {"user_quizzes/states", "user_quizzes LEFT OUTER JOIN category_states ON category_states.category_id=user_quizzes.category_id", null},
            {"groupings/asset_associations", "asset_associations JOIN groupings ON asset_associations.asset_b_id=groupings.id"
                    + " AND asset_associations.asset_b_type='Grouping'", null},
            {"decks/dashboard_widgets", "decks JOIN dashboard_widgets_decks ON dashboard_widgets_decks.deck_id=decks.id", null},
            {"catalog_pages", "catalog_pages LEFT OUTER JOIN catalog_pages_catalog_sections"
                    + " ON catalog_pages_catalog_sections.catalog_page_id=catalog_pages.id"
                    + " CROSS JOIN (SELECT CAST(? AS INTEGER) AS id) AS active_user", null},
            {"checklist_items/navigation_items", "checklist_items LEFT OUTER JOIN navigation_items"
                    + " ON checklist_items.navigation_item_id=navigation_items.id", null},
            {"navigation_items/purchase_orders", "navigation_items JOIN purchase_orders_navigation_items"
                    + " ON purchase_orders_navigation_items.navigation_item_id=navigation_items.id", null},
    };

    /** Link of each purchasable asset type to purchase orders: {path segment, link table, asset column}. */
    private static final String[][] PURCHASABLES = {
            {"attachments", "purchase_orders_attachments", "attachment_id"},
            {"categories", "purchase_orders_categories", "category_id"},
            {"learning_modules", "purchase_orders_learning_modules", "learning_module_id"},
            {"navigation_items", "purchase_orders_navigation_items", "navigation_item_id"},
    };

    /** Product association asset types of the content reached through a purchased category. */
    private static final String[][] ASSOCIATED = {
            {"flashcards", "V3Flashcard"},
            {"topics", "Topic"},
    };

    /**
     * Views keyed by their full path, such as "topics/states"; resolve looks up the joined path
     * segments here before anything else.
     */
    private static final HashMap<String, String[]> VIEW_MAP = new HashMap<>();
    /**
     * Names of the state tables: insert fills in user_id only for these, and createTable puts
     * user_id first in their unique key.
     */
    private static final HashSet<String> STATE_TABLE_NAMES = new HashSet<>();

    static {
        for (String[] view : VIEWS) {
            VIEW_MAP.put(view[0], view);
        }
        for (String[] table : STATE_TABLES) {
            STATE_TABLE_NAMES.add(table[0]);
        }
    }

    /**
     * Created in onCreate and shared by every query, write and batch. Because the writes made
     * inside applyBatch reach the same SQLiteDatabase through this one helper, the batch
     * transaction covers them.
     */
    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** Table (or view) reached by a URI, with the WHERE clause its path implies. */
    private static final class Target {
        /**
         * The table named by the first path segment, or flashcards_attachments. Inserts, updates
         * and deletes write here, and change notifications use it, even when queries on the same
         * path read a view.
         */
        String table;
        /**
         * The FROM clause of queries: the table itself, or a view's join.
         */
        String from;
        /**
         * Non-null only for the learning module item views, which group their rows per learning
         * module.
         */
        String groupBy;
        /**
         * The condition implied by the path, with the values for its placeholders in args; null
         * when the path adds no condition.
         */
        String where;
        /** Arguments of the FROM clause (queries only), then of the WHERE clause. */
        final List<String> fromArgs = new ArrayList<>();
        final List<String> args = new ArrayList<>();

        /**
         * Orders the arguments as their placeholders appear in the SQL text: the FROM clause
         * first, then the path's WHERE, then the caller's selection. Writes pass false because
         * they run on the bare table, whose SQL has no FROM placeholder. Example: a query on
         * catalog_pages/categories/5 with selection args {"x"} binds {active user id, "5", "x"}.
         */
        String[] mergeSelection(@Nullable String[] selectionArgs, boolean withFromArgs) {
            List<String> merged = new ArrayList<>();
            if (withFromArgs) {
                merged.addAll(fromArgs);
            }
            merged.addAll(args);
            if (selectionArgs != null) {
                merged.addAll(Arrays.asList(selectionArgs));
            }
            return merged.toArray(new String[0]);
        }

        @Nullable
        String whereWith(@Nullable String selection) {
            // A null or empty selection leaves the path's condition alone, which may itself be
            // null.
            if (TextUtils.isEmpty(selection)) {
                return where;
            }
            // Both conditions are put in parentheses so that an OR in the caller's selection
            // cannot widen the path's filter. Example: "md5=?" with "a=1 OR b=2" gives "(md5=?)
            // AND (a=1 OR b=2)".
            return where == null ? selection : "(" + where + ") AND (" + selection + ")";
        }
    }

    /**
     * Maps a URI to its Target. The whole path is first looked up as a view, so
     * "categories/states" is a join while a lone "categories" is the plain table. Other
     * multi-segment paths are accepted only in the forms handled by the switch, and a path with
     * too few segments for its form fails in segments.get.
     */
    @NonNull
    private Target resolve(@NonNull Uri uri) {
        List<String> segments = uri.getPathSegments();
        // A URI without a path names no table.
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        Target target = new Target();
        target.table = segments.get(0);
        target.from = target.table;
        // Segments are joined with "/"; for example, the segments topics and search give the key
        // "topics/search".
        String[] view = VIEW_MAP.get(TextUtils.join("/", segments));
        // A single segment that is also a view key, such as app, purchase_orders or catalog_pages,
        // does not return here; it takes the view branch below.
        if (view == null && segments.size() == 1) {
            return target;
        }
        if (view != null) {
            setView(target, view);
            return target;
        }
        switch (target.table) {
            case "questionnaire_states":
                // questionnaire_states/<hlt_user_id>/<questionnaire>[/<question_id>]: the
                // questionnaire segment is compared with LIKE, so % and _ in it act as wildcards.
                // An optional fourth segment narrows the match to one question.
                target.where = "hlt_user_id=? AND questionnaire_id LIKE ?";
                target.args.add(segments.get(1));
                target.args.add(segments.get(2));
                if (segments.size() > 3) {
                    target.where += " AND question_id=?";
                    target.args.add(segments.get(3));
                }
                return target;
            case "mathml_images":
                // mathml_images/<md5>: selects by md5, which is that table's unique key.
                target.where = "md5=?";
                target.args.add(segments.get(1));
                return target;
            // Any other flashcards path of two or more segments lands here, because
            // flashcards/asset_associations and flashcards/groupings were already taken as views.
            // A third segment is never read.
            case "flashcards":
                // flashcards/<id>/attachments: the flashcard's attachment link rows.
                target.table = "flashcards_attachments";
                target.from = target.table;
                target.where = "flashcard_id=?";
                target.args.add(segments.get(1));
                return target;
            // purchase_orders/<asset path>/<asset id>: the purchase order view, limited to the
            // orders that cover that asset. purchaseOrdersOfAsset appends the asset id to args.
            case "purchase_orders":
                setView(target, VIEW_MAP.get("purchase_orders"));
                target.where = "purchase_orders.id IN (" + purchaseOrdersOfAsset(segments.get(1), target.args, segments.get(2)) + ")";
                return target;
            // catalog_pages/<asset path>/<asset id>: the catalog page view, limited to pages whose
            // purchase order covers the asset. setView has already put the active user into
            // fromArgs, and those precede these WHERE arguments when bound.
            case "catalog_pages":
                setView(target, VIEW_MAP.get("catalog_pages"));
                target.where = "catalog_pages.purchase_order_id IN (" + purchaseOrdersOfAsset(segments.get(1), target.args, segments.get(2)) + ")";
                return target;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    /**
     * Copies a VIEWS row into the target. A "?" in the FROM clause, as in catalog_pages'
     * active_user sub-query, receives the active user id bound as a string, and the CAST in the
     * SQL turns it back into an integer.
     */
    private void setView(@NonNull Target target, @NonNull String[] view) {
        target.from = view[1];
        target.groupBy = view[2];
        if (view[1].contains("?")) {
            target.fromArgs.add(String.valueOf(UserHelper.getActiveUser(getContext())));
        }
    }

    /** Sub-query of the ids of the purchase orders covering an asset. */
    @NonNull
    private static String purchaseOrdersOfAsset(@NonNull String assetPath, @NonNull List<String> args, @NonNull String assetId) {
        // An asset type in PURCHASABLES links to orders through its own link table. Example:
        // ("categories", "5") yields SELECT purchase_order_id FROM purchase_orders_categories
        // WHERE category_id=? and appends "5" to args.
        for (String[] purchasable : PURCHASABLES) {
            if (purchasable[0].equals(assetPath)) {
                args.add(assetId);
                return "SELECT purchase_order_id FROM " + purchasable[1] + " WHERE " + purchasable[2] + "=?";
            }
        }
        // Flashcards and topics are covered by the orders of any category that holds them as
        // product associations. Example: ("topics", "9") appends "Topic" and then "9", matching
        // the two placeholders in order.
        for (String[] associated : ASSOCIATED) {
            if (associated[0].equals(assetPath)) {
                args.add(associated[1]);
                args.add(assetId);
                return "SELECT purchase_orders_categories.purchase_order_id FROM purchase_orders_categories"
                        + " JOIN product_associations ON product_associations.category_id=purchase_orders_categories.category_id"
                        + " WHERE product_associations.asset_type=? AND product_associations.asset_id=?";
            }
        }
        // Any other asset path is rejected, so the query never silently matches no orders.
        throw new IllegalArgumentException("Unknown asset type: " + assetPath);
    }

    /**
     * Builds the SQL text itself so that projections can carry DISTINCT, sub-queries and aliases
     * and so that placeholders in the FROM clause can be bound. The clauses are appended in
     * SQLite's required order: WHERE, GROUP BY, ORDER BY, LIMIT. resolve throws
     * IllegalArgumentException for URIs it does not know.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Target target = resolve(uri);
        String where = target.whereWith(selection);
        // A null projection selects every column of the whole join, so same-named columns of
        // joined tables, such as id, come back more than once.
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(projection == null ? "*" : TextUtils.join(", ", projection))
                .append(" FROM ").append(target.from);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        // The learning module item views return one row per learning_modules.id, so their item and
        // state columns carry meaning only inside aggregates in the projection.
        if (target.groupBy != null) {
            sql.append(" GROUP BY ").append(target.groupBy);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            sql.append(" ORDER BY ").append(sortOrder);
        }
        // The limit must be a decimal integer: Integer.parseInt throws NumberFormatException
        // otherwise, and parsing lets only a number into the SQL text. Example: ?limit=20 appends
        // " LIMIT 20".
        String limit = uri.getQueryParameter(QUERY_PARAMETER_LIMIT);
        if (limit != null) {
            sql.append(" LIMIT ").append(Integer.parseInt(limit));
        }
        // selections such as "(? IS NULL OR …)" take null arguments: bind each one by its kind
        final String[] bindArgs = target.mergeSelection(selectionArgs, true);
        // rawQueryWithFactory receives no selection arguments of its own; the factory binds all of
        // them, using 1-based indexes, so bindArgs[i] fills the (i+1)th "?" in the SQL text.
        Cursor cursor = mOpenHelper.getReadableDatabase().rawQueryWithFactory((db, driver, editTable, query) -> {
            for (int i = 0; bindArgs != null && i < bindArgs.length; i++) {
                if (bindArgs[i] == null) {
                    query.bindNull(i + 1);
                } else {
                    query.bindString(i + 1, bindArgs[i]);
                }
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql.toString(), null, null);
        // The cursor watches the URI of target.table, the same URI that notifyChange signals on
        // writes. A view cursor is therefore refreshed by writes to the table named by its first
        // path segment.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(target.table));
        return cursor;
    }

    /**
     * Returns the table URI with the new local _id appended, not the server id, or null when
     * SQLite reports failure with -1.
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        Target target = resolve(uri);
        // Works on a copy, so the fills below never change the caller's ContentValues.
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        // For flashcards/<id>/attachments, the flashcard id may come from the path alone; args
        // holds that id first.
        if ("flashcards_attachments".equals(target.table) && !row.containsKey("flashcard_id")) {
            row.put("flashcard_id", target.args.get(0));
        }
        // Rows made on the device belong to the active user.
        Integer userId = row.getAsInteger("user_id");
        // A user_id of 0 counts as unset, while rows that arrive with a real user id, such as
        // those from the sync, keep it.
        if (STATE_TABLE_NAMES.contains(target.table) && (userId == null || userId == 0)) {
            row.put("user_id", UserHelper.getActiveUser(getContext()));
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A user quiz is made on the device: its id is its local row id.
        boolean localId = "user_quizzes".equals(target.table) && (row.getAsInteger("id") == null || row.getAsInteger("id") == 0);
        if (localId) {
            // Removing id makes the insert leave it NULL, which UNIQUE(id) allows for many rows,
            // until the update below copies the new _id into it.
            row.remove("id");
        }
        // CONFLICT_REPLACE deletes any row that clashes on a unique key (server id, link pair, or
        // user_id plus state key) and inserts this row with a new _id, so rows inserted again by
        // the sync overwrite the old ones instead of failing.
        long rowId = db.insertWithOnConflict(target.table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId == -1) {
            Debug.e("insert failed: %s", uri);
            return null;
        }
        if (localId) {
            // Example: a quiz inserted with _id 7 gets id 7, so lookups by id find it like any
            // other quiz.
            db.execSQL("UPDATE user_quizzes SET id=_id WHERE _id=?", new Object[]{rowId});
        }
        // The request URI is passed along only so that notifyChange can read its sync-adapter
        // flag; the table URI is what gets notified.
        notifyChange(target.table, uri);
        return tableUri(target.table).buildUpon().appendPath(String.valueOf(rowId)).build();
    }

    /**
     * Writes go to target.table, the first path segment, even for a view path: an update on
     * categories/states changes rows of categories. The path's WHERE still applies, and its
     * arguments leave out fromArgs.
     */
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        Target target = resolve(uri);
        int count = mOpenHelper.getWritableDatabase().update(target.table, values, target.whereWith(selection),
                target.mergeSelection(selectionArgs, false));
        // Nothing is notified when no row matched, so observers do not reload after a write that
        // changed nothing.
        if (count > 0) {
            notifyChange(target.table, uri);
        }
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Deletes from the table the path names, limited by the path's condition and the caller's
        // selection. It notifies only when at least one row was removed.
        Target target = resolve(uri);
        int count = mOpenHelper.getWritableDatabase().delete(target.table, target.whereWith(selection),
                target.mergeSelection(selectionArgs, false));
        if (count > 0) {
            notifyChange(target.table, uri);
        }
        return count;
    }

    /**
     * Runs every operation in one transaction: the insert, update and delete calls that
     * super.applyBatch makes use the same helper and therefore the same database, so their writes
     * commit together. An exception from any operation skips setTransactionSuccessful, and
     * endTransaction then rolls all of them back.
     */
    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Every URI reports a directory type built from the authority and its first path segment,
        // so topics/states has the same type as topics. A URI without a path throws here.
        return "vnd.android.cursor.dir/vnd." + DatabaseContract.CONTENT_AUTHORITY + "." + uri.getPathSegments().get(0);
    }

    /**
     * The content URI of a bare table, used both as the notification URI and as the base of the
     * URI that insert returns.
     */
    @NonNull
    private static Uri tableUri(@NonNull String table) {
        return DatabaseContract.BASE_CONTENT_URI.buildUpon().appendPath(table).build();
    }

    /** Observers watch the table URI (PurchaseReceipts without descendants), so that is notified. */
    private void notifyChange(@NonNull String table, @NonNull Uri uri) {
        // getContext() is null until the provider is attached, and no notification is sent then.
        Context context = getContext();
        if (context != null) {
            // The third argument is syncToNetwork: local edits ask for a sync upload, while writes
            // flagged by the sync code do not.
            context.getContentResolver().notifyChange(tableUri(table), null, !DatabaseContractHelper.isCalledFromSyncAdapter(uri));
        }
    }

    /**
     * Creates the whole schema from the column-spec arrays in a single onCreate. It keeps the
     * Context to read the app-name string that seeds the app row.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        private final Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String[] table : CONTENT_TABLES) {
                // Content tables carry the server id with UNIQUE(id); any "!" marks in their specs
                // are ignored, because a unique clause is passed.
                db.execSQL(createTable(table[0], "id INTEGER", table[1], "UNIQUE(id)"));
            }
            for (String[] table : LINK_TABLES) {
                db.execSQL(createTable(table[0], null, table[1], null));
            }
            for (String[] table : STATE_TABLES) {
                // user_id is skipped where the spec already lists it as a key column, as in
                // possibility_of_passing and user_states, so the column is not declared twice. id
                // defaults to 0 for rows made on the device without a server id.
                db.execSQL(createTable(table[0], "id INTEGER NOT NULL DEFAULT 0, "
                        + (table[1].contains("user_id!") ? "" : "user_id INTEGER NOT NULL DEFAULT 0, ")
                        + "mobile_created_at INTEGER, deleted INTEGER NOT NULL DEFAULT 0, synced INTEGER NOT NULL DEFAULT 0",
                        table[1], null));
                // This is a partial index: any number of unsynced rows may share id 0, but two
                // rows with the same positive server id conflict, and insert's CONFLICT_REPLACE
                // then keeps the newer row.
                db.execSQL("CREATE UNIQUE INDEX " + table[0] + "_server_id ON " + table[0] + "(id) WHERE id>0");
            }
            // This build's app record (model/App) until the content sync replaces it.
            String name = mContext.getString(R.string.app_name);
            // A synced app row replaces this one only when it carries the same id, through
            // UNIQUE(id) and insert's CONFLICT_REPLACE.
            db.execSQL("INSERT INTO app (id, name, product_name) VALUES (?, ?, ?)", new Object[]{965029864, name, name});
        }

        /** The key columns (marked "!") make the unique constraint; a state table's key adds user_id. */
        @NonNull
        private static String createTable(@NonNull String name, @Nullable String fixedColumns, @NonNull String columns,
                                          @Nullable String unique) {
            // Every table gets a local _id, and AUTOINCREMENT never reuses a value, even after
            // rows are deleted.
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name)
                    .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            if (fixedColumns != null) {
                sql.append(", ").append(fixedColumns);
            }
            List<String> key = new ArrayList<>();
            // Exactly one space must separate columns in a spec. Example: "rateable_type:t!"
            // becomes "rateable_type" TEXT NOT NULL DEFAULT '' and joins the key.
            for (String column : columns.split(" ")) {
                boolean keyColumn = column.endsWith("!");
                String[] parts = column.replace("!", "").split(":");
                // Any suffix other than t maps to REAL, just as r does; a column with no suffix is
                // INTEGER.
                String type = parts.length == 1 ? "INTEGER" : ("t".equals(parts[1]) ? "TEXT" : "REAL");
                // Names are double-quoted, so SQL keywords such as current_timestamp or key work
                // as column names.
                sql.append(", \"").append(parts[0]).append("\" ").append(type);
                if (keyColumn) {
                    // Key columns may not be NULL because SQLite treats NULLs as distinct in a
                    // UNIQUE constraint, so a NULL key would never conflict and duplicate rows
                    // would pile up. The default is 0 for INTEGER and the empty string otherwise.
                    sql.append(" NOT NULL DEFAULT ").append("INTEGER".equals(type) ? "0" : "''");
                    key.add(parts[0]);
                }
            }
            // A state key is per user, so ratings gets UNIQUE(user_id, rateable_id, rateable_type,
            // rating_type). A table with no "!" column, such as purchase_receipts, gets neither
            // user_id in a key nor any UNIQUE clause.
            if (!key.isEmpty() && STATE_TABLE_NAMES.contains(name) && !key.contains("user_id")) {
                key.add(0, "user_id");
            }
            // Content tables pass UNIQUE(id); link and state tables pass null and use the
            // collected key instead.
            if (unique != null) {
                sql.append(", ").append(unique);
            } else if (!key.isEmpty()) {
                sql.append(", UNIQUE(").append(TextUtils.join(", ", key)).append(")");
            }
            return sql.append(")").toString();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the only schema so far.
        }
    }
}
