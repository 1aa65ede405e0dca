// Stand-in for the Apptimize A/B testing SDK (com.apptimize, not served by Maven Central). It
// reaches no server, so the app is enrolled in no experiment: every test answers its default
// (original) variant, there are no tests or variants to list, and none can be forced. User ids,
// attributes and goals are accepted and go nowhere.
package com.apptimize;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Map;

public final class Apptimize {

    private Apptimize() {
    }

    /**
     * Nothing is kept or started here, unlike the real SDK, whose setup starts it and must come
     * before its other calls take effect.
     */
    public static void setup(@NonNull Context context, @NonNull String appKey) {
    }

    public static void setCustomerUserId(@Nullable String customerUserId) {
    }

    public static void setUserAttribute(@NonNull String attributeName, @Nullable String attributeValue) {
    }

    public static void setUserAttribute(@NonNull String attributeName, boolean attributeValue) {
    }

    public static void track(@NonNull String eventName, double value) {
    }

    /**
     * @return the tests the user is enrolled in, by test name: none
     */
    @Nullable
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        return Collections.emptyMap();
    }

    /**
     * @return the variants known to the app by variant id, each with its "experimentName" and
     * "variantName": none
     */
    @Nullable
    public static Map<Long, Map<String, Object>> getVariants() {
        return Collections.emptyMap();
    }

    /**
     * No variant is known, so there is none to force.
     */
    public static void forceVariant(long variantId) {
    }

    public static void clearForcedVariant(long variantId) {
    }

    public static void clearAllForcedVariants() {
    }

    /**
     * The app is already in no test, so turning testing off changes nothing.
     */
    public static void disable() {
    }
}
