/*
 * Carries the outcome of one request in four public, mutable fields: a success flag, an HTTP
 * status or STATUS_OFFLINE, the answer body and a message for the user.
 */
package com.qualadex.android.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Result of one request made by NetworkClient. Status 999 stands for "no network": the request
 * never reached the service.
 */
public class Response {

    /** Status of a request that could not reach the service. */
    public static final int STATUS_OFFLINE = 999;

    /** True for a 2xx answer. */
    public boolean successful;

    /** Body of the answer (may be an error body), null when there was none. */
    @Nullable
    public String content;

    /** HTTP status, or STATUS_OFFLINE. */
    public int status;

    /** Text for the user: the service's error text or the reason of the failure. */
    @Nullable
    public String message;

    /**
     * Stores the values as given; nothing here derives successful from status, so it is up to the
     * caller to keep the two consistent.
     */
    public Response(boolean successful, int status, @Nullable String content, @Nullable String message) {
        this.successful = successful;
        this.status = status;
        this.content = content;
        this.message = message;
    }

    @NonNull
    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII whatever the device locale; a null message or content
        // prints as null.
        return String.format(Locale.US, "Response{successful=%b, status=%d, message=%s, content=%s}", successful, status, message, content);
    }
}
