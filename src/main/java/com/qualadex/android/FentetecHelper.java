/*
 * Loads in-app messages from the Fentetec MessageStream, keeps only video, image, text and link
 * messages, and reports them to a Callback on the UI thread together with an unread flag and the
 * age in days of the newest kept message. Opening a message routes it by type to the media player,
 * to the full-screen message fragment or to a deep-link destination, then registers an impression,
 * marks it read and sends a local broadcast so listeners can refresh their unread state. Deleting
 * a message also sends that broadcast on success. Callback delivery and every navigation cast the
 * Context to Activity, so callers must pass an Activity.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.annotation.StringRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.fentetec.mobile.sdk.MessageStream;
import com.fentetec.mobile.sdk.enums.ImpressionType;
import com.fentetec.mobile.sdk.model.Message;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FentetecHelper {

    /**
     * Broadcast action sent when the status of the messages changes.
     */
    public static final String BROADCAST_MESSAGES_STATUS_UPDATED = "com.qualadex.agnpcertification.MESSAGES_STATUS_UPDATED";

    /**
     * Fragment arguments bundle keys.
     */
    public static final String ARGS_FENTETEC_NOTIFICATION = "args_fentetec_notification";
    public static final String ARGS_FORCE_SYNC = "args_force_sync";

    /**
     * Lint-time restriction so string parameters annotated with MessageAttributes accept only the
     * listed keys; SOURCE retention keeps the annotation out of the compiled class.
     */
    @StringDef({
            MessageAttributes.IMPORTANT
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageAttributes {
        // Key read from a message's attributes map in checkImportantMessages, where only a value
        // that Boolean.parseBoolean accepts as "true" (any letter case) marks the message
        // important.
        String IMPORTANT = "important";
    }

    public interface Callback {
        /**
         * messages holds only the supported types; numDaysSinceLastReceivedMessage stays
         * Long.MAX_VALUE when that list is empty.
         */
        void onCompleted(@NonNull final ArrayList<Message> messages, final boolean unreadMessages, final long numDaysSinceLastReceivedMessage);
    }

    /**
     * Takes a raw ArrayList from the SDK handlers and forwards it unchanged to
     * completedMessagesLoading.
     */
    static void deliverLoadedMessages(final Context context, final ArrayList messages, final boolean unreadMessages, final long numDaysSinceLastReceivedMessage, final Callback callback) {
        completedMessagesLoading(context, messages, unreadMessages, numDaysSinceLastReceivedMessage, callback);
    }

    private static void completedMessagesLoading(@NonNull final Context context, @NonNull final ArrayList<Message> messages, final boolean unreadMessages, final long numDaysSinceLastReceivedMessage, @Nullable final Callback callback) {
        Debug.v();
        if (callback != null) {
            // The Activity cast happens only when a callback is given, so a non-Activity context
            // fails with ClassCastException only in that case.
            final Activity activity = (Activity) context;
            // runOnUiThread runs the callback at once when already on the UI thread and otherwise
            // posts it, so callers may update views directly.
            activity.runOnUiThread(() -> callback.onCompleted(messages, unreadMessages, numDaysSinceLastReceivedMessage));
        }
    }

    public static void deleteMessage(@NonNull final Context context, @NonNull final Message message) {
        Debug.v();
        final MessageStream messageStream = new MessageStream();
        // Deletion is asynchronous: the broadcast and the removal event fire only in onSuccess, so
        // a failed delete sends neither.
        messageStream.deleteMessage(message, new MessageStream.MessageDeletedHandler() {
            @Override
            public void onSuccess() {

                // Broadcast message showing status changed.
                sendBroadcastForMessageStatusChanged(context);

                // Track analytics.
                final HashMap<String, String> attributes = new HashMap<>();
                attributes.put(context.getString(R.string.property_message_id), message.getMessageID());
                attributes.put(context.getString(R.string.property_message_title), message.getTitle());
                Analytics.getInstance().trackEvent(R.string.event_removed_fentetec_message, attributes);
            }
            @Override
            public void onFailure(@Nullable final Error error) {
            }
        });
    }

    public static void loadSupportedMessages(@NonNull final Context context, final boolean trackAnalytics, @Nullable final Callback callback) {
        Debug.v();
        // When Fentetec is not initialized, no SDK call is made and the callback receives an empty
        // list, false and Long.MAX_VALUE straight away.
        if (Analytics.getInstance().isFentetecInitialized()) {
            final MessageStream messageStream = new MessageStream();
            messageStream.getMessages(new MessageStream.MessagesHandler() {
                @Override
                public void onSuccess(@Nullable final ArrayList<Message> messages) {
                    // A null list from the SDK invokes nothing, so the callback is not called on
                    // that path.
                    if (messages != null) {
                        final int messagesCount = messages.size();
                        Debug.v("messages: %s", messagesCount);
                        final ArrayList<Message> supportedMessages = new ArrayList<>();
                        boolean unreadMessages = false;
                        final long currentTimeInMillis = System.currentTimeMillis();
                        // Starts at Long.MAX_VALUE so the loop keeps the minimum; messages aged 10
                        // and 3 days leave 3.
                        long numDaysSinceLastReceivedMessage = Long.MAX_VALUE;
                        for (final Message message : messages) {
                            final String type = message.getType();
                            Debug.v("type: %s", type);
                            // Any other type is ignored entirely: it is not returned, not counted
                            // as unread, not used for the age and not tracked.
                            if ("video_message".equals(type) || "image_message".equals(type) || "text_message".equals(type) || "link_message".equals(type)) {
                                supportedMessages.add(message);
                                if (!message.isRead()) {
                                    unreadMessages = true;
                                }
                                final long elapsedTimeInMillis = currentTimeInMillis - message.getCreatedAt().getTime();
                                // toDays truncates, so a message created 47 hours ago counts as 1
                                // day.
                                final long elapsedTimeInDays = TimeUnit.MILLISECONDS.toDays(elapsedTimeInMillis);
                                if (elapsedTimeInDays < numDaysSinceLastReceivedMessage) {
                                    numDaysSinceLastReceivedMessage = elapsedTimeInDays;
                                }

                                // Track analytics.
                                if (trackAnalytics) {
                                    final HashMap<String, String> attributes = new HashMap<>();
                                    attributes.put(context.getString(R.string.property_message_id), message.getMessageID());
                                    attributes.put(context.getString(R.string.property_message_title), message.getTitle());
                                    Analytics.getInstance().trackEvent(R.string.event_received_message, attributes);
                                }
                            }
                        }
                        deliverLoadedMessages(context, supportedMessages, unreadMessages, numDaysSinceLastReceivedMessage, callback);
                    }
                }
                @Override
                public void onFailure(@Nullable final Error error) {
                    // Only a non-null error delivers the empty fallback result; a null error
                    // leaves the callback uncalled.
                    if (error != null) {
                        Debug.v("Failed to download Fentetec messages: %s", error.getMessage());
                        final ArrayList<Message> messages = new ArrayList<>();
                        final boolean unreadMessages = false;
                        final long numDaysSinceLastReceivedMessage = Long.MAX_VALUE;
                        deliverLoadedMessages(context, messages, unreadMessages, numDaysSinceLastReceivedMessage, callback);
                    }
                }
            });
        } else {
            final ArrayList<Message> messages = new ArrayList<>();
            final boolean unreadMessages = false;
            final long numDaysSinceLastReceivedMessage = Long.MAX_VALUE;
            // Calls completedMessagesLoading directly; deliverLoadedMessages would forward to the
            // same method.
            completedMessagesLoading(context, messages, unreadMessages, numDaysSinceLastReceivedMessage, callback);
        }
    }

    private static void openFullScreenMessage(@NonNull final Context context, @NonNull final Message message) {
        Debug.v();
        final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        // The fragment opened for this destination reads the message id from the "key_message_id"
        // extra.
        navigationItemAsset.setNavigationDestination("internal_fentetec_message");
        final Bundle extraBundle = navigationItemAsset.getExtraBundle();
        extraBundle.putString("key_message_id", message.getMessageID());
        FragmentFactory.setFragment((Activity) context, navigationItemAsset);
    }

    public static void openMessage(@NonNull final Context context, @NonNull final Message message, @StringRes final int analyticsEventId) {
        Debug.v("message: %s", message);
        final String type = message.getType();
        // Switching on a String throws NullPointerException when getType returns null; an
        // unmatched type opens nothing but still runs the impression, read and broadcast steps
        // below.
        switch (type) {
            case "video_message": {
                final AttachmentAsset attachmentAsset = new AttachmentAsset();
                attachmentAsset.setUrl(message.getMediaURL());
                final HashMap<String, String> sourceProperties = attachmentAsset.getSourceProperties();
                sourceProperties.put(context.getString(R.string.property_av_resource_id), message.getMessageID());
                sourceProperties.put(context.getString(R.string.property_av_resource_type), context.getString(R.string.value_message));
                MediaHelper.startMediaAttachments(context, attachmentAsset, null);
                break;
            }
            case "image_message":
            case "text_message": {
                openFullScreenMessage(context, message);
                break;
            }
            case "link_message": {
                boolean linkOpened = false;
                // Link messages try the content URL as an in-app destination first and fall back
                // to the full-screen view when the URL yields no navigation item or an unsupported
                // destination.
                final NavigationItemAsset navigationItemAsset = Utils.getNavigationItemAssetFromUri(context, Uri.parse(message.getContentURL()));
                if (navigationItemAsset != null) {
                    final String navigationDestination = navigationItemAsset.getNavigationDestination();
                    if (NavigationDestination.isSupported(context, navigationDestination)) {
                        FragmentFactory.setFragment((Activity) context, navigationItemAsset);
                        linkOpened = true;
                    }
                }
                if (!linkOpened) {
                    openFullScreenMessage(context, message);
                }
                break;
            }
        }

        // Register impression, mark read and broadcast status changed.
        final MessageStream messageStream = new MessageStream();
        // These steps run after navigation for every type; setMessageRead gets a null handler, so
        // its outcome is not observed before the broadcast goes out.
        messageStream.registerMessageImpression(ImpressionType.IMPRESSION_TYPE_IN_APP_VIEW, message);
        messageStream.setMessageRead(message, null);
        sendBroadcastForMessageStatusChanged(context);

        // Track analytics.
        if (analyticsEventId != 0) {
            final HashMap<String, String> attributes = new HashMap<>();
            attributes.put(context.getString(R.string.property_message_id), message.getMessageID());
            attributes.put(context.getString(R.string.property_message_title), message.getTitle());
            Analytics.getInstance().trackEvent(analyticsEventId, attributes);
        }
    }

    public static void openMessages(@NonNull final Context context) {
        Debug.v();
        // Opens the messages screen on its first tab.
        openMessages(context, 0);
    }

    public static void sendBroadcastForMessageStatusChanged(@NonNull final Context context) {
        Debug.v();
        final Intent intentForBroadcast = new Intent(BROADCAST_MESSAGES_STATUS_UPDATED);
        // LocalBroadcastManager delivers only inside this app process, to receivers registered for
        // BROADCAST_MESSAGES_STATUS_UPDATED.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentForBroadcast);
    }

    public static void openMessages(@NonNull final Context context, final int tabIndex) {
        Debug.v();
        final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("messages");
        final Bundle extraBundle = navigationItemAsset.getExtraBundle();
        // The tab index is passed as the "key_starting_index" extra for the messages screen to
        // select.
        extraBundle.putInt("key_starting_index", tabIndex);
        FragmentFactory.setFragment((Activity) context, navigationItemAsset);
    }

    public static void checkImportantMessages(@NonNull final Context context, @NonNull ArrayList<Message> messages) {
        Debug.v();
        for (final Message message : messages) {
            final Map<String, ?> attributes = message.getAttributes();
            // A missing key yields null, which parseBoolean treats as false; a non-String value
            // would throw ClassCastException at this cast.
            final String important = (String) attributes.get(MessageAttributes.IMPORTANT);
            Debug.v("Important: %s; Read: %s", important, message.isRead());
            // Read messages are skipped, so an important message opens automatically only while it
            // is still unread.
            if (Boolean.parseBoolean(important) && !message.isRead()) {
                // Each qualifying message is opened in list order with the viewed event, so
                // several important unread messages trigger several navigations in one pass.
                openMessage(context, message, R.string.event_viewed_fentetec_message);
            }
        }
    }
}
