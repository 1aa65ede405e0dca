// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): told
// of each push received, and whether a notification was posted for it.
package com.urbanairship.push;

import androidx.annotation.NonNull;

public interface PushListener {

    void onPushReceived(@NonNull PushMessage message, boolean notificationPosted);
}
