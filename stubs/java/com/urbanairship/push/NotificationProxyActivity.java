// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): the
// SDK's activity (declared in the app's manifest by hand) that a push notification's tap starts; it
// hands the open to the push manager and finishes.
package com.urbanairship.push;

import android.app.Activity;
import android.os.Bundle;

import com.urbanairship.UAirship;

public class NotificationProxyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UAirship.shared().getPushManager().onNotificationOpened(this, getIntent().getIntExtra(PushManager.EXTRA_NOTIFICATION_ID, 0));
        finish();
    }
}
