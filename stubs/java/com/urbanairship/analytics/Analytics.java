// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): the
// identifiers associated with this device, kept here only (no server).
package com.urbanairship.analytics;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Analytics {

    private final Map<String, String> mAssociatedIdentifiers = new ConcurrentHashMap<>();

    @NonNull
    public AssociatedIdentifiers.Editor editAssociatedIdentifiers() {
        return new AssociatedIdentifiers.Editor(mAssociatedIdentifiers);
    }
}
