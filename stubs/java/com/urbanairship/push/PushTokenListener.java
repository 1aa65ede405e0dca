// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): told
// of a new push token.
package com.urbanairship.push;

import androidx.annotation.NonNull;

public interface PushTokenListener {

    void onPushTokenUpdated(@NonNull String token);
}
