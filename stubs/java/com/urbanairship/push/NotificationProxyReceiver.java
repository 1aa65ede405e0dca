// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): the
// SDK's receiver (declared in the app's manifest by hand) that a push notification's tap reaches; it
// hands the open to the push manager.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.UAirship;

public class NotificationProxyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UAirship.shared().getPushManager().onNotificationOpened(context, intent.getIntExtra(PushManager.EXTRA_NOTIFICATION_ID, 0));
    }
}
