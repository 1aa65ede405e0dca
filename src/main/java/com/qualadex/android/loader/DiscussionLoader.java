/*
 * Fetches the discussion comments for one flashcard and arranges them as a two-level thread.
 * loadInBackground builds the request from the DiscussionAsset API path with resource_type and
 * resource_id parameters, then runs a synchronous GET as the active user. createDiscussionData
 * then groups the replies under their top-level comments by path. The result is wrapped in
 * DiscussionData, which holds the view state (sort type, visible count, expanded flag) and sorts
 * both comments and replies. The result is kept, so each loader instance loads only once.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.ResponseData;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Comparator;

public class DiscussionLoader extends AsyncTaskLoader<DiscussionLoader.DiscussionData> {

    /** Retrieved discussion data. */
    private DiscussionData mDiscussionData;

    /** Flashcard data used to retrieve discussions. */
    private final FlashcardAsset mFlashcardAsset;


    //region Constructor

    public DiscussionLoader (@NonNull Context context, @NonNull FlashcardAsset flashcardAsset) {
        super(context);
        Debug.v();
        mFlashcardAsset = flashcardAsset;
    }

    //endregion

    /**
     * Create a list of Discussion data from the given response.
     * @param response The response received from the server.
     */
    @NonNull
    private ArrayList<DiscussionAsset> createDiscussionData (@NonNull Response response) {
        Debug.v();

        ArrayList<DiscussionAsset> discussionData = new ArrayList<>();
        // Top-level comments keyed by ID. A SparseArray iterates its keys in ascending order, so
        // the returned list is ordered by ID until DiscussionData sorts it.
        SparseArray<DiscussionAsset> tempTopLevelComments = new SparseArray<>();

        // Parse the response
        if (response.successful) {

            // Apply top-level data mapping for sorting later
            ResponseData<DiscussionAsset> responseData = AssetFactory.createAssetsFromResponse(DiscussionAsset.class, response.content);
            // Processing oldest first means a top-level comment is normally already in the map
            // when its replies arrive. A reply whose top-level comment has not been seen yet is
            // dropped.
            responseData.assets.sort(Comparator.comparingLong(DiscussionAsset::getCreatedAt));
            for (DiscussionAsset discussionAsset : responseData.assets) {

                int discussionAssetId = discussionAsset.getId();
                int topLevelId = 0;

                // Get the top-level discussion ID from the discussion's path
                String path = discussionAsset.getPath();
                if (!TextUtils.isEmpty(path)) {
                    try {
                        // Path will either be "1.2" (top-level asset 1, reply to asset 2) or "1" (top-level asset 1)
                        String[] splitPathElements = path.split("\\.");
                        // Example: path "12.40" gives top-level 12 for reply 40, and path "12"
                        // gives 12 for comment 12 itself. A path with three or more elements, or a
                        // non-numeric first element, leaves topLevelId at 0, and that comment is
                        // skipped.
                        if (splitPathElements.length <= 2) {
                            // Discussion ID was found (either parsed path data or the discussion is a top-level discussion)
                            topLevelId = Integer.parseInt(splitPathElements[0]);
                        }
                    }
                    catch (Exception ignore) {
                        // Skip bad data
                    }
                }

                Debug.v("id: %d, topLevelPathId: %d, path: %s", discussionAssetId, topLevelId, path);
                if (topLevelId != 0) {

                    // A comment counts as top level only when its own ID equals the first path
                    // element, as with ID 12 and path "12".
                    if (discussionAssetId == topLevelId) {
                        // Found top-level comment
                        discussionAsset.isTopLevel = true;
                        discussionAsset.isExpanded = true;
                        tempTopLevelComments.put(discussionAssetId, discussionAsset);
                    }
                    else {
                        // Process reply
                        DiscussionAsset topLevelAsset = tempTopLevelComments.get(topLevelId);
                        // Replies are attached flat to the top-level comment, whatever the second
                        // path element is, so the thread never goes deeper than two levels.
                        if (topLevelAsset != null) {
                            topLevelAsset.replies.add(discussionAsset);
                            discussionAsset.setParentId(topLevelId);
                        }
                    }

                }
            }

        }

        // Without a successful response the map is empty, and so is the returned list.
        for (int i = 0 ; i < tempTopLevelComments.size() ; i++) {
            discussionData.add(tempTopLevelComments.valueAt(i));
        }

        return discussionData;
    }


    @Override
    protected void onStartLoading () {
        Debug.v();
        if (mDiscussionData == null) {
            // Start loading for the first time.
            forceLoad();
        }
    }

    @Override
    public DiscussionData loadInBackground () {
        Debug.v();

        final Context context = getContext();
        final int flashcardId = mFlashcardAsset.getId();
        final Uri.Builder uriBuilder = Uri.parse("https://api.backend.example/api/v3").buildUpon();

        String modelType = "flashcard";
        Debug.v("type: %s, id: %d", modelType, flashcardId);

        Uri requestUri = uriBuilder.appendEncodedPath(DiscussionAsset.class.getAnnotation(Api.class).path())
                .appendQueryParameter("resource_type", modelType)
                .appendQueryParameter("resource_id", String.valueOf(flashcardId))
                .build();

        UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        Response response = new NetworkClient.Builder(context)
                .setMethod(NetworkClient.Method.GET)
                .setUserAsset(userAsset)
                .setUrl(requestUri.toString())
                .buildAndRunSynchronously();
        // Storing the result makes onStartLoading skip later loads for this instance.
        mDiscussionData = new DiscussionData(createDiscussionData(response));

        return mDiscussionData;
    }

    public static class DiscussionData {

        private static final int DEFAULT_COMMENTS_VISIBLE_COUNT = 10;

        @Retention(RetentionPolicy.SOURCE)
        public @interface SortType {
            String MOST_POPULAR = "Most Popular";
            String MOST_RECENT = "Most Recent";
        }

        public final ArrayList<DiscussionAsset> discussionAssets;

        public static final ArrayList<String> sSortOptions = new ArrayList<String>() {{
            add(SortType.MOST_POPULAR);
            add(SortType.MOST_RECENT);
        }};

        /**
         * Starts as "Most Popular", the first entry in sSortOptions.
         */
        public String selectedSortType = sSortOptions.get(0);

        /**
         * Number of top-level comments shown, starting at up to 10. For example, 4 comments give 4
         * and 25 comments give 10. It must not exceed discussionAssets.size(), or
         * getVisibleCommentsCount would index past the list.
         */
        public int numVisibleComments;

        public boolean isExpanded = true;

        public DiscussionData (@NonNull ArrayList<DiscussionAsset> discussionAssets) {
            this.discussionAssets = discussionAssets;
            numVisibleComments = Math.min(DEFAULT_COMMENTS_VISIBLE_COUNT, discussionAssets.size());
            // Sorting here applies the default order before the data is first shown.
            sort();
        }

        /**
         * Example: two visible comments, the first expanded with 3 replies and the second
         * collapsed, give (1 + 3) + 1 = 5.
         */
        public int getVisibleCommentsCount() {
            int count = 0;
            // Count each visible comment, plus its replies when the comment is expanded
            for (int i = 0; i < numVisibleComments; i++) {
                DiscussionAsset discussionAsset = discussionAssets.get(i);
                count += discussionAsset.isExpanded ? (1 + discussionAsset.replies.size()) : 1;
            }
            return count;
        }

        public void sort() {
            Comparator<DiscussionAsset> comparator = null;
            switch (selectedSortType) {

                case SortType.MOST_POPULAR:
                    comparator = (DiscussionAsset asset1, DiscussionAsset asset2) -> {
                        // Higher sort order comes first, and ties go to the newest comment.
                        int v = Integer.compare(asset2.getSortOrder(), asset1.getSortOrder());
                        return (v == 0) ? Long.compare(asset2.getCreatedAt(), asset1.getCreatedAt()) : v;
                    };
                    break;

                case SortType.MOST_RECENT:
                    comparator = (DiscussionAsset asset1, DiscussionAsset asset2) -> Long.compare(asset2.getCreatedAt(), asset1.getCreatedAt());
                    break;
            }

            //Sort Top Level Comments
            discussionAssets.sort(comparator);

            // Sort reply comments as well
            for (DiscussionAsset asset : discussionAssets) {
                // Replies are sorted with the same comparator as the top-level comments, so a new
                // sort type reorders both levels.
                asset.replies.sort(comparator);
            }

        }
    }

}
