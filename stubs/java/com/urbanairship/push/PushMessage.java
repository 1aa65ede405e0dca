// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): a
// received push.
package com.urbanairship.push;

import androidx.annotation.Nullable;

public class PushMessage {

    @Nullable
    private final String mTitle;

    PushMessage(@Nullable String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
