// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): the
// push settings and listeners. No push arrives without a server, so the listeners are kept but
// never called.
package com.urbanairship.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushManager {

    private final List<PushTokenListener> mPushTokenListeners = new CopyOnWriteArrayList<>();

    private final List<PushListener> mPushListeners = new CopyOnWriteArrayList<>();

    @Nullable
    private NotificationListener mNotificationListener;

    private boolean mUserNotificationsEnabled;

    public void setUserNotificationsEnabled(boolean enabled) {
        mUserNotificationsEnabled = enabled;
    }

    public void addPushTokenListener(@NonNull PushTokenListener listener) {
        mPushTokenListeners.add(listener);
    }

    public void addPushListener(@NonNull PushListener listener) {
        mPushListeners.add(listener);
    }

    public void setNotificationListener(@Nullable NotificationListener listener) {
        mNotificationListener = listener;
    }
}
