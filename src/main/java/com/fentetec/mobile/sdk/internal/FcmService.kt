/*
 * Receives Firebase Cloud Messaging callbacks and hands each incoming message and each new device
 * token to a FentetecMobile instance, which does the actual handling.
 */
package com.fentetec.mobile.sdk.internal

import androidx.annotation.VisibleForTesting
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.fentetec.mobile.sdk.FentetecMobile

/**
 * The [FirebaseMessagingService] implementation for push notifications
 */

class FcmService : FirebaseMessagingService() {

    /**
     * Created with the service, and tests can swap it out before any callback arrives.
     */
    @VisibleForTesting
    internal var fentetecMobile: FentetecMobile = FentetecMobile()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        fentetecMobile.handleNotification(remoteMessage)
    }

    override fun onNewToken(token: String) {
        fentetecMobile.setDeviceToken(token)
    }

}
