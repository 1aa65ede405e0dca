package com.qualadex.android;

import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;

/**
 * Implemented by the activity hosting a pager of study pages; the pages reach it through their
 * context.
 */
public interface PagerNavigationCallbacks {

    /**
     * Move to the next page.
     */
    void modelNext();

    /**
     * Move to the previous page.
     */
    void modelPrevious();

    /**
     * Allow the user to swipe between pages.
     */
    void enableSwiping();

    /**
     * Stop the user from swiping between pages.
     */
    void disableSwiping();

    /**
     * Report the status colour chosen for the page at the index.
     *
     * @param index    - Page index.
     * @param statusId - Flashcard status id.
     */
    void flashcardColor(int index, int statusId);

    /**
     * Report that the page at the index was flipped to its back.
     *
     * @param index          - Page index.
     * @param flashcardAsset - Flashcard shown.
     * @param categoryAsset  - Category of the flashcard.
     */
    void flashcardFlip(int index, FlashcardAsset flashcardAsset, CategoryAsset categoryAsset);

    /**
     * Report that a flashcard of the category was reviewed.
     *
     * @param categoryAsset - Category of the flashcard.
     */
    void flashcardReviewed(CategoryAsset categoryAsset);
}
