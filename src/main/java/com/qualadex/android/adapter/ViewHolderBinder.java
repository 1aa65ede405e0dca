package com.qualadex.android.adapter;

/**
 * A view holder that binds its own data for the adapter position it holds.
 */
public interface ViewHolderBinder {

    /**
     * Bind the data of the current adapter position to the views.
     */
    void bind();
}
