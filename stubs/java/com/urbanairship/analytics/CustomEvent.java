// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): a
// named event with properties and an optional value. There is no server, so tracking sends it
// nowhere.
package com.urbanairship.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class CustomEvent {

    private final String mEventName;

    @Nullable
    private final Double mEventValue;

    private final Map<String, String> mProperties;

    private CustomEvent(@NonNull Builder builder) {
        mEventName = builder.mEventName;
        mEventValue = builder.mEventValue;
        mProperties = new HashMap<>(builder.mProperties);
    }

    @NonNull
    public static Builder newBuilder(@NonNull String eventName) {
        return new Builder(eventName);
    }

    public void track() {
    }

    public static class Builder {

        private final String mEventName;

        @Nullable
        private Double mEventValue;

        private final Map<String, String> mProperties = new HashMap<>();

        private Builder(@NonNull String eventName) {
            mEventName = eventName;
        }

        @NonNull
        public Builder addProperty(@NonNull String name, String value) {
            mProperties.put(name, value);
            return this;
        }

        @NonNull
        public Builder setEventValue(double value) {
            // NaN and infinities are kept here, unlike Airship's builder, which throws
            // NumberFormatException for them.
            mEventValue = value;
            return this;
        }

        @NonNull
        public CustomEvent build() {
            return new CustomEvent(this);
        }
    }
}
