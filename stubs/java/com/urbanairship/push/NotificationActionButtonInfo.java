// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): the
// action button of a notification that was tapped; the app reads nothing from it.
package com.urbanairship.push;

public class NotificationActionButtonInfo {

    NotificationActionButtonInfo() {
    }
}
