/*
 * Shared behaviour for the two faces of a terminology card shown inside a
 * TerminologyContainerFragment. onFlashcardUpdated fills the question view and the first answer
 * view from the current flashcard. It then makes web-rendered content tappable, so a tap flips the
 * card; the flip itself is handed to the parent container with the unanswered status. onPause
 * pauses embedded media in both views. The question container's minimum height is recalculated
 * from the screen height whenever the configuration changes.
 */
package com.qualadex.android.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.ui.ContentWebView;

@SuppressWarnings("Convert2Lambda")
public abstract class BaseTerminologyFragment extends SuperFlashcardFragment {
    /**
     * Question and answer views may be null; the helpers below skip null views.
     */
    ContentSmartView mQuestionView;
    ContentSmartView mAnswerView;
    /**
     * Receives the question's content description and the minimum card height.
     */
    View mQuestionContainer;

    /**
     * Runs after setContent in onFlashcardUpdated, because only then is the rendered view
     * inspected to decide whether tapping it flips the card.
     */
    private void setContentClickable() {
        setSmartViewClickable(mQuestionView, mAnswerView);
    }

    @SuppressLint("ClickableViewAccessibility")
	private void setSmartViewClickable(@Nullable final ContentSmartView... smartViews) {
        Debug.v();
        if (null != smartViews) {
            // Null views are skipped. Only a ContentWebView rendering gets the flip handler; any
            // other rendering leaves its smart view non-clickable.
            for (final ContentSmartView smartView : smartViews) {
                if (null != smartView) {
                    final View renderedView = smartView.getRenderedView();
                    if (renderedView instanceof ContentWebView) {
                        smartView.setClickable(true);
                        renderedView.setHorizontalScrollBarEnabled(false);
                        // Consume move events so scrolling does not count as a click
                        renderedView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                // Down and up events return false and fall through to the web
                                // view's own handling, so the click listener below can still fire;
                                // only ACTION_MOVE is consumed.
                                return (MotionEvent.ACTION_MOVE == event.getAction());
                            }
                        });
                        renderedView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A tap on the web content flips with the unanswered status, the
                                // same as tapping the question container.
                                flip(FlashcardStatus.getInstance(mContext).unanswered);
                            }
                        });
                    } else {
                        smartView.setClickable(false);
                    }
                }
            }
        }
    }

    /**
     * Called from onPause so media in either card face stops when the fragment pauses. Only web
     * renderings are paused; other renderings are left alone.
     */
    private void stopEmbeddedMediaPlayback(@Nullable final ContentSmartView... smartViews) {
        Debug.v();
        if (null != smartViews) {
            for (final ContentSmartView smartView : smartViews) {
                if (null != smartView) {
                    final View renderedView = smartView.getRenderedView();
                    if (renderedView instanceof ContentWebView) {
                        ((ContentWebView)renderedView).pauseEmbeddedMedia();
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------
    // ----                  PUBLIC METHODS                         ----
    // -----------------------------------------------------------------

    public void flip(final int flashcardStatus) {
        Debug.v("status: %d", flashcardStatus);
        // Flipping is owned by the parent container; without a TerminologyContainerFragment parent
        // the call does nothing.
        final Fragment parent = getParentFragment();
        if (parent instanceof TerminologyContainerFragment) {
            ((TerminologyContainerFragment)parent).flip(flashcardStatus);
        }
    }

    @Override
    public void onCategoryUpdated() {
        Debug.v("Updating category: %s", mCategoryAsset);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Only the question container flips; other clicks are ignored.
        if (id == R.id.question_container) {
            flip(FlashcardStatus.getInstance(mContext).unanswered);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Debug.v();
        // Screen height changes with rotation, so the minimum height is recomputed.
        setMinimumCardHeight();
    }

    @Override
    public void onFlashcardUpdated() {
        if (null != mFlashcardAsset) {
            if (null != mQuestionView) {
                final String question = mFlashcardAsset.getQuestion();
                mQuestionView.setContent(mFlashcardAsset, question);

                // The description joins the flashcard id and the question text with two colons,
                // for example id 12 and "Osmosis" give "12::Osmosis".
                final String questionContentDescription = mFlashcardAsset.getId() + "::" + question;
                mQuestionContainer.setContentDescription(questionContentDescription);
            }
            // Only the first answer is shown. A flashcard with no answers leaves the answer view
            // as it was.
            if (null != mAnswerView && mFlashcardAsset.getAnswers().size() > 0) {
                final AnswerAsset answer = mFlashcardAsset.getAnswers().get(0);
                mAnswerView.setContent(answer, answer.getRawContent());
            }

            setContentClickable();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();
        stopEmbeddedMediaPlayback(mQuestionView, mAnswerView);
    }

    public void setMinimumCardHeight() {
        Debug.v();
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final int screenHeight = displayMetrics.heightPixels;
        // statusBarHeight holds 40% of the screen height, truncated to an int: a 2000-pixel screen
        // gives 800.
        final int statusBarHeight = (int)(screenHeight * 0.4);
        int navigationBarHeight = 0;
        // Only TerminologyBackFragment subtracts the navigation bar dimension. With a 48-pixel
        // dimension, the 2000-pixel example gives 752 on the back face and 800 in other
        // subclasses.
        if (this instanceof TerminologyBackFragment) {
            navigationBarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.navigation_bar_height);
        }
        final int calculatedHeight = statusBarHeight - navigationBarHeight;
        mQuestionContainer.setMinimumHeight(calculatedHeight);
    }
}
