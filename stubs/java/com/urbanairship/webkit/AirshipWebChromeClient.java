// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): the
// chrome client of Airship web views, made for the activity that shows them.
package com.urbanairship.webkit;

import android.app.Activity;
import android.webkit.WebChromeClient;

import androidx.annotation.Nullable;

/**
 * The activity is ignored here; Airship's client uses it to show full-screen video.
 */
public class AirshipWebChromeClient extends WebChromeClient {

    /**
     * The activity would host the windows a message page opens; this stand-in opens none.
     */
    public AirshipWebChromeClient(@Nullable Activity activity) {
    }
}
