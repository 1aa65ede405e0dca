// Stand-in for the Localytics SDK (com.localytics.androidx, not served by Maven Central). It reaches
// no server: tagged events, screens, purchases and customer calls go nowhere. It keeps the custom
// dimensions and profile attributes the app reads back or increments, and with autoIntegrate it
// opens a session (telling the analytics listener) whenever the app comes to the foreground.
package com.localytics.androidx;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Localytics {

    /**
     * Held in memory only, so the values are gone when the process ends, unlike Localytics, which
     * keeps custom dimensions across launches.
     */
    private static final Map<Integer, String> sCustomDimensions = new ConcurrentHashMap<>();

    private static final Map<String, Object> sProfileAttributes = new ConcurrentHashMap<>();

    @Nullable
    private static volatile AnalyticsListener sAnalyticsListener;

    private static boolean sSessionOpened;

    private Localytics() {
    }

    /**
     * Options such as the app key only configure the upload to the server, which this stand-in
     * does not have.
     */
    public static void setOption(@NonNull String key, @Nullable Object value) {
    }

    /**
     * Opens a session each time the first activity of the app starts.
     */
    public static void autoIntegrate(@NonNull Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            private int mStartedActivities;

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // Every return to the foreground opens a new session here, with no timeout, unlike
                // Localytics, which resumes the previous session when the app comes back within
                // its session timeout.
                if (mStartedActivities++ == 0) {
                    openSession();
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                mStartedActivities--;
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    /**
     * The first session of the process counts as the first one, since nothing is kept across
     * processes. Sessions are never resumed and the app version is not tracked.
     */
    private static void openSession() {
        final boolean isFirst;
        synchronized (Localytics.class) {
            isFirst = !sSessionOpened;
            sSessionOpened = true;
        }
        AnalyticsListener listener = sAnalyticsListener;
        if (listener != null) {
            listener.localyticsSessionWillOpen(isFirst, false, false);
        }
    }

    public static void setAnalyticsListener(@Nullable AnalyticsListener listener) {
        sAnalyticsListener = listener;
    }

    @Nullable
    public static String getCustomDimension(int dimension) {
        return sCustomDimensions.get(dimension);
    }

    /**
     * @param value null clears the dimension
     */
    public static void setCustomDimension(int dimension, @Nullable String value) {
        if (value == null) {
            sCustomDimensions.remove(dimension);
        } else {
            sCustomDimensions.put(dimension, value);
        }
    }

    /**
     * @param value null clears the attribute
     */
    public static void setProfileAttribute(@NonNull String attribute, @Nullable String value) {
        if (value == null) {
            sProfileAttributes.remove(attribute);
        } else {
            sProfileAttributes.put(attribute, value);
        }
    }

    public static void setProfileAttribute(@NonNull String attribute, long value) {
        sProfileAttributes.put(attribute, value);
    }

    /**
     * Adds to a number attribute; an attribute that is unset or not a number counts as 0.
     */
    public static void incrementProfileAttribute(@NonNull String attribute, long value) {
        sProfileAttributes.merge(attribute, value,
                (old, add) -> (old instanceof Long ? (Long) old : 0L) + (Long) add);
    }

    /**
     * The id is dropped here, so nothing can read it back, unlike Localytics, which stores it and
     * returns it from getCustomerId().
     */
    public static void setCustomerId(@Nullable String customerId) {
    }

    public static void setCustomerEmail(@Nullable String email) {
    }

    public static void setCustomerFirstName(@Nullable String firstName) {
    }

    public static void tagCustomerLoggedIn(@Nullable Customer customer, @Nullable String methodName,
                                           @Nullable Map<String, String> attributes) {
    }

    public static void tagCustomerRegistered(@Nullable Customer customer, @Nullable String methodName,
                                             @Nullable Map<String, String> attributes) {
    }

    public static void tagCustomerLoggedOut(@Nullable Map<String, String> attributes) {
    }

    public static void tagEvent(@NonNull String eventName, @Nullable Map<String, String> attributes) {
    }

    public static void tagScreen(@NonNull String screen) {
    }

    public static void tagPurchased(@Nullable String itemName, @Nullable String itemId, @Nullable String itemType,
                                    @Nullable Long itemPrice, @Nullable Map<String, String> attributes) {
    }
}
