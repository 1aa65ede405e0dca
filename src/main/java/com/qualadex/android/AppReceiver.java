/*
 * Passes broadcasts whose action is ShareHelper.ACTION_SHARE to ShareHelper.onShareCompleted.
 * Every other action is only logged.
 */
package com.qualadex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the app's own broadcasts: the share chooser reports here which app the user shared
 * with.
 */
public class AppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Debug.v("action: %s", intent.getAction());
        if (ShareHelper.ACTION_SHARE.equals(intent.getAction())) {
            ShareHelper.onShareCompleted(context, intent);
        }
    }
}
