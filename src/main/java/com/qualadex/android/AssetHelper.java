/*
 * Reads and writes the app's local database through the ContentResolver. Every loader builds a
 * selection with '?' placeholders and a matching argument array from the args helpers. It hands
 * that to loadList, which turns each row into a model with a CursorReader, or to loadFirst, which
 * asks for one row and returns it or null. User-scoped queries bind the active user from
 * UserHelper. Nested models such as flashcards with answers, checklists with items and orders with
 * receipts are filled by further queries per row. Writers stamp mobile_created_at and insert whole
 * rows, mostly through saveState.
 */
package com.qualadex.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.appwidget.AppWidgetResumeHelper;
import com.qualadex.android.model.AnnotationAsset;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.AppDashboardAsset;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AssetAssociation;
import com.qualadex.android.model.AssetAssociationState;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.AttachmentState;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.BaseState;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CatalogPageMarqueeAsset;
import com.qualadex.android.model.CatalogSectionAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.ChecklistState;
import com.qualadex.android.model.ClassificationAsset;
import com.qualadex.android.model.ContentSourceAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.GroupingAssetAssociation;
import com.qualadex.android.model.HighlightState;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.ModuleSectionAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.NoteState;
import com.qualadex.android.model.PossibilityOfPassingState;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseOrderTypeAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.model.QuizGroupingAsset;
import com.qualadex.android.model.Rateable;
import com.qualadex.android.model.RatingState;
import com.qualadex.android.model.Syncable;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.model.Taggable;
import com.qualadex.android.model.TodoListAsset;
import com.qualadex.android.model.TodoListItemAsset;
import com.qualadex.android.model.TodoListItemState;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserProfileConfigurationAsset;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the app's models from the local database (through the provider, with each model's own
 * projection and Cursor constructor) and saves the user's changes to it. List loaders never return
 * null; single loaders return null when nothing is found. Saved states are marked unsynced, so the
 * sync uploads them.
 */
public final class AssetHelper {

    private AssetHelper() { }

    /** Builds one model from the current row of a cursor. */
    private interface CursorReader<T> {
        /**
         * Called once per row while the cursor is positioned on it. A reader must not move or
         * close the cursor, because loadList advances and closes it.
         */
        T read(@NonNull Cursor cursor);
    }

    /**
     * A null cursor from the provider gives an empty list. The finally block closes the cursor
     * even when a reader throws, and that exception then reaches the caller.
     */
    @NonNull
    private static <T> ArrayList<T> loadList(@NonNull ContentResolver contentResolver, @NonNull Uri uri,
                                             @Nullable String[] projection, @Nullable String selection,
                                             @Nullable String[] selectionArgs, @Nullable String sortOrder,
                                             @NonNull CursorReader<T> reader) {
        ArrayList<T> list = new ArrayList<>();
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(reader.read(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Asks the provider for at most one row through the limit parameter. Without a sortOrder, the
     * row chosen is whichever the database returns first. Callers that need the newest or highest
     * row therefore pass an ORDER BY.
     */
    @Nullable
    private static <T> T loadFirst(@NonNull ContentResolver contentResolver, @NonNull Uri uri,
                                   @Nullable String[] projection, @Nullable String selection,
                                   @Nullable String[] selectionArgs, @Nullable String sortOrder,
                                   @NonNull CursorReader<T> reader) {
        ArrayList<T> list = loadList(contentResolver, limit(uri, 1), projection, selection, selectionArgs, sortOrder, reader);
        return list.isEmpty() ? null : list.get(0);
    }

    @NonNull
    private static Uri limit(@NonNull Uri uri, int limit) {
        // Builds a new Uri rather than changing the one given, so the shared CONTENT_URI constants
        // stay without a limit.
        return uri.buildUpon().appendQueryParameter(DatabaseProvider.QUERY_PARAMETER_LIMIT, String.valueOf(limit)).build();
    }

    /** The values as selection arguments. */
    @NonNull
    private static String[] args(Object... values) {
        // Example: args(5, "android") gives {"5", "android"}. A null value becomes the text
        // "null", because String.valueOf is used.
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /** "column IN(?,?,…)" for the given number of arguments ("0" when there are none). */
    @NonNull
    private static String in(@NonNull String column, int count) {
        // With no values the condition is the constant 0, which is false for every row. An empty
        // id list therefore selects nothing instead of producing "IN()". Example: in("a.id", 3)
        // gives "a.id IN(?,?,?)".
        if (count == 0) {
            return "0";
        }
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < count; i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        return column + " IN(" + placeholders + ")";
    }

    @NonNull
    private static String[] concat(@NonNull String[] first, @NonNull String[] second) {
        // The result holds first's values, then second's. Callers concatenate in the same order
        // their placeholders appear in the selection, which keeps each value on its own '?'.
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    @NonNull
    private static String[] args(@Nullable Collection<Integer> values) {
        ArrayList<String> args = new ArrayList<>();
        if (values != null) {
            for (Integer value : values) {
                args.add(String.valueOf(value));
            }
        }
        return args.toArray(new String[0]);
    }

    @NonNull
    private static String[] args(@Nullable int[] values) {
        ArrayList<Integer> list = new ArrayList<>();
        if (values != null) {
            for (int value : values) {
                list.add(value);
            }
        }
        return args(list);
    }

    @NonNull
    private static String activeUser(@NonNull Context context) {
        return String.valueOf(UserHelper.getActiveUser(context));
    }

    // *********************************************************************************************
    // A. Product vars, app, user
    // *********************************************************************************************

    @Nullable
    private static String loadProductVarValue(@NonNull Context context, @NonNull String key) {
        // Returns the value of the first product var row with that name. No row, or a NULL value,
        // gives null, which the typed overloads below replace with their default.
        return loadFirst(context.getContentResolver(), DatabaseContract.ProductVars.CONTENT_URI,
                new String[]{"value"}, "name=?", args(key), null, cursor -> cursor.getString(0));
    }

    /** A per-product setting by name, or def when the product has none. */
    @Nullable
    public static String loadProductVar(@NonNull Context context, @NonNull String key, @Nullable String def) {
        String value = loadProductVarValue(context, key);
        return value == null ? def : value;
    }

    public static int loadProductVar(@NonNull Context context, @NonNull String key, int def) {
        String value = loadProductVarValue(context, key);
        try {
            // The value is trimmed before parsing, so " 12 " gives 12. Text such as "12a" is
            // logged and gives def instead of throwing.
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            Debug.w(e);
            return def;
        }
    }

    public static float loadProductVar(@NonNull Context context, @NonNull String key, float def) {
        String value = loadProductVarValue(context, key);
        try {
            // Parsed like the int overload: " 0.5 " gives 0.5f, and unparsable text is logged and
            // gives def.
            return value == null ? def : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            Debug.w(e);
            return def;
        }
    }

    public static boolean loadProductVar(@NonNull Context context, @NonNull String key, boolean def) {
        String value = loadProductVarValue(context, key);
        if (value == null) {
            return def;
        }
        // Only "true" (any case) or "1" count as true. Any other stored text, such as "yes" or
        // "0", gives false rather than def; def applies only when the var is missing.
        return "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim());
    }

    @Nullable
    public static AppAsset loadAppAsset(@NonNull ContentResolver contentResolver, int appId) {
        return loadFirst(contentResolver, DatabaseContract.App.CONTENT_URI, AppAsset.PROJECTION,
                "app.id=?", args(appId), null, AppAsset::new);
    }

    @Nullable
    public static UserAsset loadUser(@NonNull Context context, int userId) {
        // A null projection reads every column of the user row for UserAsset's cursor constructor.
        // The first row with that id is used.
        return loadFirst(context.getContentResolver(), DatabaseContract.User.CONTENT_URI, null,
                "id=?", args(userId), null, UserAsset::new);
    }

    /** Stores the user's own changes; observers of the user URI are notified. */
    public static void saveUser(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v();
        context.getContentResolver().insert(DatabaseContract.User.CONTENT_URI, userAsset.getContentValues());
    }

    /** Stores a new overall longest streak of the active user. */
    public static void updateUserState(@NonNull Context context, int longestStreak) {
        Debug.v("longestStreak: %d", longestStreak);
        ContentValues values = new ContentValues();
        values.put("longest_streak", longestStreak);
        // Written directly rather than through saveState, but with the same bookkeeping: created
        // now and not synced, so the sync uploads the new streak.
        values.put(BaseState.MOBILE_CREATED_AT, System.currentTimeMillis());
        values.put(BaseState.SYNCED, false);
        context.getContentResolver().insert(DatabaseContract.UserStates.CONTENT_URI, values);
    }

    /** The longest streak in a category, or the user's overall one when category is null. */
    public static int getLongestStreak(@NonNull Context context, @Nullable CategoryAsset category) {
        // With a category, the streak is that category state's longest streak, and 0 when the user
        // has no state for it yet. Without one, it is the longest_streak of the active user's
        // user-state row, also 0 when no row exists.
        if (category != null) {
            CategoryState categoryState = loadCategoryState(context, category.getId());
            return categoryState == null ? 0 : categoryState.getLongestStreak();
        }
        Integer streak = loadFirst(context.getContentResolver(), DatabaseContract.UserStates.CONTENT_URI,
                new String[]{"longest_streak"}, "user_id=?", args(activeUser(context)), null, cursor -> cursor.getInt(0));
        return streak == null ? 0 : streak;
    }

    @Nullable
    public static ClassificationAsset loadClassification(@NonNull Context context, @Nullable UserAsset userAsset) {
        // A null user gives null without a query.
        if (userAsset == null) {
            return null;
        }
        return loadFirst(context.getContentResolver(), DatabaseContract.Classifications.CONTENT_URI, null,
                "id=?", args(userAsset.getClassificationId()), null, ClassificationAsset::new);
    }

    /** When the sync last downloaded a kind of asset; updated_at is in seconds, 0 when never. */
    public static final class SyncHistoryItem {
        public String name;
        public long updated_at;
    }

    /** The sync history of an asset class, kept under its @Api path. */
    @NonNull
    public static SyncHistoryItem loadSyncHistoryItem(@NonNull ContentResolver contentResolver, @NonNull Class<?> assetClass) {
        SyncHistoryItem item = new SyncHistoryItem();
        Api api = assetClass.getAnnotation(Api.class);
        // The lookup key is the @Api path when the class has that annotation, otherwise the
        // class's simple name. A class without the annotation is therefore tracked under its Java
        // name.
        item.name = api != null ? api.path() : assetClass.getSimpleName();
        Long updatedAt = loadFirst(contentResolver, DatabaseContract.SyncHistory.CONTENT_URI, new String[]{"updated_at"},
                "name=?", args(item.name), null, cursor -> cursor.getLong(0));
        item.updated_at = updatedAt == null ? 0 : updatedAt;
        return item;
    }

    @NonNull
    public static ArrayList<UserProfileStateEntry> loadUserProfileStateEntries(@NonNull Context context) {
        // Rows come in _id order, which is the order they were inserted; deleted entries are left
        // out.
        return loadList(context.getContentResolver(), DatabaseContract.UserProfileStateEntries.CONTENT_URI, null,
                "user_id=? AND deleted=0", args(activeUser(context)), "_id", UserProfileStateEntry::new);
    }

    @Nullable
    public static UserProfileStateEntry loadUserProfileStateEntry(@NonNull Context context, @NonNull String userProfileColumnName) {
        // Matches the entry's key column for the active user. A deleted entry reads as missing.
        return loadFirst(context.getContentResolver(), DatabaseContract.UserProfileStateEntries.CONTENT_URI, null,
                "user_id=? AND key=? AND deleted=0", args(activeUser(context), userProfileColumnName), null,
                UserProfileStateEntry::new);
    }

    @Nullable
    public static UserProfileConfigurationAsset loadUserProfileConfigurationAsset(@NonNull Context context, int id) {
        return loadFirst(context.getContentResolver(), DatabaseContract.UserProfileConfigurations.CONTENT_URI, null,
                "id=?", args(id), null, UserProfileConfigurationAsset::new);
    }

    @Nullable
    public static PossibilityOfPassingState loadPossibilityOfPassingState(@NonNull Context context, @NonNull UserAsset userAsset) {
        // Reads the state of the user passed in, not necessarily the active user.
        return loadFirst(context.getContentResolver(), DatabaseContract.PossibilityOfPassingState.CONTENT_URI,
                PossibilityOfPassingState.PROJECTION, "user_id=?", args(userAsset.getId()), null,
                PossibilityOfPassingState::new);
    }

    /**
     * Stores a state of the active user, replacing its earlier row, and marks it unsynced so the
     * sync uploads it.
     */
    public static void saveState(@NonNull Context context, @NonNull BaseState state) {
        Debug.v(state);
        // The flag is set on the caller's object before its values are built, so both the inserted
        // row and the object say unsynced.
        state.setSynced(false);
        ContentValues values = state.getContentValues();
        // Example: answer ids {3, 7} are stored as the text "[3,7]", which loadFlashcardState
        // parses back with Gson.
        if (state instanceof FlashcardState) {
            // A flashcard state's values leave out the selected answers, which a review restores.
            values.put("answer_ids", new Gson().toJson(((FlashcardState) state).getAnswerIds()));
        }
        // Each state names its own table through getDatabaseUri, so this one method saves every
        // kind of state.
        context.getContentResolver().insert(state.getDatabaseUri(), values);
    }

    // *********************************************************************************************
    // B. Navigation and dashboards
    // *********************************************************************************************

    @Nullable
    public static NavigationGroupAsset loadNavigationGroup(@NonNull Context context, int navigationGroupId) {
        return loadFirst(context.getContentResolver(), DatabaseContract.NavigationGroups.CONTENT_URI, null,
                "id=?", args(navigationGroupId), null, NavigationGroupAsset::new);
    }

    @Nullable
    public static NavigationGroupAsset loadNavigationGroupByName(@NonNull Context context, @NonNull String name) {
        return loadFirst(context.getContentResolver(), DatabaseContract.NavigationGroups.CONTENT_URI, null,
                "name=?", args(name), null, NavigationGroupAsset::new);
    }

    /** A stored navigation item; a questionnaire item is typed as the app types the questionnaire items it builds. */
    private static NavigationItemAsset navigationItem(Cursor cursor) {
        // Every navigation item loader reads its rows through this, so the questionnaire type is
        // set wherever the item comes from.
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset(cursor);
        if ("questionnaire".equals(navigationItemAsset.getNavigationDestination())) {
            navigationItemAsset.getExtraBundle().putString("key_type", "Onboarding");
        }
        return navigationItemAsset;
    }

    @Nullable
    public static NavigationItemAsset loadNavigationItem(@NonNull Context context, int id) {
        return loadFirst(context.getContentResolver(), DatabaseContract.NavigationItems.CONTENT_URI,
                NavigationItemAsset.getProjection(context), "navigation_items.id=?", args(id), null,
                AssetHelper::navigationItem);
    }

    /** The navigation items linked to a purchase order. */
    @NonNull
    public static ArrayList<NavigationItemAsset> loadNavigationItems(@NonNull Context context, int purchaseOrderId) {
        // The purchase-order join lets the selection filter on the link table's purchase_order_id.
        // Rows are still read as navigation items, ordered by their own sort_order.
        return loadList(context.getContentResolver(), DatabaseContract.NavigationItems.CONTENT_URI_PURCHASE_ORDERS,
                NavigationItemAsset.getProjection(context), "purchase_orders_navigation_items.purchase_order_id=?",
                args(purchaseOrderId), "navigation_items.sort_order", AssetHelper::navigationItem);
    }

    /** The navigation items with one of the destinations. */
    @NonNull
    public static ArrayList<NavigationItemAsset> loadNavigationItems(@NonNull Context context, String... navigationDestinations) {
        // The destinations are bound as the IN() arguments in the order given. With none, the
        // selection is 0 and the list is empty.
        return loadList(context.getContentResolver(), DatabaseContract.NavigationItems.CONTENT_URI,
                NavigationItemAsset.getProjection(context),
                in("navigation_items.navigation_destination", navigationDestinations.length), navigationDestinations,
                "navigation_items.sort_order", AssetHelper::navigationItem);
    }

    /** The items of a navigation group in their order, leaving out the hidden ids. */
    @NonNull
    public static ArrayList<NavigationItemAsset> loadNavigationItemsByGroupId(@NonNull Context context, int navigationGroupId,
                                                                            @Nullable List<Integer> hiddenNavItemIds) {
        // Hidden ids become extra IN() arguments placed after the group id, matching the
        // placeholder order. Example: group 5 with hidden [8, 9] gives
        // "navigation_items.navigation_group_id=? AND NOT navigation_items.id IN(?,?)" with
        // {"5","8","9"}. A null or empty hidden list adds no clause.
        String[] hidden = args(hiddenNavItemIds);
        String selection = "navigation_items.navigation_group_id=?";
        if (hidden.length > 0) {
            selection += " AND NOT " + in("navigation_items.id", hidden.length);
        }
        return loadList(context.getContentResolver(), DatabaseContract.NavigationItems.CONTENT_URI,
                NavigationItemAsset.getProjection(context), selection, concat(args(navigationGroupId), hidden),
                "navigation_items.sort_order", AssetHelper::navigationItem);
    }

    /** As loadNavigationItemsByGroupId; the projection carries the purchase flags of each item. */
    @NonNull
    public static ArrayList<NavigationItemAsset> loadNavigationItemsByGroupIdWithOwnership(@NonNull Context context, int navigationGroupId,
                                                                                         @Nullable List<Integer> hiddenNavItemIds) {
        return loadNavigationItemsByGroupId(context, navigationGroupId, hiddenNavItemIds);
    }

    /** The destinations whose resource is a category type: they list the categories or assets of that type. */
    private static final Set<String> CATEGORY_TYPE_LISTS = new HashSet<>(Arrays.asList("flashcard_categories",
            "flashcard_quickstart", "term_categories", "quiz_categories", "quizzes", "scenario_categories",
            "grouping_categories", "attachment_categories", "attachments", "topic_categories", "topics",
            "learning_module_categories", "learning_modules", "interactive_case_studies"));

    /** Sets how many of the assets a navigation item opens there are, and how many are owned. */
    public static void setNavItemCounts(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        String destination = navigationItemAsset.getNavigationDestination();
        // The resource id means different things per destination. Below it is used as a category
        // id for single categories and as a category type id for the list destinations.
        int categoryTypeId = navigationItemAsset.getResourceId();
        ArrayList<? extends BaseAsset> assets;
        // These destinations open one category, so the count is 0 or 1 of 0 or 1, depending on
        // whether that category exists and is owned.
        if ("flashcard_category".equals(destination) || "quiz".equals(destination) || "scenario".equals(destination)) {
            // One category: the resource is its id.
            assets = loadList(context.getContentResolver(), DatabaseContract.Categories.CONTENT_URI, CategoryAsset.getProjection(context),
                    "categories.id=?", args(categoryTypeId), null, CategoryAsset::new);
        } else if (!CATEGORY_TYPE_LISTS.contains(destination)) {
            // One asset or screen (a topic, a deck, bookmarks, the question of the day, ...), whichever it opens.
            navigationItemAsset.setAssetCounts(1, 1);
            // Every destination outside the set, including one this code does not know, counts as
            // one owned asset with no query.
            return;
        } else if (NavigationDestination.isAttachment(destination)) {
            // Counts the attachments of every category of the type.
            assets = loadAttachmentsForCategoryTypeId(context, categoryTypeId);
        } else if (NavigationDestination.isTopic(destination)) {
            assets = loadTopicsForCategoryTypeId(context, categoryTypeId);
        } else if (NavigationDestination.isLearningModule(destination)) {
            // A null id array takes every learning module of the type.
            assets = loadLearningModuleAssets(context, categoryTypeId, null);
        } else {
            HashSet<Integer> categoryTypeIds = new HashSet<>();
            categoryTypeIds.add(categoryTypeId);
            // Counts only top-level categories (parent "0") of the type. With publishedOnly false
            // and a context, a previewer's count includes unpublished categories.
            assets = loadCategories(context, categoryTypeIds, "0", null, false, false, false);
        }
        int purchased = 0;
        for (BaseAsset asset : assets) {
            // Example: 3 free, 1 bought and 2 locked categories give counts 4 of 6.
            if (asset.isPurchaseOrderFree(context) || asset.isPurchaseOrderPremiumPurchased()) {
                purchased++;
            }
        }
        navigationItemAsset.setAssetCounts(purchased, assets.size());
    }

    @Nullable
    public static AppDashboardAsset loadAppDashboardAsset(@NonNull Context context, int appDashboardId) {
        return loadFirst(context.getContentResolver(), DatabaseContract.AppDashboards.CONTENT_URI,
                AppDashboardAsset.getProjection(context), "app_dashboards.id=?", args(appDashboardId), null,
                AppDashboardAsset::new);
    }

    /** The app dashboard of the purchase order a catalog page sells. */
    @Nullable
    public static AppDashboardAsset loadCatalogAppDashboardAsset(@NonNull Context context, int catalogPageId) {
        // The catalog page gives its purchase order, and the link table gives that order's
        // dashboards. When the order has several dashboards, the first row returned is used.
        return loadFirst(context.getContentResolver(), DatabaseContract.AppDashboards.CONTENT_URI,
                AppDashboardAsset.getProjection(context),
                "app_dashboards.id IN (SELECT app_dashboard_id FROM purchase_orders_app_dashboards"
                        + " WHERE purchase_order_id=(SELECT purchase_order_id FROM catalog_pages WHERE id=?))",
                args(catalogPageId), null, AppDashboardAsset::new);
    }

    /**
     * The widgets of the home dashboard: the app's dashboard for the user's classification (or the
     * one for every classification).
     */
    @NonNull
    public static ArrayList<DashboardWidgetAsset> loadDashboardWidgetAssets(@NonNull Context context) {
        UserAsset user = loadUser(context, UserHelper.getActiveUser(context));
        // A missing user or classification is compared as the empty string, which matches only
        // dashboards with no classification.
        String classification = user == null || user.getClassification() == null ? "" : user.getClassification();
        // The ORDER BY expression is false for classification-specific rows and true for general
        // ones, and false sorts first, so the user's own dashboard wins, then the lowest id.
        // Example: general dashboard 2 and classification dashboard 7 give 7.
        Integer appDashboardId = loadFirst(context.getContentResolver(), DatabaseContract.AppDashboards.CONTENT_URI,
                new String[]{"id"}, "platform=? AND (user_classification=? OR IFNULL(user_classification, '')='')",
                args("android", classification), "IFNULL(user_classification, '')='', id", cursor -> cursor.getInt(0));
        return appDashboardId == null ? new ArrayList<>() : loadDashboardWidgetAssets(context, appDashboardId);
    }

    /** The visible widgets of an app dashboard in their order. */
    @NonNull
    public static ArrayList<DashboardWidgetAsset> loadDashboardWidgetAssets(@NonNull Context context, int appDashboardId) {
        // Only dashboard_widgets columns are read. The link table's hidden and sort_order columns
        // are used to filter and order, and a NULL hidden counts as visible.
        return loadList(context.getContentResolver(), DatabaseContract.DashboardWidgets.CONTENT_URI_APP_DASHBOARDS,
                new String[]{"dashboard_widgets.*"},
                "app_dashboards_dashboard_widgets.app_dashboard_id=? AND IFNULL(app_dashboards_dashboard_widgets.hidden, 0)=0",
                args(appDashboardId), "app_dashboards_dashboard_widgets.sort_order", DashboardWidgetAsset::new);
    }

    // *********************************************************************************************
    // C. Categories
    // *********************************************************************************************

    private static final String[] CATEGORY_STATE_COLUMNS = {
            "category_states.category_status_id AS category_state_status_id",
            "category_states.number AS category_state_number",
            "category_states.longest_streak AS category_state_longest_streak"
    };

    /** One category (null when not found); with joinState its state columns are read too. */
    public static CategoryAsset loadCategory(@NonNull Context context, int categoryId, boolean subcategoryFlag, boolean joinState) {
        // The state columns exist only in the states join, so the uri and the projection switch
        // together. subcategoryFlag does not change the query.
        Uri uri = joinState ? DatabaseContract.Categories.CONTENT_URI_STATES : DatabaseContract.Categories.CONTENT_URI;
        String[] projection = CategoryAsset.getProjection(context);
        if (joinState) {
            projection = concat(projection, CATEGORY_STATE_COLUMNS);
        }
        return loadFirst(context.getContentResolver(), uri, projection, "categories.id=?", args(categoryId), null,
                CategoryAsset::new);
    }

    /** A category is listed when it is published or the active user is a previewer (as CardAsset.getProjection). */
    private static final String PUBLISHED_OR_PREVIEWER =
            "(categories.published IS 1 OR (SELECT previewer FROM user WHERE user.id=?) IS 1)";

    /**
     * Categories of the category types, children of parentCategoryId ("0" top level, null any),
     * whose name holds searchQuery. publishedOnly leaves out unpublished ones (else a previewer sees
     * them), quizzesOnly keeps those holding questions.
     */
    @NonNull
    public static ArrayList<CategoryInfo> loadCategories(@NonNull Context context, @Nullable Set<Integer> categoryTypeIds,
                                                       @Nullable String parentCategoryId, @Nullable String searchQuery,
                                                       boolean joinState, boolean publishedOnly, boolean quizzesOnly) {
        // Passing the context makes the inner method use CategoryAsset's projection and the
        // previewer rule.
        return loadCategories(context.getContentResolver(), context, categoryTypeIds, parentCategoryId, searchQuery,
                joinState, publishedOnly, quizzesOnly);
    }

    @NonNull
    public static ArrayList<CategoryInfo> loadCategories(@NonNull ContentResolver contentResolver, @Nullable Set<Integer> categoryTypeIds,
                                                       @Nullable String parentCategoryId, @Nullable String searchQuery,
                                                       @Nullable Object unused1, @Nullable Object unused2,
                                                       boolean joinState, boolean publishedOnly, boolean quizzesOnly) {
        // Without a context there is no active user to check as previewer. Unpublished categories
        // are then returned unless publishedOnly is set, and the projection is plain categories.*.
        return loadCategories(contentResolver, null, categoryTypeIds, parentCategoryId, searchQuery, joinState, publishedOnly, quizzesOnly);
    }

    @NonNull
    private static ArrayList<CategoryInfo> loadCategories(@NonNull ContentResolver contentResolver, @Nullable Context context,
                                                        @Nullable Set<Integer> categoryTypeIds, @Nullable String parentCategoryId,
                                                        @Nullable String searchQuery, boolean joinState,
                                                        boolean publishedOnly, boolean quizzesOnly) {
        // Each condition is added together with its arguments, so joining the conditions with AND
        // keeps placeholders and values aligned.
        ArrayList<String> selection = new ArrayList<>();
        ArrayList<String> selectionArgs = new ArrayList<>();
        if (categoryTypeIds != null) {
            // An empty set gives the condition 0, so no categories.
            selection.add(in("categories.category_type_id", categoryTypeIds.size()));
            selectionArgs.addAll(Arrays.asList(args(categoryTypeIds)));
        }
        if (parentCategoryId != null) {
            selection.add("categories.parent_category_id=?");
            selectionArgs.add(parentCategoryId);
        }
        if (!TextUtils.isEmpty(searchQuery)) {
            selection.add("categories.name LIKE ?");
            // The query is bound inside % wildcards, so "card" matches "Flashcards". Any % or _
            // the user types also acts as a wildcard.
            selectionArgs.add("%" + searchQuery + "%");
        }
        // publishedOnly wins over the previewer rule. Without it, and with a context, a previewer
        // also sees unpublished categories.
        if (publishedOnly) {
            selection.add("categories.published IS 1");
        } else if (context != null) {
            selection.add(PUBLISHED_OR_PREVIEWER);
            selectionArgs.add(activeUser(context));
        }
        if (quizzesOnly) {
            selection.add("EXISTS (SELECT 1 FROM product_associations WHERE product_associations.category_id=categories.id"
                    + " AND product_associations.asset_type='V3Flashcard')");
        }
        // The extra columns go before the category projection. child_id holds the id of one child
        // category, or NULL when the category has none.
        String[] projection = context != null ? CategoryAsset.getProjection(context) : new String[]{"categories.*"};
        projection = concat(new String[]{"categories.large_image_url", "categories.small_image_url", "categories.published",
                "(SELECT id FROM categories AS categories_child WHERE categories_child.parent_category_id=categories.id LIMIT 1) child_id"}, projection);
        if (joinState) {
            projection = concat(projection, CATEGORY_STATE_COLUMNS);
        }
        // Ordered by number, then name. An empty condition list passes a null selection, which
        // returns every category.
        return loadList(contentResolver, joinState ? DatabaseContract.Categories.CONTENT_URI_STATES : DatabaseContract.Categories.CONTENT_URI,
                projection, selection.isEmpty() ? null : TextUtils.join(" AND ", selection),
                selectionArgs.toArray(new String[0]), "categories.number, categories.name", CategoryInfo::new);
    }

    /** Every category below a category, depth first. */
    @NonNull
    public static ArrayList<CategoryAsset> loadCategorySubcategoriesRecursive(@NonNull Context context, int categoryId) {
        ArrayList<CategoryAsset> result = new ArrayList<>();
        for (CategoryAsset child : loadList(context.getContentResolver(), DatabaseContract.Categories.CONTENT_URI,
                CategoryAsset.getProjection(context), "categories.parent_category_id=? AND " + PUBLISHED_OR_PREVIEWER,
                args(categoryId, activeUser(context)),
                "categories.number, categories.name", CategoryAsset::new)) {
            // Each child is added before its own descendants, giving pre-order with one query per
            // category. Example: A with children B (whose child is C) and D gives B, C, D.
            result.add(child);
            result.addAll(loadCategorySubcategoriesRecursive(context, child.getId()));
        }
        return result;
    }

    /** The subcategory tree of a category; withQuizStats also reads each category's state. */
    @NonNull
    public static ArrayList<CategoryInfo> loadCategorySubcategoriesRecursive(@NonNull Context context, @NonNull CategoryInfo parent,
                                                                           boolean withQuizStats) {
        // No type or search filter, and publishedOnly false, so the previewer rule applies at
        // every level.
        ArrayList<CategoryInfo> children = loadCategories(context, null, String.valueOf(parent.getId()), null,
                withQuizStats, false, false);
        for (CategoryInfo child : children) {
            // Descendants are nested in each child's subcategoryInfos rather than flattened,
            // unlike the CategoryAsset overload above.
            child.subcategoryInfos.addAll(loadCategorySubcategoriesRecursive(context, child, withQuizStats));
        }
        return children;
    }

    /**
     * The category studied last (one holding questions of its own, not the parent saved after it), with the
     * destination of the navigation item that lists its category type.
     */
    @Nullable
    public static CategoryAsset loadCategoryResume(@NonNull Context context) {
        String[] destinations = {"flashcard_categories", "quiz_categories", "scenario_categories", "term_categories"};
        // Binds the active user first, then the four destinations, in the order their placeholders
        // appear. Only categories reachable from a navigation item with one of those destinations
        // qualify, and the newest category state decides.
        return loadFirst(context.getContentResolver(), DatabaseContract.Categories.CONTENT_URI_NAVIGATION_ITEMS,
                CategoryAsset.getProjectionResume(context), "category_states.user_id=? AND "
                        + in("navigation_items.navigation_destination", destinations.length)
                        + " AND EXISTS (SELECT 1 FROM product_associations WHERE product_associations.category_id=categories.id"
                        + " AND product_associations.asset_type='V3Flashcard')", concat(args(activeUser(context)), destinations),
                "category_states.mobile_created_at DESC", CategoryAsset::new);
    }

    @Nullable
    public static CategoryTypeAsset loadCategoryType(@NonNull ContentResolver contentResolver, int categoryTypeId) {
        return loadFirst(contentResolver, DatabaseContract.CategoryTypes.CONTENT_URI, null, "id=?", args(categoryTypeId),
                null, CategoryTypeAsset::new);
    }

    /** The category types opened by navigation items with one of the destinations. */
    @NonNull
    public static ArrayList<CategoryTypeAsset> loadCategoryTypes(@NonNull ContentResolver contentResolver, String... navigationDestinations) {
        // Example: {"quiz_categories"} gives "navigation_destination IN(?)" inside the subquery. A
        // type opened by several navigation items is still returned once, because the outer query
        // reads category_types rows.
        return loadList(contentResolver, DatabaseContract.CategoryTypes.CONTENT_URI, null,
                "id IN (SELECT resource_id FROM navigation_items WHERE "
                        + in("navigation_destination", navigationDestinations.length) + ")",
                navigationDestinations, "id", CategoryTypeAsset::new);
    }

    /** The category types of the categories associated with a grouping. */
    @NonNull
    public static ArrayList<CategoryTypeAsset> loadGroupingCategoryTypeAssets(@NonNull Context context, int groupingId) {
        // The types come from the categories whose product associations point at the grouping.
        // Each type appears once, because the filter is an IN on the type table.
        return loadList(context.getContentResolver(), DatabaseContract.CategoryTypes.CONTENT_URI, null,
                "id IN (SELECT categories.category_type_id FROM categories JOIN product_associations"
                        + " ON product_associations.category_id=categories.id"
                        + " WHERE product_associations.asset_type='Grouping' AND product_associations.asset_id=?)",
                args(groupingId), "id", CategoryTypeAsset::new);
    }

    /** The quiz categories (holding questions) of a category type. */
    @NonNull
    public static ArrayList<CategoryAsset> loadQuizzes(@NonNull ContentResolver contentResolver, @NonNull CategoryTypeAsset categoryTypeAsset) {
        // A quiz here is a category with at least one V3Flashcard association, ordered like the
        // category lists by number, then name.
        return loadList(contentResolver, DatabaseContract.Categories.CONTENT_URI, new String[]{"categories.*"},
                "categories.category_type_id=? AND EXISTS (SELECT 1 FROM product_associations"
                        + " WHERE product_associations.category_id=categories.id AND product_associations.asset_type='V3Flashcard')",
                args(categoryTypeAsset.getId()), "categories.number, categories.name", CategoryAsset::new);
    }

    @Nullable
    public static CategoryState loadCategoryState(@NonNull Context context, int categoryId) {
        // Null when the active user has no state for the category yet.
        return loadFirst(context.getContentResolver(), DatabaseContract.CategoryStates.CONTENT_URI, CategoryState.PROJECTION,
                "category_id=? AND user_id=?", args(categoryId, activeUser(context)), null, CategoryState::new);
    }

    /** A new, not started state of a category, saved when save is true. */
    @NonNull
    public static CategoryState createCategoryState(@NonNull Context context, int categoryId, boolean save) {
        CategoryState categoryState = new CategoryState();
        categoryState.setCategoryId(categoryId);
        categoryState.setCategoryStatusId(CategoryStatus.getInstance(context).notStarted);
        categoryState.setMobileCreatedAt(System.currentTimeMillis());
        // With save false the state exists only in memory. updateCategoryState uses that so the
        // state is written once, after its changes are applied.
        if (save) {
            saveState(context, categoryState);
        }
        return categoryState;
    }

    /** Restarts a category: not started again, from its first page; the streak record stays. */
    public static void resetCategoryState(@NonNull Context context, @NonNull CategoryState categoryState, boolean save) {
        categoryState.setCategoryStatusId(CategoryStatus.getInstance(context).notStarted);
        categoryState.setNumber(0);
        // The time is refreshed even when save is false, so a later save records this reset as the
        // newest change.
        categoryState.setMobileCreatedAt(System.currentTimeMillis());
        if (save) {
            saveState(context, categoryState);
        }
    }

    /** Sets the status, paging limit (number) and longest streak that are not null, and saves. */
    public static void updateCategoryState(@NonNull Context context, @NonNull CategoryState categoryState,
                                           @Nullable Integer categoryStatusId, @Nullable Integer pagingLimit,
                                           @Nullable Integer longestStreak) {
        // Example: (null, 20, null) only moves the paging number to 20. The time is always
        // refreshed and the state always saved.
        if (categoryStatusId != null) {
            categoryState.setCategoryStatusId(categoryStatusId);
        }
        if (pagingLimit != null) {
            categoryState.setNumber(pagingLimit);
        }
        if (longestStreak != null) {
            categoryState.setLongestStreak(longestStreak);
        }
        categoryState.setMobileCreatedAt(System.currentTimeMillis());
        saveState(context, categoryState);
        // Requested after the save, so whatever the resume widget reads already includes this
        // change.
        AppWidgetResumeHelper.requestUpdate(context);
    }

    public static void updateCategoryState(@NonNull Context context, @NonNull CategoryAsset categoryAsset,
                                           @Nullable Integer categoryStatusId, @Nullable Integer pagingLimit,
                                           @Nullable Integer longestStreak) {
        // Reuses the stored state or builds a new unsaved one, so there is exactly one write. The
        // state is then attached so the caller's asset matches the database.
        CategoryState categoryState = loadCategoryState(context, categoryAsset.getId());
        if (categoryState == null) {
            categoryState = createCategoryState(context, categoryAsset.getId(), false);
        }
        updateCategoryState(context, categoryState, categoryStatusId, pagingLimit, longestStreak);
        categoryAsset.setCategoryState(categoryState);
    }

    // *********************************************************************************************
    // D. Flashcards, answers, stats
    // *********************************************************************************************

    /** The flashcard's own columns (for flashcards read without a category). */
    @NonNull
    private static String[] flashcardColumns(@NonNull Context context) {
        ArrayList<String> columns = new ArrayList<>();
        for (String column : FlashcardAsset.getProjection(context)) {
            // Keeps only the columns written as flashcards.*, dropping joined and computed columns
            // that the plain flashcards uri read for noCategory does not have.
            if (column.startsWith("flashcards.")) {
                columns.add(column);
            }
        }
        return columns.toArray(new String[0]);
    }

    /** Grouping ids of a flashcard: its scenario grouping and the asset trays of question and rationale. */
    private static final String[] FLASHCARD_GROUPING_COLUMNS = {
            "(SELECT asset_a_id FROM asset_associations WHERE asset_a_type='Grouping' AND asset_b_type='V3Flashcard'"
                    + " AND asset_b_id=flashcards.id LIMIT 1) " + FlashcardAsset.GROUPING_ID,
            "(SELECT asset_b_id FROM asset_associations WHERE asset_a_type='V3Flashcard' AND asset_a_id=flashcards.id"
                    + " AND asset_b_type='Grouping' AND asset_a_context='question' LIMIT 1) " + FlashcardAsset.ASSET_TRAY_QUESTION_GROUPING_ID,
            "(SELECT asset_b_id FROM asset_associations WHERE asset_a_type='V3Flashcard' AND asset_a_id=flashcards.id"
                    + " AND asset_b_type='Grouping' AND asset_a_context='rationale' LIMIT 1) " + FlashcardAsset.ASSET_TRAY_RATIONALE_GROUPING_ID
    };

    /**
     * One flashcard with its answers and attachments. It is read in the category unless
     * categoryIndifferent (any category) or noCategory (outside the categories) is set; joinState
     * reads its state, joinAssetTray the ids of its groupings.
     */
    @Nullable
    public static FlashcardAsset loadFlashcard(@NonNull Context context, int flashcardId, int categoryId, boolean joinState,
                                               boolean joinAssetTray, boolean categoryIndifferent, boolean noCategory) {
        return loadFlashcard(context, null, flashcardId, categoryId, joinState, joinAssetTray, categoryIndifferent, noCategory);
    }

    @Nullable
    public static FlashcardAsset loadFlashcard(@NonNull Context context, @Nullable String selection, int flashcardId, int categoryId,
                                               boolean joinState, boolean joinAssetTray) {
        // With categoryId 0 the card is read in any of its categories. The extra selection is
        // added as written.
        return loadFlashcard(context, selection, flashcardId, categoryId, joinState, joinAssetTray, false, false);
    }

    @Nullable
    private static FlashcardAsset loadFlashcard(@NonNull Context context, @Nullable String selection, int flashcardId, int categoryId,
                                                boolean joinState, boolean joinAssetTray, boolean categoryIndifferent, boolean noCategory) {
        ContentResolver contentResolver = context.getContentResolver();
        // noCategory reads only the card's own columns from the flashcards uri. Otherwise the
        // product-association join supplies the category columns.
        String[] projection = noCategory ? flashcardColumns(context) : FlashcardAsset.getProjection(context);
        if (joinAssetTray) {
            projection = concat(projection, FLASHCARD_GROUPING_COLUMNS);
        }
        String where = "flashcards.id=?";
        String[] whereArgs = args(flashcardId);
        // category 0: the flashcard in any of its categories (QuestionnaireHelper.setQuestionData)
        if (!noCategory && !categoryIndifferent && categoryId != 0) {
            where += " AND product_associations.category_id=?";
            // The arguments are replaced, not appended: flashcard id, then category id, in
            // placeholder order.
            whereArgs = args(flashcardId, categoryId);
        }
        // The parentheses keep an OR inside the extra selection from escaping the AND with the id.
        // It gets no arguments of its own, so its values must be written into the text.
        if (!TextUtils.isEmpty(selection)) {
            where += " AND (" + selection + ")";
        }
        FlashcardAsset flashcardAsset = loadFirst(contentResolver,
                noCategory ? DatabaseContract.Flashcards.CONTENT_URI : DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS,
                projection, where, whereArgs, null, FlashcardAsset::new);
        if (flashcardAsset == null) {
            return null;
        }
        // The row was not filtered by category, so the card takes the caller's categoryId.
        // fillFlashcard then looks for the card's state in that category; user quizzes rely on
        // this to read their cards' states.
        if (noCategory || categoryIndifferent) {
            flashcardAsset.setCategoryId(categoryId);
        }
        fillFlashcard(context, flashcardAsset, joinState);
        return flashcardAsset;
    }

    /** Adds answers, attachments and (withState) the state of a flashcard read from the database. */
    private static void fillFlashcard(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset, boolean withState) {
        ContentResolver contentResolver = context.getContentResolver();
        // Answers, attachments and exhibits are three more queries per card, and the state adds a
        // fourth.
        flashcardAsset.setAnswers(loadAnswers(contentResolver, String.valueOf(flashcardAsset.getId())));
        flashcardAsset.setAttachments(loadList(contentResolver, DatabaseContract.Attachments.CONTENT_URI,
                AttachmentAsset.getProjection(context),
                "attachments.id IN (SELECT attachment_id FROM flashcards_attachments WHERE flashcard_id=?)",
                args(flashcardAsset.getId()), null, AttachmentAsset::new));
        // Exhibits: the Exhibit topics associated with the flashcard; the first association names the button.
        ArrayList<TopicAsset> exhibitTopics = loadList(contentResolver, DatabaseContract.Topics.CONTENT_URI_ASSET_ASSOCIATIONS,
                TopicAsset.PROJECTION_ASSET_ASSOCIATION, "asset_associations.asset_a_type='V3Flashcard' AND asset_associations.asset_a_id=?"
                        + " AND topics.topic_type='Exhibit'", args(flashcardAsset.getId()), "asset_associations.sort_order", TopicAsset::new);
        flashcardAsset.setExhibitTopics(exhibitTopics);
        // Example: exhibits with button texts "" and "Open" give the default
        // R.string.view_exhibits, because only the first association is read.
        flashcardAsset.setExhibitButtonText(exhibitTopics.isEmpty() || TextUtils.isEmpty(exhibitTopics.get(0).getAssetAssociationButtonText())
                ? context.getString(R.string.view_exhibits) : exhibitTopics.get(0).getAssetAssociationButtonText());
        if (withState) {
            // The state is keyed by the card's category, so the same card in another category has
            // a state of its own.
            FlashcardState flashcardState = loadFlashcardState(context, flashcardAsset.getId(), flashcardAsset.getCategoryId());
            if (flashcardState != null) {
                flashcardAsset.setFlashcardState(flashcardState);
                flashcardAsset.setCorrect(flashcardState.getCorrect());
                flashcardAsset.setTimeInSeconds(flashcardState.getTimeInSeconds());
                Utils.restoreAnswerSelectionFromState(flashcardAsset);
            }
        }
    }

    @Nullable
    private static FlashcardState loadFlashcardState(@NonNull Context context, int flashcardId, int categoryId) {
        // answer_ids is added because the state's values leave it out. A NULL column keeps the
        // state's own ids; example: "[3,7]" becomes {3, 7}.
        return loadFirst(context.getContentResolver(), DatabaseContract.FlashcardStates.CONTENT_URI,
                concat(FlashcardState.PROJECTION, new String[]{"flashcard_states.answer_ids"}),
                "flashcard_id=? AND category_id=? AND user_id=?", args(flashcardId, categoryId, activeUser(context)), null,
                cursor -> {
                    FlashcardState flashcardState = new FlashcardState(cursor);
                    String answerIds = cursor.getString(cursor.getColumnIndex("answer_ids"));
                    if (answerIds != null) {
                        flashcardState.setAnswerIds(new Gson().fromJson(answerIds, int[].class));
                    }
                    return flashcardState;
                });
    }

    /** The flashcards of a category in their order; withState also reads each one's state. */
    @NonNull
    public static ArrayList<FlashcardAsset> loadFlashcards(@NonNull Context context, int categoryId, boolean withState) {
        // One query for the cards, then fillFlashcard per card. N cards cost about 3N more
        // queries, or 4N with states.
        ArrayList<FlashcardAsset> flashcardAssets = loadList(context.getContentResolver(),
                DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS, FlashcardAsset.getProjection(context),
                "product_associations.category_id=?", args(categoryId), "product_associations.sort_order", FlashcardAsset::new);
        for (FlashcardAsset flashcardAsset : flashcardAssets) {
            fillFlashcard(context, flashcardAsset, withState);
        }
        return flashcardAssets;
    }

    /** The flashcards of a category and of every category below it. */
    @NonNull
    public static ArrayList<FlashcardAsset> loadFlashcardsForCategoryRecursive(@NonNull ContentResolver contentResolver, int categoryId) {
        // Reads only flashcards.* and the category id, without answers or states. Cards of the
        // category come first, then each child's subtree; a card in several of these categories
        // appears once per category.
        ArrayList<FlashcardAsset> flashcardAssets = loadList(contentResolver, DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS,
                new String[]{"flashcards.*", "product_associations.category_id"}, "product_associations.category_id=?",
                args(categoryId), "product_associations.sort_order", FlashcardAsset::new);
        for (Integer childId : loadList(contentResolver, DatabaseContract.Categories.CONTENT_URI, new String[]{"id"},
                "parent_category_id=?", args(categoryId), null, cursor -> cursor.getInt(0))) {
            flashcardAssets.addAll(loadFlashcardsForCategoryRecursive(contentResolver, childId));
        }
        return flashcardAssets;
    }

    /**
     * Flashcards of the categories (an SQL selection such as "categories.id IN(4,9)", or else
     * categoryId) having a status; allStatuses also keeps those without a state (the unanswered ones).
     */
    @NonNull
    public static ArrayList<FlashcardAsset> loadFlashcardsForCategoryWithFlashcardStatusId(@NonNull Context context, @Nullable String categorySelection,
                                                                                          int categoryId, int flashcardStatusId, boolean allStatuses) {
        // The category selection is used as SQL text, and categoryId is an int written into it.
        // Only the status id is bound.
        String selection = categorySelection != null ? "(" + categorySelection + ")" : "categories.id=" + categoryId;
        String[] selectionArgs = args(flashcardStatusId);
        // allStatuses also keeps rows with no joined state (_id IS NULL). Example: status 2 with
        // allStatuses gives the unanswered cards plus those with status 2.
        selection += allStatuses ? " AND (flashcard_states._id IS NULL OR flashcard_states.flashcard_status_id=?)"
                : " AND flashcard_states.flashcard_status_id=?";
        return loadList(context.getContentResolver(), DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS,
                FlashcardAsset.getProjectionFilters(context), selection, selectionArgs, "product_associations.sort_order",
                FlashcardAsset::new);
    }

    /** The bookmarked flashcards of the categories. */
    @NonNull
    public static ArrayList<FlashcardAsset> loadFlashcardsForCategoryWithSavedStatusId(@NonNull Context context, @Nullable String categorySelection,
                                                                                      int categoryId) {
        String selection = categorySelection != null ? "(" + categorySelection + ")" : "categories.id=" + categoryId;
        // A card counts as bookmarked when a bookmarks row is joined to it. Nothing is bound, so
        // the arguments are null.
        return loadList(context.getContentResolver(), DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS,
                FlashcardAsset.getProjectionFilters(context), selection + " AND bookmarks._id IS NOT NULL", null,
                "product_associations.sort_order", FlashcardAsset::new);
    }

    /** Unanswered flashcards of the start widget: of its grouping and/or start category. */
    @NonNull
    public static ArrayList<FlashcardAsset> loadFlashcardsForStartWidget(@NonNull Context context, int groupingId, int startCategoryId) {
        ArrayList<String> selection = new ArrayList<>();
        ArrayList<String> selectionArgs = new ArrayList<>();
        // Always limited to cards with no joined state row, meaning never answered.
        selection.add("flashcard_states._id IS NULL");
        // A grouping id or start category of 0 or less drops that filter; with both dropped, every
        // unanswered card qualifies. Each argument is added next to its condition, keeping the
        // order.
        if (groupingId > 0) {
            selection.add("flashcards.id IN (SELECT asset_b_id FROM asset_associations WHERE asset_a_type='Grouping'"
                    + " AND asset_a_id=? AND asset_b_type='V3Flashcard')");
            selectionArgs.add(String.valueOf(groupingId));
        }
        if (startCategoryId > 0) {
            selection.add("product_associations.category_id=?");
            selectionArgs.add(String.valueOf(startCategoryId));
        }
        ArrayList<FlashcardAsset> flashcardAssets = loadList(context.getContentResolver(),
                DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS, FlashcardAsset.getProjectionStartWidget(),
                TextUtils.join(" AND ", selection), selectionArgs.toArray(new String[0]), "product_associations.sort_order",
                FlashcardAsset::new);
        for (FlashcardAsset flashcardAsset : flashcardAssets) {
            // States are not read, because the selection already keeps only cards without one.
            fillFlashcard(context, flashcardAsset, false);
        }
        return flashcardAssets;
    }

    /** The flashcards of the first category of a category type (the rate limit onboarding). */
    @NonNull
    public static ArrayList<FlashcardAsset> loadFlashcardsRateLimit(@NonNull Context context, int categoryTypeId) {
        // The first category, by number then name, of the type that holds flashcards. When there
        // is none, the list is empty.
        Integer categoryId = loadFirst(context.getContentResolver(), DatabaseContract.Categories.CONTENT_URI, new String[]{"id"},
                "category_type_id=? AND EXISTS (SELECT 1 FROM product_associations WHERE product_associations.category_id=categories.id"
                        + " AND product_associations.asset_type='V3Flashcard')",
                args(categoryTypeId), "number, name", cursor -> cursor.getInt(0));
        return categoryId == null ? new ArrayList<>() : loadFlashcards(context, categoryId, true);
    }

    /** The flashcards of a quiz grouping; category_id holds the association id. */
    @NonNull
    public static ArrayList<FlashcardAsset> loadQuizGroupingFlashcards(@NonNull Context context, int groupingId) {
        // Because category_id carries the association id, fillFlashcard's state lookup keys each
        // card's state by its association in the grouping.
        ArrayList<FlashcardAsset> flashcardAssets = loadList(context.getContentResolver(), DatabaseContract.Flashcards.CONTENT_URI_GROUPINGS,
                FlashcardAsset.PROJECTION_QUIZ_GROUPINGS, "asset_associations.asset_a_type='Grouping' AND asset_associations.asset_a_id=?",
                args(groupingId), "asset_associations.sort_order", FlashcardAsset::new);
        for (FlashcardAsset flashcardAsset : flashcardAssets) {
            fillFlashcard(context, flashcardAsset, true);
        }
        return flashcardAssets;
    }

    /**
     * Fills a quiz grouping with its flashcards and their states, and sets the grouping's state as
     * QuizUtils.checkForGroupingQuizStart reads it: 1 none answered, 2 some, 4 all.
     */
    public static void loadQuizGroupingFlashcardsWithGroupingState(@NonNull Context context, @NonNull QuizGroupingAsset quizGroupingAsset) {
        quizGroupingAsset.setFlashcardAssets(loadQuizGroupingFlashcards(context, quizGroupingAsset.getId()));
        int answered = 0;
        for (FlashcardAsset flashcardAsset : quizGroupingAsset.getFlashcardAssets()) {
            if (flashcardAsset.getCorrect() != null) {
                answered++;
            }
        }
        // Example: 10 questions with 3 answered give 2, none answered give 1, all 10 give 4. A
        // card counts as answered when its stored correct value is non-null. An empty grouping has
        // 0 answered and so gives 1.
        quizGroupingAsset.setState(answered == 0 ? 1 : answered < quizGroupingAsset.getFlashcardAssets().size() ? 2 : 4);
    }

    /** The question of the day: one of the questions, a different one each day. */
    @Nullable
    public static FlashcardAsset loadQuestionOfTheDay(@NonNull Context context) {
        // Reads every (flashcard, category) pair, sorted, so the same day picks the same pair
        // while the content is unchanged. A card in two categories appears as two pairs.
        ArrayList<int[]> questions = loadList(context.getContentResolver(), DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS,
                new String[]{"flashcards.id", "product_associations.category_id"}, null, null,
                "flashcards.id, product_associations.category_id", cursor -> new int[]{cursor.getInt(0), cursor.getInt(1)});
        if (questions.isEmpty()) {
            return null;
        }
        Calendar today = Calendar.getInstance();
        // The year times 366 plus the day of year (1 to 366) is different for every day, and
        // consecutive days differ by 1, so each day moves one pair on and wraps. Example: with 7
        // pairs, days 100 and 101 of one year pick neighbouring indexes. The day follows the
        // device's time zone.
        int[] question = questions.get((today.get(Calendar.YEAR) * 366 + today.get(Calendar.DAY_OF_YEAR)) % questions.size());
        // Loaded in its category with state, without grouping columns.
        return loadFlashcard(context, question[0], question[1], true, false, false, false);
    }

    @NonNull
    public static ArrayList<AnswerAsset> loadAnswers(@NonNull ContentResolver contentResolver, @NonNull String flashcardId) {
        // The flashcard id arrives as text and is bound as is; answers come in sort_order.
        return loadList(contentResolver, DatabaseContract.Answers.CONTENT_URI, null, "flashcard_id=?", args(flashcardId),
                "sort_order", AnswerAsset::new);
    }

    @Nullable
    public static HotspotAsset loadHotspot(@NonNull ContentResolver contentResolver, int flashcardId) {
        return loadFirst(contentResolver, DatabaseContract.Hotspots.CONTENT_URI, null, "flashcard_id=?", args(flashcardId), null,
                HotspotAsset::new);
    }

    /** The grouping association of each grouped flashcard, by flashcard id. */
    @NonNull
    public static HashMap<Integer, AssetAssociation> loadAssetAssociationsForFlashcardGroupings(@NonNull Context context) {
        HashMap<Integer, AssetAssociation> map = new HashMap<>();
        // A card in several groupings keeps the association read last. With ascending sort_order,
        // that is the one with the highest sort_order.
        for (AssetAssociation assetAssociation : loadList(context.getContentResolver(), DatabaseContract.AssetAssociations.CONTENT_URI,
                null, "asset_a_type='Grouping' AND asset_b_type='V3Flashcard'", null, "sort_order", AssetAssociation::new)) {
            map.put(assetAssociation.getAssetBId(), assetAssociation);
        }
        return map;
    }

    public static boolean flashcardHasState(@NonNull Context context, int flashcardId, int categoryId) {
        // Any stored state counts, including one saved by resetFlashcardState with no answer.
        return loadFlashcardState(context, flashcardId, categoryId) != null;
    }

    public static int countAllFlashcardStates(@NonNull Context context) {
        // count(*) always returns one row. The null check only covers a missing cursor.
        Integer count = loadFirst(context.getContentResolver(), DatabaseContract.FlashcardStates.CONTENT_URI, new String[]{"count(*)"},
                "user_id=?", args(activeUser(context)), null, cursor -> cursor.getInt(0));
        return count == null ? 0 : count;
    }

    /**
     * Stores the status, or the answer (correct, chosen answer ids, raw answer data, seconds), of
     * a flashcard in its category; null values are left as they are.
     */
    public static void updateFlashcardState(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset,
                                            @Nullable Integer flashcardStatusId, @Nullable Boolean correct,
                                            @Nullable int[] answerIds, @Nullable String rawAnswerData,
                                            @Nullable Integer timeInSeconds) {
        // Starts from the stored state, so arguments passed as null keep their stored values.
        // Example: (null, true, {4}, null, 12) records a correct answer with id 4 in 12 seconds
        // and leaves the status unchanged.
        FlashcardState flashcardState = flashcardState(context, flashcardAsset);
        if (flashcardStatusId != null) {
            flashcardState.setFlashcardStatusId(flashcardStatusId);
            // The asset is updated alongside the state, so a screen holding it shows the change
            // without reloading.
            flashcardAsset.setFlashcardStatusId(flashcardStatusId);
        }
        if (correct != null) {
            flashcardState.setCorrect(correct);
            flashcardAsset.setCorrect(correct);
        }
        if (answerIds != null) {
            flashcardState.setAnswerIds(answerIds);
        }
        if (rawAnswerData != null) {
            flashcardState.setRawAnswerData(rawAnswerData);
        }
        if (timeInSeconds != null) {
            flashcardState.setTimeInSeconds(timeInSeconds);
            flashcardAsset.setTimeInSeconds(timeInSeconds);
        }
        flashcardState.setMobileCreatedAt(System.currentTimeMillis());
        saveState(context, flashcardState);
        flashcardAsset.setFlashcardState(flashcardState);
    }

    /** The stored state of a flashcard in its category, or a new one. */
    @NonNull
    private static FlashcardState flashcardState(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset) {
        FlashcardState flashcardState = loadFlashcardState(context, flashcardAsset.getId(), flashcardAsset.getCategoryId());
        if (flashcardState == null) {
            flashcardState = new FlashcardState();
            // The new state is keyed by the same flashcard and category ids used to look it up, so
            // the next load finds it.
            flashcardState.setFlashcardId(flashcardAsset.getId());
            flashcardState.setCategoryId(flashcardAsset.getCategoryId());
        }
        return flashcardState;
    }

    /** Clears the answer of a flashcard; a new session also records when it was reset. */
    public static void resetFlashcardState(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset, boolean newSession, boolean save) {
        // Uses the current time as the reset time.
        resetFlashcardState(context, flashcardAsset, newSession, save, System.currentTimeMillis());
    }

    public static void resetFlashcardState(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset, boolean newSession,
                                           boolean save, long resetAt) {
        // An explicit resetAt lets several cards share one reset time.
        FlashcardState flashcardState = flashcardState(context, flashcardAsset);
        flashcardState.setCorrect(null);
        // An empty array rather than null, so the saved answer_ids text is "[]".
        flashcardState.setAnswerIds(new int[]{});
        flashcardState.setRawAnswerData(null);
        flashcardState.setTimeInSeconds(0);
        if (newSession) {
            flashcardState.setLastResetAt(resetAt);
        }
        flashcardState.setMobileCreatedAt(System.currentTimeMillis());
        flashcardAsset.setCorrect(null);
        flashcardAsset.setTimeInSeconds(0);
        // Its answers as stored, none selected: the selection restored with the state goes with it.
        flashcardAsset.setAnswers(loadAnswers(context.getContentResolver(), String.valueOf(flashcardAsset.getId())));
        flashcardAsset.setFlashcardState(flashcardState);
        // With save false the asset already shows the reset but the database is unchanged until
        // the state is passed to saveState.
        if (save) {
            saveState(context, flashcardState);
        }
    }

    /** Flashcards of the category types whose question holds the query. */
    @NonNull
    public static ArrayList<FlashcardAsset> searchFlashcards(@NonNull Context context, @Nullable Set<Integer> categoryTypeIds,
                                                             @Nullable String query) {
        String selection = "flashcards.question LIKE ?";
        // A null query becomes "%%", matching every question. Category type ids are bound after
        // the LIKE argument, in that order.
        String[] selectionArgs = args("%" + (query == null ? "" : query) + "%");
        if (categoryTypeIds != null) {
            selection += " AND " + in("categories.category_type_id", categoryTypeIds.size());
            selectionArgs = concat(selectionArgs, args(categoryTypeIds));
        }
        // No sort order, so rows come in whatever order the provider returns them.
        return loadList(context.getContentResolver(), DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS,
                FlashcardAsset.getProjectionFts(context), selection, selectionArgs, null, FlashcardAsset::new);
    }

    /** Counts one more answered question on the day. */
    public static void incrementQuestionsAnsweredCountState(@NonNull ContentResolver contentResolver, @NonNull Calendar day) {
        // One row per day, read, changed and written back. The first answer of a day creates the
        // row with count 1, and the next makes it 2.
        QuestionsAnsweredCountState state = loadQuestionsAnsweredCountForDate(contentResolver, day, null);
        if (state == null) {
            state = new QuestionsAnsweredCountState();
            state.setDate(QuestionsAnsweredCountState.getFormattedDate(day));
        }
        state.setCount(state.getCount() + 1);
        state.setMobileCreatedAt(System.currentTimeMillis());
        // Marked unsynced by hand, because this insert does not go through saveState.
        state.setSynced(false);
        contentResolver.insert(state.getDatabaseUri(), state.getContentValues());
    }

    /** Answered questions per day ("yyyy-MM-dd"). */
    @NonNull
    public static HashMap<String, Integer> loadQuestionsAnsweredCounts(@NonNull ContentResolver contentResolver, @Nullable Object unused) {
        HashMap<String, Integer> counts = new HashMap<>();
        // Every day row that is not deleted. If two rows had the same date, the one read later
        // would win in the map.
        Cursor cursor = contentResolver.query(DatabaseContract.QuestionsAnsweredCounts.CONTENT_URI, new String[]{"date", "count"},
                "deleted=0", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                counts.put(cursor.getString(0), cursor.getInt(1));
            }
            cursor.close();
        }
        return counts;
    }

    @Nullable
    public static QuestionsAnsweredCountState loadQuestionsAnsweredCountForDate(@NonNull ContentResolver contentResolver, @NonNull Calendar day,
                                                                               @Nullable Object unused) {
        // A deleted row does not match, so an increment for that day starts again at 1.
        return loadFirst(contentResolver, DatabaseContract.QuestionsAnsweredCounts.CONTENT_URI, null, "date=? AND deleted=0",
                args(QuestionsAnsweredCountState.getFormattedDate(day)), null, QuestionsAnsweredCountState::new);
    }

    // *********************************************************************************************
    // E. User quizzes
    // *********************************************************************************************

    private static final String[] USER_QUIZ_PROJECTION = {
            "user_quizzes.*",
            "category_states.category_status_id AS category_state_status_id",
            "category_states.number AS category_state_number"
    };

    /** A user quiz by its id, or by its own category (UserHelper.createUserQuiz), which its flashcards carry (FlashcardAssetViewModel). */
    @Nullable
    public static UserQuizAsset loadUserQuiz(@NonNull ContentResolver contentResolver, int userQuizId) {
        // One number matches either the quiz id or the quiz's category id. Example: 42 finds a
        // quiz whose id or category_id is 42; if both kinds exist, the first row returned is used.
        return loadFirst(contentResolver, DatabaseContract.UserQuizzes.CONTENT_URI, null, "id=? OR category_id=?",
                args(userQuizId, userQuizId), null, UserQuizAsset::new);
    }

    /** A user quiz with its flashcards, read in the quiz's category (withStates: with their states). */
    @Nullable
    public static UserQuizAsset loadUserQuizWithFlashcards(@NonNull Context context, int userQuizId, boolean withStates) {
        UserQuizAsset userQuizAsset = loadUserQuiz(context.getContentResolver(), userQuizId);
        if (userQuizAsset != null) {
            ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();
            for (int flashcardId : userQuizAsset.getFlashcardIds()) {
                // Each card is read in any category and then given the quiz's category, so its
                // state is the one kept for the quiz. Missing cards are dropped, so the list can
                // be shorter than getFlashcardIds.
                FlashcardAsset flashcardAsset = loadFlashcard(context, flashcardId, userQuizAsset.getCategoryId(), withStates,
                        false, true, false);
                if (flashcardAsset != null) {
                    flashcardAssets.add(flashcardAsset);
                }
            }
            userQuizAsset.setFlashcardAssets(flashcardAssets);
        }
        return userQuizAsset;
    }

    /** Every user quiz with the state of its category, newest first when newestFirst is set. */
    @NonNull
    public static ArrayList<UserQuizAsset> loadUserQuizzesWithStates(@NonNull Context context, boolean newestFirst) {
        // Newest first means highest id first.
        return loadList(context.getContentResolver(), DatabaseContract.UserQuizzes.CONTENT_URI_STATES, USER_QUIZ_PROJECTION,
                null, null, newestFirst ? "user_quizzes.id DESC" : "user_quizzes.id", UserQuizAsset::new);
    }

    // *********************************************************************************************
    // F. Topics
    // *********************************************************************************************

    @Nullable
    public static TopicAsset loadTopicAsset(@NonNull Context context, int topicId) {
        return loadFirst(context.getContentResolver(), DatabaseContract.Topics.CONTENT_URI_STATES,
                TopicAsset.getProjectionWithState(context), "topics.id=?", args(topicId), null, TopicAsset::new);
    }

    /** The topic of a scenario with its subtopics. */
    @Nullable
    public static TopicAsset loadTopicAssetScenario(@NonNull Context context, int topicId) {
        // Two queries: the topic with its state, then its direct subtopics.
        TopicAsset topicAsset = loadTopicAsset(context, topicId);
        if (topicAsset != null) {
            topicAsset.setSubTopics(loadTopicAssetSubtopics(context, topicId));
        }
        return topicAsset;
    }

    /** The topic of a tree (the root and the topics below it) viewed last. */
    @Nullable
    public static TopicAsset loadLastViewedTopicInTree(@NonNull Context context, int rootTopicId) {
        // Matches the root, topics whose path equals the root id, and topics whose path starts
        // with "<root>.". Example: root 12 matches paths "12" and "12.40.7" but not "120". Only
        // topics with a recorded state count, newest first.
        return loadFirst(context.getContentResolver(), DatabaseContract.Topics.CONTENT_URI_STATES,
                TopicAsset.getProjectionWithState(context),
                "topic_states.mobile_created_at IS NOT NULL AND (topics.id=? OR topics.path=? OR topics.path LIKE ?)",
                args(rootTopicId, rootTopicId, rootTopicId + ".%"), "topic_states.mobile_created_at DESC", TopicAsset::new);
    }

    @NonNull
    public static ArrayList<TopicAsset> loadTopicAssetSubtopics(@NonNull Context context, int topicId) {
        // Direct children only, in sort_order, each with its state.
        return loadList(context.getContentResolver(), DatabaseContract.Topics.CONTENT_URI_STATES,
                TopicAsset.getProjectionWithState(context), "topics.parent_id=?", args(topicId), "topics.sort_order",
                TopicAsset::new);
    }

    /** The topics, attachments and flashcards associated with a topic, in association order. */
    @NonNull
    public static ArrayList<AssetAssociable> loadTopicAssetAssociationsContent(@NonNull Context context, int topicId) {
        ContentResolver contentResolver = context.getContentResolver();
        // The three queries share one selection and argument. The combined list is sorted by
        // association order afterwards.
        String selection = "asset_associations.asset_a_type='Topic' AND asset_associations.asset_a_id=?";
        ArrayList<AssetAssociable> assetAssociables = new ArrayList<>();
        assetAssociables.addAll(loadList(contentResolver, DatabaseContract.Topics.CONTENT_URI_ASSET_ASSOCIATIONS,
                TopicAsset.PROJECTION_ASSET_ASSOCIATION, selection, args(topicId), null, TopicAsset::new));
        assetAssociables.addAll(loadList(contentResolver, DatabaseContract.Attachments.CONTENT_URI_ASSET_ASSOCIATIONS,
                AttachmentAsset.PROJECTION_ASSET_ASSOCIATION, selection, args(topicId), null, AttachmentAsset::new));
        assetAssociables.addAll(loadList(contentResolver, DatabaseContract.Flashcards.CONTENT_URI_ASSET_ASSOCIATIONS,
                FlashcardAsset.PROJECTION_ASSET_ASSOCIATION, selection, args(topicId), null, FlashcardAsset::new));
        // Collections.sort is stable, so at equal orders topics stay before attachments, and
        // attachments before flashcards.
        Collections.sort(assetAssociables, (a, b) -> Integer.compare(a.getAssetAssociationOrder(), b.getAssetAssociationOrder()));
        return assetAssociables;
    }

    /** The first asset associated with a topic. */
    @Nullable
    public static AssetAssociable loadTopicAssetAssociationsPrimary(@NonNull Context context, int topicId) {
        // Builds the whole sorted list and takes its first item. Null when nothing is associated.
        ArrayList<AssetAssociable> assetAssociables = loadTopicAssetAssociationsContent(context, topicId);
        return assetAssociables.isEmpty() ? null : assetAssociables.get(0);
    }

    @NonNull
    public static ArrayList<TopicAsset> loadTopicsForCategoryId(@NonNull Context context, int categoryId) {
        return loadList(context.getContentResolver(), DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS,
                TopicAsset.getProjectionCategoryList(context), "product_associations.category_id=?", args(categoryId),
                "product_associations.sort_order", TopicAsset::new);
    }

    @NonNull
    public static ArrayList<TopicAsset> loadTopicsForCategoryTypeId(@NonNull Context context, int categoryTypeId) {
        // Across the whole type, rows sort by category number, then by each association's
        // sort_order.
        return loadList(context.getContentResolver(), DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS,
                TopicAsset.getProjectionCategoryList(context), "categories.category_type_id=?", args(categoryTypeId),
                "categories.number, product_associations.sort_order", TopicAsset::new);
    }

    /** The topics of a grouping in association order. */
    @NonNull
    public static ArrayList<TopicAsset> loadTopicsForGroupingId(@NonNull Context context, int groupingId) {
        // The association's sort_order is read under the alias asset_association_order next to the
        // topic columns.
        return loadList(context.getContentResolver(), DatabaseContract.Topics.CONTENT_URI_ASSET_ASSOCIATIONS,
                concat(TopicAsset.getProjection(context), new String[]{"asset_associations.sort_order AS asset_association_order"}),
                "asset_associations.asset_a_type='Grouping' AND asset_associations.asset_a_id=?", args(groupingId),
                "asset_associations.sort_order", TopicAsset::new);
    }

    /** Topics whose title or content holds the query, of the category types and/or a category. */
    @NonNull
    public static ArrayList<TopicAsset> searchTopics(@NonNull Context context, @Nullable String query,
                                                     @Nullable Set<Integer> categoryTypeIds, int categoryId) {
        String like = "%" + (query == null ? "" : query) + "%";
        String selection = "(topics.title LIKE ? OR topics.content LIKE ?)";
        // The query is bound twice, once for title and once for content; types and category follow
        // in the order their conditions are appended. Example: "burn", types {3}, category 9 give
        // {"%burn%","%burn%","3","9"}.
        String[] selectionArgs = args(like, like);
        if (categoryTypeIds != null) {
            selection += " AND " + in("categories.category_type_id", categoryTypeIds.size());
            selectionArgs = concat(selectionArgs, args(categoryTypeIds));
        }
        if (categoryId > 0) {
            selection += " AND product_associations.category_id=?";
            selectionArgs = concat(selectionArgs, args(categoryId));
        }
        return loadList(context.getContentResolver(), DatabaseContract.Topics.CONTENT_URI_SEARCH, TopicAsset.getProjectionFts(context),
                selection, selectionArgs, "product_associations.sort_order", TopicAsset::new);
    }

    // *********************************************************************************************
    // G. Attachments
    // *********************************************************************************************

    @Nullable
    public static AttachmentAsset loadAttachment(@NonNull Context context, int attachmentId) {
        return loadFirst(context.getContentResolver(), DatabaseContract.Attachments.CONTENT_URI_STATES,
                AttachmentAsset.getProjectionWithState(context), "attachments.id=?", args(attachmentId), null,
                AttachmentAsset::new);
    }

    @NonNull
    public static ArrayList<AttachmentAsset> loadAttachmentsForCategoryTypeId(@NonNull Context context, int categoryTypeId) {
        return loadList(context.getContentResolver(), DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS,
                AttachmentAsset.getProjectionWithStateAndCategory(context), "categories.category_type_id=?", args(categoryTypeId),
                "categories.number, product_associations.sort_order", AttachmentAsset::new);
    }

    /** Attachments of the categories in the media types the app plays. */
    @NonNull
    public static ArrayList<AttachmentAsset> loadSupportedAttachmentsForCategories(@NonNull Context context, @Nullable int[] categoryIds) {
        String[] ids = args(categoryIds);
        // Null or empty ids give the condition 0, so nothing is returned. The MediaHelper
        // selection adds no arguments of its own, because only the ids are bound.
        return loadList(context.getContentResolver(), DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS,
                AttachmentAsset.getProjectionWithStateAndCategory(context),
                in("categories.id", ids.length) + " AND " + MediaHelper.getCategoriesSupportedAttachmentsQuerySelection(), ids,
                "categories.number, product_associations.sort_order", AttachmentAsset::new);
    }

    /** Attachments of the category types whose name or title holds the query. */
    @NonNull
    public static ArrayList<AttachmentAsset> searchAttachments(@NonNull Context context, @Nullable Set<Integer> categoryTypeIds,
                                                               @Nullable String query) {
        String like = "%" + (query == null ? "" : query) + "%";
        // Matches the attachment's name or display title, and binds the query once for each.
        String selection = "(attachments.name LIKE ? OR attachments.display_title LIKE ?)";
        String[] selectionArgs = args(like, like);
        if (categoryTypeIds != null) {
            selection += " AND " + in("categories.category_type_id", categoryTypeIds.size());
            selectionArgs = concat(selectionArgs, args(categoryTypeIds));
        }
        return loadList(context.getContentResolver(), DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS,
                AttachmentAsset.getProjectionWithStateAndCategory(context), selection, selectionArgs, null, AttachmentAsset::new);
    }

    /** Starts an attachment over: its playback position is cleared. */
    public static void resetAttachment(@NonNull Context context, @NonNull AttachmentAsset attachmentAsset) {
        AttachmentState attachmentState = attachmentAsset.getAttachmentState();
        // Uses the state already on the asset, or a new state for this attachment. saveState then
        // marks the reset unsynced for upload.
        if (attachmentState == null) {
            attachmentState = new AttachmentState();
            attachmentState.setAttachmentId(attachmentAsset.getId());
        }
        attachmentState.setElapsedSeconds(0);
        attachmentState.setCurrentTimestamp(null);
        attachmentState.setMobileCreatedAt(System.currentTimeMillis());
        saveState(context, attachmentState);
        attachmentAsset.setAttachmentState(attachmentState);
    }

    @Nullable
    public static AnnotationAsset loadAnnotation(@NonNull ContentResolver contentResolver, int annotationId) {
        return loadFirst(contentResolver, DatabaseContract.Annotations.CONTENT_URI, null, "id=?", args(annotationId), null,
                AnnotationAsset::new);
    }

    // *********************************************************************************************
    // H. Decks, cards, library
    // *********************************************************************************************

    /** One deck; withCards also reads its cards. */
    @Nullable
    public static DeckAsset loadDeckAsset(@NonNull Context context, int deckId, boolean withCards) {
        DeckAsset deckAsset = loadFirst(context.getContentResolver(), DatabaseContract.Decks.CONTENT_URI, DeckAsset.PROJECTION,
                "decks.id=?", args(deckId), null, DeckAsset::new);
        // A missing deck returns null before its cards are queried.
        if (deckAsset != null && withCards) {
            deckAsset.setCards(loadCardAssets(context, deckId));
        }
        return deckAsset;
    }

    /** The decks a dashboard widget shows, in their order. */
    @NonNull
    public static ArrayList<DeckAsset> loadDashboardWidgetsDecks(@NonNull Context context, int dashboardWidgetId) {
        return loadList(context.getContentResolver(), DatabaseContract.Decks.CONTENT_URI_DASHBOARD_WIDGETS, DeckAsset.PROJECTION,
                "dashboard_widgets_decks.dashboard_widget_id=?", args(dashboardWidgetId), "dashboard_widgets_decks.sort_order",
                DeckAsset::new);
    }

    /** The names of the category type a Category or CategoryType card counts in. */
    private static final String[] CARD_CATEGORY_TYPE_NAMES = {
            "(SELECT display_name_singular FROM category_types WHERE category_types.id=(CASE cards.asset_type"
                    + " WHEN 'CategoryType' THEN cards.asset_id ELSE categories.category_type_id END)) card_display_name_singular",
            "(SELECT display_name_plural FROM category_types WHERE category_types.id=(CASE cards.asset_type"
                    + " WHEN 'CategoryType' THEN cards.asset_id ELSE categories.category_type_id END)) card_display_name_plural"
    };

    @NonNull
    private static CardAsset cardAsset(@NonNull Cursor cursor) {
        CardAsset cardAsset = new CardAsset(cursor);
        // getColumnIndexOrThrow needs both name columns, so cardAsset only works with the
        // projections that add CARD_CATEGORY_TYPE_NAMES. A CategoryType card takes the names of
        // the type it points at; any other card takes those of its joined category's type.
        cardAsset.setDisplayNameSingular(cursor.getString(cursor.getColumnIndexOrThrow("card_display_name_singular")));
        cardAsset.setDisplayNamePlural(cursor.getString(cursor.getColumnIndexOrThrow("card_display_name_plural")));
        return cardAsset;
    }

    @Nullable
    public static CardAsset loadCardAsset(@NonNull Context context, int cardId) {
        return loadFirst(context.getContentResolver(), DatabaseContract.Cards.CONTENT_URI_ASSETS,
                concat(CardAsset.getProjection(context), CARD_CATEGORY_TYPE_NAMES), "cards.id=?", args(cardId), null, AssetHelper::cardAsset);
    }

    @NonNull
    public static ArrayList<CardAsset> loadCardAssets(@NonNull Context context, int deckId) {
        return loadList(context.getContentResolver(), DatabaseContract.Cards.CONTENT_URI_ASSETS,
                concat(CardAsset.getProjection(context), CARD_CATEGORY_TYPE_NAMES), "cards.deck_id=?", args(deckId), "cards.sort_order",
                AssetHelper::cardAsset);
    }

    /**
     * Counts, per tag row, the tags_assets rows that link an asset to the tag.
     */
    private static final String TAG_ASSET_COUNT = "(SELECT count(*) FROM tags_assets WHERE tags_assets.tag_id=tags.id) total_asset_count";

    /** The top level tags of the library. */
    @NonNull
    public static ArrayList<TagAsset> loadPrimaryLibraryTags(@NonNull Context context) {
        // Top-level tags are those with a NULL or 0 parent_id.
        return loadList(context.getContentResolver(), DatabaseContract.Tags.CONTENT_URI, new String[]{"tags.*", TAG_ASSET_COUNT},
                "IFNULL(tags.parent_id, 0)=0", null, "tags.sort_order", TagAsset::new);
    }

    /** The tags below a primary tag that have assets, each with its assets. */
    @NonNull
    public static ArrayList<TagAsset> loadSecondaryLibraryTagsWithAssets(@NonNull Context context, @Nullable TagAsset primaryTagAsset) {
        ArrayList<TagAsset> tagAssets = new ArrayList<>();
        // A null primary tag gives an empty list without a query.
        if (primaryTagAsset == null) {
            return tagAssets;
        }
        for (TagAsset tagAsset : loadList(context.getContentResolver(), DatabaseContract.Tags.CONTENT_URI,
                new String[]{"tags.*", TAG_ASSET_COUNT}, "tags.parent_id=?", args(primaryTagAsset.getId()), "tags.sort_order",
                TagAsset::new)) {
            // One query per secondary tag. Tags with no assets are dropped from the result.
            tagAsset.setTaggables(loadLibraryTaggableAssets(context, primaryTagAsset, tagAsset, null));
            if (!tagAsset.getTaggables().isEmpty()) {
                tagAssets.add(tagAsset);
            }
        }
        return tagAssets;
    }

    /** The name and titles that the card projections leave out and the library's tap reads. */
    private static final String[] TAGGABLE_NAMES = {
            "attachments.name AS attachments_name", "topics.title AS topics_title", "decks.title AS decks_title"
    };

    /** The attachments, topics and decks tagged with the secondary tag (or else the primary one). */
    @NonNull
    public static ArrayList<Taggable> loadLibraryTaggableAssets(@NonNull Context context, @Nullable TagAsset primaryTagAsset,
                                                              @Nullable TagAsset secondaryTagAsset, @Nullable Object unused) {
        // The secondary tag wins when both are given.
        TagAsset tagAsset = secondaryTagAsset != null ? secondaryTagAsset : primaryTagAsset;
        if (tagAsset == null) {
            return new ArrayList<>();
        }
        return loadList(context.getContentResolver(), DatabaseContract.TagsAssets.CONTENT_URI_ASSETS,
                concat(Taggable.getProjection(context), TAGGABLE_NAMES),
                "tags_assets.tag_id=?", args(tagAsset.getId()), "tags_assets.asset_title", cursor -> {
                    // asset_type decides the model. Anything other than Attachment or Topic is
                    // read as a deck, and rows come sorted by the asset's title.
                    switch (cursor.getString(cursor.getColumnIndexOrThrow("asset_type"))) {
                        case "Attachment":
                            return new AttachmentAsset(cursor, true);
                        case "Topic":
                            return new TopicAsset(cursor, true);
                        default:
                            return new DeckAsset(cursor, true);
                    }
                });
    }

    @Nullable
    public static ContentSourceAsset loadContentSource(@NonNull Context context, int contentSourceId) {
        return loadFirst(context.getContentResolver(), DatabaseContract.ContentSource.CONTENT_URI, ContentSourceAsset.PROJECTION,
                "content_sources.id=?", args(contentSourceId), null, ContentSourceAsset::new);
    }

    // *********************************************************************************************
    // I. Groupings, learning modules, asset associations
    // *********************************************************************************************

    private static final String[] GROUPING_PROJECTION = {
            "DISTINCT groupings.id", "groupings.name", "groupings.grouping_type", "groupings.completion_time"
    };

    /** A quiz grouping is read as a QuizGroupingAsset. */
    @NonNull
    private static GroupingAsset groupingAsset(@NonNull Cursor cursor) {
        GroupingAsset groupingAsset = new GroupingAsset(cursor);
        // Every grouping loader reads through this, so callers can tell a quiz grouping by
        // instanceof.
        return "Quiz".equals(groupingAsset.getGroupingType()) ? new QuizGroupingAsset(groupingAsset) : groupingAsset;
    }

    @Nullable
    public static GroupingAsset loadGrouping(@NonNull Context context, int groupingId) {
        return loadFirst(context.getContentResolver(), DatabaseContract.Groupings.CONTENT_URI, GROUPING_PROJECTION,
                "groupings.id=?", args(groupingId), null, AssetHelper::groupingAsset);
    }

    /** The groupings of the categories of a category type. */
    @NonNull
    public static ArrayList<GroupingAsset> loadGroupings(@NonNull Context context, int categoryTypeId) {
        String userId = activeUser(context);
        String now = String.valueOf(System.currentTimeMillis());
        ArrayList<GroupingAsset> groupingAssets = new ArrayList<>();
        // A grouping in several categories comes once, with the purchase flags of its most open category.
        for (GroupingAsset groupingAsset : loadList(context.getContentResolver(), DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_GROUPINGS,
                concat(GROUPING_PROJECTION, new String[]{CategoryAsset.getPurchasableInfoQuery(now, userId, true),
                        CategoryAsset.getPurchasableInfoQuery(now, userId, false)}),
                "categories.category_type_id=?", args(categoryTypeId),
                "groupings.id, purchase_order_free DESC, purchase_order_premium_purchased DESC", AssetHelper::groupingAsset)) {
            // A row whose id equals the last kept one is a duplicate and is skipped. Example:
            // grouping 5 in a locked and a free category yields one entry with the free flags.
            if (groupingAssets.isEmpty() || groupingAssets.get(groupingAssets.size() - 1).getId() != groupingAsset.getId()) {
                // A quiz grouping's row and tap read its questions and state (QuizListItem, QuizUtils),
                // a case study's row its state (InteractiveCaseStudyListItem).
                if (groupingAsset instanceof QuizGroupingAsset) {
                    loadQuizGroupingFlashcardsWithGroupingState(context, (QuizGroupingAsset) groupingAsset);
                } else if ("Case Study".equals(groupingAsset.getGroupingType())) {
                    InteractiveCaseStudyHelper.loadCaseStudyInfo(context, groupingAsset);
                }
                // The result stays in grouping id order, and only kept groupings pay for their
                // extra loading queries.
                groupingAssets.add(groupingAsset);
            }
        }
        return groupingAssets;
    }

    /** The groupings inside an asset tray grouping (its tabs), in association order. */
    @NonNull
    public static ArrayList<GroupingAsset> loadAssetTrayTabs(@NonNull Context context, int groupingId) {
        // The association's display_type is read with each tab, and the tabs come in association
        // order.
        return loadList(context.getContentResolver(), DatabaseContract.Groupings.CONTENT_URI_ASSET_ASSOCIATIONS,
                concat(GROUPING_PROJECTION, new String[]{"asset_associations.display_type AS asset_association_display_type"}),
                "asset_associations.asset_a_type='Grouping' AND asset_associations.asset_a_id=?", args(groupingId),
                "asset_associations.sort_order", AssetHelper::groupingAsset);
    }

    /**
     * A learning module with its sections; each section holds its asset associations with the
     * user's state, a grouping association also the associations of the grouping.
     */
    @Nullable
    public static LearningModuleAsset loadLearningModuleAsset(@NonNull ContentResolver contentResolver, int learningModuleId) {
        LearningModuleAsset learningModuleAsset = loadFirst(contentResolver, DatabaseContract.LearningModules.CONTENT_URI,
                new String[]{"learning_modules.*"}, "learning_modules.id=?", args(learningModuleId), null, LearningModuleAsset::new);
        // A missing module returns null before any section is queried.
        if (learningModuleAsset == null) {
            return null;
        }
        ArrayList<ModuleSectionAsset> moduleSectionAssets = loadList(contentResolver, DatabaseContract.ModuleSections.CONTENT_URI,
                null, "learning_module_id=?", args(learningModuleId), "sort_order", ModuleSectionAsset::new);
        for (ModuleSectionAsset moduleSectionAsset : moduleSectionAssets) {
            // Each section gets its associations. Grouping associations are expanded recursively
            // by loadAssetAssociations.
            moduleSectionAsset.setSectionAssets(loadAssetAssociations(contentResolver, "ModuleSection", moduleSectionAsset.getId()));
        }
        learningModuleAsset.setModuleSectionAssets(moduleSectionAssets);
        return learningModuleAsset;
    }

    @NonNull
    private static ArrayList<AssetAssociation> loadAssetAssociations(@NonNull ContentResolver contentResolver, @NonNull String assetAType,
                                                                     int assetAId) {
        ArrayList<AssetAssociation> assetAssociations = loadList(contentResolver, DatabaseContract.AssetAssociations.CONTENT_URI_STATES,
                new String[]{"asset_associations.*", "asset_association_states.state"},
                "asset_associations.asset_a_type=? AND asset_associations.asset_a_id=?", args(assetAType, assetAId),
                "asset_associations.sort_order", cursor -> {
                    int typeIndex = cursor.getColumnIndexOrThrow("asset_b_type");
                    // An association whose asset b is a Grouping is built as a
                    // GroupingAssetAssociation; everything else stays a plain AssetAssociation.
                    return "Grouping".equals(cursor.getString(typeIndex)) ? new GroupingAssetAssociation(cursor) : new AssetAssociation(cursor);
                });
        for (AssetAssociation assetAssociation : assetAssociations) {
            // Each grouping association gets the grouping's own associations through the same
            // method, so nested groupings are read to any depth.
            if (assetAssociation instanceof GroupingAssetAssociation) {
                ((GroupingAssetAssociation) assetAssociation).setGroupingAssetAssociations(
                        loadAssetAssociations(contentResolver, "Grouping", assetAssociation.getAssetBId()));
            }
        }
        return assetAssociations;
    }

    /** A learning module with the number of its items and of those the user viewed. */
    @Nullable
    public static LearningModuleAsset loadLearningModuleAssetForCards(@NonNull Context context, int learningModuleId) {
        return loadFirst(context.getContentResolver(), DatabaseContract.LearningModules.CONTENT_URI_ITEMS,
                LearningModuleAsset.getProjection(context), "learning_modules.id=?", args(learningModuleId), null,
                LearningModuleAsset::new);
    }

    /** The learning modules of a category type, or of some of its categories. */
    @NonNull
    public static ArrayList<LearningModuleAsset> loadLearningModuleAssets(@NonNull Context context, int categoryTypeId,
                                                                        @Nullable int[] categoryIds) {
        // Type 0 (the category screens, which pass their category ids) takes categories of any type.
        String selection = categoryTypeId == 0 ? "1" : "categories.category_type_id=?";
        String[] selectionArgs = categoryTypeId == 0 ? new String[0] : args(categoryTypeId);
        // Category ids add an IN() condition whose arguments follow the type id. Example: type 0
        // with ids {4, 9} gives "1 AND categories.id IN(?,?)" with {"4","9"}. An empty array gives
        // the condition 0, so no modules.
        if (categoryIds != null) {
            selection += " AND " + in("categories.id", categoryIds.length);
            selectionArgs = concat(selectionArgs, args(categoryIds));
        }
        return loadList(context.getContentResolver(), DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_LEARNING_MODULES_ITEMS,
                LearningModuleAsset.getProjection(context), selection, selectionArgs, "product_associations.sort_order",
                LearningModuleAsset::new);
    }

    /** Marks a module item viewed as it is shown, or unviewed (reset) when the module restarts (LearningModuleActivity). */
    public static void saveAssetAssociationState(@NonNull Context context, int assetAssociationId, boolean reset) {
        AssetAssociationState assetAssociationState = new AssetAssociationState();
        assetAssociationState.setAssetAssociationId(assetAssociationId);
        // A new state object each call, with its timestamp and creation time both set to now;
        // saveState marks it unsynced.
        assetAssociationState.setState(reset ? AssetAssociationState.States.UNVIEWED : AssetAssociationState.States.VIEWED);
        assetAssociationState.setTimestamp(System.currentTimeMillis());
        assetAssociationState.setMobileCreatedAt(System.currentTimeMillis());
        saveState(context, assetAssociationState);
    }

    // *********************************************************************************************
    // J. Bookmarks, notes, highlights, ratings
    // *********************************************************************************************

    /** The bookmark of an asset in a context; a deleted (not bookmarked) one when there is none. */
    @NonNull
    public static BookmarkState loadBookmarkState(@NonNull Context context, @NonNull Syncable bookmarkable,
                                                  @Nullable Syncable bookmarkContext) {
        // Without a context, the lookup binds the type "" and the id 0.
        String contextType = bookmarkContext == null || bookmarkContext.getType() == null ? "" : bookmarkContext.getType();
        int contextId = bookmarkContext == null ? 0 : bookmarkContext.getId();
        BookmarkState bookmarkState = loadFirst(context.getContentResolver(), DatabaseContract.Bookmarks.CONTENT_URI, BookmarkState.PROJECTION,
                "bookmarks.user_id=? AND bookmarks.bookmarkable_type=? AND bookmarks.bookmarkable_id=? AND bookmarks.context_type=?"
                        + " AND bookmarks.context_id=?",
                args(activeUser(context), bookmarkable.getType(), bookmarkable.getId(), contextType, contextId), null,
                BookmarkState::new);
        // The fallback is marked deleted, so callers read it as not bookmarked and
        // updateBookmarkState can save it directly.
        if (bookmarkState == null) {
            bookmarkState = new BookmarkState();
            bookmarkState.setBookmarkableType(bookmarkable.getType());
            bookmarkState.setBookmarkableId(bookmarkable.getId());
            bookmarkState.setContextType(bookmarkContext == null ? null : bookmarkContext.getType());
            bookmarkState.setContextId(contextId);
            bookmarkState.setDeleted(true);
        }
        return bookmarkState;
    }

    /**
     * Toggles a bookmark: wasBookmarked is the state before the tap, so the saved bookmark is
     * deleted when it was set. The source and parent assets tell where the tap happened.
     */
    @NonNull
    public static BookmarkState updateBookmarkState(@NonNull Context context, @NonNull Syncable bookmarkable,
                                                    @Nullable Syncable bookmarkContext, @Nullable BaseAsset source,
                                                    @Nullable BaseAsset parent, boolean wasBookmarked) {
        Debug.v("source: %s, parent: %s, wasBookmarked: %b", source, parent, wasBookmarked);
        BookmarkState bookmarkState = loadBookmarkState(context, bookmarkable, bookmarkContext);
        // Example: tapping an unset bookmark passes false, so deleted becomes false and the
        // bookmark is saved as set. A removal is saved as a deleted row.
        bookmarkState.setDeleted(wasBookmarked);
        bookmarkState.setMobileCreatedAt(System.currentTimeMillis());
        saveState(context, bookmarkState);
        return bookmarkState;
    }

    /** The bookmarked topics and attachments whose name holds the query. */
    @NonNull
    public static ArrayList<BaseAsset> loadBookmarkedAssets(@NonNull Context context, @Nullable String query) {
        String like = "%" + (query == null ? "" : query) + "%";
        ArrayList<BaseAsset> assets = new ArrayList<>();
        // The purchase flags of the bookmarked topic or attachment, as their own projections compute them.
        String[] topicColumns = TopicAsset.getProjection(context);
        String[] attachmentColumns = AttachmentAsset.getProjection(context);
        String[] purchaseColumns = new String[2];
        int i = 0;
        for (String alias : new String[]{BaseAsset.PURCHASE_ORDER_FREE, BaseAsset.PURCHASE_ORDER_PREMIUM_PURCHASED}) {
            // For each flag alias, the expression that the topic or attachment projection puts
            // under that alias is taken out with subquery. The bookmark's type then chooses
            // between them, so the row carries the flags of whichever asset it points to.
            purchaseColumns[i++] = "(CASE bookmarks.bookmarkable_type WHEN 'Topic' THEN " + subquery(topicColumns, alias)
                    + " ELSE " + subquery(attachmentColumns, alias) + " END) " + alias;
        }
        // Each row is a kept bookmark (deleted=0), which its topic or attachment reads as bookmarked.
        String[] bookmarkColumns = {"bookmarks.deleted topic_bookmark_deleted", "bookmarks.deleted attachment_bookmark_deleted"};
        // Newest bookmark first. The search text is bound for both attachment name and topic
        // title, and a null query matches all.
        for (BookmarkState bookmarkState : loadList(context.getContentResolver(), DatabaseContract.Bookmarks.CONTENT_URI_ASSETS,
                concat(concat(BookmarkState.PROJECTION_JOIN_ASSET, purchaseColumns), bookmarkColumns),
                "bookmarks.user_id=? AND bookmarks.deleted=0 AND (attachments.name LIKE ? OR topics.title LIKE ?)",
                args(activeUser(context), like, like), "bookmarks.mobile_created_at DESC", BookmarkState::new)) {
            // Bookmarks that produce no asset are skipped.
            if (bookmarkState.getAsset() != null) {
                assets.add(bookmarkState.getAsset());
            }
        }
        return assets;
    }

    /** The user's note on an asset (in a context), or null when there is none. */
    @Nullable
    public static NoteState loadNoteState(@NonNull Context context, @NonNull Syncable notable, @Nullable Syncable noteContext) {
        // Deleted notes are excluded, so a removed note reads as none. Without a context, the type
        // "" and the id 0 are bound.
        return loadFirst(context.getContentResolver(), DatabaseContract.Notes.CONTENT_URI, NoteState.PROJECTION,
                "notes.user_id=? AND notes.notable_type=? AND notes.notable_id=? AND notes.context_type=? AND notes.context_id=?"
                        + " AND notes.deleted=0",
                args(activeUser(context), notable.getType(), notable.getId(), noteContext == null ? "" : noteContext.getType(),
                        noteContext == null ? 0 : noteContext.getId()), null, NoteState::new);
    }

    /** The expression of the projection column named alias ("0" when there is none). */
    @NonNull
    private static String subquery(@NonNull String[] projection, @NonNull String alias) {
        for (String column : projection) {
            // Finds the column ending in a space and the alias, and returns the text before that
            // space. Example: "(SELECT 1) purchase_order_free" gives "(SELECT 1)". With no match
            // the constant 0 is used.
            if (column.endsWith(" " + alias)) {
                return column.substring(0, column.length() - alias.length() - 1);
            }
        }
        return "0";
    }

    /** A new note on an asset (in a context); saved with saveState. */
    @NonNull
    public static NoteState createNoteState(@NonNull Syncable notable, @Nullable Syncable noteContext, @NonNull String content) {
        long now = System.currentTimeMillis();
        // Without a context the note's context id is 0 and its type null.
        NoteState noteState = new NoteState(notable.getId(), notable.getType(), noteContext == null ? 0 : noteContext.getId(),
                noteContext == null ? null : noteContext.getType(), content, now, now, false);
        noteState.setMobileCreatedAt(now);
        return noteState;
    }

    /** The highlights of an asset by the id of the element they are in. */
    @NonNull
    public static HashMap<String, ArrayList<HighlightState>> loadHighlightStatesForHighlightableAsset(@NonNull ContentResolver contentResolver,
                                                                                                    @Nullable Object unused,
                                                                                                    @NonNull Syncable highlightable) {
        HashMap<String, ArrayList<HighlightState>> highlights = new HashMap<>();
        // Highlights that are not deleted, grouped by section id in _id order. Each section's list
        // keeps the order the rows were inserted.
        for (HighlightState highlightState : loadList(contentResolver, DatabaseContract.HighlightStates.CONTENT_URI, null,
                "highlightable_type=? AND highlightable_id=? AND deleted=0", args(highlightable.getType(), highlightable.getId()),
                "_id", HighlightState::new)) {
            ArrayList<HighlightState> list = highlights.get(highlightState.getSectionId());
            if (list == null) {
                list = new ArrayList<>();
                highlights.put(highlightState.getSectionId(), list);
            }
            list.add(highlightState);
        }
        return highlights;
    }

    @NonNull
    public static List<HighlightState> loadHighlightStatesForHighlightableId(@NonNull ContentResolver contentResolver, @Nullable Object unused,
                                                                            @NonNull Syncable highlightable, @NonNull String highlightAttributeId) {
        // Only the highlights of one section, in _id order.
        return loadList(contentResolver, DatabaseContract.HighlightStates.CONTENT_URI, null,
                "highlightable_type=? AND highlightable_id=? AND section_id=? AND deleted=0",
                args(highlightable.getType(), highlightable.getId(), highlightAttributeId), "_id", HighlightState::new);
    }

    /** Saves a highlight of an asset, or deletes it. */
    public static void updateHighlight(@NonNull Context context, @NonNull HighlightState highlightState, @NonNull Syncable highlightable,
                                       boolean deleting) {
        highlightState.setHighlightable(highlightable);
        // A deletion is stored as a deleted row, which the highlight loaders skip.
        highlightState.setDeleted(deleting);
        highlightState.setMobileCreatedAt(System.currentTimeMillis());
        saveState(context, highlightState);
    }

    /** The user's rating of an asset; an empty one when there is none. */
    @NonNull
    public static RatingState loadRatingStateForAssetId(@NonNull ContentResolver contentResolver, @NonNull Rateable rateable,
                                                        @NonNull String ratingType) {
        RatingState ratingState = loadFirst(contentResolver, DatabaseContract.RatingStates.CONTENT_URI, null,
                "rateable_type=? AND rateable_id=? AND rating_type=?", args(rateable.getRateableType(), rateable.getId(), ratingType),
                null, RatingState::new);
        // With no row, a new RatingState for the same keys is returned rather than null, so
        // saveRatingState can set and save it directly.
        return ratingState != null ? ratingState : new RatingState(rateable.getId(), rateable.getRateableType(), ratingType);
    }

    public static void saveRatingState(@NonNull Context context, @NonNull Rateable rateable, @NonNull String ratingType, int rating) {
        // Example: saving rating 1 loads the asset's rating row (or a new one), sets 1, saves it
        // unsynced and attaches it to the rateable.
        RatingState ratingState = loadRatingStateForAssetId(context.getContentResolver(), rateable, ratingType);
        ratingState.setRating(rating);
        ratingState.setMobileCreatedAt(System.currentTimeMillis());
        saveState(context, ratingState);
        rateable.setRatingState(ratingState);
    }

    // *********************************************************************************************
    // K. Checklists, to-do lists
    // *********************************************************************************************

    /** Adds the items and the user's state to checklists. */
    @NonNull
    private static ArrayList<ChecklistAsset> fillChecklists(@NonNull Context context, @NonNull ArrayList<ChecklistAsset> checklistAssets) {
        for (ChecklistAsset checklistAsset : checklistAssets) {
            // Two queries per checklist: its items through the navigation-items join, in
            // sort_order, and the active user's state that is not deleted, which is null when
            // none.
            checklistAsset.setChecklistItems(loadList(context.getContentResolver(), DatabaseContract.ChecklistItems.CONTENT_URI_NAVIGATION_ITEMS,
                    ChecklistItemAsset.getProjection(context), "checklist_items.checklist_id=?", args(checklistAsset.getId()),
                    "checklist_items.sort_order", ChecklistItemAsset::new));
            checklistAsset.setChecklistState(loadFirst(context.getContentResolver(), DatabaseContract.ChecklistStates.CONTENT_URI, null,
                    "checklist_id=? AND user_id=? AND deleted=0", args(checklistAsset.getId(), activeUser(context)), null,
                    ChecklistState::new));
        }
        return checklistAssets;
    }

    @Nullable
    public static ChecklistAsset loadChecklist(@NonNull Context context, int checklistId) {
        // Goes through the list path so fillChecklists can be reused; returns the first checklist
        // or null.
        ArrayList<ChecklistAsset> checklistAssets = fillChecklists(context, loadList(context.getContentResolver(),
                DatabaseContract.Checklists.CONTENT_URI, null, "id=?", args(checklistId), null, ChecklistAsset::new));
        return checklistAssets.isEmpty() ? null : checklistAssets.get(0);
    }

    /** The checklists with an item of the action, for the asset (or for any asset). */
    @NonNull
    public static ArrayList<ChecklistAsset> loadChecklistsWithAction(@NonNull Context context, @NonNull String action, int assetId) {
        // Each checklist with the id of its item that the action completes.
        String[] projection = {"checklists.*", "(SELECT checklist_items.id FROM checklist_items WHERE checklist_items.checklist_id=checklists.id"
                + " AND action=? AND (IFNULL(value, 0)=0 OR value=?) ORDER BY checklist_items.sort_order LIMIT 1) completed_checklist_item_id"};
        // Both the projection's subquery and the selection take the action, then the asset id, so
        // the same pair is bound twice. An item with a NULL or 0 value matches any asset; example:
        // asset 12 matches items valued 12 or with no value.
        return fillChecklists(context, loadList(context.getContentResolver(), DatabaseContract.Checklists.CONTENT_URI, projection,
                "id IN (SELECT checklist_id FROM checklist_items WHERE action=? AND (IFNULL(value, 0)=0 OR value=?))",
                args(action, assetId, action, assetId), "id", ChecklistAsset::new));
    }

    @NonNull
    public static ArrayList<ChecklistAsset> loadChecklistsWithContext(@NonNull Context context, @NonNull String checklistContext) {
        // Checklists of one context, in id order, each with its items and state.
        return fillChecklists(context, loadList(context.getContentResolver(), DatabaseContract.Checklists.CONTENT_URI, null,
                "context=?", args(checklistContext), "id", ChecklistAsset::new));
    }

    @Nullable
    public static TodoListAsset loadTodoListAsset(@NonNull Context context, int todoListId) {
        return loadFirst(context.getContentResolver(), DatabaseContract.TodoLists.CONTENT_URI, null, "id=?", args(todoListId), null,
                TodoListAsset::new);
    }

    @Nullable
    public static TodoListAsset loadTodoListAsset(@NonNull Context context, @Nullable String todoListType) {
        // When several lists share the type, the lowest id is used.
        return loadFirst(context.getContentResolver(), DatabaseContract.TodoLists.CONTENT_URI, null, "todo_list_type=?",
                args(todoListType), "id", TodoListAsset::new);
    }

    /**
     * The user's states of the items of a to-do list, in item order. withItems adds each item,
     * loadAttachment the attachment its navigation item opens.
     */
    @NonNull
    public static ArrayList<TodoListItemState> loadActiveTodoListItemStatesForListId(@NonNull Context context, @NonNull TodoListAsset todoListAsset,
                                                                                    boolean withItems, boolean notDeletedOnly,
                                                                                    boolean loadAttachment) {
        ContentResolver contentResolver = context.getContentResolver();
        // The user's states drive the result, so an item with no state for the user is not
        // returned. States come in their items' sort_order through a subquery.
        ArrayList<TodoListItemState> states = loadList(contentResolver, DatabaseContract.TodoListItemStates.CONTENT_URI, null,
                "user_id=? AND todo_list_item_id IN (SELECT id FROM todo_list_items WHERE todo_list_id=?)"
                        + (notDeletedOnly ? " AND deleted=0" : ""),
                args(activeUser(context), todoListAsset.getId()),
                "(SELECT sort_order FROM todo_list_items WHERE todo_list_items.id=todo_list_item_states.todo_list_item_id)",
                TodoListItemState::new);
        for (TodoListItemState state : states) {
            TodoListItemAsset item = loadFirst(contentResolver, DatabaseContract.TodoListItems.CONTENT_URI, null, "id=?",
                    args(state.getTodoListItemId()), null, TodoListItemAsset::new);
            // A state whose item is missing stays in the list but gets no item or attachment.
            if (item == null) {
                continue;
            }
            if (withItems) {
                state.setTodoListItemAsset(item);
            }
            if (loadAttachment) {
                // Follows item, then navigation item, then attachment, only when the navigation
                // destination is an attachment; the attachment is read with its state.
                NavigationItemAsset navigationItemAsset = loadNavigationItem(context, item.getNavigationItemId());
                if (navigationItemAsset != null && NavigationDestination.isAttachment(navigationItemAsset.getNavigationDestination())) {
                    state.setAttachmentAsset(loadAttachment(context, navigationItemAsset.getResourceId()));
                }
            }
        }
        return states;
    }

    // *********************************************************************************************
    // L. Purchases and catalog
    // *********************************************************************************************

    /** Active receipts: started, not expired (expires_at 0 = never), not deleted. */
    private static final String RECEIPT_ACTIVE = "purchase_receipts.starts_at<=? AND (purchase_receipts.expires_at=0"
            + " OR purchase_receipts.expires_at>?) AND purchase_receipts.deleted=0";

    @NonNull
    private static String[] receiptActiveArgs() {
        // The same current time in milliseconds fills both placeholders: starts_at<=? and
        // expires_at>?.
        String now = String.valueOf(System.currentTimeMillis());
        return new String[]{now, now};
    }

    /** The active receipts of the user (any user when null) as a selection, with its arguments. */
    @NonNull
    private static String receiptsOf(@Nullable Integer userId, @NonNull ArrayList<String> selectionArgs) {
        // Appends to the caller's list in placeholder order (now, now, then the user), so callers
        // add any earlier arguments first. Example: order 7 for user 3 gives {"7", now, now, "3"}.
        selectionArgs.addAll(Arrays.asList(receiptActiveArgs()));
        if (userId == null) {
            return RECEIPT_ACTIVE;
        }
        selectionArgs.add(String.valueOf(userId));
        return RECEIPT_ACTIVE + " AND purchase_receipts.user_id=?";
    }

    /** The newest active receipt of an order of the user (any user when null). */
    @Nullable
    private static PurchaseReceiptAsset loadReceiptActive(@NonNull ContentResolver contentResolver, int purchaseOrderId,
                                                          @Nullable Integer userId) {
        ArrayList<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(purchaseOrderId));
        String selection = "purchase_receipts.purchase_order_id=? AND " + receiptsOf(userId, selectionArgs);
        // expires_at=0 is 1 for receipts that never expire, so DESC puts them first, then the
        // latest expiry.
        return loadFirst(contentResolver, DatabaseContract.PurchaseReceipts.CONTENT_URI, null, selection,
                selectionArgs.toArray(new String[0]), "purchase_receipts.expires_at=0 DESC, purchase_receipts.expires_at DESC",
                PurchaseReceiptAsset::new);
    }

    /** The orders (of a type, any when null) the user (any when null) holds an active receipt of, highest first. */
    @NonNull
    private static ArrayList<PurchaseOrderAsset> loadPurchaseOrdersOwned(@NonNull ContentResolver contentResolver, @Nullable Integer userId,
                                                                         @Nullable String purchaseOrderTypeName, @NonNull String selection) {
        ArrayList<String> selectionArgs = new ArrayList<>();
        if (purchaseOrderTypeName != null) {
            // The selection grows in the same order as its arguments: the caller's fixed condition
            // (no arguments), the type name, then the receipt subquery's.
            selection += " AND purchase_order_types.name=?";
            selectionArgs.add(purchaseOrderTypeName);
        }
        selection += " AND purchase_orders.id IN (SELECT purchase_order_id FROM purchase_receipts WHERE "
                + receiptsOf(userId, selectionArgs) + ")";
        // Sorted by sort_order descending, so index 0 is the highest ranked. Each order then costs
        // one more query for its receipt.
        return withReceipts(contentResolver, loadPurchaseOrders(contentResolver, selection, selectionArgs.toArray(new String[0]),
                "purchase_orders.sort_order DESC"), userId);
    }

    /** Orders with the active receipt of the user attached. */
    @NonNull
    private static ArrayList<PurchaseOrderAsset> withReceipts(@NonNull ContentResolver contentResolver,
                                                              @NonNull ArrayList<PurchaseOrderAsset> purchaseOrderAssets,
                                                              @Nullable Integer userId) {
        for (PurchaseOrderAsset purchaseOrderAsset : purchaseOrderAssets) {
            // With a null user, the receipt attached can be any user's.
            purchaseOrderAsset.setPurchaseReceipt(loadReceiptActive(contentResolver, purchaseOrderAsset.getId(), userId));
        }
        return purchaseOrderAssets;
    }

    @NonNull
    private static ArrayList<PurchaseOrderAsset> loadPurchaseOrders(@NonNull ContentResolver contentResolver, @NonNull String selection,
                                                                    @Nullable String[] selectionArgs, @NonNull String sortOrder) {
        return loadList(contentResolver, DatabaseContract.PurchaseOrders.CONTENT_URI, PurchaseOrderAsset.PROJECTION, selection,
                selectionArgs, sortOrder, PurchaseOrderAsset::new);
    }

    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrder(@NonNull ContentResolver contentResolver, int purchaseOrderId) {
        return loadFirst(contentResolver, DatabaseContract.PurchaseOrders.CONTENT_URI, PurchaseOrderAsset.PROJECTION,
                "purchase_orders.id=?", args(purchaseOrderId), null, PurchaseOrderAsset::new);
    }

    /** The order sold in the store under a product id. */
    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrder(@NonNull ContentResolver contentResolver, @Nullable String productId) {
        return loadFirst(contentResolver, DatabaseContract.PurchaseOrders.CONTENT_URI, PurchaseOrderAsset.PROJECTION,
                "purchase_orders.google_product_id=?", args(productId), null, PurchaseOrderAsset::new);
    }

    /** The app's free order (not a catalog page's), with its active receipt. */
    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrderFree(@NonNull ContentResolver contentResolver) {
        return loadPurchaseOrderFree(contentResolver, null);
    }

    /** The free order of the user's classification (else the general one), with the user's active receipt. */
    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrderFree(@NonNull ContentResolver contentResolver, @Nullable UserAsset userAsset) {
        String classification = userAsset == null || userAsset.getClassification() == null ? "" : userAsset.getClassification();
        // Only free top-level orders (parent NULL or 0) with no classification or the user's.
        // Classification-specific ones sort first, then by sort_order. Example: general free order
        // 1 and classification order 4 give 4. Every candidate gets a receipt query, though only
        // the first is returned.
        ArrayList<PurchaseOrderAsset> orders = withReceipts(contentResolver, loadPurchaseOrders(contentResolver,
                "purchase_orders.is_free=1 AND IFNULL(purchase_orders.parent_id, 0)=0"
                        + " AND (IFNULL(purchase_orders.user_classification, '')='' OR purchase_orders.user_classification=?)",
                args(classification), "IFNULL(purchase_orders.user_classification, '')='', purchase_orders.sort_order"),
                userAsset == null ? null : userAsset.getId());
        return orders.isEmpty() ? null : orders.get(0);
    }

    /** The free order that comes with a catalog page's order. */
    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrderCatalogFree(@NonNull Context context, int catalogPurchaseOrderId) {
        return loadFirst(context.getContentResolver(), DatabaseContract.PurchaseOrders.CONTENT_URI, PurchaseOrderAsset.PROJECTION,
                "purchase_orders.is_free=1 AND purchase_orders.parent_id=?", args(catalogPurchaseOrderId), null,
                PurchaseOrderAsset::new);
    }

    /**
     * The highest ranked paid order of a type (any type when null) the user holds an active
     * receipt of, with the receipt.
     */
    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrderHighestOwned(@NonNull ContentResolver contentResolver, @Nullable UserAsset userAsset,
                                                                   @Nullable String purchaseOrderTypeName) {
        // The fixed condition keeps only paid orders; index 0 is the highest sort_order.
        ArrayList<PurchaseOrderAsset> orders = loadPurchaseOrdersOwned(contentResolver, userAsset == null ? null : userAsset.getId(),
                purchaseOrderTypeName, "purchase_orders.is_free=0");
        return orders.isEmpty() ? null : orders.get(0);
    }

    /** The highest ranked paid order of a type, owned or not. */
    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrderHighestIgnoreOwnership(@NonNull ContentResolver contentResolver,
                                                                             @NonNull String purchaseOrderTypeName) {
        // Ignores receipts, so this may return an order nobody holds.
        return loadFirst(contentResolver, DatabaseContract.PurchaseOrders.CONTENT_URI, PurchaseOrderAsset.PROJECTION,
                "purchase_orders.is_free=0 AND purchase_order_types.name=?", args(purchaseOrderTypeName),
                "purchase_orders.sort_order DESC", PurchaseOrderAsset::new);
    }

    /**
     * The orders (of a type, any when null) the user holds an active receipt of, each with the
     * receipt. Free orders, trial receipts and the orders of catalog pages count only when asked.
     */
    @NonNull
    public static ArrayList<PurchaseOrderAsset> loadPurchaseOrdersOwned(@NonNull ContentResolver contentResolver, @Nullable UserAsset userAsset,
                                                                        @Nullable String purchaseOrderTypeName, boolean includeFree,
                                                                        boolean includeTrials, boolean includeCatalogOrders,
                                                                        boolean includeUnrealized, boolean includeDeleted) {
        ArrayList<PurchaseOrderAsset> owned = new ArrayList<>();
        // No user gives an empty list, unlike the private overload, which reads a null user as any
        // user.
        if (userAsset == null) {
            return owned;
        }
        for (PurchaseOrderAsset purchaseOrderAsset : loadPurchaseOrdersOwned(contentResolver, userAsset.getId(),
                purchaseOrderTypeName, "1")) {
            PurchaseReceiptAsset receipt = purchaseOrderAsset.getPurchaseReceipt();
            // An order is kept only when every flag allows it. Example: includeFree false and
            // includeTrials true keep paid orders, trial receipts included.
            if ((includeFree || !purchaseOrderAsset.isFree())
                    && (includeTrials || !receipt.isTrialMode())
                    && (includeCatalogOrders || purchaseOrderAsset.getParentId() == 0)
                    && (includeUnrealized || !receipt.isUnrealized())
                    && (includeDeleted || !receipt.isDeleted())) {
                owned.add(purchaseOrderAsset);
            }
        }
        return owned;
    }

    @NonNull
    public static ArrayList<PurchaseOrderAsset> loadAllPurchaseOrders(@NonNull ContentResolver contentResolver, @NonNull String purchaseOrderTypeName) {
        return loadPurchaseOrders(contentResolver, "purchase_order_types.name=?", args(purchaseOrderTypeName), "purchase_orders.sort_order");
    }

    /**
     * The orders of the upgrade screen: the user's current one (the highest held order of the type,
     * free or paid), which UpgradeOptionFragment shows first as owned, then the paid orders of the
     * type sold in the store, in their order.
     */
    @NonNull
    public static ArrayList<PurchaseOrderAsset> loadPurchaseOrdersUpgradeScreen(@NonNull ContentResolver contentResolver,
                                                                                @NonNull String purchaseOrderTypeName) {
        // First the paid top-level orders of the type that have a store product id, in sort order.
        ArrayList<PurchaseOrderAsset> orders = loadPurchaseOrders(contentResolver, "purchase_order_types.name=? AND purchase_orders.is_free=0"
                        + " AND IFNULL(purchase_orders.parent_id, 0)=0 AND IFNULL(purchase_orders.google_product_id, '')!=''",
                args(purchaseOrderTypeName), "purchase_orders.sort_order");
        // The held order is found across any user's active receipts, because the user is null, and
        // may be free.
        ArrayList<PurchaseOrderAsset> held = loadPurchaseOrdersOwned(contentResolver, null, purchaseOrderTypeName,
                "IFNULL(purchase_orders.parent_id, 0)=0");
        if (!held.isEmpty()) {
            // Moves the held order to the front without duplicating it. Example: sold [A, B, C]
            // with B held gives [B, A, C]; a held free order F gives [F, A, B, C].
            orders.removeIf(order -> order.getId() == held.get(0).getId());
            orders.add(0, held.get(0));
        }
        return orders;
    }

    /** The paid subscriptions for the active user's classification. */
    @NonNull
    public static ArrayList<PurchaseOrderAsset> loadPurchaseOrdersForTieredSubscription(@NonNull Context context) {
        UserAsset userAsset = loadUser(context, UserHelper.getActiveUser(context));
        String classification = userAsset == null || userAsset.getClassification() == null ? "" : userAsset.getClassification();
        // An exact classification match. A user without one binds "", which matches only orders
        // whose classification is the empty string, not NULL.
        return loadPurchaseOrders(context.getContentResolver(), "purchase_order_types.name=? AND purchase_orders.is_free=0"
                        + " AND purchase_orders.user_classification=?",
                args(PurchaseOrderTypeAsset.SUBSCRIPTION, classification), "purchase_orders.sort_order");
    }

    /** The add-ons or extensions (by type) of an order. */
    @NonNull
    public static ArrayList<PurchaseOrderAsset> loadPurchaseOrderCatalogs(@NonNull Context context, @NonNull String purchaseOrderTypeName,
                                                                          int parentPurchaseOrderId) {
        // Child orders of one type under the parent, in sort order.
        return loadPurchaseOrders(context.getContentResolver(), "purchase_order_types.name=? AND purchase_orders.parent_id=?",
                args(purchaseOrderTypeName, parentPurchaseOrderId), "purchase_orders.sort_order");
    }

    /** The active user's active receipt of an order. */
    @Nullable
    public static PurchaseReceiptAsset loadPurchaseReceiptActive(@NonNull Context context, int purchaseOrderId) {
        return loadReceiptActive(context.getContentResolver(), purchaseOrderId, UserHelper.getActiveUser(context));
    }

    /**
     * The active user's latest receipt (active or expired) of a catalog page's order, or with
     * free of the free order that comes with it.
     */
    @Nullable
    public static PurchaseReceiptAsset loadPurchaseReceiptCatalog(@NonNull Context context, int purchaseOrderId, boolean free) {
        // Either way, the single order placeholder takes the same id, followed by the active user.
        // Expired receipts count too; never-expiring ones sort first, then the latest expiry.
        String order = free
                ? "purchase_order_id IN (SELECT id FROM purchase_orders WHERE is_free=1 AND parent_id=?)"
                : "purchase_order_id=?";
        return loadFirst(context.getContentResolver(), DatabaseContract.PurchaseReceipts.CONTENT_URI, null,
                order + " AND user_id=? AND deleted=0", args(purchaseOrderId, activeUser(context)),
                "expires_at=0 DESC, expires_at DESC", PurchaseReceiptAsset::new);
    }

    /** The user's receipts; withDeleted also those deleted. */
    @NonNull
    public static ArrayList<PurchaseReceiptAsset> loadPurchaseReceipts(@NonNull ContentResolver contentResolver, @NonNull UserAsset userAsset,
                                                                      boolean withDeleted) {
        // Ordered by purchase time, oldest first.
        return loadList(contentResolver, DatabaseContract.PurchaseReceipts.CONTENT_URI, null,
                "user_id=?" + (withDeleted ? "" : " AND deleted=0"), args(userAsset.getId()), "purchased_at", PurchaseReceiptAsset::new);
    }

    /** A catalog page with the user's receipts; withMarquees also reads its marquee. */
    @Nullable
    public static CatalogPageAsset loadCatalogPageAsset(@NonNull Context context, int catalogPageId, int userId, boolean withMarquees) {
        // The projection is built for the user passed in. Marquees cost one more query.
        CatalogPageAsset catalogPageAsset = loadFirst(context.getContentResolver(), DatabaseContract.CatalogPages.CONTENT_URI,
                CatalogPageAsset.getProjectionCatalogSection(userId), "catalog_pages.id=?", args(catalogPageId), null,
                CatalogPageAsset::new);
        if (catalogPageAsset != null && withMarquees) {
            catalogPageAsset.setMarqueeAssets(loadCatalogPageMarqueeAssets(context, catalogPageId));
        }
        return catalogPageAsset;
    }

    @Nullable
    public static CatalogPageAsset loadCatalogPageAssetByPurchaseOrder(@NonNull Context context, int purchaseOrderId) {
        return loadCatalogPageAssetByPurchaseOrder(context, purchaseOrderId, UserHelper.getActiveUser(context));
    }

    /** The catalog page selling an order. */
    @Nullable
    public static CatalogPageAsset loadCatalogPageAssetByPurchaseOrder(@NonNull Context context, int purchaseOrderId, int userId) {
        // The first page selling the order, with the projection built for the given user.
        return loadFirst(context.getContentResolver(), DatabaseContract.CatalogPages.CONTENT_URI,
                CatalogPageAsset.getProjectionCatalogSection(userId), "catalog_pages.purchase_order_id=?", args(purchaseOrderId),
                null, CatalogPageAsset::new);
    }

    /** The pages of a catalog section in their order. */
    @NonNull
    public static ArrayList<CatalogPageAsset> loadCatalogPageAssets(@NonNull Context context, int catalogSectionId, int userId) {
        // The link table's sort_order is read too and used for ordering.
        return loadList(context.getContentResolver(), DatabaseContract.CatalogPages.CONTENT_URI,
                concat(CatalogPageAsset.getProjectionCatalogSection(userId), new String[]{"catalog_pages_catalog_sections.sort_order"}),
                "catalog_pages_catalog_sections.catalog_section_id=?", args(catalogSectionId),
                "catalog_pages_catalog_sections.sort_order", CatalogPageAsset::new);
    }

    /** The pages recommended on a catalog page, in their order. */
    @NonNull
    public static ArrayList<CatalogPageAsset> loadCatalogPageRecommendedAssets(@NonNull Context context, int catalogPageId, int userId) {
        ArrayList<CatalogPageAsset> catalogPageAssets = new ArrayList<>();
        // Recommended ids in their sort_order, each page loaded by its own query without marquees.
        // Ids whose page is missing are skipped.
        for (Integer recommendedId : loadList(context.getContentResolver(), DatabaseContract.CatalogPagesRecommended.CONTENT_URI,
                new String[]{"recommended_catalog_page_id"}, "catalog_page_id=?", args(catalogPageId), "sort_order",
                cursor -> cursor.getInt(0))) {
            CatalogPageAsset catalogPageAsset = loadCatalogPageAsset(context, recommendedId, userId, false);
            if (catalogPageAsset != null) {
                catalogPageAssets.add(catalogPageAsset);
            }
        }
        return catalogPageAssets;
    }

    /** The sections of a catalog in their order. */
    @NonNull
    public static ArrayList<CatalogSectionAsset> loadCatalogSectionAssets(@NonNull Context context, int catalogId) {
        return loadList(context.getContentResolver(), DatabaseContract.CatalogSections.CONTENT_URI, null, "catalog_id=?",
                args(catalogId), "sort_order", CatalogSectionAsset::new);
    }

    @NonNull
    public static ArrayList<CatalogPageMarqueeAsset> loadCatalogPageMarqueeAssets(@NonNull Context context, int catalogPageId) {
        // Marquees of one page in sort_order.
        return loadList(context.getContentResolver(), DatabaseContract.CatalogPageMarquees.CONTENT_URI, null, "catalog_page_id=?",
                args(catalogPageId), "sort_order", CatalogPageMarqueeAsset::new);
    }
}
