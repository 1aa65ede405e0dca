// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): the
// push settings and listeners. No server sends pushes: deliverPush takes one in as the SDK does with
// a push that arrives (the start command's `push`), and NotificationProxyReceiver hands it the open.
package com.urbanairship.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushManager {

    static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

    /** The SDK's notification channel when the config names none. */
    static final String DEFAULT_CHANNEL = "com.urbanairship.default";

    private final Map<Integer, NotificationInfo> mPosted = new HashMap<>();

    private int mNextNotificationId = 1000;

    private final List<PushTokenListener> mPushTokenListeners = new CopyOnWriteArrayList<>();

    private final List<PushListener> mPushListeners = new CopyOnWriteArrayList<>();

    @Nullable
    private NotificationListener mNotificationListener;

    private boolean mUserNotificationsEnabled;

    /**
     * The flag is only stored: deliverPush posts a notification either way, while Airship shows
     * none when user notifications are disabled and tells push listeners nothing was posted.
     */
    public void setUserNotificationsEnabled(boolean enabled) {
        mUserNotificationsEnabled = enabled;
    }

    /**
     * These listeners are never called here, since the stub never gets a token; Airship calls
     * onPushTokenUpdated when the device's push token is registered or changes.
     */
    public void addPushTokenListener(@NonNull PushTokenListener listener) {
        mPushTokenListeners.add(listener);
    }

    public void addPushListener(@NonNull PushListener listener) {
        mPushListeners.add(listener);
    }

    public void setNotificationListener(@Nullable NotificationListener listener) {
        mNotificationListener = listener;
    }

    /**
     * A push arrives: its notification is posted (a tap reaches NotificationProxyReceiver), then the
     * push listeners and the notification listener are told. A push without a title shows the
     * app's name.
     */
    public void deliverPush(@NonNull Context context, @NonNull String alert, @Nullable String deepLink) {
        PushMessage message = new PushMessage(null, alert, deepLink);
        NotificationInfo info = new NotificationInfo(message, mNextNotificationId++);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(DEFAULT_CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Notifications").build());
        Intent open = new Intent(context, NotificationProxyReceiver.class).putExtra(EXTRA_NOTIFICATION_ID, info.getNotificationId());
        mPosted.put(info.getNotificationId(), info);
        manager.notify(info.getNotificationId(), new NotificationCompat.Builder(context, DEFAULT_CHANNEL)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(alert)
                .setContentIntent(PendingIntent.getBroadcast(context, info.getNotificationId(), open, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
        for (PushListener listener : mPushListeners) {
            listener.onPushReceived(message, true);
        }
        if (mNotificationListener != null) {
            mNotificationListener.onNotificationPosted(info);
        }
    }

    /**
     * A posted notification was tapped: the listener is told, and unless it handled the open, the
     * push's deep link opens (a VIEW intent in the app), else the app.
     */
    void onNotificationOpened(@NonNull Context context, int notificationId) {
        NotificationInfo info = mPosted.remove(notificationId);
        if (info == null || (mNotificationListener != null && mNotificationListener.onNotificationOpened(info))) {
            return;
        }
        Intent intent = info.getMessage().mDeepLink != null
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(info.getMessage().mDeepLink)).setPackage(context.getPackageName())
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
