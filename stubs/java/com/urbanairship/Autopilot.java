// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): the
// autopilot, the app's class named by the manifest meta-data com.urbanairship.autopilot, that
// Airship takes off with at process start.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

public class Autopilot implements UAirship.OnReadyCallback {

    public static final String AUTOPILOT_MANIFEST_KEY = "com.urbanairship.autopilot";

    /**
     * Takes off with the autopilot that the manifest names; without one Airship stays grounded.
     */
    public static void automaticTakeOff(@NonNull Context context) {
        // There is no check for an earlier takeoff, so each call takes off again, unlike Airship,
        // which returns at once when it is already flying or taking off.
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String name = info.metaData != null ? info.metaData.getString(AUTOPILOT_MANIFEST_KEY) : null;
            if (name != null) {
                Autopilot autopilot = (Autopilot) Class.forName(name).getDeclaredConstructor().newInstance();
                UAirship.takeOff((Application) context.getApplicationContext(), autopilot);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Unable to take off with the autopilot", e);
        }
    }

    @Override
    public void onAirshipReady(@NonNull UAirship airship) {
    }
}
