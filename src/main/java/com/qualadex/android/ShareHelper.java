package com.qualadex.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.FlashcardShareData;
import com.qualadex.android.model.HomeShareData;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.WidgetSocialProofConfig;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Builds share messages and share chooser intents for the home share prompt, flashcards and social
 * proof, and records each completed share for analytics.
 */
public class ShareHelper {

    /**
     * Broadcast action that the chooser callback carries to AppReceiver after the user picks a
     * target app.
     */
    public static final String ACTION_SHARE = "com.qualadex.agnpcertification.action_share";

    /**
     * Prefix only. The active user's id is appended, so each user on the device has a separate
     * "already shared" flag.
     */
    private static final String PREFS_HOME_SHARED_APP = "prefs_home_shared_app_";

    /**
     * Extra key that carries the caller's analytics map through the chooser callback, where
     * onShareCompleted reads it back.
     */
    private static final String KEY_ANALYTICS_PROPERTIES = "key_analytics_properties";

    /**
     * Builds a share uri to be shared via {@link Intent#ACTION_SEND}
     *
     * @param url The url that will be used for the share message.
     * @param sc  The share code that will be passed in via query parameter as "sc".
     */
    private static Uri buildShareUri(@NonNull String url, @NonNull String sc) {
        return Uri.parse(url).buildUpon().appendQueryParameter("sc", sc).build();
    }

    /**
     * Checks and shows the Home Share Message dialog.
     *
     * @param activity The active Activity.
     */
    public static void checkHomeShareMessage(@NonNull final Activity activity) {
        // Get the the active user.
        final UserAsset userAsset = AssetHelper.loadUser(activity, UserHelper.getActiveUser(activity));
        // Both the shared flag and the last-shown time are stored per user, so nothing can be
        // decided without an active user.
        if (userAsset == null) {
            // No user.
            return;
        }

        // Check if we've shared already.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final boolean sharedApp = prefs.getBoolean(PREFS_HOME_SHARED_APP + userAsset.getId(), false);
        // Once the user has tapped the share button, the prompt is never shown to that user again.
        if (sharedApp) {
            // Already shared app, don't show the message.
            return;
        }

        // Check if it's time to show the home share message dialog (if we have the ProductVar available).
        final HomeShareData homeShareData = getHomeShareData(activity);
        if (homeShareData == null) {
            // No ProductVar data found.
            return;
        }
        // Zero means the prompt was never shown. The first showing is timed from the free
        // purchase, and later showings from the last showing.
        if (userAsset.getLastShownShareMessage() == 0) {
            // Get the free purchase order to see if the user has been in the app more than the initial message delay (but only for first time).
            final PurchaseOrderAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrderFree(activity.getContentResolver());
            // Without a purchase time the first delay cannot be measured, so the prompt waits.
            if (purchaseOrderAsset == null || purchaseOrderAsset.getPurchaseReceipt() == null) {
                // Free order not found.
                return;
            }
            // A day is 86,400,000 ms, so message_delay 3 requires more than 259,200,000 ms since
            // purchase. Exactly equal still waits.
            final long now = System.currentTimeMillis();
            // Delay is given in days.
            if ((now - purchaseOrderAsset.getPurchaseReceipt().getPurchasedAt()) <= (homeShareData.message_delay * 86400000L)) {
                // Should be patient till message delay has expired.
                return;
            }
            // Show the share message dialog.
            showHomeShareMessage(activity, homeShareData, userAsset);
        }
        else {
            // Check the time elapsed since last shown to see if we should show it again.
            final long now = System.currentTimeMillis();
            // The last-shown time is stored in seconds (see showHomeShareMessage) and converted
            // here to milliseconds to compare with currentTimeMillis.
            final long lastShownShare = TimeUnit.SECONDS.toMillis(userAsset.getLastShownShareMessage());
            // Interval is given in days.
            if ((now - lastShownShare) <= (homeShareData.message_interval * 86400000L)) {
                // Should be patient till message interval time elapsed block has been satisfied.
                return;
            }
            // Show the share message dialog.
            showHomeShareMessage(activity, homeShareData, userAsset);
        }
    }

    /**
     * Gets the {@link FlashcardShareData} (used for sharing flashcards) from the ProductVar, or null if not found.
     *
     * @param context Any context.
     */
    @Nullable
    public static FlashcardShareData getFlashcardShareData(@NonNull Context context) {
        final String json = AssetHelper.loadProductVar(context, context.getString(R.string.flashcard_share_message), null);
        // A missing or empty ProductVar and unparseable-to-null JSON both end in null, so callers
        // treat all of them as "no flashcard sharing".
        if (!TextUtils.isEmpty(json)) {
            final FlashcardShareData flashcardShareData = new Gson().fromJson(json, FlashcardShareData.class);
            // The FlashcardShareData contains fields that convert from Json, make sure the equivalents all don't end up null.
            if (flashcardShareData != null && !(TextUtils.isEmpty(flashcardShareData.message_text)
                    && TextUtils.isEmpty(flashcardShareData.url)
                    && TextUtils.isEmpty(flashcardShareData.sc))) {
                return flashcardShareData;
            }
        }
        return null;
    }

    /**
     * Gets the {@link HomeShareData} (used for sharing the home screen) from the ProductVar, or null if not found.
     *
     * @param context Any context.
     */
    @Nullable
    private static HomeShareData getHomeShareData(@NonNull Context context) {
        final String json = AssetHelper.loadProductVar(context, context.getString(R.string.home_share_message), null);
        if (!TextUtils.isEmpty(json)) {
            // Same rule as the flashcard data: the data is returned if any one text field is
            // non-empty.
            final HomeShareData homeShareData = new Gson().fromJson(json, HomeShareData.class);
            // The HomeShareData contains fields that convert from Json, make sure the equivalents all don't end up null.
            if (homeShareData != null && !(TextUtils.isEmpty(homeShareData.title)
                    && TextUtils.isEmpty(homeShareData.text)
                    && TextUtils.isEmpty(homeShareData.button_text)
                    && TextUtils.isEmpty(homeShareData.message_text)
                    && TextUtils.isEmpty(homeShareData.url)
                    && TextUtils.isEmpty(homeShareData.sc))) {
                return homeShareData;
            }
        }
        return null;
    }

    /**
     * Handle a share completed event.
     */
    public static void onShareCompleted(@NonNull Context context, @NonNull Intent intent) {
        // Stays null when the chooser reports no chosen component, and null is then tracked as the
        // share method.
        String shareMethod = null;
        HashMap<String, String> analyticsProperties = null;

        // Read extras for the analytics properties that should be appended to the tracked event.
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // Unchecked cast. The map comes from startShareChooserIntent, which puts a
            // HashMap<String, String> under this key.
            analyticsProperties = (HashMap<String, String>) extras.getSerializable(KEY_ANALYTICS_PROPERTIES);
            final ComponentName componentName = (ComponentName) extras.get(Intent.EXTRA_CHOSEN_COMPONENT);
            // The app that completed the share.
            if (componentName != null) {
                // Only the package name of the chosen app is recorded, not the activity.
                shareMethod = componentName.getPackageName();
            }
        }

        // Track share event for analytics.
        if (analyticsProperties == null) {
            // Shares without caller properties are still tracked, with only the share method
            // added.
            analyticsProperties = new HashMap<>();
        }
        analyticsProperties.put(context.getString(R.string.property_share_method), shareMethod);
        Analytics.trackEvent(context.getString(R.string.event_shared_asset), analyticsProperties);
    }

    /**
     * Shares the flashcard.
     *
     * @param sourceActivity  The source activity.
     * @param flashcardShareData The flashcard share data required to launch share intents with.
     * @param flashcardId The id of the flashcard being shared.
     * @param extraAnalyticsProperties Extra analytics properties to be passed along with share tracked analytics event.
     */
    public static void shareFlashcard(@NonNull Activity sourceActivity,
                                      @NonNull FlashcardShareData flashcardShareData,
                                      int flashcardId,
                                      @NonNull HashMap<String, String> extraAnalyticsProperties) {
        // Message format is "<message_text>: <url>?sc=<sc>&fid=<id>".
        ShareHelper.startShareChooserIntent(
                sourceActivity,
                flashcardShareData.message_text + ": "
                        + buildFlashcardShareUri(flashcardShareData.url, flashcardShareData.sc, flashcardId).toString(),
                sourceActivity.getString(R.string.share_flashcard),
                extraAnalyticsProperties);
    }

    /**
     * Builds a share uri to be shared via {@link Intent#ACTION_SEND}
     *
     * @param url The url that will be used for the share message.
     * @param sc  The share code that will be passed in via query parameter as "sc".
     * @param flashcardId The flashcard id that will be passed in via query parameter as "fid".
     */
    private static Uri buildFlashcardShareUri(@NonNull String url, @NonNull String sc, int flashcardId) {
        return buildShareUri(url, sc).buildUpon().appendQueryParameter("fid", String.valueOf(flashcardId)).build();
    }

    /**
     * Displays the home share message.
     *
     * @param sourceActivity       The source activity.
     * @param shareData The {@link HomeShareData} required to display the message dialog.
     * @param userAsset The active user, updated with the time the message was shown.
     */
    private static void showHomeShareMessage(@NonNull final Activity sourceActivity,
                                             @NonNull final HomeShareData shareData,
                                             @NonNull final UserAsset userAsset) {
        Debug.v();
        // With no attachment, no icon URL is set and the dialog shows without an icon.
        final AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(sourceActivity, shareData.attachment_id);
        final CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(sourceActivity);
        builder.setIconUrl(attachmentAsset != null
                ? Utils.getImagePreviewUrl(sourceActivity, attachmentAsset, 1) : null);
        final CustomDialogFragment dialogFragment = builder
                .setIconHeight(R.dimen.dialog_icon_size_large)
                .setTitle(shareData.title)
                .setTitleSize(R.dimen.dialog_title_size_large)
                .setSubTitle(shareData.text)
                .setPositiveButton(shareData.button_text, (dialog, which) -> {
                    // Unlike the flashcard message, there is no space after the colon here.
                    final String messageText = shareData.message_text
                            + ":"
                            + buildShareUri(shareData.url, shareData.sc).toString();
                    final HashMap<String, String> analyticsProperties = new HashMap<>();
                    analyticsProperties.put(sourceActivity.getString(R.string.property_source),
                            sourceActivity.getString(R.string.value_refer_message));
                    startShareChooserIntent(sourceActivity,
                            messageText,
                            sourceActivity.getString(R.string.share_this_app),
                            analyticsProperties);
                    // The flag is set when the button is tapped and the chooser is started,
                    // whether or not a share is completed later.
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sourceActivity);
                    prefs.edit().putBoolean(PREFS_HOME_SHARED_APP + userAsset.getId(), true).apply();
                })
                .setNeutralButton(R.string.not_right_now, (dialog, which) -> {
                    dialog.dismiss();
                })
                .create();

        //Show share modal
        dialogFragment.show();

        // Update the last shown share message so we know when to show it again.
        userAsset.setLastShownShareMessage(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        AssetHelper.saveUser(sourceActivity, userAsset);

        //Track for analytics.
        final HashMap<String, String> analyticsProperties = new HashMap<>();
        analyticsProperties.put(sourceActivity.getString(R.string.property_modal_title), shareData.title);
        analyticsProperties.put(sourceActivity.getString(R.string.property_modal_text), shareData.text);
        analyticsProperties.put(sourceActivity.getString(R.string.property_modal_type), sourceActivity.getString(R.string.value_share));
        Analytics.trackEvent(sourceActivity.getString(R.string.event_viewed_modal), analyticsProperties);
    }

    /**
     * Shows the social proof share dialog that will allow user to share the app to others.
     *
     * @param sourceActivity            The source activity.
     * @param widgetSocialProofConfig The social proof config config that the shareable text/url/description is being sourced from.
     */
    public static void showSocialProofShareMessage(@NonNull final Activity sourceActivity,
                                                   final @NonNull WidgetSocialProofConfig widgetSocialProofConfig) {
        // Unlike the home prompt, this dialog stores no shown time or shared flag, so it can be
        // shown every time it is requested.
        new CustomDialogFragment.Builder(sourceActivity)
                .setTitle(widgetSocialProofConfig.social_proof_share_title)
                .setTitleSize(R.dimen.dialog_title_size_large)
                .setPositiveButton(widgetSocialProofConfig.social_proof_share_text, (dialog, which) -> {
                    final HashMap<String, String> analyticsProperties = new HashMap<>();
                    analyticsProperties.put(sourceActivity.getString(R.string.property_source),
                            sourceActivity.getString(R.string.value_social_proof));
                    // Message format is "<description> : <url>?sc=<sc>", with spaces around the
                    // colon.
                    String shareMessage = widgetSocialProofConfig.social_proof_share_description
                            + " : "
                            + buildShareUri(widgetSocialProofConfig.social_proof_share_url,
                                    widgetSocialProofConfig.social_proof_share_sc).toString();
                    startShareChooserIntent(sourceActivity,
                            shareMessage,
                            sourceActivity.getString(R.string.share_this_app),
                            analyticsProperties);
                })
                .setNeutralButton(R.string.not_right_now, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * Starts a share chooser intent and associates a receiver to receive a callback to this application after a completed share.
     *
     * @param sourceActivity           The source activity.
     * @param shareMessage             The share body.
     * @param title                    Title of the chooser dialog.
     * @param analyticsProperties      Analytics properties to add to the tracked share event.
     */
    private static void startShareChooserIntent(@NonNull final Activity sourceActivity,
                                                @NonNull String shareMessage,
                                                @NonNull String title,
                                                @NonNull final HashMap<String, String> analyticsProperties) {
        // Plain text only, so the receiving app gets the message and link as one string.
        final Intent sendIntent = new ShareCompat.IntentBuilder(sourceActivity)
                .setType("text/plain")
                .setText(shareMessage)
                .getIntent();

        // Share intent chooser callback to receive the app that was selected for the share action,
        // so that we can track this for analytics.
        final Intent shareCompletedReceiver = new Intent(sourceActivity, AppReceiver.class);
        shareCompletedReceiver.setAction(ACTION_SHARE);
        shareCompletedReceiver.putExtra(KEY_ANALYTICS_PROPERTIES, analyticsProperties);
        // The IntentSender is fired with the chosen component after the user picks a target.
        // FLAG_UPDATE_CURRENT with request code 0 makes each share replace the extras of the
        // previous pending broadcast. FLAG_MUTABLE lets the chooser add the chosen component extra;
        // declaring mutability is required on Android 12 and above.
        final Intent shareIntent = Intent.createChooser(sendIntent, title,
                PendingIntent.getBroadcast(sourceActivity, 0, shareCompletedReceiver,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());

        // If no app can handle text/plain, nothing is started, since startActivity would throw
        // ActivityNotFoundException otherwise.
        if (sendIntent.resolveActivity(sourceActivity.getPackageManager()) != null) {
            // Can handle intent.
            sourceActivity.startActivity(shareIntent);
        }
    }

}
