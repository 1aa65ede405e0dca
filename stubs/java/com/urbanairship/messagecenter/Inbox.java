// Stand-in for the Airship (Urban Airship) message center (com.urbanairship, not served by Maven
// Central): the inbox holds the messages it was given and those it fetches (the real SDK gets them
// from Airship's server; this stand-in fetches GET /api/v3/messages of the app's backend stand-in,
// system property qualadex.api.base) until they are deleted; a fetch keeps the read state.
package com.urbanairship.messagecenter;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
     * Adds the messages of the backend that the inbox does not hold yet, then calls back on the
     * main thread; without a backend (qualadex.api.base) or on an error it fails.
     */
    public void fetchMessages(@NonNull FetchMessagesCallback callback) {
        new Thread(() -> {
            boolean success = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("qualadex.api.base") + "/api/v3/messages").openConnection();
                try (InputStream in = connection.getInputStream()) {
                    JSONArray records = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("records");
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        Map<String, String> extras = new HashMap<>();
                        JSONObject extra = record.getJSONObject("extra");
                        for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            extras.put(key, extra.getString(key));
                        }
                        String id = record.getString("message_id");
                        // The check covers deleted messages too, so a message the user deleted is
                        // not added back; held messages the backend no longer lists are kept,
                        // unlike Airship, which removes those on a fetch.
                        if (mMessages.stream().noneMatch(message -> message.getMessageId().equals(id))) {
                            // Fetched messages always start unread and never expire, since the
                            // record's unread and message_expiry fields are not read, unlike
                            // Airship, which takes both from the record.
                            mMessages.add(new Message(id, record.getString("title"), record.optString("message_body_url", null),
                                    Instant.parse(record.getString("message_sent")).toEpochMilli(), null, extras));
                        }
                    }
                    success = true;
                }
            } catch (IOException | JSONException | RuntimeException e) {
                // no backend, or an answer it could not read: the fetch failed
            }
            boolean finalSuccess = success;
            new Handler(Looper.getMainLooper()).post(() -> callback.onFinished(finalSuccess));
        }).start();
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
