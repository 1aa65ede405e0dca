/*
 * Shows text whose ranges the user can highlight and later remove. Each highlight is saved as its
 * text, which occurrence of that text it is, and a section id. Selecting text adds a highlight
 * item to the selection menu, and tapping a highlight opens a floating mode that removes it. Both
 * paths edit a pair of spans on the text, a background span and a tap span, and then call
 * updateHighlight, which turns the range into text plus occurrence and passes it to AssetHelper.
 * setText with a Syncable reloads the saved highlights and finds each same occurrence again.
 */
package com.qualadex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.HighlightState;
import com.qualadex.android.model.Syncable;

import java.util.HashMap;
import java.util.List;

public class HighlightableTextView extends AppCompatTextView {

    /**
     * Asset whose highlights are loaded and saved; highlighting stays off unless it is non-null
     * and isHighlightable.
     */
    private Syncable mSyncableAsset;
    /**
     * Only the two-argument constructor sets this, so views built from XML never get selection or
     * the highlight menu.
     */
    private String mHighlightAttributeId;
    /**
     * Raw coordinates of the last ACTION_DOWN, used to place the remove menu.
     */
    private float mTouchX;
    private float mTouchY;

    public HighlightableTextView(Context context, String highlightAttributeId) {
        super(context);
        // Assigned before init, which reads it to decide whether to enable highlighting.
        mHighlightAttributeId = highlightAttributeId;
        init();
    }

    public HighlightableTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HighlightableTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The posted work runs after this returns and reads the fields as they are at that time.
     */
    public void setText(@Nullable CharSequence text, @Nullable final Syncable syncable) {
        setText(text);
        mSyncableAsset = syncable;

        // Apply saved highlights after the text has been set.
        post(() -> {
            if (getText() != null && syncableSupportsHighlights() && mHighlightAttributeId != null) {
                // Get currently saved highlights for this asset.
                List<HighlightState> loadedHighlightStates = AssetHelper.loadHighlightStatesForHighlightableId(
                        getContext().getContentResolver(),
                        null,
                        mSyncableAsset,
                        mHighlightAttributeId
                );

                // Loop through states and find where in the TextView the highlight text occurs, then highlight that range.
                for (HighlightState highlightState : loadedHighlightStates) {
                    // Get the current spannable text.
                    Spannable currentAttributedString = getTextAsSpannable();

                    // Get raw string of the highlight.
                    String highlightText = highlightState.getHighlightText();
                    // The text is fetched afresh for each state because highlightSelection calls
                    // setText. Starting at -1 makes the pre-increment begin the first search at 0
                    // and each later one a character past the previous match.
                    int textLocation = -1;

                    // Find the n-th occurrence of the highlight text
                    for (int i = 0; i <= highlightState.getOccurrence(); i++) {
                        String displayedString = currentAttributedString.toString();
                        textLocation = displayedString.indexOf(highlightText, ++textLocation);
                        // Too few matches: this state is not shown.
                        if (textLocation == -1) {
                            break;
                        }
                    }

                    if (textLocation != -1) {
                        int highlightEnd = textLocation + highlightText.length();
                        // Skip ranges that already show this highlight.
                        boolean alreadyShown = false;
                        // Only a span with exactly this range counts; a partial overlap is merged
                        // by highlightSelection instead.
                        for (BackgroundColorSpan existingSpan : currentAttributedString.getSpans(textLocation, highlightEnd, BackgroundColorSpan.class)) {
                            if (currentAttributedString.getSpanStart(existingSpan) == textLocation
                                    && currentAttributedString.getSpanEnd(existingSpan) == highlightEnd) {
                                alreadyShown = true;
                            }
                        }
                        // Merging here deletes overlapped saved highlights through
                        // highlightSelection; the merged range itself is not saved on this path.
                        if (!alreadyShown) {
                            // Create span for range with yellow background
                            highlightSelection(currentAttributedString, textLocation, highlightEnd);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs from every constructor; for the XML ones the section id is still null, so nothing is
     * set up.
     */
    private void init() {
        // Highlighting not available in this state unless this attribute has been set or assigned.
        if (mHighlightAttributeId != null) {
            // Support text selection.
            setTextIsSelectable(true);

            // Listen for when text is added/removed.
            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Add our own ActionItem for our CustomActionMode.
            setCustomSelectionActionModeCallback(new ActionMode.Callback2() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    dispatchCreateHighlightActionItem(HighlightableTextView.this, mode, menu);
                    // Returning true keeps the selection mode; false would cancel it.
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // False leaves copy and the other standard items to the TextView; the
                    // highlight item has its own click listener.
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
        }
    }

    public Spannable getTextAsSpannable() {
        CharSequence text = getText();
        // Wrapped text is a new SpannableString, so changes to it show only once passed to
        // setText, as the callers do.
        return text instanceof Spannable ? (Spannable) text : new SpannableString(text);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Track where user touch occurred
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Stored before super, so a tap on a highlight, which LinkMovementMethod handles on
            // release, finds this gesture's position.
            mTouchX = event.getRawX();
            mTouchY = event.getRawY();
        }

        return super.onTouchEvent(event);
    }

    private boolean syncableSupportsHighlights() {
        return mSyncableAsset != null && mSyncableAsset.isHighlightable();
    }

    private void addCreateHighlightActionItem(@NonNull ActionMode mode, Menu menu) {
        // Ensure we have prerequisites for highlighting.
        Debug.v();
        // Without a highlightable asset the menu keeps only the TextView's own items.
        if (syncableSupportsHighlights() && menu != null) {
            menu.add(R.string.highlight)
                    .setOnMenuItemClickListener(item -> {
                        // Highlight the current selection and save off to user specific state for this item.
                        int[] indices = highlightSelection(getTextAsSpannable(), getSelectionStart(), getSelectionEnd());
                        // Saves the merged range; the highlights it absorbed were already deleted
                        // inside highlightSelection.
                        updateHighlight(indices[0], indices[1], false);
                        mode.finish();
                        return true;
                    });
        }
    }

    /**
     * Widens the range to cover every background or tap span found in it, removes those spans and
     * deletes their stored highlights, then marks the widened range with one span of each kind and
     * returns its bounds. Example: with a highlight at 5..10, selecting 8..15 removes it and
     * returns {5, 15}.
     */
    private int[] highlightSelection(final Spannable speakableText, final int textStart, final int textEnd) {
        int finalStart = textStart;
        int finalEnd = textEnd;
        Debug.v("start: %s, end: %s", finalStart, finalEnd);
        for (Object span : speakableText.getSpans(finalStart, finalEnd, Object.class)) {
            if (span instanceof BackgroundColorSpan || span instanceof ClickableSpan) {
                int spanStart = speakableText.getSpanStart(span);
                int spanEnd = speakableText.getSpanEnd(span);
                if (spanStart < finalStart) {
                    finalStart = spanStart;
                }
                if (spanEnd > finalEnd) {
                    finalEnd = spanEnd;
                }
                speakableText.removeSpan(span);
                updateHighlight(spanStart, spanEnd, true);
            }
        }
        Debug.v("finalStart: %s, finalEnd: %s", finalStart, finalEnd);

        // Add BackgroundColorSpan.
        BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Color.parseColor("#fdf978"));

        // Add the tapping span.
        ClickableSpan tapSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                dispatchStartRemoveHighlightActionMode(HighlightableTextView.this, this);
            }

            // Left empty so the tap span does not restyle the text as a link.
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // No-op
            }
        };
        speakableText.setSpan(backgroundColorSpan, finalStart, finalEnd, Spanned.SPAN_MARK_MARK);
        speakableText.setSpan(tapSpan, finalStart, finalEnd, Spanned.SPAN_MARK_MARK);

        // Send back spannable to our text.
        setMovementMethod(LinkMovementMethod.getInstance());
        // LinkMovementMethod, set just above, routes taps to the tap span; setText makes the span
        // changes visible.
        setText(speakableText);
        return new int[]{finalStart, finalEnd};
    }

    private void addRemoveHighlightActionItem(@NonNull ActionMode mode, @NonNull ClickableSpan span) {
        Debug.v();
        Menu menu = mode.getMenu();
        if (menu != null) {
            // Leaves only the remove and close items.
            menu.clear();
            menu.add(R.string.remove_highlight)
                    .setOnMenuItemClickListener(item -> {
                        Spannable speakableText = getTextAsSpannable();
                        // Uses the tapped span's bounds at click time, removes every background
                        // and tap span in that range, then deletes the stored highlight for it.
                        int finalStart = speakableText.getSpanStart(span);
                        int finalEnd = speakableText.getSpanEnd(span);
                        for (Object existingSpan : speakableText.getSpans(finalStart, finalEnd, Object.class)) {
                            if (existingSpan instanceof BackgroundColorSpan || existingSpan instanceof ClickableSpan) {
                                speakableText.removeSpan(existingSpan);
                            }
                        }
                        setText(speakableText);
                        updateHighlight(finalStart, finalEnd, true);
                        mode.finish();
                        return true;
                    });
            menu.add(R.string.close)
                    .setIcon(R.drawable.icon_close)
                    .setOnMenuItemClickListener(item -> {
                        mode.finish();
                        return true;
                    });
        }

    }

    private void startRemoveHighlightActionMode(@NonNull ClickableSpan span) {
        Debug.v();
        // The floating mode needs an Activity; without one the tap does nothing.
        Activity activity = Utils.getActivity(getContext());
        if (activity == null) {
            return;
        }
        activity.startActionMode(new ActionMode.Callback2() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                dispatchRemoveHighlightActionItem(HighlightableTextView.this, mode, span);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public void onGetContentRect(android.view.ActionMode mode, View view, Rect outRect) {
                super.onGetContentRect(mode, view, outRect);
                // Anchor the floating action mode at the last touch point as a zero-size rect.
                outRect.set((int) HighlightableTextView.getTouchX(HighlightableTextView.this), (int) HighlightableTextView.getTouchY(HighlightableTextView.this),
                        (int) HighlightableTextView.getTouchX(HighlightableTextView.this), (int) HighlightableTextView.getTouchY(HighlightableTextView.this));
            }
        }, ActionMode.TYPE_FLOATING);
    }

    /**
     * Converts a character range into highlight text and an occurrence index, then saves or
     * deletes it through AssetHelper. On success it logs an analytics event; if the asset, section
     * id or text is missing, it shows a toast.
     */
    private void updateHighlight(int startLocation, int endLocation, boolean isDeleting) {
        // Constrain input to what TextView currently has.
        String text = getText().toString();
        // Out-of-range bounds are only logged.
        if (startLocation >= 0 && endLocation <= text.length()) {
            // Find which occurrence of the highlight text starts at this location, since
            // the same text may have appeared earlier in the text.
            String highlightText = text.substring(startLocation, endLocation);

            int textHighlightOccurrence = -1;
            int currentOccurrenceIndex = -1;
            // Counts matches up to the one at startLocation, stepping one character past each, the
            // same way setText searches when reloading. Example: "ab ab ab" with start 3 finds 0,
            // then 3, giving occurrence 1.
            while (currentOccurrenceIndex < startLocation) {
                textHighlightOccurrence += 1; // Represents the current occurrence index, 0-based.
                currentOccurrenceIndex = text.indexOf(highlightText, ++currentOccurrenceIndex);
                if (currentOccurrenceIndex == -1) {
                    Debug.e("Error finding highlight occurrence: %s; %s", textHighlightOccurrence, highlightText);
                    return;
                }
            }

            // Save the highlight to user state.
            HighlightState highlightState = new HighlightState();
            highlightState.setHighlightText(highlightText);
            highlightState.setOccurrence(textHighlightOccurrence);
            highlightState.setSectionId(mHighlightAttributeId);

            // Perform save/remove of highlight.
            boolean highlightUpdated = false;
            // An empty range passes the search above but ends here in the failure toast.
            if (mSyncableAsset != null && mHighlightAttributeId != null && !TextUtils.isEmpty(highlightText)) {
                AssetHelper.updateHighlight(getContext(), highlightState, mSyncableAsset, isDeleting);
                highlightUpdated = true;
            }

            if (highlightUpdated) {
                trackAnalyticsEvent(isDeleting ? R.string.event_remove_highlighted_text : R.string.event_highlighted_text);
            } else {
                int messageResId = isDeleting ? R.string.cannot_delete_highlight : R.string.cannot_save_highlight;
                Toast.makeText(getContext(), messageResId, Toast.LENGTH_SHORT).show();
            }
        } else {
            Debug.e("Invalid indices: %s; %s", startLocation, endLocation);
        }
    }

    private void trackAnalyticsEvent(@StringRes int eventResId) {
        HashMap<String, String> properties = new HashMap<>();
        // Without an asset the event is sent with no properties.
        if (mSyncableAsset != null) {
            properties.put(
                    getContext().getString(R.string.property_asset_id),
                    String.valueOf(mSyncableAsset.getId())
            );

            properties.put(
                    getContext().getString(R.string.property_asset_type),
                    mSyncableAsset.getType()
            );
        }

        Analytics.trackEvent(
                getContext().getString(eventResId),
                properties
        );
    }

    /**
     * Forwards to the private method on the given view; the callbacks and the tap span call these.
     */
    public static void dispatchCreateHighlightActionItem(HighlightableTextView view, ActionMode mode, Menu menu) {
        view.addCreateHighlightActionItem(mode, menu);
    }

    public static void dispatchStartRemoveHighlightActionMode(HighlightableTextView view, ClickableSpan span) {
        view.startRemoveHighlightActionMode(span);
    }

    public static void dispatchRemoveHighlightActionItem(HighlightableTextView view, ActionMode mode, ClickableSpan span) {
        view.addRemoveHighlightActionItem(mode, span);
    }

    /**
     * Raw X of the given view's last ACTION_DOWN, read when the remove menu is placed.
     */
    public static float getTouchX(HighlightableTextView view) {
        return view.mTouchX;
    }

    public static float getTouchY(HighlightableTextView view) {
        return view.mTouchY;
    }
}
