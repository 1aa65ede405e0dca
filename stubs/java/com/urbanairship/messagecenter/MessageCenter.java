// Stand-in for the Airship (Urban Airship) message center (com.urbanairship, not served by Maven
// Central): holds the inbox.
package com.urbanairship.messagecenter;

import androidx.annotation.NonNull;

public class MessageCenter {

    private static MessageCenter sShared;

    private final Inbox mInbox = new Inbox();

    private MessageCenter() {
    }

    @NonNull
    public static synchronized MessageCenter shared() {
        if (sShared == null) {
            sShared = new MessageCenter();
        }
        return sShared;
    }

    @NonNull
    public Inbox getInbox() {
        return mInbox;
    }
}
