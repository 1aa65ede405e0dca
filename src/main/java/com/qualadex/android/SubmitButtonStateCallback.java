package com.qualadex.android;

/**
 * Lets an adapter ask its host to re-evaluate whether the submit button may be enabled.
 */
public interface SubmitButtonStateCallback {

    /**
     * Called whenever the selection changes.
     */
    void updateSubmitButtonState();
}
