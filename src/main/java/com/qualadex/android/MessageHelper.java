package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.urbanairship.UAirship;
import com.urbanairship.messagecenter.Message;
import com.urbanairship.messagecenter.MessageCenter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Helper class for push message actions.
 */
public class MessageHelper {
    // region Interface

    public interface Callback {
        /**
         * Runs on the UI thread. minDaysOld is Long.MAX_VALUE when no live message exists.
         */
        void onCompleted(@NonNull ArrayList<Message> messages, boolean hasUnreadMessages, long minDaysOld);

    }

    // endregion

    // region Annotations

    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageAttributes {
        String IMAGE_URL = "image_url";

        /**
         * Boolean whether the message is important and should be opened right away.
         */
        String IMPORTANT = "important";
    }

    // endregion

    // region Public Members

    /**
     * Unique default key given to all apps when building them.
     * This key is used when push notifications are sent to all apps.
     */
    public static final String AIRSHIP_DEFAULT_KEY = "0000000000000000000000";

    /**
     * Pattern to identify the proper format of a unique alias key.
     */
    public static final Pattern AIRSHIP_KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9\\-_]{22}$");

    /**
     * Action to force a sync of messages from the server.
     */
    public static final String ARGS_FORCE_SYNC = "args_force_sync";

    /**
     * Argument key for a message notification.
     */
    public static final String ARGS_MESSAGE_NOTIFICATION = "args_message_notification";

    /**
     * Local broadcast for whenever messages are opened,
     * viewed, or deleted to update the UI views.
     */
    public static final String BROADCAST_MESSAGES_STATUS_UPDATED = "com.qualadex.agnpcertification.MESSAGES_STATUS_UPDATED";

    /**
     * Max number of days to fetch new messages
     */
    public static final long MAX_DAYS_NEW_MESSAGES = 7;

    // endregion

    // region Public Methods

    /**
     * Opens every important message that is unread, not expired and not deleted.
     */
    public static void checkImportantMessages(@NonNull Context context,
                                              @NonNull ArrayList<Message> messages) {
        Debug.v();

        // check important messages
        for (Message message : messages) {
            final String important = message.getExtrasMap().get(MessageAttributes.IMPORTANT);
            Debug.v("Important: %s; Read: %s", important, message.isRead());
            if (Boolean.parseBoolean(important) && !message.isRead() && !message.isExpired() && !message.isDeleted()) {
                openMessage(context, message, R.string.event_viewed_message);
            }
        }
    }

    /**
     * Completes loading messages from the Inbox.
     *
     * @param context           Calling Context.
     * @param updateMessages    Collection of updated Inbox Messages.
     * @param hasUnreadMessages If any of the messages from the Server are unread.
     * @param minDaysOld        Minimum days old of messages.
     * @param callback          Callback when finished updating messages.
     */
    private static void completedMessagesLoading(@NonNull Context context,
                                                 @NonNull ArrayList<Message> updateMessages,
                                                 boolean hasUnreadMessages,
                                                 long minDaysOld,
                                                 @Nullable Callback callback) {
        Debug.v();

        // notify the callback on the UI thread
        if (callback != null) {
            ((Activity) context).runOnUiThread(() -> callback.onCompleted(updateMessages, hasUnreadMessages, minDaysOld));
        }
    }

    /**
     * Deletes the {@link Message} and tracks the deleted push.
     *
     * @param context Calling Context.
     * @param message {@link Message} to delete.
     */
    public static void deleteMessage(@NonNull Context context, @NonNull Message message) {
        Debug.v();

        // Deletes first and broadcasts after, so listeners that re-read the inbox no longer see
        // the message.
        message.delete();

        // notify update
        sendBroadcastForMessageStatusChanged(context);

        final HashMap<String, String> analyticsProperties = new HashMap<>();
        analyticsProperties.put(context.getString(R.string.property_message_id), message.getMessageId());
        analyticsProperties.put(context.getString(R.string.property_message_title), message.getTitle());
        Analytics.trackEvent(context.getString(R.string.event_removed_message), analyticsProperties);
    }

    /**
     * Determines of a Airship key is in the proper format to be used as an alias field.
     * String length of 22 and only consisting of 0-9, A-Z, a-z, and dashes (-) & underscores(_)
     *
     * @param key Key string to check for validation.
     */
    public static boolean isValidKey(@Nullable String key) {
        return key != null && AIRSHIP_KEY_PATTERN.matcher(key).matches();
    }

    /**
     * Loads current messages from Airship Inbox.
     *
     * @param context         Calling Context.
     * @param updateAnalytics Whether to track a received event for each unread message.
     * @param callback        Callback when finished updating messages.
     */
    public static void loadMessages(@NonNull Context context, boolean updateAnalytics, @Nullable Callback callback) {
        Debug.v();

        // Does nothing, and never calls the callback, if Airship has not taken off. Callers must
        // not wait on the callback in that case.
        if (UAirship.isFlying()) {
            MessageCenter.shared().getInbox().fetchMessages(success -> {
                Debug.v("Airship fetch messages success: %b", success);

                // process messages for Airship Utils
                final ArrayList<Message> updateMessages = new ArrayList<>();
                boolean hasUnreadMessages = false;

                // Captured once so every message's age is measured against the same moment.
                final long now = System.currentTimeMillis();

                long minDaysOld = Long.MAX_VALUE;
                final List<Message> messages = MessageCenter.shared().getInbox().getMessages();
                Debug.v("messages: %d", messages.size());
                for (Message message : messages) {

                    if (!message.isDeleted() && !message.isExpired()) {

                        // Rounds down to whole days: a message sent 47 hours ago counts as 1 day
                        // old. A send date in the future gives a negative age.
                        long daysOld = TimeUnit.MILLISECONDS.toDays(now - message.getSentDateMS());
                        if (daysOld < minDaysOld) {
                            minDaysOld = daysOld;
                        }

                        updateMessages.add(message);
                        if (!message.isRead()) {
                            // The received event fires on every load while the message stays
                            // unread, so repeated loads track it more than once.
                            if (updateAnalytics) {
                                // track received (opened) message
                                final HashMap<String, String> analyticsProperties = new HashMap<>();
                                analyticsProperties.put(context.getString(R.string.property_message_id), message.getMessageId());
                                analyticsProperties.put(context.getString(R.string.property_message_title), message.getTitle());
                                Analytics.trackEvent(context.getString(R.string.event_received_message), analyticsProperties);
                            }
                            hasUnreadMessages = true;
                        }

                    }
                }

                // complete after finished loading and processing
                completedMessagesLoading(context, updateMessages, hasUnreadMessages, minDaysOld, callback);
            });
        }
    }

    /**
     * Normalizes the {@link String} and prepares it for Airship named aliasting format.
     * Capitals are replaced with lowercases.
     * All spaces, dashes and periods are replaced with underscores.
     *
     * @param key non-null {@link String} key to normalize.
     */
    @NonNull
    public static String normalizeAirshipKey(@NonNull String key) {
        // Uses the default locale, so results can differ by device language, for example the
        // Turkish dotted and dotless i. Only space, dash and dot are replaced; other characters
        // stay as they are and may still fail isValidKey. Example: "My App.Name-1" becomes
        // "my_app_name_1".
        return key.toLowerCase(Locale.getDefault()).replaceAll(" ", "_").replaceAll("-", "_").replaceAll("\\.", "_");
    }

    /**
     * Opens the Message Detail screen and tracks analytics event.
     *
     * @param context          Calling Context.
     * @param message          {@link Message} to open.
     * @param eventResourceRes Passing 0 will not track open event.
     */
    public static void openMessage(@NonNull Context context,
                                   @NonNull Message message,
                                   @StringRes int eventResourceRes) {
        Debug.v("message: %s", message);

        final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        {
            navigationItemAsset.setNavigationDestination("internal_message");

            final Bundle args = navigationItemAsset.getExtraBundle();
            args.putString("key_message_id", message.getMessageId());
        }
        // The context must be an Activity. The broadcast below is sent right after navigation is
        // requested, not after the message is marked read.
        FragmentFactory.setFragment((Activity) context, navigationItemAsset);

        // notify update
        sendBroadcastForMessageStatusChanged(context);

        // track event
        if (eventResourceRes != 0) {
            trackOpenMessageEvent(context, message, eventResourceRes);
        }
    }

    /**
     * Opens up the {@link Message} list activity.
     *
     * @param context Calling Context.
     */
    public static void openMessages(@NonNull Context context) {
        Debug.v();

        openMessages(context, 0);
    }

    /**
     * Sends out a {@link LocalBroadcastManager} intent for {@link Message} status changing.
     *
     * @param context Calling Context.
     */
    public static void sendBroadcastForMessageStatusChanged(@NonNull Context context) {
        Debug.v();

        final Intent broadcastIntent = new Intent(BROADCAST_MESSAGES_STATUS_UPDATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    /**
     * Tracks an open {@link Message} event.
     *
     * @param context         Calling Context.
     * @param message         {@link Message} to open.
     * @param analyticsEvent  Analytics event to track.
     */
    public static void trackOpenMessageEvent(@NonNull Context context,
                                             @NonNull Message message,
                                             int analyticsEvent) {
        Debug.v();

        final HashMap<String, String> analyticsProperties = new HashMap<>();
        analyticsProperties.put(context.getString(R.string.property_message_id), message.getMessageId());
        analyticsProperties.put(context.getString(R.string.property_message_title), message.getTitle());

        Analytics.trackEvent(context.getString(analyticsEvent), analyticsProperties);
    }

    /**
     * Opens up the {@link Message} list activity starting at the given index.
     *
     * @param context     Calling Context.
     * @param clickedItem Index of the message to start at.
     */
    public static void openMessages(@NonNull Context context, int clickedItem) {
        Debug.v();

        final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("messages");

        final Bundle args = navigationItemAsset.getExtraBundle();
        // Read by the messages screen as the position to start at; 0 starts at the first item.
        args.putInt("key_starting_index", clickedItem);

        FragmentFactory.setFragment((Activity) context, navigationItemAsset);
    }

    // endregion
}
