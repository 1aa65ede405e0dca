// Stand-in for the Airship (Urban Airship) message center (com.urbanairship, not served by Maven
// Central): the inbox holds the messages it was given (the real SDK gets them from its server,
// which this stand-in does not reach) until they are deleted.
package com.urbanairship.messagecenter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Inbox {

    public interface FetchMessagesCallback {
        void onFinished(boolean success);
    }

    private final List<Message> mMessages = new CopyOnWriteArrayList<>();

    Inbox() {
    }

    /**
     * Puts a message into the inbox; a message with the same id is replaced.
     */
    public void addMessage(@NonNull Message message) {
        Message old = getMessage(message.getMessageId());
        if (old != null) {
            mMessages.remove(old);
        }
        mMessages.add(message);
    }

    /**
     * There is no server to refresh from, so the fetch fails at once and the inbox keeps the
     * messages it holds.
     */
    public void fetchMessages(@NonNull FetchMessagesCallback callback) {
        callback.onFinished(false);
    }

    /**
     * @return the messages not deleted, newest first
     */
    @NonNull
    public List<Message> getMessages() {
        List<Message> messages = new ArrayList<>();
        for (Message message : mMessages) {
            if (!message.isDeleted()) {
                messages.add(message);
            }
        }
        messages.sort((a, b) -> Long.compare(b.getSentDateMS(), a.getSentDateMS()));
        return messages;
    }

    /**
     * @return the message with that id, or null when it is absent or deleted
     */
    @Nullable
    public Message getMessage(@Nullable String messageId) {
        for (Message message : mMessages) {
            if (message.getMessageId().equals(messageId) && !message.isDeleted()) {
                return message;
            }
        }
        return null;
    }
}
