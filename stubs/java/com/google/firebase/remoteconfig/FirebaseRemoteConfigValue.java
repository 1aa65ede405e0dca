// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served by Maven
// Central): one config value, read as a number.
package com.google.firebase.remoteconfig;

import androidx.annotation.Nullable;

public class FirebaseRemoteConfigValue {

    @Nullable
    private final String mValue;

    FirebaseRemoteConfigValue(@Nullable String value) {
        mValue = value;
    }

    /**
     * @return the value as a long; 0 when it is missing or not a number
     */
    public long asLong() {
        if (mValue == null) {
            return 0L;
        }
        try {
            return Long.parseLong(mValue.trim());
        } catch (NumberFormatException e) {
            // A value that is not a number gives 0 here, unlike Firebase, which throws
            // IllegalArgumentException.
            return 0L;
        }
    }
}
