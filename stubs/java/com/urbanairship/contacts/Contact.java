// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): the
// contact (user) the app identifies. It reaches no server: the identity, emails and attributes are
// kept here only.
package com.urbanairship.contacts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.urbanairship.channel.AttributeEditor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Contact {

    private final Map<String, EmailRegistrationOptions> mEmails = new ConcurrentHashMap<>();

    private final Map<String, Object> mAttributes = new ConcurrentHashMap<>();

    @Nullable
    private volatile String mNamedUserId;

    public void registerEmail(@NonNull String address, @NonNull EmailRegistrationOptions options) {
        mEmails.put(address, options);
    }

    public void identify(@NonNull String namedUserId) {
        mNamedUserId = namedUserId;
    }

    @NonNull
    public AttributeEditor editAttributes() {
        return new AttributeEditor(mAttributes);
    }
}
