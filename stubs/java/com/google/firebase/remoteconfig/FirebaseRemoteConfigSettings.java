// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served by Maven
// Central): the settings a caller gives the config.
package com.google.firebase.remoteconfig;

import androidx.annotation.NonNull;

public class FirebaseRemoteConfigSettings {

    private final long mMinimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
        mMinimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public static class Builder {

        /** 12 hours unless set. */
        private long mMinimumFetchIntervalInSeconds = 12 * 60 * 60;

        /**
         * Negative seconds are accepted here, unlike Firebase's builder, which throws
         * IllegalArgumentException for them.
         */
        @NonNull
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            mMinimumFetchIntervalInSeconds = seconds;
            return this;
        }

        @NonNull
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(mMinimumFetchIntervalInSeconds);
        }
    }
}
