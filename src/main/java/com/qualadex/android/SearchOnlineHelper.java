/*
 * Runs an online topic search and turns its JSON answer into local objects. shouldSearchOnline
 * decides whether to try, and getSearchResults makes a blocking GET for the query, returning the
 * parsed object or null. The deserialize methods then read the suggestion and the topic and
 * category ids from that same object. Ids are resolved against the local database, so records not
 * stored locally are skipped. Each found category is set up as a topic category with its type and
 * topic counts.
 */
package com.qualadex.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.ResponseSearchAssetDeserializer;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.Set;

/**
 * Topic and topic category search on the service. The service answers
 * {"suggestion": "...", "topics": {"records": [{"id": ..}, ..]}, "categories": {"records": [..]}}
 * with the records in relevance order; the assets themselves are read from the local database.
 */
public class SearchOnlineHelper {

    private static final String SEARCH_URI = "https://web-service.example/api/v3/search";

    /**
     * Only the topic searches have online results, and only while the device is online.
     */
    public static boolean shouldSearchOnline(@NonNull Context context, @NonNull Set<String> destinations) {
        // Destination names are matched literally; either one is enough.
        return (destinations.contains("topics") || destinations.contains("internal_all_categories"))
                && Utils.isNetworkAvailable(context);
    }

    /**
     * @return - The search response, or null when the search failed (the caller then searches
     * locally).
     */
    @Nullable
    @WorkerThread
    public static JsonElement getSearchResults(@NonNull Context context, @NonNull UserAsset userAsset, @Nullable String query) {
        Uri uri = Uri.parse(SEARCH_URI).buildUpon()
                .appendQueryParameter("query", query == null ? "" : query)
                .build();
        // The request runs on the calling thread and blocks until done, so this must be called off
        // the main thread.
        Response response = new NetworkClient.Builder(context)
                .setUrl(uri.toString())
                .setMethod(NetworkClient.Method.GET)
                .setUserAsset(userAsset)
                .buildAndRunSynchronously();
        if (!response.successful) {
            Debug.v("Online search failed: %s", response);
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(response.content);
            // A JSON array or plain value counts as a failure, since the deserialize methods read
            // the response as an object.
            return element.isJsonObject() ? element : null;
        } catch (RuntimeException e) {
            Debug.v(e);
            return null;
        }
    }

    /**
     * @return - The "did you mean" suggestion, or null.
     */
    @Nullable
    public static String deserializeSuggestion(@NonNull JsonElement searchResults) {
        JsonElement suggestion = searchResults.getAsJsonObject().get("suggestion");
        // A missing key, a JSON null, an object or an array give null; a number comes back in its
        // text form.
        return suggestion != null && suggestion.isJsonPrimitive() ? suggestion.getAsString() : null;
    }

    /**
     * @return - The found topics that exist locally, in the order of the response.
     */
    @NonNull
    public static ArrayList<TopicAsset> deserializeTopics(@NonNull Context context, @NonNull JsonElement searchResults, int userId) {
        ArrayList<TopicAsset> topics = new ArrayList<>();
        // Ids with no local topic are skipped, so the list may be shorter than the response.
        for (int id : getIds(searchResults, "topics")) {
            TopicAsset topicAsset = AssetHelper.loadTopicAsset(context, id);
            if (topicAsset != null) {
                topics.add(topicAsset);
            }
        }
        return topics;
    }

    /**
     * @param navigationDestinations - Destinations whose category types the categories belong to.
     * @return - The found categories that exist locally, in the order of the response.
     */
    @NonNull
    public static ArrayList<CategoryInfo> deserializeCategories(@NonNull Context context, @NonNull JsonElement searchResults, String... navigationDestinations) {
        // Category types are loaded once and shared by every category in the result.
        ArrayList<CategoryTypeAsset> categoryTypes = AssetHelper.loadCategoryTypes(context.getContentResolver(), navigationDestinations);

        ArrayList<CategoryInfo> categories = new ArrayList<>();
        for (int id : getIds(searchResults, "categories")) {
            CategoryAsset categoryAsset = AssetHelper.loadCategory(context, id, false, false);
            if (categoryAsset != null) {
                CategoryInfo categoryInfo = new CategoryInfo(categoryAsset);
                setupTopicCategory(context, categoryTypes, categoryInfo, null);
                categories.add(categoryInfo);
            }
        }
        return categories;
    }

    /**
     * Makes the category a topic category of its type and counts its topics: all of them as
     * available when the category is free or purchased, else none. The purchase state comes with
     * the category, so the purchase data is not needed.
     */
    public static void setupTopicCategory(@NonNull Context context, @NonNull ArrayList<CategoryTypeAsset> categoryTypes,
                                          @NonNull CategoryInfo categoryInfo, @Nullable PurchaseOrderHelper.Data data) {
        // The first type with a matching id is set; with no match the category's type is left as
        // it was.
        for (CategoryTypeAsset categoryType : categoryTypes) {
            if (categoryType.getId() == categoryInfo.getCategoryTypeId()) {
                categoryInfo.setCategoryType(categoryType);
                break;
            }
        }
        categoryInfo.setNavigationDestination("topic_categories");

        int total = 0;
        // Counts this category's topic associations. A null or empty cursor leaves the total at 0,
        // and try-with-resources closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS,
                new String[]{"count(*) AS count"}, "product_associations.category_id=?",
                new String[]{String.valueOf(categoryInfo.getId())}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                total = cursor.getInt(0);
            }
        }
        boolean available = categoryInfo.isPurchaseOrderFree(context) || categoryInfo.isPurchaseOrderPremiumPurchased();
        categoryInfo.unansweredTotal = total;
        // Example: a locked category with 12 topics gets 12 total and 0 available; a free or
        // purchased one gets 12 and 12.
        categoryInfo.unansweredPurchased = available ? total : 0;
    }

    /**
     * @return - The ids of the records under the name, in response order.
     */
    @NonNull
    private static int[] getIds(@NonNull JsonElement searchResults, @NonNull String name) {
        Gson gson = new GsonBuilder().registerTypeAdapter(SparseIntArray.class, new ResponseSearchAssetDeserializer(name)).create();
        SparseIntArray indices = gson.fromJson(searchResults, SparseIntArray.class);
        // SparseIntArray keeps its keys, the ids, in ascending order, so each value is used as the
        // id's slot in the result to restore response order. Example: id 7 at 1 and id 42 at 0
        // give [42, 7]. Out-of-range positions are skipped, and a slot no entry fills stays 0.
        int[] ids = new int[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            int index = indices.valueAt(i);
            if (index < ids.length) {
                ids[index] = indices.keyAt(i);
            }
        }
        return ids;
    }
}
