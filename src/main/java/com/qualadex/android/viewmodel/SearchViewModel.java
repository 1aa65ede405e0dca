/*
 * Runs a search for one navigation item and groups the matches into tab items, one per destination
 * that produced results. setArguments must be called first. doWork then reads an optional
 * product-supplied JSON tab configuration. If the destination map is non-empty it searches every
 * key in it, optionally backed by one online suggestion response; if the map is empty it searches
 * only the item's own destination. Each non-empty result list becomes a NavigationItemAsset
 * through createTabNavItem, whose label and position come from the configuration, falling back to
 * built-in strings and last place.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.SearchOnlineHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SearchViewModel extends BaseViewModel<SearchViewModel.SearchResults> {

    /**
     * Bundle key under which each produced tab stores the query that built it.
     */
    public static final String EXTRA_SEARCH_QUERY = "extra_search_query";
    /**
     * Key read from the navigation item's extras to narrow a topic search to one category; a
     * missing key reads as 0.
     */
    public static final String EXTRA_SEARCH_CATEGORY_ID = "extra_search_category_id";

    /**
     * Array inside the product JSON object; each element is an object mapping a destination to its
     * tab label, and the element's index is that tab's order.
     */
    private static final String JSON_CONFIG_ARRAY_ATTR_NAME = "ordered_tabs";

    /**
     * Result of doWork: the tabs to show, plus a suggestion only when an online search returned
     * one.
     */
    public static class SearchResults {
        public ArrayList<NavigationItemAsset> navigationItemAssets;
        public String suggestion; // Optional
    }

    private NavigationItemAsset mNavigationItemAsset;
    private String mSearchQuery; // Optional.
    /**
     * Null when the product variable is empty or lacks the array, in which case getTabName and
     * getTabOrder use their defaults.
     */
    @Nullable
    private JsonArray mConfiguration;
    /**
     * Destination name to category type ids; a non-empty map selects the global search, with one
     * candidate tab per key.
     */
    private HashMap<String, HashSet<Integer>> mDestinationResourceIds;

    /**
     * Must run before doWork, which dereferences the item and the map without checks.
     */
    public void setArguments(@NonNull NavigationItemAsset navigationItemAsset, @NonNull HashMap<String, HashSet<Integer>> destinationResourceIds, @Nullable String searchQuery) {
        mNavigationItemAsset = navigationItemAsset;
        mDestinationResourceIds = destinationResourceIds;
        mSearchQuery = searchQuery;
    }

    @Override
    public SearchResults doWork(@NonNull Context context) {
        Debug.v();

        long startTime = System.currentTimeMillis();

        SearchResults searchResults = new SearchResults();
        JsonElement searchSuggestionResults = null;

        // May be null; a null user rules out the online search, so user.getId() in the topics case
        // is only reached with a user.
        UserAsset user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));

        // The string resource is used as the name of the product variable, not as display text.
        String tabNames = context.getString(R.string.search_tab_names_ordered);

        String tabNamesFromProduct = AssetHelper.loadProductVar(context, tabNames, null);
        if (!TextUtils.isEmpty(tabNamesFromProduct)) {
            try {
                // A parsed object without the ordered_tabs attribute yields null here rather than
                // an exception.
                mConfiguration = JsonParser.parseString(tabNamesFromProduct).getAsJsonObject().getAsJsonArray(JSON_CONFIG_ARRAY_ATTR_NAME);
            } catch (Exception e) {
                // A parse failure is only logged, and the field keeps whatever it held before.
                Debug.v("Misformatted json: %s", e);
            }
        }

        searchResults.navigationItemAssets = new ArrayList<>();

        if (mDestinationResourceIds.size() != 0) {
            Debug.v("Global search");

            // One online response serves the whole pass: it supplies the suggestion and replaces
            // the local lookup for the topics and internal_all_categories destinations, while the
            // other destinations always search locally.
            if (user != null && SearchOnlineHelper.shouldSearchOnline(context, mDestinationResourceIds.keySet())) {
                searchSuggestionResults = SearchOnlineHelper.getSearchResults(context, user, mSearchQuery);
                if (searchSuggestionResults != null) {
                    searchResults.suggestion = SearchOnlineHelper.deserializeSuggestion(searchSuggestionResults);
                }
            }

            // Global search (either search everything, or a single category type)
            for (String destination : mDestinationResourceIds.keySet()) {
                // Never null, since a key with a null value yields a new empty set.
                HashSet<Integer> categoryTypeIds = getCategoryTypeIdsForDestination(destination);

                ArrayList<BaseAsset> results = new ArrayList<>();

                switch (destination) {
                    case "topics":
                        if (searchSuggestionResults != null) {
                            results.addAll(SearchOnlineHelper.deserializeTopics(context, searchSuggestionResults, user.getId()));
                        } else {
                            results.addAll(AssetHelper.searchTopics(context, mSearchQuery, categoryTypeIds, 0));
                        }
                        // Recorded on every global pass that includes topics, even when nothing
                        // matched.
                        ChecklistHelper.completedChecklistAction(context, "Search for a Topic");
                        break;
                    case "internal_all_categories":
                        if (searchSuggestionResults != null) {
                            results.addAll(SearchOnlineHelper.deserializeCategories(context, searchSuggestionResults, "topic_categories", "topics"));
                        } else {
                            PurchaseOrderHelper.Data data = PurchaseOrderHelper.getInstance(context).getPurchaseData();
                            results.addAll(loadTopicCategories(context, data));
                        }
                        break;
                    case "flashcards":
                    case "terminology":
                        // Both destinations share the same flashcard search; only the tab label
                        // differs.
                        results.addAll(AssetHelper.searchFlashcards(context, categoryTypeIds, mSearchQuery));
                        break;
                    case "attachments":
                        results.addAll(AssetHelper.searchAttachments(context, categoryTypeIds, mSearchQuery));
                        break;
                    case "quizzes":
                        results.addAll(AssetHelper.loadCategories(context, categoryTypeIds, null, mSearchQuery, false, false, true));
                        break;
                }

                createTabNavItem(context, searchResults.navigationItemAssets, results, destination);
            }

            // Sort: order then magnitude of results.
            searchResults.navigationItemAssets.sort((a, b) -> {
                // Ascending configured order, and on a tie more results first: two unconfigured
                // tabs both have order Integer.MAX_VALUE, so one with 5 results precedes one with
                // 2.
                int orderResult = Integer.compare(a.getOrder(), b.getOrder());
                return orderResult == 0 ? Integer.compare(b.getAssets().size(), a.getAssets().size()) : orderResult;
            });
        } else if (!"search".equals(mNavigationItemAsset.getNavigationDestination())) {
            Debug.v("Non-global search (single item type search)");

            // Specific type search (eg. if extras contains intent extra destination "topics")
            ArrayList<BaseAsset> results = new ArrayList<>();
            // Destinations other than these three cases leave results empty, which adds no tab.
            switch (mNavigationItemAsset.getNavigationDestination()) {
                case "bookmarks":
                    Debug.v("bookmarks");
                    results.addAll(AssetHelper.loadBookmarkedAssets(context, mSearchQuery));
                    break;
                case "topic_categories":
                    Debug.v("topic_categories");
                    PurchaseOrderHelper.Data purchaseData = PurchaseOrderHelper.getInstance(context).getPurchaseData();
                    results.addAll(loadTopicCategories(context, purchaseData));
                    break;
                case "topics":
                    Debug.v("topics");

                    int categoryTypeId = mNavigationItemAsset.getResourceId();
                    // 0 when the extra is absent, because Bundle.getInt defaults to 0.
                    int categoryId = mNavigationItemAsset.getExtraBundle().getInt(EXTRA_SEARCH_CATEGORY_ID);

                    // Without a query the topics are listed rather than searched: by category when
                    // one is set, otherwise by the item's resource id as the category type.
                    if (TextUtils.isEmpty(mSearchQuery)) {
                        if (categoryId != 0) {
                            results.addAll(AssetHelper.loadTopicsForCategoryId(context, categoryId));
                        } else {
                            results.addAll(AssetHelper.loadTopicsForCategoryTypeId(context, categoryTypeId));
                        }
                    } else {
                        // Stays null when the resource id is 0.
                        HashSet<Integer> categoryTypeIds = null;
                        if (categoryTypeId != 0) {
                            categoryTypeIds = new HashSet<Integer>() {{
                                add(categoryTypeId);
                            }};
                        }

                        results.addAll(AssetHelper.searchTopics(context, mSearchQuery, categoryTypeIds, categoryId));
                        ChecklistHelper.completedChecklistAction(context, "Search for a Topic");
                    }
                    break;
            }

            createTabNavItem(context, searchResults.navigationItemAssets, results, mNavigationItemAsset.getNavigationDestination());
        }

        Debug.v("time: %sms", (System.currentTimeMillis() - startTime));
        return searchResults;
    }

    /**
     * Returns a new empty set when the key has no value; for a present key it returns the map's
     * own set, so a caller that adds to it changes the map.
     */
    private HashSet<Integer> getCategoryTypeIdsForDestination(@NonNull String destination) {
        HashSet<Integer> idsSet = mDestinationResourceIds.get(destination);

        if (idsSet == null) {
            idsSet = new HashSet<>();
        }

        return idsSet;
    }

    /**
     * Adds a tab only for a non-empty list; its name is formatted from the tab label and the
     * result count, its order comes from getTabOrder, and the item's own destination and the query
     * are stored on it.
     */
    private void createTabNavItem(@NonNull Context context, @NonNull ArrayList<NavigationItemAsset> navigationItemAssets, @NonNull ArrayList<BaseAsset> results, @NonNull String destination) {
        if (results.size() != 0) {
            NavigationItemAsset navItem = new NavigationItemAsset();
            navItem.setName(context.getString(R.string.search_x_x, getTabName(context, destination), results.size()));
            navItem.setOrder(getTabOrder(destination));
            navItem.setAssets(results);
            navItem.setNavigationDestination(destination);
            navItem.setExtraSource(mNavigationItemAsset.getNavigationDestination());
            navItem.getExtraBundle().putString(EXTRA_SEARCH_QUERY, mSearchQuery);

            navigationItemAssets.add(navItem);
        } else {
            Debug.v("No results for %s", destination);
        }
    }

    /**
     * The first configuration object that has the destination as a key supplies the label if its
     * value is a primitive; otherwise each known destination has a built-in string, and unknown
     * ones get a generic label.
     */
    private String getTabName(@NonNull Context context, @NonNull String destination) {
        if (mConfiguration != null) {
            for (JsonElement element : mConfiguration) {
                if (element.isJsonObject() && element.getAsJsonObject().has(destination)) {
                    JsonElement tabName = element.getAsJsonObject().get(destination);
                    if (tabName.isJsonPrimitive()) {
                        return tabName.getAsString();
                    }
                }
            }
        }

        int stringId;

        switch (destination) {
            case "internal_all_categories":
                stringId = R.string.categories;
                break;
            case "topics":
                stringId = R.string.topics;
                break;
            case "quizzes":
                stringId = R.string.quizzes;
                break;
            case "attachments":
                stringId = R.string.multimedia;
                break;
            case "flashcards":
                stringId = R.string.questions;
                break;
            case "terminology":
                stringId = R.string.flipcards;
                break;
            default:
                stringId = R.string.items;
                break;
        }

        return context.getString(stringId);
    }

    /**
     * Index of the first configuration element that is an object keyed by the destination; with
     * [{"topics":…},{"quizzes":…}], quizzes gets 1. Integer.MAX_VALUE puts unconfigured
     * destinations after every configured one.
     */
    private int getTabOrder(@NonNull String destination) {
        if (mConfiguration != null) {
            for (int i = 0; i < mConfiguration.size(); i++) {
                JsonElement element = mConfiguration.get(i);
                if (element.isJsonObject()) {
                    if (element.getAsJsonObject().has(destination)) {
                        return i;
                    }
                }
            }
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Loads the topic categories matching the query and prepares each with the topic category
     * types and purchase data through SearchOnlineHelper.setupTopicCategory.
     */
    private ArrayList<CategoryInfo> loadTopicCategories(@NonNull Context context, @NonNull PurchaseOrderHelper.Data data) {
        HashSet<Integer> categoryTypeIds = getCategoryTypeIdsForDestination("topics");
        String categoryId = null;

        // For a topic item, its resource id joins the type set and its category extra narrows the
        // load; an absent extra becomes the string "0".
        if (NavigationDestination.isTopic(mNavigationItemAsset.getNavigationDestination())) {
            categoryTypeIds.add(mNavigationItemAsset.getResourceId());

            categoryId = String.valueOf(mNavigationItemAsset.getExtraBundle().getInt(SearchViewModel.EXTRA_SEARCH_CATEGORY_ID));
        }

        ArrayList<CategoryTypeAsset> categoryTypes = AssetHelper.loadCategoryTypes(context.getContentResolver(), "topic_categories", "topics", "topic");
        ArrayList<CategoryInfo> categories = AssetHelper.loadCategories(context, categoryTypeIds, categoryId, mSearchQuery, false, false, false);
        for (CategoryInfo category : categories) {
            SearchOnlineHelper.setupTopicCategory(context, categoryTypes, category, data);
        }

        return categories;
    }

}
