/*
 * Sends the account requests of the user screens through NetworkClient and applies their effects
 * on the device. Sign-in and sign-up share a wrapping callback that validates the returned user,
 * then saves it and makes it active through UserHelper before the caller's callback runs; other
 * requests pass the caller's callback straight through, and the ones made for a user attach it
 * with setUserAsset. Sign-out ends by deleting the user row, clearing the active user and
 * relaunching the app. restoreUserForAppReset rebuilds a missing user row from the JSON copy that
 * UserHelper keeps.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The account requests of the user screens. Each runs through NetworkClient; a signed-in or
 * signed-up user is stored and made the active user before the callback is told, and the
 * callbacks run on the main thread.
 * Paths (under /api/v3/): POST users (sign up), POST sessions (sign in), DELETE sessions (sign out),
 * POST passwords (reset mail), PUT passwords (new password), POST passwords/change, DELETE user,
 * DELETE progress; request bodies are wrapped as {"user": {…}}.
 */
public final class UserUtils {

    /**
     * Base that each request appends its path to.
     */
    private static final String API = "https://api.example/api/v3/";

    /** Progress states cleared by a progress reset. */
    private static final Uri[] PROGRESS_URIS = {
            DatabaseContract.FlashcardStates.CONTENT_URI,
            DatabaseContract.CategoryStates.CONTENT_URI,
            DatabaseContract.TopicStates.CONTENT_URI,
            DatabaseContract.AttachmentStates.CONTENT_URI,
            DatabaseContract.AssetAssociationStates.CONTENT_URI,
            DatabaseContract.ChecklistStates.CONTENT_URI,
            DatabaseContract.QuestionsAnsweredCounts.CONTENT_URI
    };

    private UserUtils() { }

    /**
     * Signs in with e-mail and password, or with a Facebook, Google or admin login token.
     */
    public static void startSession(@NonNull Context context, @NonNull UserAsset userAsset, @NonNull NetworkClient.Callback callback) {
        Debug.v();
        // Uses activateUser, so success reaches the caller only after the returned user is saved
        // and active.
        new NetworkClient.Builder(context)
                .setUrl(API + "sessions")
                .setMethod(NetworkClient.Method.POST)
                .setRequestBody(userBody(AssetFactory.createJsonFromAsset(userAsset)))
                .setCallback(activateUser(context, callback))
                .buildAndExecute();
    }

    public static void registerUser(@NonNull Context context, @NonNull UserAsset userAsset, @NonNull NetworkClient.Callback callback) {
        Debug.v();
        // Same flow as startSession on another path: the answer must carry an id and a session
        // token, or the caller gets failed.
        new NetworkClient.Builder(context)
                .setUrl(API + "users")
                .setMethod(NetworkClient.Method.POST)
                .setRequestBody(userBody(AssetFactory.createJsonFromAsset(userAsset)))
                .setCallback(activateUser(context, callback))
                .buildAndExecute();
    }

    public static void sendResetEmail(@NonNull Context context, @NonNull String email, @NonNull NetworkClient.Callback callback) {
        Debug.v();
        // Only the e-mail is sent, and no user asset is set on this request.
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        new NetworkClient.Builder(context)
                .setUrl(API + "passwords")
                .setMethod(NetworkClient.Method.POST)
                .setRequestBody(userBody(user.toString()))
                .setCallback(callback)
                .buildAndExecute();
    }

    public static void updatePassword(@NonNull Context context, @NonNull UserAsset userAsset, @NonNull String password,
                                      @NonNull NetworkClient.Callback callback) {
        Debug.v();
        JsonObject user = new JsonObject();
        user.addProperty("password", password);
        // The confirmation is filled with the same value, so the two fields always match.
        user.addProperty("password_confirmation", password);
        new NetworkClient.Builder(context)
                .setUrl(API + "passwords")
                .setMethod(NetworkClient.Method.PUT)
                .setUserAsset(userAsset)
                .setRequestBody(userBody(user.toString()))
                .setCallback(callback)
                .buildAndExecute();
    }

    /**
     * Asks whether the account may change its password (it signs in with one).
     */
    public static void changePassword(@NonNull Context context, @NonNull UserAsset userAsset, @NonNull NetworkClient.Callback callback) {
        Debug.v();
        // No request body is sent; the user asset set on the request is its only input.
        new NetworkClient.Builder(context)
                .setUrl(API + "passwords/change")
                .setMethod(NetworkClient.Method.POST)
                .setUserAsset(userAsset)
                .setCallback(callback)
                .buildAndExecute();
    }

    public static void deleteAccount(@NonNull Context context, @NonNull UserAsset userAsset, @NonNull NetworkClient.Callback callback) {
        Debug.v();
        // Nothing is removed on the device here; the callback receives the answer as is.
        new NetworkClient.Builder(context)
                .setUrl(API + "user")
                .setMethod(NetworkClient.Method.DELETE)
                .setUserAsset(userAsset)
                .setCallback(callback)
                .buildAndExecute();
    }

    /**
     * Resets the user's progress on the service, then on the device; the outcome is shown on the
     * view.
     */
    public static void clearProgress(@NonNull final Context context, @NonNull final View view, @NonNull final UserAsset userAsset) {
        Debug.v();
        Analytics.trackEvent(context.getString(R.string.event_clicked_on_reset_your_progress));
        new NetworkClient.Builder(context)
                .setUrl(API + "progress")
                .setMethod(NetworkClient.Method.DELETE)
                .setUserAsset(userAsset)
                .setCallback(new NetworkClient.Callback() {
                    @Override
                    public void success(Response response) {
                        // Device states are cleared only on success, so a failed request leaves
                        // local progress intact.
                        ContentResolver contentResolver = context.getContentResolver();
                        String[] userArgs = {String.valueOf(userAsset.getId())};
                        for (Uri uri : PROGRESS_URIS) {
                            // Rows are deleted only for this user's id, so other users' progress
                            // on the device stays.
                            contentResolver.delete(uri, "user_id=?", userArgs);
                        }
                        Analytics.updateLastResetAt(context);
                        Snackbar.make(view, R.string.your_progress_has_been_reset, Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void failed(Response response) {
                        Debug.v("failed: %s", response);
                        Snackbar.make(view, R.string.could_not_reset_progress, Snackbar.LENGTH_LONG).show();
                    }
                })
                .buildAndExecute();
    }

    /**
     * Ends the session on the service and signs the user out on the device, then starts the app
     * anew.
     */
    public static void logout(@NonNull Context context) {
        Debug.v();
        UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        // No callback is set, so nothing here reacts to the request's outcome, and the local reset
        // below runs in any case.
        if (userAsset != null) {
            new NetworkClient.Builder(context)
                    .setUrl(API + "sessions")
                    .setMethod(NetworkClient.Method.DELETE)
                    .setUserAsset(userAsset)
                    .buildAndExecute();
        }
        resetUserAndRestartApp(context, userAsset);
    }

    /**
     * Removes the user from the device and starts the app anew at its launcher screen.
     */
    public static void resetUserAndRestartApp(@NonNull Context context, @Nullable UserAsset userAsset) {
        Debug.v();
        if (userAsset != null) {
            // The row is deleted first, and setActiveUser then drops the JSON copy as well, so
            // restoreUserForAppReset cannot rebuild this user.
            context.getContentResolver().delete(DatabaseContract.User.CONTENT_URI, "id=?", new String[]{String.valueOf(userAsset.getId())});
        }
        UserHelper.setActiveUser(context, null);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK lets a non-activity context start the activity; CLEAR_TASK drops the
            // existing back stack, so no screen of the signed-out user remains.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Starts the current activity again with its intent, so it shows fresh data.
     */
    public static void resetActivity(@NonNull Context context) {
        Debug.v();
        // A non-activity context does nothing.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Intent intent = activity.getIntent();
            activity.finish();
            // Zero animations on both the finish and the start make the restart look like an
            // in-place refresh.
            activity.overridePendingTransition(0, 0);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Stores the active user again when its database row is gone (the data was reset), from the
     * copy kept with the active user id.
     */
    public static void restoreUserForAppReset(@NonNull Context context) {
        int userId = UserHelper.getActiveUser(context);
        // Runs only when an id is stored but its row is missing; id 0 (signed out) skips it.
        if (userId > 0 && AssetHelper.loadUser(context, userId) == null) {
            UserAsset userAsset = AssetFactory.createAssetFromResponse(UserAsset.class,
                    UserHelper.prefs(context).getString(UserHelper.PREF_ACTIVE_USER, null));
            Debug.v("restored: %b", userAsset != null);
            // The id check rejects a copy that failed to parse and one whose id differs from the
            // stored active id.
            if (userAsset != null && userAsset.getId() == userId) {
                AssetHelper.saveUser(context, userAsset);
            }
        }
    }

    @NonNull
    private static String userBody(@NonNull String userJson) {
        JsonObject body = new JsonObject();
        // Parses the text so it nests as an object rather than a quoted string; for example,
        // {"email":"a"} becomes {"user":{"email":"a"}}.
        body.add("user", JsonParser.parseString(userJson));
        return body.toString();
    }

    /**
     * Stores the user the service answered with and makes it active, then tells the callback;
     * an answer without a session token counts as failed.
     */
    @NonNull
    private static NetworkClient.Callback activateUser(@NonNull final Context context, @NonNull final NetworkClient.Callback callback) {
        return new NetworkClient.Callback() {
            @Override
            public void success(Response response) {
                UserAsset userAsset = AssetFactory.createAssetFromResponse(UserAsset.class, response.content);
                // An unparsable body, a non-positive id or an empty token turns the success into a
                // failure with a local message, keeping the service's status and content.
                if (userAsset == null || userAsset.getId() <= 0 || TextUtils.isEmpty(userAsset.getAuthenticationToken())) {
                    callback.failed(new Response(false, response.status, response.content,
                            context.getString(R.string.api_user_account_no_token_returned)));
                    return;
                }
                // The user is saved before being made active, so the active id points at a row
                // that exists.
                AssetHelper.saveUser(context, userAsset);
                UserHelper.setActiveUser(context, userAsset);
                callback.success(response);
            }

            @Override
            public void failed(Response response) {
                // Failures pass through unchanged.
                callback.failed(response);
            }
        };
    }
}
