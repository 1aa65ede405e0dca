/*
 * Sends one analytics event, held in mAnalyticsInfo, to each of five tracking services (Facebook,
 * Localytics, Firebase Analytics, Crashlytics and one more SDK), but only to those that the shared
 * sAnalytics instance reports as set up. Each service is checked on its own, so one that is not
 * set up is skipped without affecting the others. processTask is the entry point and does nothing
 * when no event info is present.
 */
package com.qualadex.android.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.qualadex.android.Debug;
import com.localytics.androidx.Localytics;
import com.fentetec.mobile.sdk.FentetecMobile;
import com.fentetec.mobile.sdk.enums.EventSource;

class TrackEventTask extends BaseAnalyticsTask {

    private void trackEvent() {
        Debug.v();

        // Facebook
        AppEventsLogger facebookLogger = sAnalytics.mFacebookLogger;
        if (facebookLogger != null) {
            facebookLogger.logEvent(mAnalyticsInfo.event);
        }

        // Localytics
        if (sAnalytics.isLocalyticsInitialized()) {
            Localytics.tagEvent(mAnalyticsInfo.event, mAnalyticsInfo.eventProperties);
        }

        // Fentetec
        if (sAnalytics.isFentetecInitialized()) {
            FentetecMobile fentetecMobile = new FentetecMobile();
            // The event is logged here with the Localytics event source, not a source of its own.
            fentetecMobile.logEvent(EventSource.SOURCE_LOCALYTICS, mAnalyticsInfo.event);
        }

        // Firebase
        if (sAnalytics.mFirebaseAnalytics != null) {
            Bundle firebaseEventParams = new Bundle();
            // Both keys and values go through getFirebaseEventValidValue, keys with true and
            // values with false, and the event name below uses true like the keys; eventProperties
            // must be non-null here because keySet is called on it.
            for (String property : mAnalyticsInfo.eventProperties.keySet()) {
                firebaseEventParams.putString(
                    Analytics.getFirebaseEventValidValue(property, true),
                    Analytics.getFirebaseEventValidValue(mAnalyticsInfo.eventProperties.get(property),
                        false));
            }
            sAnalytics.mFirebaseAnalytics.logEvent(Analytics.getFirebaseEventValidValue(
                mAnalyticsInfo.event, true), firebaseEventParams);
        }

        // Crashlytics
        if (sAnalytics.isCrashlyticsInitialized()) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(mAnalyticsInfo.event);
        }
    }

    @Override
    protected void processTask() {
        Debug.v();

        // Without event info there is nothing to send, so trackEvent is never reached.
        if (mAnalyticsInfo != null) {
            trackEvent();
        }
    }

    TrackEventTask(@NonNull final Context context) {
        super(context);
    }
}
