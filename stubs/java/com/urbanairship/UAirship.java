// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central). It
// reaches no server and nothing takes it off, so isFlying() stays false and the app runs without
// push; the push manager, contact and analytics of shared() accept what they are given.
package com.urbanairship;

import androidx.annotation.NonNull;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.contacts.Contact;
import com.urbanairship.push.PushManager;

public class UAirship {

    private static UAirship sShared;

    private final PushManager mPushManager = new PushManager();

    private final Contact mContact = new Contact();

    private final Analytics mAnalytics = new Analytics();

    private UAirship() {
    }

    /**
     * @return whether Airship has taken off; this stand-in has no take-off, so never
     */
    public static boolean isFlying() {
        return false;
    }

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
