/*
 * Reports only whether an asynchronous step succeeded, with no result data.
 */
package com.qualadex.android;

/**
 * Completion callback of an asynchronous step (catalog load, upgrade flow).
 */
public interface Callback {
    void onCompleted(boolean success);
}
