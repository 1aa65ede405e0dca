/*
 * Once Airship is ready, hands the application context and the ready Airship instance to
 * Analytics.setAirshipInitialized.
 */
package com.qualadex.android.analytics;

import androidx.annotation.NonNull;

import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;

/**
 * The app's Airship autopilot, named in the manifest: Airship takes off with it at process start
 * and then calls onAirshipReady.
 */
public class AirshipAutopilot extends Autopilot {

    @Override
    public void onAirshipReady(@NonNull UAirship airship) {
        Analytics.setAirshipInitialized(UAirship.getApplicationContext(), airship);
    }
}
