// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served by Maven
// Central). It reaches no server: a fetch brings no values, so every key keeps its default.
package com.google.firebase.remoteconfig;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;

    private FirebaseRemoteConfig() {
    }

    /**
     * Works without an initialized FirebaseApp here, unlike Firebase, whose getInstance() throws
     * IllegalStateException before the default app exists.
     */
    @NonNull
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /**
     * Nothing is ever fetched, so there is no fetch for the settings' interval to throttle.
     */
    @NonNull
    public Task<Void> setConfigSettingsAsync(@NonNull FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Completes at once with false: there is no server, so no fetched config gets activated.
     */
    @NonNull
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /**
     * No value was ever fetched or set as default, so every key answers the static default.
     */
    @NonNull
    public FirebaseRemoteConfigValue getValue(@NonNull String key) {
        return new FirebaseRemoteConfigValue(null);
    }
}
