// Stand-in for the Airship (Urban Airship) message center (com.urbanairship, not served by Maven
// Central): one inbox message with its extras, its body address, and its read and deleted state.
package com.urbanairship.messagecenter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class Message {

    private final String mMessageId;

    private final String mTitle;

    @Nullable
    private final String mBodyUrl;

    private final long mSentDateMS;

    @Nullable
    private final Long mExpirationDateMS;

    private final Map<String, String> mExtras;

    private volatile boolean mRead;

    private volatile boolean mDeleted;

    /**
     * @param expirationDateMS null when the message never expires
     */
    public Message(@NonNull String messageId, @NonNull String title, @Nullable String bodyUrl, long sentDateMS,
                   @Nullable Long expirationDateMS, @Nullable Map<String, String> extras) {
        mMessageId = messageId;
        mTitle = title;
        mBodyUrl = bodyUrl;
        mSentDateMS = sentDateMS;
        mExpirationDateMS = expirationDateMS;
        mExtras = extras != null ? new HashMap<>(extras) : new HashMap<>();
    }

    @NonNull
    public String getMessageId() {
        return mMessageId;
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public String getBodyUrl() {
        return mBodyUrl;
    }

    public long getSentDateMS() {
        return mSentDateMS;
    }

    @NonNull
    public Map<String, String> getExtrasMap() {
        return mExtras;
    }

    public boolean isExpired() {
        return mExpirationDateMS != null && System.currentTimeMillis() >= mExpirationDateMS;
    }

    public boolean isRead() {
        return mRead;
    }

    /**
     * Only flags this object, unlike Airship's markRead, which goes through the inbox so the read
     * state is also sent to the server.
     */
    public void markRead() {
        mRead = true;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * Deletes the message: the inbox no longer lists it.
     */
    public void delete() {
        // Only flags this object, unlike Airship's delete, which goes through the inbox so the
        // deletion also reaches the server.
        mDeleted = true;
    }

    @NonNull
    @Override
    public String toString() {
        return "Message{id=" + mMessageId + ", title=" + mTitle + ", read=" + mRead + "}";
    }
}
