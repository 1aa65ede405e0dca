/*
 * Holds one blank answer's adapter, parent, item position, blank index, answer index and holder,
 * all fixed at construction. On each click it hands them, plus the clicked view, to a static
 * callback on FlashcardAdapter, which does the actual work.
 */
package com.qualadex.android.adapter;

import android.view.View;
import android.view.ViewGroup;

// Forwards a click on a blank text answer to the flashcard adapter.
public final class FlashcardBlankClickListener implements View.OnClickListener {
    public final FlashcardAdapter adapter;
    public final ViewGroup parent;
    public final int itemPosition;
    public final int blankIndex;
    public final int answerIndex;
    public final FlashcardAdapter.BlankTextCompletionAnswerHolder holder;
    public FlashcardBlankClickListener(FlashcardAdapter adapter, ViewGroup parent, int itemPosition, int blankIndex, int answerIndex,
                                       FlashcardAdapter.BlankTextCompletionAnswerHolder holder) {
        this.adapter = adapter;
        this.parent = parent;
        this.itemPosition = itemPosition;
        this.blankIndex = blankIndex;
        this.answerIndex = answerIndex;
        this.holder = holder;
    }
    @Override
    public final void onClick(View v) {
        // The adapter is passed in as an argument because the callback is static and has no
        // instance of its own.
        FlashcardAdapter.onBlankTextAnswerClicked(adapter, parent, itemPosition, blankIndex, answerIndex, holder, v);
    }
}
