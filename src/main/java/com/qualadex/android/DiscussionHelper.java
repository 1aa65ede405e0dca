package com.qualadex.android;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.ResponseData;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

/**
 * Static helpers for loading, posting, editing and following discussions through the service, and
 * for the product variables that enable them.
 */
public class DiscussionHelper {

    /**
     * The path comes from the Api annotation on DiscussionAsset; if that annotation were removed,
     * class loading would fail with a NullPointerException.
     */
    private static final String BASE_URI                = "https://backend.example/api/v3/" + DiscussionAsset.class.getAnnotation(Api.class).path();

    /**
     * Gets user asset based on logged in user id.
     *
     * @param context - Context of the application environment.
     * @return - Active user asset.
     */
    private static UserAsset getUser(@NonNull Context context) {
        // Returns null when no stored user matches the active user, and every request method then
        // sends nothing.
        return AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
    }

    /**
     * Loads discussions associated to a resource from service.
     *
     * @param context      - Context of the application environment.
     * @param resourceId   - Resource id associated to discussion.
     * @param resourceType - Resource type associated to discussion.
     * @return - Response data with discussion assets.
     */
    @NonNull
    @WorkerThread
    public static ResponseData<DiscussionAsset> loadAssetDiscussions(@NonNull Context context, int resourceId, String resourceType) {
        // Callers always get a non-null result, which stays empty when there is no user or the
        // request fails.
        ResponseData<DiscussionAsset> responseData = new ResponseData<>();

        // get user asset
        UserAsset userAsset = getUser(context);

        // validate user asset
        if (userAsset != null) {
            // Example: resource 42 of type "topic" gives
            // BASE_URI?resource_id=42&resource_type=topic.
            Uri uri = Uri.parse(BASE_URI)
                    .buildUpon()
                    .appendQueryParameter("resource_id", String.valueOf(resourceId))
                    .appendQueryParameter("resource_type", resourceType)
                    .build();

            // load assets from service
            Response response = new NetworkClient.Builder(context)
                    .setUrl(uri.toString())
                    .setMethod(NetworkClient.Method.GET)
                    .setUserAsset(userAsset)
                    .buildAndRunSynchronously();
            // Failed responses are dropped without notice, leaving the empty result.
            if (response.successful) {
                responseData = AssetFactory.<DiscussionAsset>createAssetsFromResponse(DiscussionAsset.class, response.content);
            }
        }

        return responseData;
    }

    /**
     * Loads all discussions of the user from service.
     *
     * @param context - Context of the application environment.
     * @return - Response data with discussion assets or null.
     */
    @WorkerThread
    public static ResponseData<DiscussionAsset> loadUserDiscussions(@NonNull Context context) {
        // Unlike loadAssetDiscussions, this returns null when there is no user or the request
        // fails.
        ResponseData<DiscussionAsset> responseData = null;

        // get user asset
        UserAsset userAsset = getUser(context);

        // validate user asset
        if (userAsset != null) {
            Uri uri = Uri.parse(BASE_URI)
                    .buildUpon()
                    .appendQueryParameter("all", "true")
                    .build();

            // load assets from service
            Response response = new NetworkClient.Builder(context)
                    .setUrl(uri.toString())
                    .setMethod(NetworkClient.Method.GET)
                    .setUserAsset(userAsset)
                    .buildAndRunSynchronously();
            if (response.successful) {
                responseData = AssetFactory.<DiscussionAsset>createAssetsFromResponse(DiscussionAsset.class, response.content);
            }
        }

        return responseData;
    }

    /**
     * Pushes a new or edited comment to service.
     *
     * @param context              - Context of the application environment.
     * @param baseDiscussionAsset  - Base discussion asset.
     * @param message              - Comment to push to service.
     * @param isEdit               - If true update comment on backend.
     * @param callback             - If set then will perform callback when finished.
     */
    public static void pushCommentToApi(@NonNull final Context context, @NonNull final DiscussionAsset baseDiscussionAsset, @NonNull String message, final boolean isEdit, final NetworkClient.Callback callback) {
        // get user asset
        final UserAsset userAsset = getUser(context);

        // validate user asset
        if (userAsset != null) {
            // A fresh asset is built so that only the fields the request needs are sent in the
            // body.
            DiscussionAsset discussionAsset = new DiscussionAsset();
            discussionAsset.setMessage(message);

            // decide what data set in json object based on whether update
            if (isEdit) {
                // An edit sends only the id and message; resource and parent fields are left out.
                discussionAsset.setId(baseDiscussionAsset.getId());
            } else {
                discussionAsset.setResourceType(baseDiscussionAsset.getResourceType());
                discussionAsset.setResourceId(baseDiscussionAsset.getResourceId());

                // A nonzero id on the base asset makes this a reply, while an id of 0 stands for a
                // top-level post on the resource.
                if (baseDiscussionAsset.getId() != 0) {
                    discussionAsset.setParentId(baseDiscussionAsset.getId());
                }
            }

            // construct url
            Uri.Builder uriBuilder = Uri.parse(BASE_URI).buildUpon();
            if (isEdit) {
                // An edit goes to BASE_URI/<id> with PUT; a new comment goes to BASE_URI with
                // POST.
                uriBuilder.appendEncodedPath(String.valueOf(discussionAsset.getId()));
            }

            // push asset
            final DiscussionAsset finalDiscussionAsset = discussionAsset;
            new NetworkClient.Builder(context)
                    .setUrl(uriBuilder.toString())
                    .setMethod(isEdit ? NetworkClient.Method.PUT : NetworkClient.Method.POST)
                    .setRequestBody(discussionAsset.toString())
                    .setUserAsset(userAsset)
                    .setPostExecuteTask(new NetworkClient.PostExecuteTask() {
                        // Runs before the caller's callback and saves the new comment with an up
                        // rating of 1.
                        @Override
                        public void success(Response response) {
                            // get discussion asset from response
                            DiscussionAsset responseDiscussionAsset = AssetFactory.createAssetFromResponse(DiscussionAsset.class, response.content);

                            // validate discussion data
                            if (responseDiscussionAsset != null) {
                                // if discussion follow and discussion auto follow product vars enabled then automatically follow the discussion for user
                                if (isDiscussionFollowEnabled(context) && isDiscussionAutoFollowEnabled(context)) {
                                    // follow the new discussion, or the base discussion if this is a reply
                                    DiscussionAsset discussionAsset = finalDiscussionAsset.getParentId() == null || finalDiscussionAsset.getParentId() == 0 ? responseDiscussionAsset : baseDiscussionAsset;

                                    // The null callback means the outcome of this auto-follow is
                                    // ignored. A followed one is left so: followDiscussion toggles.
                                    if (!discussionAsset.isFollowing()) {
                                        followDiscussion(context, discussionAsset, null);
                                    }
                                }

                                AssetHelper.saveRatingState(context, responseDiscussionAsset, "updown", 1);
                            }
                        }

                        // Failures are left to the caller's callback.
                        @Override
                        public void failed(Response response) {
                        }
                    })
                    .setCallback(callback)
                    .buildAndExecute();
        }
    }

    /**
     * Shows an error for a failed discussion request based on the response status code.
     *
     * @param context   - Context of the application environment.
     * @param response  - Response of the failed request.
     */
    public static void errorResponse(Context context, Response response) {
        // A null context is ignored, but a null response throws.
        Debug.v();

        if (context != null) {
            // offline status
            if (Response.STATUS_OFFLINE == response.status) {
                // Status 999 is treated as the offline case and shows a dialog instead of a toast.
                new CustomDialogFragment.Builder(context)
                        .setIcon(R.drawable.ic_alert)
                        .setIconHeight(R.dimen.dialog_ic_alert_height)
                        .setTitle(R.string.discussion_offline_dialog_title)
                        .setSubTitle(R.string.discussion_offline_dialog_text)
                        .setPositiveButton(R.string.got_it, null)
                        .create()
                        .show();
            } else {
                Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Follows or unfollows the discussion asset depending on its current follow state.
     *
     * @param context         - Context of the application environment.
     * @param discussionAsset - Discussion asset to follow or unfollow.
     * @param callback        - If set then will perform callback when finished.
     */
    public static void followDiscussion(@NonNull final Context context, @NonNull DiscussionAsset discussionAsset, final NetworkClient.Callback callback) {
        // The logged flag is the follow state this call will request, which is the opposite of the
        // current one.
        Debug.v("follow discussion: %d: %b", discussionAsset.getId(), !discussionAsset.isFollowing());

        // get user asset
        UserAsset userAsset = getUser(context);

        // validate user asset
        if (userAsset != null) {
            // construct url
            Uri.Builder uriBuilder = Uri.parse(BASE_URI)
                    .buildUpon()
                    .appendEncodedPath(String.valueOf(discussionAsset.getId()))
                    .appendEncodedPath(discussionAsset.isFollowing() ? "unfollow" : "follow");

            // follows/unfollows the discussion asset
            new NetworkClient.Builder(context)
                    .setUrl(uriBuilder.toString())
                    .setMethod(NetworkClient.Method.POST)
                    .setRequestBody("{}")
                    .setUserAsset(userAsset)
                    .setCallback(callback)
                    .buildAndExecute();
        }
    }

    /**
     * Deletes the user's comment on the service.
     *
     * @param context         - Context of the application environment.
     * @param discussionAsset - Discussion asset to delete.
     * @param callback        - Performed when finished.
     */
    public static void deleteComment(@NonNull final Context context, @NonNull DiscussionAsset discussionAsset, final NetworkClient.Callback callback) {
        Debug.v("delete discussion: %d", discussionAsset.getId());

        // get user asset
        UserAsset userAsset = getUser(context);

        // validate user asset
        if (userAsset != null) {
            new NetworkClient.Builder(context)
                    .setUrl(Uri.parse(BASE_URI).buildUpon().appendEncodedPath(String.valueOf(discussionAsset.getId())).toString())
                    .setMethod(NetworkClient.Method.DELETE)
                    .setUserAsset(userAsset)
                    .setCallback(callback)
                    .buildAndExecute();
        }
    }

    /**
     * Check if discussions are enabled by product variables.
     *
     * @param context - Context of the application environment.
     * @param userAsset - User asset determines if banned.
     * @return - True if discussions are enabled otherwise false.
     */
    public static boolean isDiscussionEnabled(@NonNull Context context, @Nullable UserAsset userAsset) {
        // check product vars to see if discussions enabled
        boolean isDiscussionEnabled = AssetHelper.loadProductVar(context, context.getString(R.string.discussion_enabled), false);
        // Needs a user who is not banned and the product variable turned on; a null user always
        // yields false.
        return userAsset != null && !userAsset.isBannedFromDiscussions() && isDiscussionEnabled;
    }

    /**
     * Check if discussions are enabled by product variables.
     *
     * @param context - Context of the application environment.
     * @return - True if discussions are enabled otherwise false.
     */
    public static boolean isDiscussionEnabled(@NonNull Context context) {
        // Looks up the active user, so this is false when that user is not stored.
        return DiscussionHelper.isDiscussionEnabled(context, AssetHelper.loadUser(context, UserHelper.getActiveUser(context)));
    }

    /**
     * Check if discussions are follow by product variables.
     *
     * @param context - Context of the application environment.
     * @return - True if discussions are follow otherwise false.
     */
    public static boolean isDiscussionFollowEnabled(@NonNull Context context) {
        // check product vars to see if discussions follow enabled
        return AssetHelper.loadProductVar(context, context.getString(R.string.discussion_follow), false);
    }

    /**
     * Check if discussions are auto follow product variables.
     *
     * @param context - Context of the application environment.
     * @return - True if discussions are auto follow otherwise false.
     */
    public static boolean isDiscussionAutoFollowEnabled(@NonNull Context context) {
        // check product vars to see if discussions auto follow enabled
        return AssetHelper.loadProductVar(context, context.getString(R.string.discussion_auto_follow), false);
    }

    /**
     * Check if hiding discussion dates is enabled by product variables.
     *
     * @param context - Context of the application environment.
     * @return - True if discussion dates are hidden otherwise false.
     */
    public static boolean isHideDiscussionDateEnabled(@NonNull Context context) {
        // check product vars to see if discussion dates are hidden
        return AssetHelper.loadProductVar(context, context.getString(R.string.hide_discussion_date), false);
    }

    /**
     * Determine if this discussion asset or asset reference is top level comment.
     *
     * @param discussionAsset - Discussion asset.
     * @param hasTopLevel - Check if arg topLevel is true.
     * @return - True if asset this discussion asset or asset reference is top level comment otherwise false.
     */
    public static boolean isRootComment(@NonNull DiscussionAsset discussionAsset, boolean hasTopLevel) {
        // An id of 0 stands for the resource itself, which counts as a root; isTopLevel is used
        // only when hasTopLevel is true.
        return discussionAsset.getId() == 0 || (hasTopLevel && discussionAsset.isTopLevel);
    }

}
