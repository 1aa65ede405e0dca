/*
 * Lets an asset shown as a card report its label, completion time, icon and progress code, and
 * lets callers change that code through setState.
 */
package com.qualadex.android.model;

import androidx.annotation.DrawableRes;

/**
 * Progress of an asset shown as a card (learning module, grouping).
 */
public interface CardState {

    /**
     * @return Short label of the card type, used in the content description.
     */
    String getCardLabel();

    /**
     * @return Completion time in minutes.
     */
    int getCompletionTime();

    /**
     * @return 0 = not loaded yet, 1 = not started, 2 = in progress, 4 = completed.
     */
    int getState();

    void setState(int state);

    @DrawableRes
    int getIcon();
}
