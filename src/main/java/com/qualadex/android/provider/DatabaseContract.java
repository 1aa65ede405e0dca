/*
 * Builds, once at class initialisation, the content URIs under one authority through which the app
 * reads and writes its local database. Each nested class names one table or view. CONTENT_URI
 * carries only the table segment, extra constants add a second segment that selects a joined view,
 * and the static builders append caller-supplied ids as further segments. Every URI comes from the
 * private uri helper, which appends its segments in order to the base, so each URI's depth and
 * segment order are fixed by its call here.
 */
package com.qualadex.android.provider;

import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * URIs of the local database served by {@link DatabaseProvider}. The first path segment of every
 * URI is the table (or joined view) it reads; the provider turns further segments of the builder
 * URIs into the WHERE clause.
 */
public final class DatabaseContract {

    /**
     * Android routes a content URI to the provider registered under exactly this authority string,
     * so a change here must also be made where the provider is registered; it does not follow this
     * class's package name.
     */
    public static final String CONTENT_AUTHORITY = "com.qualadex.agnpcertification.provider.DatabaseProvider";
    /**
     * Bare scheme and authority with no path; every URI below extends it with at least one
     * segment.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Never instantiated; the class only holds constants and static builders.
     */
    private DatabaseContract() { }

    private static Uri uri(String... path) {
        // buildUpon starts a new builder from the base on each call, so no URI built here shares
        // or alters another's path.
        Uri.Builder builder = BASE_CONTENT_URI.buildUpon();
        for (String segment : path) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    /* Content synced from the server, keyed by the server id column "id". */

    public static final class App {
        /**
         * Nested classes initialise on first use, and their call to uri triggers
         * DatabaseContract's own initialisation first, so BASE_CONTENT_URI is already set when
         * these constants are built.
         */
        public static final Uri CONTENT_URI = uri("app");
    }

    public static final class ProductVars {
        public static final Uri CONTENT_URI = uri("product_vars");
    }

    public static final class SyncHistory {
        public static final Uri CONTENT_URI = uri("sync_history");
    }

    public static final class User {
        public static final Uri CONTENT_URI = uri("user");
    }

    /** The user's own state (e.g. overall longest streak), one row per user. */
    public static final class UserStates {
        public static final Uri CONTENT_URI = uri("user_states");
    }

    public static final class Classifications {
        public static final Uri CONTENT_URI = uri("classifications");
    }

    public static final class UserProfileConfigurations {
        public static final Uri CONTENT_URI = uri("user_profile_configurations");
    }

    public static final class AppDashboards {
        public static final Uri CONTENT_URI = uri("app_dashboards");
    }

    public static final class AppDashboardsDashboardWidgets {
        public static final Uri CONTENT_URI = uri("app_dashboards_dashboard_widgets");
    }

    public static final class DashboardWidgets {
        /**
         * CONTENT_URI_APP_DASHBOARDS shares this first segment and differs only by its second,
         * app_dashboards, so both address the dashboard_widgets table, one of them through the
         * link-table join.
         */
        public static final Uri CONTENT_URI = uri("dashboard_widgets");
        /** dashboard_widgets joined with their app_dashboards_dashboard_widgets link rows. */
        public static final Uri CONTENT_URI_APP_DASHBOARDS = uri("dashboard_widgets", "app_dashboards");
    }

    /** The decks a dashboard widget shows: dashboard_widget_id, deck_id, sort_order. */
    public static final class DashboardWidgetsDecks {
        /**
         * Single-segment URI: the widget-to-deck rows are read and written as one table with no
         * join variant.
         */
        public static final Uri CONTENT_URI = uri("dashboard_widgets_decks");
    }

    public static final class NavigationGroups {
        public static final Uri CONTENT_URI = uri("navigation_groups");
    }

    public static final class NavigationItems {
        /**
         * The join variant adds purchase_orders as a second segment, while this one addresses
         * navigation_items alone.
         */
        public static final Uri CONTENT_URI = uri("navigation_items");
        /** navigation_items joined with purchase_orders_navigation_items. */
        public static final Uri CONTENT_URI_PURCHASE_ORDERS = uri("navigation_items", "purchase_orders");
    }

    public static final class CategoryTypes {
        public static final Uri CONTENT_URI = uri("category_types");
    }

    public static final class Categories {
        /**
         * Three URIs share the categories segment: this one addresses the table alone, while
         * states and navigation_items as second segments pick the two joins.
         */
        public static final Uri CONTENT_URI = uri("categories");
        /** categories LEFT JOIN category_states. */
        public static final Uri CONTENT_URI_STATES = uri("categories", "states");
        /** categories JOIN navigation_items (opening their category type) LEFT JOIN category_states. */
        public static final Uri CONTENT_URI_NAVIGATION_ITEMS = uri("categories", "navigation_items");
    }

    public static final class CategoryStates {
        public static final Uri CONTENT_URI = uri("category_states");
    }

    public static final class CategoryStatuses {
        public static final Uri CONTENT_URI = uri("category_statuses");
    }

    public static final class FlashcardStatuses {
        public static final Uri CONTENT_URI = uri("flashcard_statuses");
    }

    public static final class DifficultyLevels {
        public static final Uri CONTENT_URI = uri("difficulty_levels");
    }

    public static final class ContentSource {
        /**
         * The class name is singular but its segment is content_sources; only the segment reaches
         * the URI, so renaming the class changes nothing at runtime.
         */
        public static final Uri CONTENT_URI = uri("content_sources");
    }

    public static final class Flashcards {
        /**
         * The two constants below add a fixed second segment, while the attachments builder puts a
         * flashcard id second and a fixed segment third.
         */
        public static final Uri CONTENT_URI = uri("flashcards");
        /** flashcards joined with a quiz grouping's asset_associations and flashcard_states. */
        public static final Uri CONTENT_URI_GROUPINGS = uri("flashcards", "groupings");
        /** flashcards joined with asset_associations (asset tray / topic content). */
        public static final Uri CONTENT_URI_ASSET_ASSOCIATIONS = uri("flashcards", "asset_associations");

        /** Insert target of flashcard-attachment link rows. */
        public static Uri buildAttachmentsDirUri(String flashcardId) {
            // The id sits between two fixed segments, e.g. "42" gives flashcards/42/attachments,
            // and it is encoded as one segment whatever it contains.
            return uri("flashcards", flashcardId, "attachments");
        }
    }

    public static final class FlashcardsAttachments {
        /**
         * Addresses the flashcard-attachment link table directly with one segment, while
         * Flashcards.buildAttachmentsDirUri nests the same kind of row under a flashcard id.
         */
        public static final Uri CONTENT_URI = uri("flashcards_attachments");
    }

    public static final class FlashcardStates {
        public static final Uri CONTENT_URI = uri("flashcard_states");
    }

    public static final class Answers {
        public static final Uri CONTENT_URI = uri("answers");
    }

    public static final class Hotspots {
        public static final Uri CONTENT_URI = uri("hotspots");
    }

    public static final class QuestionsAnsweredCounts {
        public static final Uri CONTENT_URI = uri("questions_answered_counts");
    }

    public static final class ProductAssociations {
        /**
         * The type constants below keep product_associations first and name the associated asset
         * type second, e.g. product_associations/topics.
         */
        public static final Uri CONTENT_URI = uri("product_associations");
        public static final Uri CONTENT_URI_TYPE_FLASHCARDS = uri("product_associations", "flashcards");
        public static final Uri CONTENT_URI_TYPE_TOPICS = uri("product_associations", "topics");
        public static final Uri CONTENT_URI_TYPE_ATTACHMENTS = uri("product_associations", "attachments");
        /**
         * CONTENT_URI_TYPE_LEARNING_MODULES_ITEMS below extends this path with a third segment,
         * items, making it the only three-segment constant in this class.
         */
        public static final Uri CONTENT_URI_TYPE_LEARNING_MODULES = uri("product_associations", "learning_modules");
        /** The learning modules with their item counts, grouped by learning_modules.id. */
        public static final Uri CONTENT_URI_TYPE_LEARNING_MODULES_ITEMS = uri("product_associations", "learning_modules", "items");
        /**
         * Groupings join the asset types here, while Categories and NavigationItems have no
         * ProductAssociations constant.
         */
        public static final Uri CONTENT_URI_TYPE_GROUPINGS = uri("product_associations", "groupings");
    }

    public static final class Topics {
        /**
         * Besides the table itself, states, asset_associations and search as second segments
         * select the three views documented below.
         */
        public static final Uri CONTENT_URI = uri("topics");
        /** topics LEFT JOIN topic_states. */
        public static final Uri CONTENT_URI_STATES = uri("topics", "states");
        /** topics joined with asset_associations. */
        public static final Uri CONTENT_URI_ASSET_ASSOCIATIONS = uri("topics", "asset_associations");
        /** Full-text search view: topics, topics_root, product_associations, categories, topic_states. */
        public static final Uri CONTENT_URI_SEARCH = uri("topics", "search");
    }

    public static final class TopicStates {
        public static final Uri CONTENT_URI = uri("topic_states");
    }

    public static final class Attachments {
        /**
         * Same pattern as Topics but without a search view: states and asset_associations select
         * the two joins.
         */
        public static final Uri CONTENT_URI = uri("attachments");
        /** attachments LEFT JOIN attachment_states. */
        public static final Uri CONTENT_URI_STATES = uri("attachments", "states");
        /** attachments joined with asset_associations. */
        public static final Uri CONTENT_URI_ASSET_ASSOCIATIONS = uri("attachments", "asset_associations");
    }

    public static final class AttachmentStates {
        public static final Uri CONTENT_URI = uri("attachment_states");
    }

    public static final class Annotations {
        public static final Uri CONTENT_URI = uri("annotations");
    }

    public static final class MathmlImages {
        /**
         * No CONTENT_URI exists here: images are addressed only one at a time, with the md5 as the
         * second segment, e.g. mathml_images/<md5>.
         */
        public static Uri buildMathmlImageUri(String md5) {
            return uri("mathml_images", md5);
        }
    }

    public static final class Decks {
        /**
         * Addresses decks alone, while dashboard_widgets as the second segment selects the join
         * with the widget link rows.
         */
        public static final Uri CONTENT_URI = uri("decks");
        /** decks joined with dashboard_widgets_decks. */
        public static final Uri CONTENT_URI_DASHBOARD_WIDGETS = uri("decks", "dashboard_widgets");
    }

    public static final class Cards {
        /**
         * The assets variant adds one segment; this one addresses the cards table alone.
         */
        public static final Uri CONTENT_URI = uri("cards");
        /** cards LEFT JOIN every asset a card may open (the CardAsset projection). */
        public static final Uri CONTENT_URI_ASSETS = uri("cards", "assets");
    }

    public static final class Tags {
        public static final Uri CONTENT_URI = uri("tags");
    }

    public static final class TagsAssets {
        /**
         * Addresses the tag link rows alone, while the assets variant joins them to the assets
         * they point at.
         */
        public static final Uri CONTENT_URI = uri("tags_assets");
        /** tags_assets LEFT JOIN attachments, attachment_states, topics, decks. */
        public static final Uri CONTENT_URI_ASSETS = uri("tags_assets", "assets");
    }

    public static final class Groupings {
        public static final Uri CONTENT_URI = uri("groupings");
        /** groupings joined with the asset_associations leading to them. */
        public static final Uri CONTENT_URI_ASSET_ASSOCIATIONS = uri("groupings", "asset_associations");
    }

    public static final class AssetAssociations {
        /**
         * Plain table URI; the states variant joins the per-association state rows.
         */
        public static final Uri CONTENT_URI = uri("asset_associations");
        /** asset_associations LEFT JOIN asset_association_states. */
        public static final Uri CONTENT_URI_STATES = uri("asset_associations", "states");
    }

    public static final class AssetAssociationStates {
        public static final Uri CONTENT_URI = uri("asset_association_states");
    }

    public static final class ModuleSections {
        public static final Uri CONTENT_URI = uri("module_sections");
    }

    public static final class LearningModules {
        /**
         * CONTENT_URI_ITEMS ends in the same two segments as
         * ProductAssociations.CONTENT_URI_TYPE_LEARNING_MODULES_ITEMS but sits one level
         * shallower, so the two differ only by the leading product_associations segment.
         */
        public static final Uri CONTENT_URI = uri("learning_modules");
        /** learning_modules with item counts, grouped by learning_modules.id. */
        public static final Uri CONTENT_URI_ITEMS = uri("learning_modules", "items");
    }

    public static final class Bookmarks {
        /**
         * Addresses bookmarks alone, while the assets variant joins each bookmark to the
         * attachment or topic it marks.
         */
        public static final Uri CONTENT_URI = uri("bookmarks");
        /** bookmarks LEFT JOIN attachments, attachment_states, topics. */
        public static final Uri CONTENT_URI_ASSETS = uri("bookmarks", "assets");
    }

    public static final class Notes {
        public static final Uri CONTENT_URI = uri("notes");
    }

    public static final class HighlightStates {
        public static final Uri CONTENT_URI = uri("highlight_states");
    }

    public static final class RatingStates {
        /**
         * The segment is ratings, not rating_states; only the segment matters to the URI.
         */
        public static final Uri CONTENT_URI = uri("ratings");
    }

    public static final class PossibilityOfPassingState {
        /**
         * The segment is possibility_of_passing, with no state suffix, unlike the class name.
         */
        public static final Uri CONTENT_URI = uri("possibility_of_passing");
    }

    public static final class UserProfileStateEntries {
        public static final Uri CONTENT_URI = uri("user_profile_state_entries");
    }

    /** Quizzes the user made; the id is the local row id. */
    public static final class UserQuizzes {
        /**
         * user_quizzes alone, while the states variant adds a second segment for the
         * category-state join.
         */
        public static final Uri CONTENT_URI = uri("user_quizzes");
        /** user_quizzes LEFT JOIN the category_states of their categories. */
        public static final Uri CONTENT_URI_STATES = uri("user_quizzes", "states");
    }

    public static final class Checklists {
        public static final Uri CONTENT_URI = uri("checklists");
    }

    public static final class ChecklistItems {
        /**
         * Addresses checklist items alone, while the navigation_items variant joins each item to
         * the navigation item it may open.
         */
        public static final Uri CONTENT_URI = uri("checklist_items");
        /** checklist_items LEFT JOIN navigation_items. */
        public static final Uri CONTENT_URI_NAVIGATION_ITEMS = uri("checklist_items", "navigation_items");
    }

    public static final class ChecklistStates {
        public static final Uri CONTENT_URI = uri("checklist_states");
    }

    public static final class TodoLists {
        public static final Uri CONTENT_URI = uri("todo_lists");
    }

    public static final class TodoListItems {
        public static final Uri CONTENT_URI = uri("todo_list_items");
    }

    public static final class TodoListItemStates {
        public static final Uri CONTENT_URI = uri("todo_list_item_states");
    }

    public static final class QuestionnaireState {
        /** The questionnaire id may be "%" to match every questionnaire of the user. */
        public static Uri buildStateUri(String hltUserId, String questionnaireId) {
            // Gives questionnaire_states/<user>/<questionnaire>. A "%" wildcard is percent-encoded
            // to %25 in the URI string by appendPath and decoded back to "%" by
            // Uri.getPathSegments.
            return uri("questionnaire_states", hltUserId, questionnaireId);
        }

        public static Uri buildStateUri(String hltUserId, String questionnaireId, String questionId) {
            // Adds the question id as a fourth segment, the deepest URI this class builds, e.g.
            // questionnaire_states/u1/q1/7.
            return uri("questionnaire_states", hltUserId, questionnaireId, questionId);
        }
    }

    /* Purchases and catalog. */

    public static final class PurchaseOrderTypes {
        /**
         * Only the type table itself; PurchaseOrders.CONTENT_URI already joins it.
         */
        public static final Uri CONTENT_URI = uri("purchase_order_types");
    }

    /**
     * The builders here put the asset type second and the asset id third, the reverse of
     * Flashcards.buildAttachmentsDirUri, where the id comes second.
     */
    public static final class PurchaseOrders {
        /** purchase_orders LEFT JOIN purchase_order_types. */
        public static final Uri CONTENT_URI = uri("purchase_orders");

        public static Uri buildAssetTypeAttachmentUri(String assetId) {
            // For example, "17" gives purchase_orders/attachments/17; the builders below differ
            // only in their fixed middle segment.
            return uri("purchase_orders", "attachments", assetId);
        }

        public static Uri buildAssetTypeCategoryUri(String assetId) {
            // Categories and navigation items can be looked up by id here and under CatalogPages,
            // but they have no ProductAssociations type constant.
            return uri("purchase_orders", "categories", assetId);
        }

        public static Uri buildAssetTypeFlashcardUri(String assetId) {
            return uri("purchase_orders", "flashcards", assetId);
        }

        public static Uri buildAssetTypeLearningModuleUri(String assetId) {
            return uri("purchase_orders", "learning_modules", assetId);
        }

        public static Uri buildAssetTypeNavigationItemUri(String assetId) {
            return uri("purchase_orders", "navigation_items", assetId);
        }

        public static Uri buildAssetTypeTopicUri(String assetId) {
            return uri("purchase_orders", "topics", assetId);
        }
    }

    public static final class PurchaseOrdersAppDashboards {
        /**
         * The purchase_orders_* classes below address the link tables between orders and each
         * asset kind with one segment and no builders, unlike PurchaseOrders.
         */
        public static final Uri CONTENT_URI = uri("purchase_orders_app_dashboards");
    }

    public static final class PurchaseOrdersAttachments {
        public static final Uri CONTENT_URI = uri("purchase_orders_attachments");
    }

    public static final class PurchaseOrdersCategories {
        public static final Uri CONTENT_URI = uri("purchase_orders_categories");
    }

    public static final class PurchaseOrdersLearningModules {
        public static final Uri CONTENT_URI = uri("purchase_orders_learning_modules");
    }

    public static final class PurchaseOrdersNavigationItems {
        public static final Uri CONTENT_URI = uri("purchase_orders_navigation_items");
    }

    public static final class PurchaseReceipts {
        /**
         * Receipts get a single plain table URI with no join or id builder.
         */
        public static final Uri CONTENT_URI = uri("purchase_receipts");
    }

    /**
     * Uses the same asset types and path shape as PurchaseOrders, catalog_pages/<type>/<id>, but
     * its public builders all go through one private helper.
     */
    public static final class CatalogPages {
        /** catalog_pages LEFT JOIN catalog_pages_catalog_sections, with the active user as active_user. */
        public static final Uri CONTENT_URI = uri("catalog_pages");

        /**
         * Private, so callers can pick only one of the six type segments below; the id is appended
         * last as one encoded segment.
         */
        @NonNull
        private static Uri buildAssetTypeUri(String assetType, String assetId) {
            return uri("catalog_pages", assetType, assetId);
        }

        public static Uri buildCatalogPagesAssetTypeAttachmentUri(String assetId) {
            // For example, "17" gives catalog_pages/attachments/17; the other five builders change
            // only the middle segment.
            return buildAssetTypeUri("attachments", assetId);
        }

        public static Uri buildCatalogPagesAssetTypeCategoryUri(String assetId) {
            return buildAssetTypeUri("categories", assetId);
        }

        public static Uri buildCatalogPagesAssetTypeFlashcardUri(String assetId) {
            return buildAssetTypeUri("flashcards", assetId);
        }

        public static Uri buildCatalogPagesAssetTypeLearningModuleUri(String assetId) {
            return buildAssetTypeUri("learning_modules", assetId);
        }

        public static Uri buildCatalogPagesAssetTypeNavigationItemUri(String assetId) {
            return buildAssetTypeUri("navigation_items", assetId);
        }

        public static Uri buildCatalogPagesAssetTypeTopicUri(String assetId) {
            return buildAssetTypeUri("topics", assetId);
        }
    }

    /**
     * The catalog section, marquee and recommended tables from here to the end each have only a
     * single-segment URI.
     */
    public static final class CatalogPagesCatalogSections {
        public static final Uri CONTENT_URI = uri("catalog_pages_catalog_sections");
    }

    public static final class CatalogSections {
        public static final Uri CONTENT_URI = uri("catalog_sections");
    }

    public static final class CatalogPageMarquees {
        public static final Uri CONTENT_URI = uri("catalog_page_marquees");
    }

    public static final class CatalogPagesRecommended {
        public static final Uri CONTENT_URI = uri("catalog_pages_recommended");
    }
}
