// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): a
// posted notification and the push it shows.
package com.urbanairship.push;

import androidx.annotation.NonNull;

public class NotificationInfo {

    private final PushMessage mMessage;

    private final int mNotificationId;

    NotificationInfo(@NonNull PushMessage message, int notificationId) {
        mMessage = message;
        mNotificationId = notificationId;
    }

    @NonNull
    public PushMessage getMessage() {
        return mMessage;
    }

    public int getNotificationId() {
        return mNotificationId;
    }
}
