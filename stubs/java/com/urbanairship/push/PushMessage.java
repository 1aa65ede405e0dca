// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): a
// received push: its title, its text (alert) and the deep link its open runs.
package com.urbanairship.push;

import androidx.annotation.Nullable;

public class PushMessage {

    @Nullable
    private final String mTitle;

    @Nullable
    private final String mAlert;

    @Nullable
    final String mDeepLink;

    PushMessage(@Nullable String title, @Nullable String alert, @Nullable String deepLink) {
        mTitle = title;
        mAlert = alert;
        mDeepLink = deepLink;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAlert() {
        return mAlert;
    }
}
