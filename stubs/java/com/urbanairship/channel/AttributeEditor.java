// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central):
// collects attribute changes and applies them together to the attributes it edits.
package com.urbanairship.channel;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AttributeEditor {

    private final Map<String, Object> mTarget;

    private final Map<String, Object> mChanges = new HashMap<>();

    public AttributeEditor(@NonNull Map<String, Object> target) {
        mTarget = target;
    }

    /**
     * A null value is left out: attributes hold values only.
     */
    @NonNull
    public AttributeEditor setAttribute(@NonNull String key, String value) {
        // Empty keys and values are kept here, unlike Airship's editor, which drops them, as it
        // drops fields over 1024 characters.
        if (value != null) {
            mChanges.put(key, value);
        }
        return this;
    }

    @NonNull
    public AttributeEditor setAttribute(@NonNull String key, int value) {
        mChanges.put(key, value);
        return this;
    }

    @NonNull
    public AttributeEditor setAttribute(@NonNull String key, @NonNull Date value) {
        mChanges.put(key, value);
        return this;
    }

    public void apply() {
        mTarget.putAll(mChanges);
        mChanges.clear();
    }
}
