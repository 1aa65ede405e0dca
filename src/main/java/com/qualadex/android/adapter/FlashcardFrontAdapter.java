/*
 * Shows the answering side of a flashcard in a RecyclerView. Position 0 is the question, then one
 * row per answer starting at offset 1, then one trailing item. Each render hook wires taps, drags
 * or web-view callbacks that change the shared mFlashcardAsset, either its answers' selected and
 * hidden flags or its FlashcardState raw answer data. Each of those handlers then calls
 * updateSubmitButtonState so the host can re-check its submit button. Drag reordering rewrites the
 * answer list and serializes the new order into the state. Hotspot points are converted between
 * on-screen pixels and the asset's own width in both directions.
 */
package com.qualadex.android.adapter;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.HapticFeedbackHelper;
import com.qualadex.android.R;
import com.qualadex.android.SubmitButtonStateCallback;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AnswerNumericEntry;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.model.HotspotEntry;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.OrderedResponseEntry;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.ui.ContentWebView;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class that provides the presentation logic for displaying the front side content for a
 * Flashcard.
 */
public class FlashcardFrontAdapter extends FlashcardAdapter implements ItemTouchHelperAdapter {
    /**
     * Host callback reached only through updateSubmitButtonState, which every answer-changing
     * handler below calls after it mutates the card.
     */
    private final SubmitButtonStateCallback mSubmitButtonStateCallback;

    // Answer Multiple Choice
    private final SparseIntArray mMinAnswerCellHeights = new SparseIntArray();

    // Constructor
    public FlashcardFrontAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @Nullable FlashcardMetaDataAsset assetMetaData, @NonNull HashMap<String, String> analyticsProperties, int selectedIndex, int count, @NonNull SubmitButtonStateCallback submitButtonStateCallback) {
        super(context, navigationItemAsset, assetMetaData, analyticsProperties, selectedIndex, count);
        mSubmitButtonStateCallback = submitButtonStateCallback;
    }

    /**
     * The item count is the question row, the answer rows and one trailing item, so four answers
     * give 1 + 4 + 1 = 6 items; getAnswersItemOffset returning 1 matches the single question row
     * ahead of the answers.
     */
    @Override
    public int getItemCount() {
        int count = 1; // for the question.

        count += getAnswersItemCount();

        // One more item after the answers.
        count += 1;

        return count;
    }

    @Override
    public int getQuestionIndex() {
        return 0;
    }

    /**
     * Chooses a renderer by the question type string: cloze-dropdown and highlight questions are
     * built as HTML with a JavaScript callback, and any other type shows the raw question content.
     * The container's content description packs the SATA flag, answer count and type, e.g.
     * "sata4::Highlight" for a four-answer SATA card.
     */
    @Override
    public void renderQuestion(@NonNull QuestionHolder holder) {
        super.renderQuestion(holder);
        Debug.v();

        // Render question.
        final String questionType = mFlashcardAsset.getQuestionType();
        switch (questionType) {
            case "Cloze / Dropdown": {
                renderClozeDropdownQuestion(holder);
                break;
            }

            case "Highlight": {
                renderHighlightQuestion(holder.question);
                break;
            }

            default: {
                holder.question.setContent(mFlashcardAsset, mFlashcardAsset.getQuestion());
                break;
            }
        }

        // Content descriptions
        holder.questionContainer.setContentDescription((mIsSata ? "sata" : "") + mFlashcardAsset.getAnswers().size() + "::" + mFlashcardAsset.getQuestionType());
        holder.question.setContentDescription(mFlashcardAsset.getId() + "::" + mFlashcardAsset.getQuestion());
    }

    @Override
    public void renderBowtieAnswerRow(@NonNull View itemView, @NonNull ImageView imageCheckbox, @Nullable AnswerAsset answer, @NonNull View.OnClickListener clickListener, boolean isLocked) {
        // Rows with no answer get no click listener, so empty bowtie slots cannot be tapped; the
        // checkbox and lock flag are not used on this side.
        itemView.setOnClickListener(answer == null ? null : clickListener);
    }

    @Override
    public void renderMultipleChoiceAnswers(@NonNull MultipleChoiceAnswerHolder holder, @NonNull AnswerAsset answer, int position, int answerIndexOffset) {
        // The row's minimum height comes from mMinAnswerCellHeights, which the tap listener below
        // fills just before rebinding, so a selection change does not shrink the row; a position
        // that was never tapped falls back to 0, meaning no minimum.
        Debug.v();

        // Only set the minimum height on the root view (NOT the answer holder view).
        holder.itemView.setMinimumHeight(mMinAnswerCellHeights.get(position, 0));

        // Answer hidden?
        boolean isAnswerHidden = answer.isHidden();
        setupAnswerHiddenState(holder, isAnswerHidden);

        // Answer selectable?
        final String contentDescription = answer.isSelected() ? "Selected" : "Unselected";
        holder.answerStatusView.setContentDescription(contentDescription);

        // Auxillary click listener
        holder.answerHide.setOnClickListener(v -> {
            // Fire haptic feedback
            HapticFeedbackHelper.performHapticFeedback(mContext, 6);

            // Force deselection and change hidden state...
            answer.setSelected(false);
            // isAnswerHidden was captured when the row was bound, so the hide control toggles from
            // that value; notifyItemChanged rebinds the row so the next tap sees the new state.
            // Hiding always clears the selection first.
            answer.setHidden(!isAnswerHidden);
            notifyItemChanged(position);
            updateSubmitButtonState();

            // Only eliminating an answer is logged, not showing it again.
            if (answer.isHidden()) {
                HashMap<String, String> analyticsProperties = new HashMap<>();
                analyticsProperties.put(mContext.getString(R.string.property_asset_id), String.valueOf(answer.getId()));
                analyticsProperties.put(mContext.getString(R.string.property_answer_choice), answer.getText());
                Analytics.trackEvent(mContext.getString(R.string.event_eliminated_answer_choice), analyticsProperties);
            }
        });

        // ALL VIEWS
        View.OnClickListener clickListener = (clickView) -> {
            // Fire haptic feedback
            HapticFeedbackHelper.performHapticFeedback(mContext, 3);

            // Force selected answer to clear as we only support 1 at a time.
            if (!mIsSata) {
                // Single-answer mode clears every selected answer and refreshes its row, turning
                // the list index into an adapter position by adding answerIndexOffset. The tapped
                // answer is cleared here too if it was selected, so the toggle below selects it
                // again, meaning a second tap on the chosen answer keeps it chosen.
                for (AnswerAsset existingAnswer : mFlashcardAsset.getAnswers()) {
                    if (existingAnswer.isSelected()) {
                        existingAnswer.setSelected(false);
                        notifyItemChanged(mFlashcardAsset.getAnswers().indexOf(existingAnswer) + answerIndexOffset);
                    }
                }
            }

            // Selected or deselect in either case...
            boolean isAnswerSelected = !answer.isSelected();
            // In SATA mode this is a plain toggle; in either mode the tap also unhides the answer.
            answer.setSelected(isAnswerSelected);

            // Always force to being displayed when tapped upon...
            answer.setHidden(false);

            // Requires refresh...
            mMinAnswerCellHeights.put(position, holder.itemView.getHeight());
            // The current height is stored before the rebind so setMinimumHeight can hold the row
            // at its present size.
            notifyItemChanged(position);

            updateSubmitButtonState();
        };
        // Both the row container and the answer text respond to taps with the same handler.
        holder.answerHolder.setOnClickListener(clickListener);
        holder.answerView.setOnClickListener(clickListener);
    }

    @Override
    public void renderDragAndDropAnswerRow(@NonNull View itemView, @NonNull ImageView imageCheckbox, @NonNull AnswerAsset answer, @NonNull View.OnClickListener clickListener) {
        // Drag-and-drop rows are tapped as a whole and show no checkbox.
        itemView.setOnClickListener(clickListener);
        imageCheckbox.setVisibility(View.GONE);
    }

    @Override
    public void renderOrderedResponseAnswers(@NonNull ImageView imageCheckbox, int position, int answerIndexOffset) {
        // Ordered-response rows swap the checkbox for a reorder handle; position and offset are
        // not used here.
        imageCheckbox.setImageResource(R.drawable.icon_reorder);
    }

    @Override
    public void renderNumericEntryAnswer(@NonNull NumericEntryAnswerHolder holder, AnswerNumericEntry correctAnswerNumericEntry) {
        Debug.v();
        // The front side never shows the user's answer status; the expected value, when present,
        // is exposed only as the input's content description.
        holder.userAnswerLabel.setVisibility(View.GONE);
        holder.userAnswerStatus.setVisibility(View.GONE);

        if (correctAnswerNumericEntry != null) {
            holder.userAnswer.setContentDescription(correctAnswerNumericEntry.getNumeric());
        }
    }

    @Override
    public void renderFractionNumericEntryAnswer(@NonNull FractionNumericEntryAnswerHolder holder) {
        Debug.v();
        holder.userAnswerLabel.setVisibility(View.GONE);
        holder.userAnswerStatus.setVisibility(View.GONE);

        // Takes the first answer as the fraction, so the card must have at least one answer or
        // get(0) throws.
        final AnswerNumericEntry correctAnswer = mFlashcardAsset.getAnswers().get(0).getAnswerAsNumericEntry();
        holder.userAnswerNumerator.setContentDescription(correctAnswer.getNumerator());
        holder.userAnswerDenominator.setContentDescription(correctAnswer.getDenominator());
    }

    @Override
    public void renderMatrixGridTableOption(@NonNull final MatrixGridAnswerTableHolder.MatrixGridAnswerTableAdapter.CheckboxHolder holder, @NonNull final AnswerAsset item, final int columnIndex) {
        // Flips this column's flag in the answer's selected-column list, which needs an entry at
        // columnIndex; only this cell of the nested table adapter is refreshed, using that
        // adapter's own binding position.
        holder.itemView.setOnClickListener((v) -> {
            ArrayList<Boolean> selectedColumns = item.getMatrixGridSelected();
            selectedColumns.set(columnIndex, !selectedColumns.get(columnIndex));
            updateSubmitButtonState();

            RecyclerView.Adapter adapter = holder.getBindingAdapter();
            if (adapter != null) {
                adapter.notifyItemChanged(holder.getBindingAdapterPosition());
            }
        });
    }

    @Override
    public boolean hasSelectableAnswers() {
        // On the "front" ensure we render what the user selected.
        return true;
    }

    @Override
    public void onItemDismiss(int position, final RecyclerView recyclerView, final CoordinatorLayout coordinatorLayout) {

    }

    @Override
    public void updateFlashcard(@NonNull FlashcardAsset flashcard) {
        super.updateFlashcard(flashcard);

        // Ensure state
        if ("Ordered Response".equals(flashcard.getQuestionType())) {
            // For ordered-response cards the current answer order is written to the state at once,
            // so a card the user never reorders still carries its starting order as raw answer
            // data; nothing is written when the state is null.
            OrderedResponseEntry answerEntry = new OrderedResponseEntry(flashcard.getAnswers());
            if (flashcard.getFlashcardState() != null) {
                flashcard.getFlashcardState().setRawAnswerData(answerEntry.toString());
            }
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Adapter positions include the question row, so the offset is removed to index the
        // answers list. Dragging adapter position 4 to 2 becomes list 3 to 1: swaps 3↔2 then 2↔1
        // move the item up while the rest keep their order.
        final int offset = getAnswersItemOffset();
        fromPosition -= offset;
        toPosition -= offset;

        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mFlashcardAsset.getAnswers(), i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mFlashcardAsset.getAnswers(), i, i - 1);
            }
        }

        // Force update state in memory...
        OrderedResponseEntry answerEntry = new OrderedResponseEntry(mFlashcardAsset.getAnswers());
        // The order is serialized after every single move, not only when the drag ends.
        if (mFlashcardAsset.getFlashcardState() != null) {
            mFlashcardAsset.getFlashcardState().setRawAnswerData(answerEntry.toString());
        }

        // Notify adapter
        notifyItemMoved(fromPosition + offset, toPosition + offset);
    }

    @Override
    public void onItemSelected(RecyclerView.ViewHolder holder) {
        // The casts expect only multiple-choice rows to be dragged; raised elevation marks the
        // dragged row and onClearView sets it back to 0.
        MultipleChoiceAnswerHolder answerHolder = (MultipleChoiceAnswerHolder) holder;
        answerHolder.answerHolder.setElevation(mContext.getResources().getDimensionPixelSize(R.dimen.default_elevation));
    }

    @Override
    public void onClearView(RecyclerView.ViewHolder holder) {
        MultipleChoiceAnswerHolder answerHolder = (MultipleChoiceAnswerHolder) holder;
        answerHolder.answerHolder.setElevation(0);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setupHotspotImageView(@NonNull HotSpotHolder holder, @NonNull HotspotAsset hotspot) {
        Debug.v();
        // The image width is read once here, and all listeners and the state restore below use
        // this value.
        final int imageWidth = holder.hotspotImage.getWidth();

        // The detector reports only single taps; the image touch listener below uses it to place
        // the target on a tap.
        GestureDetector tapListener = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Debug.v();
                return true;
            }
        });

        // The dragged target view travels as the drag's local state. It is hidden when a drag
        // starts and shown again on drop or when the drag ends anywhere, so it does not stay
        // invisible after a cancelled drag.
        holder.hotspotImage.setOnDragListener((View dropTarget, DragEvent event) -> {
            Debug.v();

            final int action = event.getAction();

            switch (action) {
                // A drop moves the target to the drop point, given in the image view's own
                // coordinates.
                case DragEvent.ACTION_DROP:
                    Debug.v("drag drop");

                    // Get dropped view
                    View droppedView = (View) event.getLocalState();

                    // Show dropped view
                    droppedView.setVisibility(View.VISIBLE);

                    // Position view at drop point
                    setImageHotspot(holder.hotspotTarget, hotspot, imageWidth, (int) event.getX(), (int) event.getY());
                    break;

                case DragEvent.ACTION_DRAG_STARTED:
                    Debug.v("drag started");

                    // Hide the original view being dragged
                    View localStateView = (View) event.getLocalState();
                    localStateView.setVisibility(View.INVISIBLE);
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    Debug.v("drag ended");

                    // Get dropped view
                    final View droppedView2 = (View) event.getLocalState();

                    // Show dropped view
                    droppedView2.setVisibility(View.VISIBLE);
                    break;
            }

            // Handle every drag event.
            return true;
        });

        holder.hotspotTarget.setOnTouchListener((v, event) -> {
            Debug.v();

            // Capture the touch.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Drag button
                ClipData.Item dragItem = new ClipData.Item((String) v.getTag());
                // Pressing the target starts a system drag carrying the view's tag as plain text
                // and the view itself as local state, which the image's drag listener reads back.
                ClipData dragData = new ClipData((String) v.getTag(), new String[]{ ClipDescription.MIMETYPE_TEXT_PLAIN }, dragItem);
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                v.startDragAndDrop(dragData, shadowBuilder, v, 0);
                return true;
            }

            // Other touch actions on the target are not consumed.
            return false;
        });

        // Future dragging/positioning...
        holder.hotspotImage.setOnTouchListener((v, event) -> {
            // Every touch is fed to the detector and consumed, but only a completed single tap
            // moves the target.
            if (tapListener.onTouchEvent(event)) {
                Debug.v();
                setImageHotspot(holder.hotspotTarget, hotspot, imageWidth, (int) event.getX(), (int) event.getY());
            }

            // Continue gesture...
            return true;
        });

        // Load from flashcard state?
        FlashcardState flashcardState = mFlashcardAsset.getFlashcardState();
        // Restores a saved point by scaling from the asset's width to the displayed width; a
        // stored x of 400 on an 800-wide asset shown 400 px wide becomes 400 * 0.5 = 200. The y
        // value uses the same width ratio.
        if (flashcardState != null && flashcardState.getRawAnswerData() != null) {
            HotspotEntry hotspotEntry = flashcardState.getRawAnswerDataAsHotspotEntry();

            final float scaleFactor = (float) imageWidth / hotspot.getWidth();
            final int x = (int) (hotspotEntry.getX() * scaleFactor);
            final int y = (int) (hotspotEntry.getY() * scaleFactor);

            // setImageHotspot also writes the point back to the state after scaling it up again
            // and updates the submit button.
            setImageHotspot(holder.hotspotTarget, hotspot, imageWidth, x, y);
        }
    }

    /**
     * The web view reports a segment identifier, parsed as an integer and matched against each
     * answer's sort order; every matching answer's selection is toggled and logged. A non-numeric
     * identifier makes parseInt throw.
     */
    public void renderHighlightQuestion(@NonNull ContentSmartView question) {
        Debug.v();
        final String html = Utils.createHighlightQuestion(mFlashcardAsset, true);
        question.setContent(mFlashcardAsset, html);

        // JavaScript Bridge
        View renderedView = question.getRenderedView();
        if (renderedView instanceof ContentWebView) {
            ContentWebView webView = (ContentWebView) renderedView;

            webView.setWebViewCallback((String identifier) -> {
                Debug.v("identifier: %s", identifier);

                // Toggle the selection.
                for (AnswerAsset answer : mFlashcardAsset.getAnswers()) {
                    if (Integer.parseInt(identifier) == answer.getSortOrder()) {
                        // The event is chosen from the state before the toggle, so a segment that
                        // was selected logs a deselection.
                        boolean isSelected = answer.isSelected();
                        answer.setSelected(!isSelected);

                        // Analytics
                        String event = mContext.getString(isSelected ? R.string.event_deselected_highlight_segment : R.string.event_selected_highlight_segment);
                        Analytics.trackEvent(event, mAnalyticsProperties);
                    }
                }

                // Update submit state, etc.
                updateSubmitButtonState();
            });
        }
    }

    private void renderClozeDropdownQuestion(@NonNull QuestionHolder holder) {
        Debug.v();
        final boolean displayAsCorrect = true;
        String html = Utils.createClozeDropdownAnswers(mContext, mFlashcardAsset, displayAsCorrect);
        holder.question.setContent(mFlashcardAsset, html);

        // JavaScript Bridge
        View renderedView = holder.question.getRenderedView();
        if (renderedView instanceof ContentWebView) {
            ContentWebView webView = (ContentWebView) renderedView;

            // Each callback rebuilds the group map from the current answers and looks up the
            // tapped group; an identifier with no group does nothing.
            webView.setWebViewCallback((String identifier) -> {
                Debug.v("identifier: %s", identifier);

                // Get a map with a key representing the set of answers in the given group.
                final Map<String, ArrayList<AnswerAsset>> answerMap = Utils.getAnswerMapForCloseDropdown(mFlashcardAsset.getAnswers());
                final ArrayList<AnswerAsset> answers = answerMap.get(identifier);

                if (answers != null) {
                    HashMap<String, String> analyticsProperties = new HashMap<>();
                    analyticsProperties.put(mContext.getString(R.string.property_asset_id), String.valueOf(mFlashcardAsset.getId()));
                    analyticsProperties.put(mContext.getString(R.string.property_asset_type), "V3Flashcard");
                    // A category id of 0 is stored as null rather than "0".
                    analyticsProperties.put(mContext.getString(R.string.property_category_id), mFlashcardAsset.getCategoryId() == 0 ? null : String.valueOf(mFlashcardAsset.getCategoryId()));

                    // Setup dialog options to display.
                    CharSequence options[] = new CharSequence[answers.size()];
                    // The dialog lists the group's answers in list order with their HTML turned
                    // into styled text, so the chosen index maps straight back into the same list.
                    for (int i = 0; i < answers.size(); i++) {
                        options[i] = Html.fromHtml(answers.get(i).getText(), Html.FROM_HTML_MODE_LEGACY);
                    }

                    CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);
                    builder.setItems(options, (DialogInterface dialog, int which) -> {
                        Debug.v("which: %d", which);

                        // Choosing one option clears every other option in the group, so each
                        // dropdown holds at most one selection; only the chosen answer's id is
                        // added to analytics.
                        for (int i = 0; i < answers.size(); i++) {
                            AnswerAsset answer = answers.get(i);
                            if (i == which) {
                                answer.setSelected(true);

                                // Add answer id for analytics.
                                analyticsProperties.put(mContext.getString(R.string.property_chosen_answer_id), String.valueOf(answer.getId()));
                                Analytics.trackEvent(mContext.getString(R.string.event_selected_answer_from_dropdown), analyticsProperties);
                            } else {
                                answer.setSelected(false);
                            }
                        }

                        // Rebinds the question row so its HTML is rebuilt with the new selection.
                        notifyItemChanged(holder.getBindingAdapterPosition());
                        updateSubmitButtonState();
                    });

                    // The viewed event is sent as the dialog opens, before any choice, so its
                    // properties lack the chosen answer id.
                    builder.create().show();

                    // Analytics
                    Analytics.trackEvent(mContext.getString(R.string.event_viewed_dropdown_list), analyticsProperties);
                }
            });
        }
    }

    /**
     * Centres the target on (x, y) in displayed-image pixels, then saves the point scaled up to
     * the asset's own width; a tap at x 150 on a 300 px wide image of a 900-wide asset saves 150 *
     * 3 = 450. Both axes use the width ratio.
     */
    private void setImageHotspot(@NonNull View target, @NonNull HotspotAsset hotspot, int imageWidth, int x, int y) {
        Debug.v("x: %d, y: %d", x, y);

        // Subtracting half the target size centres it: a 48 px target at (100, 60) is placed at
        // (76, 36).
        int targetSize = mContext.getResources().getDimensionPixelSize(R.dimen.target_size);

        // Position the target over the question image.
        target.setVisibility(View.VISIBLE);

        // Position target.
        target.setX(x - (targetSize / 2F));
        target.setY(y - (targetSize / 2F));
        // The content description holds the on-screen point, not the saved one.
        target.setContentDescription(x + "," + y);

        // Update flashcard
        final float scaleFactor = (float) hotspot.getWidth() / imageWidth;
        HotspotEntry hotspotEntry = new HotspotEntry((int) (x * scaleFactor), (int) (y * scaleFactor));
        Debug.v("hotspotEntry: %s", hotspotEntry);
        if (mFlashcardAsset.getFlashcardState() != null) {
            mFlashcardAsset.getFlashcardState().setRawAnswerData(hotspotEntry.toString());
        }

        updateSubmitButtonState();
    }

    /**
     * Rebuilds the bowtie list in place as columnCount slots, one null separator, then the
     * unselected answers. A slot keeps its old answer while it stays selected, and other selected
     * answers fill the first empty slots in list order. With 2 columns, old data [A, null],
     * answers A–D and A, C selected, the result is [A, C, null, B, D]. A selected answer that
     * finds no free slot appears in neither part.
     */
    @Override
    public void updateBowtieColumnData(@NonNull ArrayList<AnswerAsset> columnData, @NonNull ArrayList<AnswerAsset> answers, int columnCount, boolean hasMoreThanTwoColumns) {
        ArrayList<AnswerAsset> newColumnData = new ArrayList<>();
        ArrayList<AnswerAsset> availableAnswers = new ArrayList<>();

        for (int i = 0; i < columnCount; i++) {
            newColumnData.add(null);
            if (columnData.size() > i) {
                AnswerAsset answerAsset = columnData.get(i);
                if (answerAsset != null && answerAsset.isSelected()) {
                    newColumnData.set(i, answerAsset);
                }
            }
        }

        // Selected answers already in a slot are skipped, so none is placed twice.
        for (AnswerAsset answerAsset : answers) {
            if (answerAsset.isSelected()) {
                if (!newColumnData.contains(answerAsset)) {
                    for (int i = 0; i < newColumnData.size(); i++) {
                        if (newColumnData.get(i) == null) {
                            newColumnData.set(i, answerAsset);
                            break;
                        }
                    }
                }
            } else {
                availableAnswers.add(answerAsset);
            }
        }

        // Re-populate columnData.
        columnData.clear();
        columnData.addAll(newColumnData);
        // The null entry marks where the column slots end and the pool of available answers
        // begins.
        columnData.add(null);
        columnData.addAll(availableAnswers);
    }

    @Override
    public void updateSubmitButtonState() {
        if (mSubmitButtonStateCallback != null) {
            mSubmitButtonStateCallback.updateSubmitButtonState();
        }
    }

    /**
     * Answers start right after the single question row; onItemMove relies on this offset to turn
     * adapter positions into list indexes.
     */
    @Override
    public int getAnswersItemOffset() {
        return 1;
    }

    /**
     * Hidden answers are struck through and dimmed to 60% text alpha, and the hide control turns
     * 45 degrees and gets a spoken label; the visible branch resets all of these, since a recycled
     * holder keeps its earlier styling.
     */
    private void setupAnswerHiddenState(@NonNull MultipleChoiceAnswerHolder holder, boolean isAnswerHidden) {
        holder.answerView.setStrikeThrough(isAnswerHidden);

        if (isAnswerHidden) {
            holder.answerView.setTextAlpha(0.6F);
            holder.answerHide.setRotation(45F);
            holder.answerHide.setContentDescription(mContext.getString(R.string.answer_hidden));
        } else {
            holder.answerView.setTextAlpha(1F);
            holder.answerHide.setRotation(0F);
            holder.answerHide.setContentDescription(null);
        }
    }
}
