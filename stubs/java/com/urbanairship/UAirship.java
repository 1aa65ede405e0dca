// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central). It
// takes off at process start with the app's autopilot (UrbanAirshipProvider, Autopilot) and then
// calls its ready callback; it reaches no push server, so the app runs without push; the push
// manager, contact and analytics of shared() accept what they are given.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.contacts.Contact;
import com.urbanairship.push.PushManager;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(@NonNull UAirship airship);
    }

    private static UAirship sShared;

    private static Application sApplication;

    private final PushManager mPushManager = new PushManager();

    private final Contact mContact = new Contact();

    private final Analytics mAnalytics = new Analytics();

    private UAirship() {
    }

    /**
     * @return whether Airship has taken off
     */
    public static boolean isFlying() {
        return sApplication != null;
    }

    /**
     * Takes off, then calls the ready callback with shared().
     */
    public static void takeOff(@NonNull Application application, @NonNull OnReadyCallback readyCallback) {
        sApplication = application;
        readyCallback.onAirshipReady(shared());
    }

    /**
     * Gives null before takeOff here, unlike Airship, which throws IllegalStateException.
     */
    @NonNull
    public static Context getApplicationContext() {
        return sApplication;
    }

    /**
     * Answers even before takeOff here, unlike Airship's shared(), which throws
     * IllegalStateException when takeOff was never called and waits while a takeoff is under way.
     */
    @NonNull
    public static synchronized UAirship shared() {
        if (sShared == null) {
            sShared = new UAirship();
        }
        return sShared;
    }

    @NonNull
    public PushManager getPushManager() {
        return mPushManager;
    }

    @NonNull
    public Contact getContact() {
        return mContact;
    }

    @NonNull
    public Analytics getAnalytics() {
        return mAnalytics;
    }
}
