// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central):
// identifiers (key and id) associated with the device, edited together.
package com.urbanairship.analytics;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public final class AssociatedIdentifiers {

    private AssociatedIdentifiers() {
    }

    public static class Editor {

        private final Map<String, String> mTarget;

        private final Map<String, String> mChanges = new HashMap<>();

        Editor(@NonNull Map<String, String> target) {
            mTarget = target;
        }

        /**
         * A null id is left out: identifiers hold values only.
         */
        @NonNull
        public Editor addIdentifier(@NonNull String key, String id) {
            if (id != null) {
                mChanges.put(key, id);
            }
            return this;
        }

        public void apply() {
            mTarget.putAll(mChanges);
            mChanges.clear();
        }
    }
}
