/*
 * Drives the paged flashcard screen as a RecyclerView adapter: one question row, a
 * question-type-specific block of answer rows, and a footer, with the question type string on
 * mFlashcardAsset choosing both the holder class that is created and the setup routine that binds
 * it. updateFlashcard swaps in new card data, derives mIsSata and rebinds everything, so it must
 * run before answer rows are useful. Most visual state (selection marks, correct/incorrect
 * styling, submit button) is left to overridable no-op hooks such as renderMultipleChoiceAnswers,
 * renderDragAndDropAnswerRow and updateBowtieColumnData that subclasses fill in. Nested adapters
 * for matrix grid, drag and drop and bowtie cards read and mutate the same AnswerAsset selection
 * flags that the outer adapter exposes.
 */
package com.qualadex.android.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AnswerNumericEntry;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.AssetAssociationFlexboxLayout;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.ui.QuestionInfoView;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.ui.ScenarioBoxView;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;
import com.qualadex.android.viewmodel.DiscussionViewModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The base adapter used for flashcards.
 */
public abstract class FlashcardAdapter extends BaseRecyclerViewAdapter {
    /**
     * View type ids shared with subclasses; this class only returns TYPE_QUESTION, TYPE_ANSWER and
     * TYPE_FOOTER from its own getItemViewType, and onCreateViewHolder turns every other id into
     * an empty placeholder View.
     */
    public static final int TYPE_QUESTION_STATS = 0;
    public static final int TYPE_TOGGLE_QUESTION = 1;
    public static final int TYPE_QUESTION = 2;
    public static final int TYPE_ANSWER = 3;
    public static final int TYPE_RATIONALE = 4;
    public static final int TYPE_DISCUSSION_HEADER = 5;
    public static final int TYPE_DISCUSSION_ITEM = 6;
    public static final int TYPE_FOOTER = 7;
    /**
     * Read once from the product variable named by R.string.uses_answer_choice_letters, defaulting
     * to false; when true, multiple choice rows show a lettered status icon instead of whatever
     * the layout provides.
     */
    final boolean bUsesMultipleChoiceLetters;

    /**
     * Recomputed on every updateFlashcard call from the question type; drives the "select all that
     * apply" label on the question row.
     */
    boolean mIsSata;

    /**
     * Main Flashcard asset holder, this is what gets updated with new FlashcardState.
     */
    FlashcardAsset mFlashcardAsset = new FlashcardAsset();
    NavigationItemAsset mNavigationItemAsset;
    FlashcardMetaDataAsset mFlashcardMetaDataAsset;
    /**
     * Starts as an empty CategoryAsset so the scenario box and embedded topic always receive a
     * non-null category before updateCategory is called.
     */
    CategoryAsset mCategoryAsset = new CategoryAsset();
    Context mContext;
    LayoutInflater mLayoutInflater;
    /**
     * Static, so every adapter instance shares one map and the most recently constructed adapter's
     * properties win; the swipe listener and answer click handlers copy or read this map when
     * tracking analytics.
     */
    static HashMap<String, String> mAnalyticsProperties;
    /**
     * Question position and queue size handed to QuestionInfoView, for example index 3 of 20; they
     * are fixed for the life of the adapter.
     */
    private final int mIndex, mSize;


    /**
     * Captures the context, inflater and analytics data; the context is later cast to
     * FragmentActivity for embedded topics and exhibits, so it must be an activity context.
     */
    public FlashcardAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset,
                            HashMap<String, String> analyticsProperties, int questionPosition, int flashcardQueueSize) {
        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
        mLayoutInflater = LayoutInflater.from(context);
        mFlashcardMetaDataAsset = flashcardMetaDataAsset;
        mAnalyticsProperties = analyticsProperties;
        mIndex = questionPosition;
        mSize = flashcardQueueSize;
        // The product variable key is itself a string resource, so the lookup needs the context
        // both for the key and for the value.
        bUsesMultipleChoiceLetters = AssetHelper.loadProductVar(context, mContext.getString(R.string.uses_answer_choice_letters), false);
    }

    /**
     * Default row layout: position 0 is the question, the last position is the footer and
     * everything between is an answer row. With getItemCount 6, positions 1 to 4 are answers and 5
     * is the footer; subclasses that insert stats or discussion rows override this.
     */
    @Override
    public int getItemViewType(final int position) {
        // First item is the question.
        if (position == 0) {
            return TYPE_QUESTION;
        }
        // Last item is the footer.
        else if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }

        // All other items correspond to answers.
        return TYPE_ANSWER;
    }

    /**
     * Only question and answer rows are bound here; footer and placeholder rows fall through the
     * switch and are left for subclasses to bind.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        Debug.v("position: %d", position);
        switch (holder.getItemViewType()) {
            case TYPE_QUESTION:
                setupQuestionHolder((QuestionHolder) holder);
                break;
            case TYPE_ANSWER:
                setupAnswerViewHolder(holder, position);
                break;
        }
    }

    /**
     * Creates the holder for the view type and also registers a weak reference to it in the
     * inherited mWeakReferenceViewHolders list, so the adapter can reach live holders later
     * without keeping recycled ones alive.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case TYPE_QUESTION:
                holder = new QuestionHolder(mLayoutInflater.inflate(R.layout.flashcard_question, parent, false));
                break;
            case TYPE_ANSWER:
                holder = createAnswerViewHolder(parent);
                break;
            case TYPE_FOOTER:
                holder = new FlashcardFooterHolder(mLayoutInflater.inflate(R.layout.flashcard_footer, parent, false));
                break;
            default:
                // Unknown view types get an empty anonymous holder so the RecyclerView never
                // receives null.
                holder = new RecyclerView.ViewHolder(new View(mContext)) {};
                break;
        }
        mWeakReferenceViewHolders.add(new WeakReference<>(holder));
        return holder;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull final RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof QuestionHolder) {
            // The embedded topic fragment is rebuilt each time the question row is attached to the
            // window rather than on bind, because fragment transactions need the holder view to be
            // part of the hierarchy.
            renderEmbedBeforeQuestionContent(((QuestionHolder) holder).embedBeforeHolder);
        }
    }

    /**
     * Stores the question row's last laid-out height; setupQuestionHolder applies it as a minimum
     * height on the next bind so the pager snapping of answers stays aligned. Before the first
     * recycle the value is 0, which imposes no minimum.
     */
    @Override
    public void onViewRecycled(@NonNull final RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Remember the question height so it can be restored as a minimum height.
        if (holder instanceof QuestionHolder) {
            ((QuestionHolder) holder).holderHeight = holder.itemView.getHeight();
        }
    }

    /**
     * Picks the answer holder class from the question type. Each case must match the cast used for
     * the same type in setupAnswerViewHolder, otherwise binding throws a ClassCastException;
     * unknown types fall back to the multiple choice row.
     */
    @NonNull
    private RecyclerView.ViewHolder createAnswerViewHolder(@NonNull final ViewGroup parent) {
        RecyclerView.ViewHolder holder;
        switch (mFlashcardAsset.getQuestionType()) {
            case "Ordered Response":
            case "Multiple Choice":
            case "SATA":
            case "Single Correct SATA":
                holder = new MultipleChoiceAnswerHolder(mLayoutInflater.inflate(R.layout.flashcard_multiple_choice_answer_row, parent, false));
                break;
            case "Hotspot":
                holder = new HotSpotHolder(mLayoutInflater.inflate(R.layout.flashcard_hotspot_answer, parent, false));
                break;
            case "Drag and Drop":
                holder = new DragAndDropAnswerHolder(mLayoutInflater.inflate(R.layout.flashcard_drag_and_drop_answer, parent, false));
                break;
            case "Blank Text Completion":
                final int blankTextColumns = mFlashcardAsset.getBlankTextColumns();
                holder = new BlankTextCompletionAnswerHolder(mLayoutInflater.inflate(R.layout.flashcard_blank_text_completion_row, parent, false), blankTextColumns);
                break;
            case "Bowtie":
                holder = new BowtieAnswerHolder(mLayoutInflater.inflate(R.layout.flashcard_bowtie_answer, parent, false));
                break;
            case "Cloze / Dropdown":
            case "Highlight":
                // Cloze and highlight answers are drawn elsewhere, so they only get an empty View;
                // getAnswersItemCount also returns 0 for them, so normally no such row exists.
                holder = new RecyclerView.ViewHolder(new View(mContext)) {};
                break;
            case "Fractional Numeric Entry":
                holder = new FractionNumericEntryAnswerHolder(mLayoutInflater.inflate(R.layout.flashcard_fraction_entry, parent, false));
                break;
            case "Numeric Entry":
                holder = new NumericEntryAnswerHolder(mLayoutInflater.inflate(R.layout.flashcard_numeric_entry, parent, false));
                break;
            case "Matrix Grid":
                // Matrix grid holders capture the answer count in their GridLayoutManager span
                // count at construction time, which is why the holder is also marked
                // non-recyclable.
                holder = new MatrixGridAnswerTableHolder(mLayoutInflater.inflate(R.layout.flashcard_matrix_grid_table, parent, false));
                break;
            default:
                holder = new MultipleChoiceAnswerHolder(mLayoutInflater.inflate(R.layout.flashcard_multiple_choice_answer_row, parent, false));
                break;
        }
        return holder;
    }

    /**
     * Dispatches binding by question type; matrix grid, highlight, bowtie and cloze rows need no
     * per-position work because their holders configure themselves when constructed.
     */
    private void setupAnswerViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        switch (mFlashcardAsset.getQuestionType()) {
            case "Multiple Choice":
            case "SATA":
            case "Single Correct SATA":
                setupMultipleChoiceAnswers((MultipleChoiceAnswerHolder) holder, position);
                break;
            case "Ordered Response":
                setupOrderedResponseAnswers((MultipleChoiceAnswerHolder) holder, position);
                break;
            case "Hotspot":
                setupHotSpotAnswer((HotSpotHolder) holder);
                break;
            case "Drag and Drop":
                setupDragAndDropAnswers((DragAndDropAnswerHolder) holder);
                break;
            case "Fractional Numeric Entry":
                setupFractionNumericEntryAnswer((FractionNumericEntryAnswerHolder) holder);
                break;
            case "Blank Text Completion":
                setupBlankTextCompletionAnswers((BlankTextCompletionAnswerHolder) holder, position);
                break;
            case "Numeric Entry":
                setupNumericEntryAnswer((NumericEntryAnswerHolder) holder);
                break;
            case "Matrix Grid":
            case "Highlight":
            case "Bowtie":
            case "Cloze / Dropdown":
                break;
            default:
                setupMultipleChoiceAnswers((MultipleChoiceAnswerHolder) holder, position);
                break;
        }
    }

    /**
     * @return the number of items that a subclass needs to show the answers portion.
     */
    public int getAnswersItemCount() {
        // Answer row count per question type, used by subclasses to size the list between the
        // question and the footer.
        int itemCount;
        switch (mFlashcardAsset.getQuestionType()) {
            case "Ordered Response":
            case "Multiple Choice":
            case "SATA":
            case "Single Correct SATA":
                itemCount = mFlashcardAsset.getAnswers().size();
                break;
            case "Highlight":
            case "Cloze / Dropdown":
                itemCount = 0;
                break;
            case "Blank Text Completion":
                // Blank text completion lays answers out row-major, so rows = answers / columns
                // with integer division; for example 9 answers in 3 columns give 3 rows, and any
                // remainder answers get no row.
                final int numColumns = mFlashcardAsset.getBlankTextColumns();
                final int numRows = mFlashcardAsset.getAnswers().size() / numColumns;
                itemCount = numRows;
                break;
            case "Matrix Grid":
            case "Bowtie":
            case "Drag and Drop":
            case "Numeric Entry":
            case "Fractional Numeric Entry":
               // Single-row types show one composite row only when answers exist; hotspot always
               // gets one row because its content comes from a separately loaded HotspotAsset.
               itemCount = mFlashcardAsset.getAnswers().isEmpty() ? 0 : 1;
               break;
            case "Hotspot":
                itemCount = 1;
                break;
            default:
                itemCount = mFlashcardAsset.getAnswers().size();
                break;
        }
        return itemCount;
    }

    /**
     * Replaces the card being shown, derives mIsSata from the type, and rebinds every row with
     * notifyDataSetChanged.
     */
    public void updateFlashcard(@NonNull final FlashcardAsset flashcardAsset) {
        mFlashcardAsset = flashcardAsset;
        Debug.v("answers: %d", flashcardAsset.getAnswers().size());

        // Non-choice types never show the SATA label; explicit SATA types always do.
        switch (mFlashcardAsset.getQuestionType()) {
            case "Blank Text Completion":
            case "Ordered Response":
            case "Highlight":
            case "Cloze / Dropdown":
            case "Hotspot":
            case "Drag and Drop":
            case "Matrix Grid":
            case "Numeric Entry":
            case "Fractional Numeric Entry":
            case "Bowtie":
                mIsSata = false;
                break;
            case "Single Correct SATA":
            case "SATA":
                mIsSata = true;
                break;
            // For plain multiple choice and unknown types the label appears only if the card
            // actually has more than one correct answer, as decided by
            // Utils.hasMultipleCorrectAnswers.
            default:
                mIsSata = Utils.hasMultipleCorrectAnswers(mFlashcardAsset);
                break;
        }

        notifyDataSetChanged();
    }

    /**
     * Stored only; the new category takes effect the next time the question row is bound or its
     * embedded topic is rebuilt.
     */
    public void updateCategory(@NonNull final CategoryAsset categoryAsset) {
        mCategoryAsset = categoryAsset;
    }

    /**
     * Updates the stored metadata and then refreshes the stats on the question row if it is
     * currently laid out.
     */
    public void updateFlashcardStats(@NonNull final RecyclerView recyclerView, @NonNull final FlashcardMetaDataAsset flashcardMetaDataAsset) {
        Debug.v();
        mFlashcardMetaDataAsset = flashcardMetaDataAsset;

        // findViewHolderForAdapterPosition returns null when the row is off screen or not yet laid
        // out; the instanceof test in the private overload then skips the update, and the new
        // metadata is picked up on the next bind.
        final int flashcardStatsPosition = getQuestionIndex();
        final RecyclerView.ViewHolder flashcardStatsHolder = recyclerView.findViewHolderForAdapterPosition(flashcardStatsPosition);
        updateFlashcardStats(flashcardStatsHolder);
    }

    /**
     * Updates the flashcard stats but only if the view is visible.
     *
     * @param holder The question view holder to update.
     */
    private void updateFlashcardStats(RecyclerView.ViewHolder holder) {
        Debug.v();
        // The instanceof check also rejects null, so an off-screen question row is simply ignored.
        if (holder instanceof QuestionHolder) {
            ((QuestionHolder) holder).questionInfoView.setData(mNavigationItemAsset, mFlashcardMetaDataAsset, mIndex, mSize);
        }
    }


    /**
     * CALL THIS METHOD TO SETUP THE QUESTION VIEW.
     */
    private void setupQuestionHolder(@NonNull final QuestionHolder holder) {
        // Binds the question row in a fixed order: minimum height, SATA label, stats, the
        // overridable renderQuestion, attachments, exhibit button and associations.
        Debug.v();

        // Set a minimum height for the question view so the answers are pager snapped correctly.
        holder.itemView.setMinimumHeight(holder.holderHeight);

        // Show "select all that apply" label?
        holder.selectAllThatApply.setVisibility(mIsSata ? View.VISIBLE : View.GONE);

        // Render the flashcard stats.
        updateFlashcardStats(holder);

        // Render the question.
        renderQuestion(holder);

        // Render any attachments for the question.
        renderAttachments(holder.attachmentHolder);

        // Render any exhibit topics.
        renderExhibitButton(holder.exhibitButton);

        // Render association asset
        holder.associationsHolderView.setAssociations(mFlashcardAsset.getAssetAssociables(), "question", mFlashcardAsset.getId(), null);

        // Ordered response cards get extra space below the question; the margin is written into
        // the RecyclerView layout params and is not reset for other types on the same holder.
        switch (mFlashcardAsset.getQuestionType()) {
            case "Ordered Response":
                ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.margin_20);
                break;
            case "Blank Text Completion":
                // The content description encodes the blank-text row count, for example 6 answers
                // over 2 columns gives "3::Blank Text Completion".
                holder.questionContainer.setContentDescription(mFlashcardAsset.getAnswers().size() / mFlashcardAsset.getBlankTextColumns() + "::Blank Text Completion");
                break;
        }
    }

    /**
     * Subclasses that override this must call super so the scenario box is still set up.
     */
    @CallSuper
    public void renderQuestion(@NonNull QuestionHolder holder) {
        Debug.v();

        // Set up the scenario box if one is provided with this flashcard
        holder.scenarioBoxView.setScenarioBox(mFlashcardAsset.getScenarioBox(), mCategoryAsset, mFlashcardAsset);
    }

    /**
     * Rebuilds the attachment list from scratch on every bind and only shows the container when at
     * least one row was added.
     */
    private void renderAttachments(@NonNull final ViewGroup attachment_holder) {
        Debug.v();

        // Hidden and emptied first so rows left from a previously bound card never remain.
        attachment_holder.setVisibility(View.GONE);
        attachment_holder.removeAllViews();

        // Hide attachments if product var is true.
        final boolean disableAttachments = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.flashcards_disable_attachment_ids), false);
        // When the product variable is true, no attachment rows are created and the container
        // stays hidden.
        Debug.v("disableAttachments: %s", disableAttachments);

        if (!disableAttachments) {
            for (final AttachmentAsset attachmentAsset : mFlashcardAsset.getAttachments()) {
                // Only audio and video attachments get a row; any other content type leaves iconId
                // at 0 and is skipped.
                int iconId = 0;
                int stringId = 0;

                // Is it audio?
                String contentType = attachmentAsset.getContentContentType();
                if (MediaHelper.isMediaTypeAudio(contentType)) {
                    iconId = R.drawable.icon_play;
                    stringId = R.string.listen_to_audio_clip;
                }
                // Is it video?
                else if (MediaHelper.isMediaTypeVideo(contentType)) {
                    iconId = R.drawable.icon_play_video;
                    stringId = R.string.watch_video_clip;
                }

                if (iconId != 0) {
                    final View attachmentView = mLayoutInflater.inflate(R.layout.attachment, attachment_holder, false);
                    attachment_holder.addView(attachmentView);

                    // The click does nothing when the attachment has no URL.
                    attachmentView.findViewById(R.id.attachment_clickable).setOnClickListener(v -> {
                        if (attachmentAsset.getUrl() != null) {
                            MediaHelper.startMediaAttachments(mContext, attachmentAsset, null);
                        }
                    });

                    final ImageView imageView = attachmentView.findViewById(R.id.attachment_thumb);
                    // Clearing Glide's pending request and the old drawable stops a previous
                    // card's thumbnail from appearing on this reused view while the new one loads
                    // or when no preview URL exists.
                    Glide.with(mContext).clear(imageView);
                    imageView.setImageDrawable(null);
                    final String imagePath = Utils.getImagePreviewUrl(mContext, attachmentAsset, 1);
                    if (!TextUtils.isEmpty(imagePath)) {
                        Glide.with(mContext).load(imagePath).into(imageView);
                    }

                    final ImageView play = attachmentView.findViewById(R.id.attachment_play);
                    final TextView description = attachmentView.findViewById(R.id.attachment_description);
                    play.setImageResource(iconId);
                    description.setText(mContext.getString(stringId));
                }
            }
        }

        // Becomes visible only if the loop added at least one audio or video row.
        if (attachment_holder.getChildCount() > 0) {
            attachment_holder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the exhibit label and, when exhibit topics exist, shows the button and wires it to open
     * them.
     */
    private void renderExhibitButton(@NonNull final Button exhibitButton) {
        Debug.v();

        final ArrayList<TopicAsset> exhibitTopics = mFlashcardAsset.getExhibitTopics();
        Debug.v("exhibits: %s", exhibitTopics);
        // The button is only ever made visible here, never hidden, so its hidden state comes from
        // the layout.
        exhibitButton.setText(mFlashcardAsset.getExhibitButtonText());

        // Show the exhibit button?
        if (exhibitTopics != null && exhibitTopics.size() > 0) {
            exhibitButton.setVisibility(View.VISIBLE);
            exhibitButton.setOnClickListener(v -> {
                showExhibit(exhibitTopics);
            });
        }
    }

    /**
     * Replaces whatever fragment occupies the embed-before container with a topic fragment for the
     * first matching association.
     */
    private void renderEmbedBeforeQuestionContent(@NonNull final ViewGroup embedBeforeHolder) {
        Debug.v();

        // Requires mContext to be a FragmentActivity; any other context makes this cast throw.
        final FragmentManager fragmentManager = ((FragmentActivity) mContext).getSupportFragmentManager();

        // Remove the existing fragment (if any).
        final Fragment existingFragment = fragmentManager.findFragmentById(R.id.embed_before_holder);
        if (existingFragment != null) {
            // commitNow runs the removal synchronously, so it has finished before the replacement
            // fragment is added below.
            fragmentManager.beginTransaction().remove(existingFragment).commitNow();
        }
        embedBeforeHolder.setVisibility(View.GONE);
        embedBeforeHolder.removeAllViews();

        // Step thru the asset associables and use the first one (if any).
        for (final AssetAssociable assetAssociable : mFlashcardAsset.getAssetAssociables()) {
            // Only associations in the "question" context with display type "embed_before"
            // qualify; both checks ignore case.
            if ("question".equalsIgnoreCase(assetAssociable.getAssetAssociationAssetAContext()) &&
                    "embed_before".equalsIgnoreCase(assetAssociable.getAssetAssociationDisplayType())) {

                // Only topics are embedded.
                if (assetAssociable instanceof TopicAsset) {

                    // Builds a navigation item pointing at the topic and marks it embedded, also
                    // passing the current card and category so the topic fragment knows its
                    // source.
                    final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                    navigationItemAsset.setNavigationDestination("topic");
                    navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", (TopicAsset) assetAssociable);
                    final Bundle extraBundle = navigationItemAsset.getExtraBundle();
                    extraBundle.putBoolean("key_embedded", true);
                    extraBundle.putParcelable("key_source_asset", mFlashcardAsset);
                    extraBundle.putParcelable("key_source_category", mCategoryAsset);

                    // When FragmentFactory returns null, the container stays hidden.
                    final Fragment fragment = FragmentFactory.getFragment(mContext, navigationItemAsset);
                    if (fragment != null) {
                        fragmentManager.beginTransaction().add(R.id.embed_before_holder, fragment).commitNow();
                        embedBeforeHolder.setVisibility(View.VISIBLE);
                    }

                    // Stops after the first embeddable topic even if the factory produced no
                    // fragment for it.
                    break;
                }
            }
        }
    }

    /**
     * Trims the raw HTML, renders it with legacy HTML rules, then trims the resulting text again
     * so leading or trailing blank lines from block tags do not show.
     */
    private void setAnswerViewText(@NonNull final TextView answerView, @NonNull final AnswerAsset answerAsset) {
        final String answerContent = answerAsset.getRawContent().trim();
        answerView.setText(
                Utils.trim(Html.fromHtml(answerContent, Html.FROM_HTML_MODE_LEGACY))
        );
    }

    /**
     * Get the offset of where the first answer should live.
     *
     * @return the first index of the answer array.
     */
    public abstract int getAnswersItemOffset();

    /**
     * Adapter position of the question row; updateFlashcardStats uses it to find the holder to
     * refresh.
     */
    public abstract int getQuestionIndex();

    /**
     * True when the user can still choose answers; false is the review mode in which correct
     * answers and status icons are shown.
     */
    public abstract boolean hasSelectableAnswers();

    /**
     * Hook run once the hotspot image has loaded; the base implementation does nothing.
     */
    public void setupHotspotImageView(@NonNull HotSpotHolder hotSpotHolder, @NonNull HotspotAsset hotspotAsset) {
    }

    /**
     * Opens the exhibit screen through FragmentFactory, tagging it with the card id; requires an
     * activity context.
     */
    private void showExhibit(final ArrayList<TopicAsset> exhibitTopics) {
        Debug.v();
        final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("internal_exhibit");
        navigationItemAsset.setResourceId(mFlashcardAsset.getId());
        FragmentFactory.setFragment((FragmentActivity) mContext, navigationItemAsset, exhibitTopics);
    }


    ///////////////////// QUESTION /////////////////////

    public static class QuestionHolder extends RecyclerView.ViewHolder {
        /**
         * View references looked up once per holder; highlight_answer_legend is looked up but not
         * used by this class.
         */
        QuestionInfoView questionInfoView;
        View questionContainer;
        ViewGroup attachmentHolder;
        ViewGroup embedBeforeHolder;
        ContentSmartView question;
        Button exhibitButton;
        View selectAllThatApply;
        AssetAssociationFlexboxLayout associationsHolderView;
        ScenarioBoxView scenarioBoxView;
        TextView highlight_answer_legend;

        /**
         * Written in onViewRecycled and read back as the row's minimum height in
         * setupQuestionHolder.
         */
        int holderHeight;

        public QuestionHolder(final View view) {
            super(view);
            questionInfoView = view.findViewById(R.id.question_info_view);
            questionContainer = view.findViewById(R.id.question_container);
            attachmentHolder = view.findViewById(R.id.attachments_holder);
            embedBeforeHolder = view.findViewById(R.id.embed_before_holder);
            question = view.findViewById(R.id.question);
            exhibitButton = view.findViewById(R.id.btn_exhibit);
            selectAllThatApply = view.findViewById(R.id.select_all_that_apply);
            associationsHolderView = view.findViewById(R.id.associations_holder);
            scenarioBoxView = view.findViewById(R.id.scenario_box);
            highlight_answer_legend = view.findViewById(R.id.highlight_answer_legend);
        }
    }


    ///////////////////// FOOTER /////////////////////

    public class FlashcardFooterHolder extends RecyclerView.ViewHolder {
        /**
         * Shown only when a discussion is expanded but some of its comments are still hidden.
         */
        final Button viewAllComments;

        public FlashcardFooterHolder(@NonNull final View itemView) {
            super(itemView);
            viewAllComments = itemView.findViewById(R.id.view_all_comments);
        }

        /**
         * A null discussion leaves the button in whatever state the previous bind set.
         */
        public void bind(final DiscussionViewModel.DiscussionData discussionData) {
            if (discussionData == null) {
                return;
            }

            // Are there more comments than currently show?
            final int totalComments = discussionData.getDiscussionAssets().size();
            // For example 10 comments with 3 visible shows "view all 10 comments"; with all 10
            // visible, or when collapsed, the button is hidden.
            if (discussionData.isExpanded() && discussionData.getNumVisibleComments() < totalComments) {
                viewAllComments.setText(mContext.getString(R.string.view_all_x_comments, totalComments));
                viewAllComments.setVisibility(View.VISIBLE);

                viewAllComments.setOnClickListener(v -> {
                    // Marks every comment visible before notifying, so the counts the adapter
                    // reports already include the new rows.
                    final int numCommentsToAdd = totalComments - discussionData.getNumVisibleComments();
                    discussionData.setNumVisibleComments(totalComments);
                    final int headerItemPosition = getBindingAdapterPosition();
                    // The new comment rows are inserted at the footer's own current position,
                    // pushing the footer down; with the footer at 5 and 7 new comments, rows 5 to
                    // 11 are inserted.
                    notifyItemRangeInserted(headerItemPosition, numCommentsToAdd);
                    // The footer now sits at the old position plus the inserted count, 12 in that
                    // example, and is rebound so the button hides.
                    notifyItemChanged(headerItemPosition + numCommentsToAdd);

                    // Records that the full comment list was opened, with the card's standard
                    // event properties.
                    Analytics.trackEvent(mContext.getString(R.string.event_viewed_all_comments), Utils.getFlashcardEventProperties(mContext, mFlashcardAsset));
                });
            }
            else {
                viewAllComments.setVisibility(View.GONE);
            }
        }
    }


    ///////////////////// ANSWERS /////////////////////

    ///////////////// MULTIPLE CHOICE //////////////

    private final int[] mMultipleChoiceLetters = {
            R.drawable.ic_radio_a_answer_status, R.drawable.ic_radio_b_answer_status,
            R.drawable.ic_radio_c_answer_status, R.drawable.ic_radio_d_answer_status,
            R.drawable.ic_radio_e_answer_status, R.drawable.ic_radio_f_answer_status,
            R.drawable.ic_radio_g_answer_status, R.drawable.ic_radio_h_answer_status,
    };

    /**
     * Binds one multiple choice row; the answer index is the adapter position minus
     * getAnswersItemOffset, so with an offset of 1, position 3 shows answers[2]. The letter table
     * holds eight drawables, so lettered cards need at most eight answers.
     */
    private void setupMultipleChoiceAnswers(@NonNull final MultipleChoiceAnswerHolder holder, final int position) {
        Debug.v("position: %d", position);
        // An empty answer list leaves the row unbound.
        if (!mFlashcardAsset.getAnswers().isEmpty()) {
            final int offset = getAnswersItemOffset();
            Debug.v("offset: %d", offset);
            final int answerIndex = position - offset;
            final AnswerAsset answerAsset = mFlashcardAsset.getAnswers().get(answerIndex);
            Debug.v("Multiple choice answer: %s", answerAsset);

            // The answer index is exposed in the content description, for example "Answer row: 2".
            holder.itemView.setContentDescription("Answer row: " + answerIndex);

            final boolean selected = answerAsset.isSelected();
            holder.answerHolder.setSelected(selected);

            // Show the answer letter.
            if (bUsesMultipleChoiceLetters) {
                // Indexes into mMultipleChoiceLetters, where index 0 is the A icon and 7 the H
                // icon.
                holder.answerStatusView.setImageResource(mMultipleChoiceLetters[answerIndex]);
            }

            // Render multiple choice answers.
            renderMultipleChoiceAnswers(holder, answerAsset, position, offset);

            // Setup the answer view.
            holder.answerView.setContent(answerAsset, answerAsset.getRawContent());
        }
    }

    /**
     * Subclasses need to render the multiple choice selection.
     */
    public void renderMultipleChoiceAnswers(@NonNull final MultipleChoiceAnswerHolder holder, @NonNull final AnswerAsset answerAsset, int position, final int offset) {
    }

    ///////////////// NUMERIC ENTRY //////////////

    private void setupNumericEntryAnswer(@NonNull final NumericEntryAnswerHolder holder) {
        // Restores the user's saved numeric answer when the card has state, then shows the
        // expected unit from the first answer and hands the correct value to the subclass hook.
        Debug.v();

        // Re-use user's previous answer.
        if (mFlashcardAsset.getFlashcardState() != null) {
            // The raw answer stored in the flashcard state is parsed back into numeric and unit
            // parts.
            final AnswerNumericEntry answerNumericEntry = mFlashcardAsset.getFlashcardState().getRawAnswerDataAsNumericEntry();
            holder.userAnswer.setText(answerNumericEntry.getNumeric());
        }

        // Setup to show correct answer.
        final AnswerNumericEntry answerNumericEntry = mFlashcardAsset.getAnswers().get(0).getAnswerAsNumericEntry();
        // The unit label on the user side comes from answers[0], the correct answer, so the user
        // types only the number; an answer row exists only when answers are non-empty, per
        // getAnswersItemCount.
        holder.userAnswerUnit.setText(answerNumericEntry.getUnit());
        renderNumericEntryAnswer(holder, answerNumericEntry);

    }

    /**
     * Hook for subclasses to render the correct value and status; the base does nothing.
     */
    public void renderNumericEntryAnswer(@NonNull final NumericEntryAnswerHolder holder, final AnswerNumericEntry answerNumericEntry) {
    }

    ///////////////// FRACTION NUMERIC ENTRY /////////////

    private void setupFractionNumericEntryAnswer(@NonNull final FractionNumericEntryAnswerHolder holder) {
        // Restores the saved numerator and denominator, then calls the hook.
        Debug.v();

        // Without flashcard state the fields keep whatever the reused holder last contained.
        if (mFlashcardAsset.getFlashcardState() != null) {
            // Restore the users answer.
            final AnswerNumericEntry answerNumericEntry = mFlashcardAsset.getFlashcardState().getRawAnswerDataAsNumericEntry();
            holder.userAnswerNumerator.setText(answerNumericEntry.getNumerator());
            holder.userAnswerDenominator.setText(answerNumericEntry.getDenominator());
        }

        renderFractionNumericEntryAnswer(holder);
    }

    /**
     * Hook for subclasses to show the correct fraction and status; the base does nothing.
     */
    public void renderFractionNumericEntryAnswer(@NonNull final FractionNumericEntryAnswerHolder holder) {
    }

    /**
     * Holds both a read-only correct-answer fraction and an editable user fraction built from two
     * copies of the same sub-layout, found by id under different parents.
     */
    public class FractionNumericEntryAnswerHolder extends RecyclerView.ViewHolder implements TextWatcher {
        View correctAnswerHolder;
        TextView correctAnswerLabel;
        ImageView correctAnswerStatus;
        EditText correctAnswerNumerator;
        EditText correctAnswerDenominator;

        View userAnswerHolder;
        TextView userAnswerLabel;
        ImageView userAnswerStatus;
        EditText userAnswerNumerator;
        EditText userAnswerDenominator;

        public FractionNumericEntryAnswerHolder(@NonNull final View itemView) {
            super(itemView);

            // Correct answer.
            correctAnswerHolder = itemView.findViewById(R.id.correct_answer);
            correctAnswerLabel = correctAnswerHolder.findViewById(R.id.answer_label);
            correctAnswerStatus = correctAnswerHolder.findViewById(R.id.icon_status);
            correctAnswerNumerator = correctAnswerHolder.findViewById(R.id.numerator);
            correctAnswerNumerator.setEnabled(false);
            correctAnswerDenominator = correctAnswerHolder.findViewById(R.id.denominator);
            correctAnswerDenominator.setEnabled(false);

            // User's answer.
            userAnswerHolder = itemView.findViewById(R.id.user_answer);
            userAnswerLabel = userAnswerHolder.findViewById(R.id.answer_label);
            userAnswerStatus = userAnswerHolder.findViewById(R.id.icon_status);
            userAnswerNumerator = userAnswerHolder.findViewById(R.id.numerator);
            userAnswerDenominator = userAnswerHolder.findViewById(R.id.denominator);
            // Text watchers are attached only when answers are selectable, so edits in review mode
            // never change the stored answer.
            if (hasSelectableAnswers()) {
                userAnswerNumerator.addTextChangedListener(this);
                userAnswerDenominator.addTextChangedListener(this);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Rebuilds the whole fraction from both fields on every edit and stores it as the raw
         * answer, or an empty string when it is incomplete or invalid.
         */
        @Override
        public void afterTextChanged(Editable s) {
            Debug.v(s);

            String answerRawText = "";
            // Only the field that just changed is tested for emptiness; for example clearing the
            // numerator while the denominator still reads 4 stores an empty answer, while typing
            // into one field while the other is empty relies on hasValidFractionalEntryData to
            // reject it.
            if (!TextUtils.isEmpty(s.toString())) {
                final AnswerNumericEntry answerNumericEntry = new AnswerNumericEntry();
                answerNumericEntry.setNumerator(userAnswerNumerator.getText().toString());
                answerNumericEntry.setDenominator(userAnswerDenominator.getText().toString());
                if (answerNumericEntry.hasValidFractionalEntryData()) {
                    answerRawText = answerNumericEntry.toString();
                }
            }
            Debug.v("Raw answer: %s", answerRawText);
            // The raw answer is only written when the card has state; the submit button state is
            // refreshed either way.
            if (mFlashcardAsset.getFlashcardState() != null) {
                mFlashcardAsset.getFlashcardState().setRawAnswerData(answerRawText);
            }
            // updateSubmitButtonState is a subclass hook; the base does nothing.
            updateSubmitButtonState();
        }
    }

    /**
     * Same layout pattern as the fraction holder but with one numeric field plus a unit label on
     * each side.
     */
    public class NumericEntryAnswerHolder extends RecyclerView.ViewHolder implements TextWatcher {
        View correctAnswerHolder;
        TextView correctAnswerLabel;
        ImageView correctAnswerStatus;
        EditText correctAnswer;
        TextView correctAnswerUnit;

        View userAnswerHolder;
        TextView userAnswerLabel;
        ImageView userAnswerStatus;
        EditText userAnswer;
        TextView userAnswerUnit;

        public NumericEntryAnswerHolder(@NonNull final View itemView) {
            super(itemView);

            // Correct answer.
            correctAnswerHolder = itemView.findViewById(R.id.correct_answer);
            correctAnswerLabel = correctAnswerHolder.findViewById(R.id.answer_label);
            correctAnswerStatus = correctAnswerHolder.findViewById(R.id.icon_status);
            correctAnswer = correctAnswerHolder.findViewById(R.id.numeric);
            correctAnswer.setEnabled(false);
            correctAnswerUnit = correctAnswerHolder.findViewById(R.id.unit);

            // User's answer.
            userAnswerHolder = itemView.findViewById(R.id.user_answer);
            userAnswerLabel = userAnswerHolder.findViewById(R.id.answer_label);
            userAnswerStatus = userAnswerHolder.findViewById(R.id.icon_status);
            userAnswer = userAnswerHolder.findViewById(R.id.numeric);
            userAnswerUnit = userAnswerHolder.findViewById(R.id.unit);

            // As with fractions, the watcher exists only when the user can still answer.
            if (hasSelectableAnswers()) {
                userAnswer.addTextChangedListener(this);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Converts the edited text into an AnswerNumericEntry and stores its string form; text
         * that fails hasValidNumericEntryData is stored as an empty answer so the card reads as
         * unanswered.
         */
        @Override
        public void afterTextChanged(Editable s) {
            Debug.v(s);

            String answerRawText = "";
            if (!TextUtils.isEmpty(s.toString())) {
                final AnswerNumericEntry answerNumericEntry = new AnswerNumericEntry();
                answerNumericEntry.setNumeric(s.toString());
                if (answerNumericEntry.hasValidNumericEntryData()) {
                    answerRawText = answerNumericEntry.toString();
                }
            }
            Debug.v("Raw answer: %s", answerRawText);
            if (mFlashcardAsset.getFlashcardState() != null) {
                mFlashcardAsset.getFlashcardState().setRawAnswerData(answerRawText);
            }
            updateSubmitButtonState();
        }
    }

    /**
     * Called after any answer change in this file; subclasses override it to enable or disable
     * their submit control.
     */
    public void updateSubmitButtonState() {

    }


    ///////////////////// MATRIX GRID ANSWER ///////////////////

    public class MatrixGridAnswerTableHolder extends RecyclerView.ViewHolder {

        /**
         * Width of the frozen answer column and the default width of each option column, read from
         * dimensions.
         */
        private final int answersColumnWidth;
        private final int optionsColumnWidth;
        private final GridLayoutManager gridLayoutManager;
        RecyclerView recyclerView;
        /**
         * Builds a horizontally scrolling table whose first column lists answers and whose other
         * columns hold one checkbox per answer and option.
         */
        public MatrixGridAnswerTableHolder(@NonNull final View itemView) {
            super(itemView);
            final View scrollLeft = itemView.findViewById(R.id.scroll_left);
            final View scrollRight = itemView.findViewById(R.id.scroll_right);
            recyclerView = itemView.findViewById(R.id.matrix_grid_table);
            answersColumnWidth = mContext.getResources().getDimensionPixelSize(R.dimen.answer_matrix_grid_column_width);
            optionsColumnWidth = mContext.getResources().getDimensionPixelSize(R.dimen.answer_matrix_grid_option_column_width);

            // The holder is never recycled because its span count and cached overlay are tied to
            // the card that was current when it was created.
            setIsRecyclable(false);

            // Use a GridLayoutManager and let all the rows fit on a single page.
            gridLayoutManager = new GridLayoutManager(mContext, mFlashcardAsset.getAnswers().size() + 1, GridLayoutManager.HORIZONTAL, false);
            // With a horizontal GridLayoutManager the span count is the number of rows: one header
            // row plus one row per answer, so 3 answers give 4 rows per column.
            final MatrixGridAnswerTableAdapter adapter = new MatrixGridAnswerTableAdapter();

            // The arrow buttons scroll by one answer-column width in either direction.
            scrollLeft.setOnClickListener(v -> recyclerView.smoothScrollBy(-answersColumnWidth, 0));
            scrollRight.setOnClickListener(v -> recyclerView.smoothScrollBy(answersColumnWidth, 0));

            // Dims an arrow to 0.3 alpha when the first or last item is fully visible, signalling
            // there is nothing more to scroll that way.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                final float enabledAlpha = 1f;
                final float disabledAlpha = 0.3f;

                public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy) {
                    // Position 0 is the top-left header, so seeing it completely means the table
                    // is scrolled fully left.
                    final int leftPos = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                    scrollLeft.setAlpha(leftPos == 0 ? disabledAlpha : enabledAlpha);

                    final int rightPos = gridLayoutManager.findLastCompletelyVisibleItemPosition();
                    scrollRight.setAlpha(rightPos == gridLayoutManager.getItemCount() - 1 ? disabledAlpha : enabledAlpha);
                }
            });

            // The same light grey is used for the frozen column's edge line and for the row
            // dividers.
            final int lineColor = ContextCompat.getColor(mContext, R.color.mastery_grey_xlight);
            // Draws a copy of the answer column on top of the grid, so the answer text stays in
            // place while the option columns scroll under it.
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                private LinearLayout itemDecorationLayout;
                private ShapeDrawable divider;

                public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.onDrawOver(c, parent, state);

                    // Build the left hand side column once so it can be drawn over the scrolling grid.
                    if (itemDecorationLayout == null) {
                        // The overlay is built only once, on the first draw, and reused; later
                        // changes to row heights or answer text are not reflected in it.
                        itemDecorationLayout = new LinearLayout(mContext);
                        itemDecorationLayout.setOrientation(LinearLayout.VERTICAL);
                        itemDecorationLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        for (int i = 0; i < gridLayoutManager.getSpanCount(); i++) {
                            // Each overlay cell copies the height of the matching laid-out cell in
                            // the first grid column; if that cell is not laid out the height is
                            // -1, which is ViewGroup.LayoutParams.MATCH_PARENT.
                            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
                            int height = viewHolder != null ? viewHolder.itemView.getHeight() : -1;
                            MatrixGridAnswerTableAdapter.TextHolder textHolder = adapter.instantiateTextHolder(itemDecorationLayout);
                            textHolder.itemView.getLayoutParams().height = height;
                            adapter.setupTextHolder(textHolder, i, adapter.getItemViewType(i));
                            itemDecorationLayout.addView(textHolder.itemView);
                        }
                        // Measured with unspecified width so it wraps its widest cell and exactly
                        // the parent's height, then laid out at the origin so it covers the grid's
                        // left edge.
                        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.UNSPECIFIED);
                        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY);
                        itemDecorationLayout.measure(widthSpec, heightSpec);
                        itemDecorationLayout.layout(0, 0, itemDecorationLayout.getMeasuredWidth(), itemDecorationLayout.getMeasuredHeight());
                    }

                    // Inflate the dividing line.
                    if (divider == null) {
                        // A vertical line one dimen_1 wide is placed along the overlay's right
                        // edge, separating the frozen column from the scrolling options.
                        final int lineHeight = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_1);
                        divider = new ShapeDrawable();
                        divider.setTintList(ColorStateList.valueOf(lineColor));
                        divider.setBounds(itemDecorationLayout.getRight() - lineHeight, itemDecorationLayout.getTop(), itemDecorationLayout.getRight(), itemDecorationLayout.getBottom());
                    }

                    // Draw the structure.
                    itemDecorationLayout.draw(c);
                    // The divider is drawn after the overlay so it stays on top.
                    divider.draw(c);
                }
            });
            // Horizontal row dividers come from RecyclerViewListDivider, including one above the
            // first row.
            RecyclerViewListDivider decoration = new RecyclerViewListDivider(mContext);
            decoration.setFirstChildHasTopDivider(true);
            decoration.setDividerTint(lineColor);
            recyclerView.addItemDecoration(decoration);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);

            // Is it learning mode?
            if (!hasSelectableAnswers()) {
                // In review mode an explanation tip is shown; its first character is replaced by
                // an info icon tinted and sized to the text.
                final TextView explantion_tip = itemView.findViewById(R.id.explantion_tip);
                explantion_tip.setVisibility(View.VISIBLE);
                final SpannableStringBuilder explainTipSB = new SpannableStringBuilder(mContext.getString(R.string.explore_explanation));
                final Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_question_info_i);
                if (drawable != null) {
                    // mutate keeps the tint and bounds from affecting other users of the same
                    // drawable resource.
                    drawable.mutate();
                    drawable.setTint(explantion_tip.getCurrentTextColor()); // match the icon to the text color
                    drawable.setBounds(0, 0, (int) explantion_tip.getTextSize(), (int) explantion_tip.getTextSize());
                    // Center alignment of image spans exists only from Android Q on, so older
                    // versions use baseline alignment.
                    explainTipSB.setSpan(
                            new ImageSpan(drawable, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? DynamicDrawableSpan.ALIGN_CENTER : DynamicDrawableSpan.ALIGN_BASELINE)),
                            0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                explantion_tip.setText(explainTipSB, TextView.BufferType.SPANNABLE);
            }
        }

        /**
         * Adapter for the table cells, laid out column by column: in every column index 0 of the
         * span is the header, and the first column's other cells are the answer texts.
         */
        public class MatrixGridAnswerTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            private static final int VIEW_TYPE_COLUMN_HEADER = 0;
            private static final int VIEW_TYPE_ANSWER = 1;
            private static final int VIEW_TYPE_CHECKBOX = 2;

            /**
             * Also used by the overlay decoration to build the frozen column from the same cell
             * layout.
             */
            private TextHolder instantiateTextHolder(@NonNull final ViewGroup parent) {
                return new TextHolder(mLayoutInflater.inflate(R.layout.flashcard_matrix_grid_text_cell, parent, false));
            }

            private CheckboxHolder instantiateCheckboxHolder(@NonNull final ViewGroup parent) {
                return new CheckboxHolder(mLayoutInflater.inflate(R.layout.flashcard_matrix_grid_checkbox_cell, parent, false));
            }

            /**
             * Maps a cell position to an answer row and an option column and shows whether that
             * answer has that option selected.
             */
            private void setupCheckboxHolder(@NonNull final CheckboxHolder holder, final int position) {
                final int spanCount = gridLayoutManager.getSpanCount();
                // With span 4, position 9 is in grid column 2 and span row 1, giving answerIndex 0
                // and rowIndex 1, so the cell shows answers[0].getMatrixGridSelected()[1].
                final int answerIndex = (position % spanCount) - 1;
                final AnswerAsset answerAsset = mFlashcardAsset.getAnswers().get(answerIndex);
                final ArrayList<Boolean> selectedArray = answerAsset.getMatrixGridSelected();
                if (selectedArray != null) {
                    // rowIndex counts option columns after the answer column; the selected list
                    // must hold one entry per option column, and a null list leaves the cell
                    // unbound.
                    final int rowIndex = (position / spanCount) - 1;
                    final boolean selected = selectedArray.get(rowIndex);
                    holder.checkbox.setSelected(selected);
                    holder.checkbox.setContentDescription(selected ? "Selected" : "Unselected");
                    renderMatrixGridTableOption(holder, answerAsset, rowIndex);
                }
            }

            /**
             * Sizes and fills a text cell, which is either a column header or an answer label in
             * the first column.
             */
            private void setupTextHolder(@NonNull final TextHolder holder, final int position, final int viewType) {
                if (position < gridLayoutManager.getSpanCount()) {
                    holder.itemView.getLayoutParams().width = answersColumnWidth;
                } else {
                    // Option columns use their fixed width when the whole table is at least as
                    // wide as the RecyclerView; otherwise the leftover space is shared.
                    int totalWidth = answersColumnWidth + ((mFlashcardAsset.getColumnHeaders().size() - 1) * optionsColumnWidth);
                    int boundsWidth = recyclerView.getMeasuredWidth();
                    if (totalWidth >= boundsWidth) {
                        holder.itemView.getLayoutParams().width = optionsColumnWidth;
                    } else {
                        // For example answer width 200, 3 headers and a 600 px wide view: options
                        // share (600 - 200) / 2 = 200 px each; this runs before measurement only
                        // if the RecyclerView has been measured, otherwise getMeasuredWidth is 0
                        // and the fixed width is used.
                        holder.itemView.getLayoutParams().width = (boundsWidth - answersColumnWidth) / (mFlashcardAsset.getColumnHeaders().size() - 1);
                    }
                }
                if (viewType == VIEW_TYPE_COLUMN_HEADER) {
                    holder.textView.setGravity(Gravity.CENTER);
                    holder.textView.setTypeface(Utils.createTypeface(null, mContext.getResources().getInteger(R.integer.font_weight_semi_bold), Typeface.BOLD));
                    // The header index is the grid column, so position 4 with span 4 shows
                    // columnHeaders[1].
                    final String header = mFlashcardAsset.getColumnHeaders().get(position / gridLayoutManager.getSpanCount());
                    holder.textView.setText(header);
                } else {
                    holder.textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    holder.textView.setTypeface(Utils.createTypeface(null, mContext.getResources().getInteger(R.integer.font_weight_normal), Typeface.NORMAL));
                    // Only first-column cells reach this branch, where position 1 maps to
                    // answers[0].
                    setAnswerViewText(holder.textView, mFlashcardAsset.getAnswers().get(position - 1));
                }
            }

            /**
             * One cell per row per column header, for example 4 rows times 3 headers gives 12
             * cells.
             */
            @Override
            public int getItemCount() {
                return gridLayoutManager.getSpanCount() * mFlashcardAsset.getColumnHeaders().size();
            }

            @Override
            public int getItemViewType(final int position) {
                final int spanCount = gridLayoutManager.getSpanCount();
                // Every position that starts a span is a header; only the first span's remaining
                // cells are answer labels, and all others are checkboxes.
                if (position % spanCount == 0) {
                    return VIEW_TYPE_COLUMN_HEADER;
                } else if (position < spanCount) {
                    return VIEW_TYPE_ANSWER;
                } else {
                    return VIEW_TYPE_CHECKBOX;
                }
            }

            @Override
            public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
                switch (holder.getItemViewType()) {
                    case VIEW_TYPE_COLUMN_HEADER:
                    case VIEW_TYPE_ANSWER:
                        setupTextHolder((TextHolder) holder, position, holder.getItemViewType());
                        break;
                    case VIEW_TYPE_CHECKBOX:
                        setupCheckboxHolder((CheckboxHolder) holder, position);
                        break;
                }
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
                switch (viewType) {
                    case VIEW_TYPE_COLUMN_HEADER:
                    case VIEW_TYPE_ANSWER:
                        return instantiateTextHolder(parent);
                    case VIEW_TYPE_CHECKBOX:
                        return instantiateCheckboxHolder(parent);
                }
                // Fallback for any unexpected view type so the method never returns null.
                return instantiateCheckboxHolder(parent);
            }

            public class TextHolder extends RecyclerView.ViewHolder {
                TextView textView;

                public TextHolder(@NonNull final View itemView) {
                    super(itemView);
                    textView = itemView.findViewById(R.id.text);
                }
            }

            public class CheckboxHolder extends RecyclerView.ViewHolder {
                ImageView checkbox;

                public CheckboxHolder(@NonNull final View itemView) {
                    super(itemView);
                    checkbox = itemView.findViewById(R.id.checkbox);
                }
            }
        }
    }


    /**
     * Hook to render a single checkbox cell's styling for an answer and option column; the base
     * does nothing.
     */
    public void renderMatrixGridTableOption(@NonNull final MatrixGridAnswerTableHolder.MatrixGridAnswerTableAdapter.CheckboxHolder checkboxHolder, final AnswerAsset answerAsset, final int rowIndex) {

    }


    ///////////////////// HOTSPOT /////////////////////

    private void setupHotSpotAnswer(@NonNull HotSpotHolder hotSpotHolder) {
        //get the hotspot asset
        HotspotAsset hotspotAsset = AssetHelper.loadHotspot(mContext.getContentResolver(), mFlashcardAsset.getId());

        // Looks up the hotspot by the card's id; when none is found the holder is left unchanged.
        Debug.v("Hotspot: %s", hotspotAsset);
        if (hotspotAsset != null) {
            // load our initial attachment asset.
            AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(mContext, hotspotAsset.getAttachmentId());
            Debug.v("attachmentAsset: %s", attachmentAsset);
            // Clearing first prevents a previous card's image from staying on the reused view.
            Glide.with(mContext).clear(hotSpotHolder.hotspotImage);
            hotSpotHolder.hotspotImage.setImageDrawable(null);
            // Nothing is loaded when the attachment is missing or has no large content URL.
            if (attachmentAsset != null && !TextUtils.isEmpty(attachmentAsset.getLargeContentUrl())) {
                final String imagePath = Utils.getImagePathWithUrlAsDefault(mContext, attachmentAsset.getLargeContentUrl());
                Debug.v("Image path: %s", imagePath);
                // Glide is told to fit the image centered; the listener only reacts to success.
                Glide.with(mContext)
                     .load(imagePath)
                     .fitCenter()
                     .listener(new RequestListener<Drawable>() {
                         @Override
                         public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                             Debug.v();
                             // Returning false lets Glide continue its normal handling, so the
                             // failure goes to the target as usual.
                             return false;
                         }

                         @Override
                         public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                             Debug.v();
                             // After the image is ready, the subclass hook can place targets,
                             // since the image's drawn size is then known.
                             if(mContext != null) {
                                 hotSpotHolder.hotspotImage.setContentDescription("Attachment id: " + hotspotAsset.getAttachmentId());
                                 setupHotspotImageView(hotSpotHolder, hotspotAsset);
                             }

                             // Returning false lets Glide still set the drawable on the ImageView.
                             return false;
                         }
                     })
                     .into(hotSpotHolder.hotspotImage);
            }
        }

    }
    /**
     * The target views are looked up here but only used by subclass hooks.
     */
    public static class HotSpotHolder extends RecyclerView.ViewHolder {

        ImageView hotspotImage;
        ImageView hotspotTarget;
        ImageView hotspotTargetCorrect;

        public HotSpotHolder(View itemView) {
            super(itemView);

            hotspotImage = itemView.findViewById(R.id.hotspot_image);
            hotspotTarget = itemView.findViewById(R.id.hotspot_target);
            hotspotTargetCorrect = itemView.findViewById(R.id.hotspot_target_correct);
        }
    }

    ///////////////////// DRAG AND DROP /////////////////////

    private void setupDragAndDropAnswers(@NonNull final DragAndDropAnswerHolder holder) {
        // Column header.
        final View columnHeader = mLayoutInflater.inflate(R.layout.flashcard_drag_and_drop_column_header, holder.gridRecyclerView, false);
        // Answer row.
        final View rowHolder = mLayoutInflater.inflate(R.layout.flashcard_drag_and_drop_answer_row, holder.gridRecyclerView, false);

        // A header and an answer row are inflated off screen purely as measuring templates; they
        // are never added to the layout.
        final TextView columnHeaderView = columnHeader.findViewById(R.id.column_header);
        final TextView answerView = rowHolder.findViewById(R.id.answer_view);

        // Calculate row height.
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(rowHolder.getLayoutParams().width, View.MeasureSpec.EXACTLY);
        // Width is fixed to the row layout's declared width and height is unconstrained, so each
        // measure reports the height needed for that text.
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final View status = rowHolder.findViewById(R.id.answer_status_view);
        // The status icon takes space only in review mode, so it is toggled before measuring to
        // get matching heights.
        status.setVisibility(hasSelectableAnswers() ? View.GONE : View.VISIBLE);

        // First calculate top column height.
        int columnHeaderHeight = holder.gridRecyclerView.getPaddingTop() + holder.gridRecyclerView.getPaddingBottom();
        // Header height is measured with the longest column header text, so both headers fit in
        // the same fixed height.
        int topMargin = ((ViewGroup.MarginLayoutParams) columnHeader.getLayoutParams()).topMargin;
        int bottomMargin = ((ViewGroup.MarginLayoutParams) columnHeader.getLayoutParams()).bottomMargin;
        // Collections.max throws on an empty header list, so drag and drop cards need at least one
        // header.
        final String textSample = Collections.max(mFlashcardAsset.getColumnHeaders(), Comparator.comparing(String::length));
        columnHeaderView.setText(textSample);
        columnHeader.measure(widthMeasureSpec, heightMeasureSpec);
        // Key -1 stores the header height; ColumnHeaderHolder reads it back to size its row.
        holder.rowHolderHeights.put(-1, columnHeader.getMeasuredHeight());
        // Header height includes the grid's padding plus the header margins.
        columnHeaderHeight += columnHeader.getMeasuredHeight() + topMargin + bottomMargin;

        // Now calculate answer rows height.
        int totalSpacesHeight = 0;
        // Heights of unselected rows go into answerRowsHeight and those of selected rows into
        // totalSpacesHeight.
        int answerRowsHeight = 0;
        topMargin = ((ViewGroup.MarginLayoutParams) rowHolder.getLayoutParams()).topMargin;
        bottomMargin = ((ViewGroup.MarginLayoutParams) rowHolder.getLayoutParams()).bottomMargin;
        // Each answer's text is set on the template row and measured, and the unmargined height is
        // cached by answer id for the grid holders.
        for (final AnswerAsset answerAsset : mFlashcardAsset.getAnswers()) {
            setAnswerViewText(answerView, answerAsset);
            rowHolder.measure(widthMeasureSpec, heightMeasureSpec);
            holder.rowHolderHeights.put(answerAsset.getId(), rowHolder.getMeasuredHeight());
            // Calculate heights.
            int measuredHeight = rowHolder.getMeasuredHeight() + topMargin + bottomMargin;
            // Is it selected?
            if (answerAsset.isSelected()) {
                totalSpacesHeight += measuredHeight;
            } else {
                answerRowsHeight += measuredHeight;
            }
        }

        // Is it missing space rows?
        if (hasSelectableAnswers()) {
            // While answering, column one keeps a blank slot for each selected answer, so its
            // height is all rows added together.
            answerRowsHeight += totalSpacesHeight;
        } else {
            // In review mode selected rows are added until column one's height is no longer
            // smaller than the selected rows' total; for example 100 unselected against selected
            // rows of 120 and 130 adds both, giving 350.
            for (final AnswerAsset answerAsset : mFlashcardAsset.getAnswers()) {
                if (answerRowsHeight < totalSpacesHeight && answerAsset.isSelected()) {
                    answerRowsHeight += holder.rowHolderHeights.get(answerAsset.getId()) + topMargin + bottomMargin;
                }
            }
        }

        // Set the specific grid container heights.
        final int autosizeHeight = columnHeaderHeight + answerRowsHeight;
        // The grid container gets an explicit height equal to the header plus the computed rows.
        holder.gridHolder.getLayoutParams().height = autosizeHeight;
        // Runs after the height cache is filled because GridAdapter.updateData reads those
        // heights.
        holder.updateData();
    }

    /**
     * Hook that styles a drag and drop row and must attach the given click listener for the row to
     * respond; the base does nothing.
     */
    public void renderDragAndDropAnswerRow(@NonNull final View answerRowView, @NonNull final ImageView solutionView, @NonNull final AnswerAsset answerAsset, @NonNull final View.OnClickListener onClickListener) {
    }

    /**
     * Shows two columns, available answers then selected answers, inside one RecyclerView paged
     * with a PagerSnapHelper.
     */
    public class DragAndDropAnswerHolder extends RecyclerView.ViewHolder {
        RecyclerView gridRecyclerView;
        private final View gridHolder;
        private final GridAdapter gridAdapter;
        /**
         * Row heights keyed by answer id, with -1 for the column header, filled by
         * setupDragAndDropAnswers.
         */
        private final SparseIntArray rowHolderHeights = new SparseIntArray();
        public DragAndDropAnswerHolder(@NonNull final View itemView) {
            super(itemView);
            gridHolder = itemView.findViewById(R.id.grid_holder);
            gridRecyclerView = itemView.findViewById(R.id.grid_recycler_view);
            this.gridAdapter = new GridAdapter();
            gridRecyclerView.setAdapter(gridAdapter);

            final PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
            pagerSnapHelper.attachToRecyclerView(gridRecyclerView);
            // No tab layout is passed, so the scroll listener only records swipe analytics.
            gridRecyclerView.addOnScrollListener(new AnswerHorizontalScrollListener(pagerSnapHelper, null));
        }

        /**
         * Rebuilds the grid list after heights are known.
         */
        private void updateData() {
            gridAdapter.updateData();
        }


        /**
         * The item list is a flat mix: header strings, AnswerAsset rows and null placeholders, and
         * view types are chosen from each element's class.
         */
        public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            private static final int VIEW_TYPE_COLUMN_HEADER = 0;
            private static final int VIEW_TYPE_ANSWER = 1;
            private static final int VIEW_TYPE_EMPTY = 2;
            /**
             * Number of null placeholders after the available answers, set by updateData.
             */
            private int numEmptySpaces;
            private final ArrayList<Object> allData = new ArrayList<>();

            /**
             * Returns null for headers and placeholders.
             */
            private AnswerAsset getAnswerAtPosition(final int position) {
                final Object object = allData.get(position);
                return object instanceof AnswerAsset ? (AnswerAsset) object : null;
            }

            /**
             * Uses the list's equals-based lookup and returns -1 when the answer is absent.
             */
            private int getAnswerPosition(@NonNull final AnswerAsset answerAsset) {
                return allData.indexOf(answerAsset);
            }

            /**
             * Call this method to update the data, empty spots, etc
             */
            private void updateData() {
                // Builds the flat list as header one, unselected answers, placeholders, header
                // two, selected answers and, while answering with nothing selected, one trailing
                // drop slot.
                final ArrayList<AnswerAsset> availableAnswers = new ArrayList<>();
                final ArrayList<AnswerAsset> selectedAnswers = new ArrayList<>();
                int heightIncrease = 0;
                int heightDecrease = 0;
                numEmptySpaces = 0;

                // The list is cleared and rebuilt entirely; callers notify the RecyclerView
                // themselves.
                allData.clear();

                // Split the answers up according to their selected state.
                for (final AnswerAsset answerAsset : mFlashcardAsset.getAnswers()) {
                    if (answerAsset.isSelected()) {
                        selectedAnswers.add(answerAsset);
                        heightIncrease += rowHolderHeights.get(answerAsset.getId());
                    } else {
                        availableAnswers.add(answerAsset);
                        heightDecrease += rowHolderHeights.get(answerAsset.getId());
                    }
                }
                // Fill up the left side with blank view item space so the column header row can be pushed down to the correct position.
                // This is only the case when the user is in learning mode and scrolling around looking at the answers
                if (!hasSelectableAnswers()) {
                    // In review mode placeholders are added, one per selected answer in order,
                    // until column one is at least as tall as column two; since adding every
                    // selected height always reaches that, the index stays within selectedAnswers.
                    while (heightDecrease < heightIncrease) {
                        AnswerAsset answerAsset = selectedAnswers.get(numEmptySpaces++);
                        heightDecrease += rowHolderHeights.get(answerAsset.getId());
                    }
                } else {
                    // While answering, column one keeps one blank slot for every selected answer.
                    numEmptySpaces = selectedAnswers.size();
                }

                // Both header lookups assume at least two column headers.
                allData.add(mFlashcardAsset.getColumnHeaders().get(0)); // Column one header.
                allData.addAll(availableAnswers); // Column one answers.
                // A fresh array of nulls adds numEmptySpaces placeholders in one step.
                allData.addAll(Arrays.asList(new Object[numEmptySpaces])); // Empty items.
                allData.add(mFlashcardAsset.getColumnHeaders().get(1)); // Column two header.
                allData.addAll(selectedAnswers); // Column two answers.

                // Add blank view to bottom of selected answers so the user can drop on the end.
                if (hasSelectableAnswers() && numEmptySpaces == 0) {
                    // The trailing null gives the user an empty second column to drop the first
                    // answer on.
                    allData.add(null);
                }
            }

            @Override
            public int getItemCount() {
                return allData.size();
            }

            /**
             * Strings become headers, answers become rows and nulls become empty slots.
             */
            @Override
            public int getItemViewType(final int position) {
                final Object object = allData.get(position);
                if (object instanceof AnswerAsset) {
                    return VIEW_TYPE_ANSWER;
                } else if (object instanceof String) {
                    return VIEW_TYPE_COLUMN_HEADER;
                }
                return VIEW_TYPE_EMPTY;
            }

            /**
             * Every holder this adapter creates implements ViewHolderBinder and reads its own item
             * from allData.
             */
            @Override
            public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
                ((ViewHolderBinder) holder).bind();
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
                RecyclerView.ViewHolder holder;
                switch (viewType) {
                    case VIEW_TYPE_COLUMN_HEADER:
                        holder = new ColumnHeaderHolder(mLayoutInflater.inflate(R.layout.flashcard_drag_and_drop_column_header, parent, false));
                        break;
                    case VIEW_TYPE_ANSWER:
                        holder = new AnswerRowHolder(mLayoutInflater.inflate(R.layout.flashcard_drag_and_drop_answer_row, parent, false));
                        break;
                    case VIEW_TYPE_EMPTY:
                        holder = new EmptyHolder(mLayoutInflater.inflate(R.layout.flashcard_drag_and_drop_empty_row, parent, false));
                        break;
                    default:
                        holder = new EmptyHolder(mLayoutInflater.inflate(R.layout.flashcard_drag_and_drop_empty_row, parent, false));
                }
                return holder;
            }

            /**
             * An answer row that moves between columns when tapped.
             */
            public class AnswerRowHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
                ImageView answerStatusView;
                TextView answerView;

                public AnswerRowHolder(@NonNull final View itemView) {
                    super(itemView);
                    answerStatusView = itemView.findViewById(R.id.answer_status_view);
                    answerView = itemView.findViewById(R.id.answer_view);
                }

                /**
                 * Toggles the tapped answer between columns, rebuilds the list and reports moves
                 * to the RecyclerView, then slides the row to its new place.
                 */
                private void onAnswerRowClicked(final View v) {
                    final int position = getBindingAdapterPosition();
                    // Placeholder count and list size are saved before updateData changes them,
                    // because the removal and insertion positions below refer to the old layout.
                    final int offset = numEmptySpaces;
                    final int oldSize = allData.size();
                    final AnswerAsset answerAsset = getAnswerAtPosition(position);
                    if (answerAsset != null) {
                        // Copies the shared analytics map so adding the answer id never changes it
                        // for other events.
                        final HashMap<String, String> analyticsProperties = new HashMap<>(mAnalyticsProperties);
                        analyticsProperties.put(mContext.getString(R.string.property_answer_id), String.valueOf(answerAsset.getId()));

                        answerAsset.setSelected(!answerAsset.isSelected());
                        updateData();
                        updateSubmitButtonState();

                        // Calculate the top offset (in px) of the view in screen coordinates.
                        final int[] fromLocation = new int[2];
                        // The row's screen position is read now, before the RecyclerView relays
                        // out, as the animation's start point.
                        itemView.getLocationOnScreen(fromLocation);

                        final int newPosition = getAnswerPosition(answerAsset);
                        // Tracks whether the trailing drop slot existed before and after the
                        // toggle, since it appears only when nothing is selected while answering.
                        final boolean hadTrailingSlot = hasSelectableAnswers() && offset == 0;
                        final boolean hasTrailingSlot = hasSelectableAnswers() && numEmptySpaces == 0;
                        // Selecting the first answer removes the trailing slot from the end of the
                        // old list.
                        if (hadTrailingSlot && !hasTrailingSlot) {
                            notifyItemRemoved(oldSize - 1);
                        }
                        // The tapped row leaves its old position in both cases.
                        notifyItemRemoved(position);
                        if (answerAsset.isSelected()) {
                            // When the answer is now selected, column one gained a placeholder;
                            // this notifies that insertion at the placeholder index computed from
                            // the new position.
                            notifyItemInserted(newPosition - numEmptySpaces - 1);
                            Analytics.trackEvent(mContext.getString(R.string.event_selected_answer), analyticsProperties);
                        } else {
                            // When deselected, column one lost a placeholder, reported at its old
                            // index.
                            notifyItemRemoved(position - offset - 1);
                            Analytics.trackEvent(mContext.getString(R.string.event_deselected_answer), analyticsProperties);
                        }
                        // The answer appears at its new position in the rebuilt list.
                        notifyItemInserted(newPosition);
                        // Deselecting the last selected answer brings back the trailing slot at
                        // the end.
                        if (hasTrailingSlot && !hadTrailingSlot) {
                            notifyItemInserted(allData.size() - 1);
                        }

                        // Posted so the lookup runs after the RecyclerView has had a chance to lay
                        // out the moved row; if no holder exists yet no animation runs.
                        itemView.post(() -> {
                            // Does the target view exist yet?
                            final RecyclerView.ViewHolder toViewHolder = gridRecyclerView.findViewHolderForAdapterPosition(newPosition);
                            // The new row starts offset back to the old screen spot and animates
                            // to zero translation, so it appears to slide across.
                            if (toViewHolder != null) {
                                // Calculate the top offset (in px) of the view in screen coordinates.
                                final int[] toLocation = new int[2];
                                toViewHolder.itemView.getLocationOnScreen(toLocation);

                                toViewHolder.itemView.setTranslationX(fromLocation[0] - toLocation[0]);
                                toViewHolder.itemView.setTranslationY(fromLocation[1] - toLocation[1]);
                                toViewHolder.itemView.setAlpha(1f);
                                toViewHolder.itemView.animate()
                                                     .setDuration(mContext.getResources().getInteger(R.integer.animation_duration))
                                                     .translationX(0f)
                                                     .translationY(0f)
                                                     .start();
                            }
                        });
                    }
                }

                @Override
                public void bind() {
                    // Assumes the bound position holds an AnswerAsset, which getItemViewType
                    // guarantees.
                    final AnswerAsset answerAsset = (AnswerAsset) allData.get(getBindingAdapterPosition());
                    setAnswerViewText(answerView, answerAsset);
                    itemView.setSelected(answerAsset.isSelected());
                    // The row only reacts to taps if the subclass hook attaches the listener.
                    renderDragAndDropAnswerRow(itemView, answerStatusView, answerAsset, this::onAnswerRowClicked);
                }
            }

            public class ColumnHeaderHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
                TextView columnHeader;

                public ColumnHeaderHolder(@NonNull final View itemView) {
                    super(itemView);
                    columnHeader = itemView.findViewById(R.id.column_header);
                }

                @Override
                public void bind() {
                    final String header = (String) allData.get(getBindingAdapterPosition());
                    columnHeader.setText(header);
                    // Uses the header height measured in setupDragAndDropAnswers, keeping the
                    // layout height when none was cached.
                    itemView.getLayoutParams().height = rowHolderHeights.get(-1, itemView.getLayoutParams().height);
                }
            }

            public class EmptyHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
                public EmptyHolder(@NonNull final View itemView) {
                    super(itemView);
                }

                @Override
                public void bind() {
                    // Placeholders are sized to mirror a column two row, and the last item, the
                    // trailing drop slot, gets a drop-target background.
                    final int position = getBindingAdapterPosition();
                    if (position == allData.size() - 1) {
                        itemView.setBackgroundResource(R.drawable.bg_drag_and_drop_empty);
                    } else {
                        // Position plus numEmptySpaces plus one lands on the selected answer in
                        // the matching row of column two; for example with 2 available answers and
                        // 3 placeholders, position 3 maps to 7, the first selected answer.
                        final Object object = getAnswerAtPosition(position + numEmptySpaces + 1);
                        if (object instanceof BaseAsset) {
                            // Matching the selected row's height keeps the two columns aligned row
                            // by row.
                            itemView.getLayoutParams().height = rowHolderHeights.get(((BaseAsset) object).getId(), itemView.getLayoutParams().height);
                        }
                        itemView.setBackgroundResource(0);
                    }
                }
            }
        }
    }


    ///////////////////// OTHER HOLDER ////////////////////////////////////////////////

    public class BlankTextCompletionAnswerHolder extends RecyclerView.ViewHolder {
        /**
         * One row per blank, holding one inflated answer cell per column.
         */
        TextView rowDescription;
        LinearLayout answerChoiceHolder;

        public BlankTextCompletionAnswerHolder(@NonNull final View itemView, final int blankTextColumns) {
            super(itemView);
            rowDescription = itemView.findViewById(R.id.row_description);
            answerChoiceHolder = itemView.findViewById(R.id.answer_choice_holder);
            // Create the blank columns for each row added.
            for (int i = 0; i < blankTextColumns; i++) {
                // The cell count is fixed at construction from the card's column count, so a
                // holder is only valid for cards with that many columns.
                answerChoiceHolder.addView(mLayoutInflater.inflate(R.layout.flashcard_blank_text_completion_answer, answerChoiceHolder, false));
            }
        }
    }

    /**
     * Binds one blank row: labels it, then styles and wires one cell per answer in that row.
     */
    private void setupBlankTextCompletionAnswers(@NonNull final BlankTextCompletionAnswerHolder holder, final int position) {
        Debug.v("Position %s; Selectable: %s", position, hasSelectableAnswers());
        // The row number is calculated from the question view position factoring out the number of
        // columns dispersed across multiple rows.
        final int rowNumber = position - getAnswersItemOffset();
        // The row label repeats "i" once per row plus one, so row 0 reads "i" and row 2 reads
        // "iii".
        final int numColumns = mFlashcardAsset.getBlankTextColumns();
        final StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i <= rowNumber; i++) {
            stringBuilder.append("i");
        }
        holder.rowDescription.setText(mContext.getString(R.string.blank_text_completion_header, stringBuilder.toString()));
        holder.answerChoiceHolder.setContentDescription("Answer Row: " + rowNumber);
        // Equal weight per cell so the columns split the row width evenly.
        holder.answerChoiceHolder.setWeightSum(numColumns);

        // Since there are multiple columns in a single row we need to group the answer relative to the row
        // of the holder and position the the UI accordingly.
        // Figure out which columns should be shown for this row.
        for (int columnNumber = 0; columnNumber < numColumns; columnNumber++) {
            // Since the answers array is one dimensional and the rows all grouped together we need to
            // offset the current column number by the number of total columns multiplied by the current
            // holder row. The adapter must have multiple answers that correspond with missing columns
            // along the row in order for this to work.
            final int answerIndex = columnNumber + (rowNumber * numColumns);
            // Answers are stored row-major: with 3 columns, row 1 column 2 uses index 2 + 1 * 3 =
            // 5.
            final AnswerAsset answerAsset = mFlashcardAsset.getAnswers().get(answerIndex);
            final boolean selected = answerAsset.isSelected();

            // Configure the answer holder ahead of time.
            final ViewGroup answerHolder = (ViewGroup) holder.answerChoiceHolder.getChildAt(columnNumber);
            // Each cell's first child is the ContentSmartView that shows the answer.
            final ContentSmartView answerView = (ContentSmartView) answerHolder.getChildAt(0);
            // The base background is reset on every bind so correct or incorrect styling from a
            // reused cell does not linger.
            answerHolder.setBackgroundResource(R.drawable.btn_blank_text_completion);

            answerHolder.setSelected(selected);

            // Selected cells are bold with primary text color; others are normal weight with
            // tertiary color.
            answerView.setTextFontWeight(mContext.getResources().getInteger(
                    selected ? R.integer.font_weight_bold : R.integer.font_weight_normal), selected);
            answerView.setTextColor(ContextCompat.getColor(mContext, selected ? R.color.text_primary : R.color.text_tertiary));
            answerView.setClickable(false);

            // Only the cell container takes clicks; the inner view is made non-clickable so taps
            // reach it.
            if (hasSelectableAnswers()) {
                // Remember which answer this view represents.
                answerHolder.setTag(answerIndex);
                answerHolder.setOnClickListener(v -> {
                    // Select the clicked answer and deselect the others in this row.
                    final int selectedIndex = (Integer) answerHolder.getTag();
                    // A row allows one choice: every answer in the clicked row is deselected
                    // except the clicked index.
                    final int firstIndex = rowNumber * numColumns;
                    for (int i = firstIndex; i < firstIndex + numColumns; i++) {
                        mFlashcardAsset.getAnswers().get(i).setSelected(selectedIndex == i);
                    }
                    // The row is rebound with its current height as the change payload.
                    notifyItemChanged(position, holder.itemView.getHeight());
                    updateSubmitButtonState();
                });
            } else {
                // In review mode cells are disabled; correct answers get the correct background
                // and primary text, and selected wrong answers the incorrect background.
                answerHolder.setEnabled(false);
                if (answerAsset.getCorrect()) {
                    answerHolder.setBackgroundResource(R.drawable.btn_blank_text_completion_correct);
                    answerView.setTextColor(ContextCompat.getColor(mContext, R.color.text_primary));
                } else if (selected) {
                    answerHolder.setBackgroundResource(R.drawable.btn_blank_text_completion_incorrect);
                }
            }
            // Content is set last, after all styling.
            answerView.setContent(answerAsset, answerAsset.getRawContent());
        }
    }

    ///////////////////// ORDERED RESPONSE //////////////////////////////////////////

    private void setupOrderedResponseAnswers(@NonNull final MultipleChoiceAnswerHolder holder, final int position) {
        // Same position-to-index mapping as multiple choice: position minus getAnswersItemOffset.
        final int offset = getAnswersItemOffset();
        final AnswerAsset answerAsset = mFlashcardAsset.getAnswers().get(position - offset);
        Debug.v("Ordered response answer: %s", answerAsset);

        // Hide the answer hider since we always show the answer view.
        holder.answerHide.setVisibility(View.GONE);

        // Setup the answer view.
        holder.answerView.setContent(answerAsset, answerAsset.getRawContent());
        // The raw content is also used as the accessibility description.
        holder.answerView.setContentDescription(answerAsset.getRawContent());

        // Render the ordered response status.
        renderOrderedResponseAnswers(holder.answerStatusView, position, offset);
    }

    /**
     * Hook to show an answer's order or status icon; the base does nothing.
     */
    public void renderOrderedResponseAnswers(@NonNull final ImageView answerStatusView, final int position, final int offset) {
    }

    /**
     * Watches a PagerSnapHelper-driven RecyclerView, syncs an optional TabLayout to the snapped
     * page and logs a swipe event whenever the page changes.
     */
    public static class AnswerHorizontalScrollListener extends RecyclerView.OnScrollListener {
        private final PagerSnapHelper mPagerSnapHelper;
        private final TabLayout mTabLayout;
        /**
         * Last snapped page, starting at 0; onScrolled compares against it so events fire only
         * when the snapped page changes.
         */
        private int mSnapPosition = 0;

        public AnswerHorizontalScrollListener(@NonNull final PagerSnapHelper pagerSnapHelper, @Nullable final TabLayout tabLayout) {
            mPagerSnapHelper = pagerSnapHelper;
            mTabLayout = tabLayout;
        }

        /**
         * Runs on every scroll step; the snap helper returns the view nearest the snap point,
         * which may change before the scroll settles.
         */
        public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy) {
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager != null) {
                final View centeredView = mPagerSnapHelper.findSnapView(layoutManager);
                if (centeredView != null) {
                    final int position = recyclerView.getLayoutManager().getPosition(centeredView);
                    // Change selected tab if tabs are shown and the position is different.
                    if (mTabLayout != null) {
                        final TabLayout.Tab tab = mTabLayout.getTabAt(position);
                        // Tabs are selected only for an existing tab and a changed page, so
                        // repeated scroll callbacks do not reselect.
                        if (tab != null && position != mSnapPosition) {
                            tab.select();
                        }
                    }
                    // A higher page index is logged as a left swipe and a lower one as a right
                    // swipe, using the shared static analytics properties.
                    if (position > mSnapPosition) {
                        Analytics.trackEvent(recyclerView.getContext().getString(R.string.event_swiped_left), mAnalyticsProperties);
                    } else if (position < mSnapPosition) {
                        Analytics.trackEvent(recyclerView.getContext().getString(R.string.event_swiped_right), mAnalyticsProperties);
                    }
                    mSnapPosition = position;
                }
            }
        }
    }


    ///////////////////// BOWTIE ///////////////////////////////////////////

    public class BowtieAnswerHolder extends RecyclerView.ViewHolder {

        /**
         * Tabs and the your-answer or correct-answer toggle sit above a three-page RecyclerView,
         * one page per bowtie column.
         */
        TabLayout tabsHolder;
        Group toggleGroup;
        Button yourAnswer, correctAnswer;
        RecyclerView bowtieRecyclerView;
        BowtieAdapter bowtieAdapter;
        /**
         * Answers grouped by column number as the keys "1", "2" and "3".
         */
        final HashMap<String, ArrayList<AnswerAsset>> answerMap;

        public BowtieAnswerHolder(@NonNull final View itemView) {
            super(itemView);
            tabsHolder = itemView.findViewById(R.id.tabs_holder);
            toggleGroup = itemView.findViewById(R.id.toggle_group);
            yourAnswer = itemView.findViewById(R.id.your_answer);
            correctAnswer = itemView.findViewById(R.id.correct_answer);
            bowtieRecyclerView = itemView.findViewById(R.id.bowtie_recycler_view);
            // The map is built once from the card's answers when the holder is created.
            answerMap = Utils.getAnswerMapForBowtie(mFlashcardAsset.getAnswers());
            bowtieAdapter = new BowtieAdapter();

            // Tabs are built from bowtieAdapter.getItemCount, so the adapter must exist before
            // this call.
            setupTabs();
            setupToggleButtons();

            final PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
            pagerSnapHelper.attachToRecyclerView(bowtieRecyclerView);
            bowtieRecyclerView.setAdapter(bowtieAdapter);
            bowtieRecyclerView.addOnScrollListener(new AnswerHorizontalScrollListener(pagerSnapHelper, tabsHolder));
            // Starts on the middle page, index 1.
            bowtieRecyclerView.smoothScrollToPosition(1);
        }

        /**
         * Creates one tab per column; tab i shows column i and its label comes from
         * Utils.getBowtieTabStringRes(i).
         */
        private void setupTabs() {
            for (int i = 1; i <= bowtieAdapter.getItemCount(); i++) {
                final TabLayout.Tab tab = tabsHolder.newTab();
                final View tabView = LayoutInflater.from(mContext).inflate(R.layout.flashcard_bowtie_tab, tab.view, false);
                // Tab positions are zero-based, so tapping the tab for column 1 scrolls to page 0.
                tabView.setOnClickListener(v -> bowtieRecyclerView.smoothScrollToPosition(tab.getPosition()));
                ((TextView) tabView.findViewById(R.id.tab_text)).setText(Utils.getBowtieTabStringRes(i));

                // Is it learning mode?
                if (!hasSelectableAnswers()) {
                    ImageView tab_icon = tabView.findViewById(R.id.tab_icon);
                    tab_icon.setVisibility(View.VISIBLE);
                    // In review mode a column's tab shows correct unless any answer in it has a
                    // selection state different from its correctness.
                    int iconDrawable = R.drawable.ic_radio_correct;
                    int iconDescription = R.string.correct;
                    final ArrayList<AnswerAsset> answers = answerMap.get(String.valueOf(i));
                    if (answers != null) {
                        for (final AnswerAsset answerAsset : answers) {
                            // For example an answer that is correct but unselected, or selected
                            // but incorrect, marks the whole column incorrect.
                            if (answerAsset.getCorrect() != answerAsset.isSelected()) {
                                iconDrawable = R.drawable.ic_radio_incorrect;
                                iconDescription = R.string.incorrect;
                                break;
                            }
                        }
                    }
                    tab_icon.setImageResource(iconDrawable);
                    tab_icon.setContentDescription(mContext.getString(iconDescription));
                }

                tab.setCustomView(tabView);
                tabsHolder.addTab(tab);
            }

            // Selected tabs use the darker grey text and unselected ones the lighter grey;
            // reselection changes nothing.
            tabsHolder.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                private void setTabTextColor(final TabLayout.Tab tab) {
                    final View tabView = tab.getCustomView();
                    if (tabView != null) {
                        ((TextView) tabView.findViewById(R.id.tab_text)).setTextColor(
                                ContextCompat.getColor(mContext, tab.isSelected() ? R.color.mastery_grey_xxdark : R.color.mastery_grey));
                    }
                }

                public void onTabSelected(final TabLayout.Tab tab) {
                    setTabTextColor(tab);
                }

                public void onTabUnselected(final TabLayout.Tab tab) {
                    setTabTextColor(tab);
                }

                public void onTabReselected(final TabLayout.Tab tab) {

                }
            });
        }

        /**
         * The toggle only matters in review mode; your answer is shown first.
         */
        private void setupToggleButtons() {
            // Don't need to show toggle for learning mode.
            toggleGroup.setVisibility(hasSelectableAnswers() ? View.GONE : View.VISIBLE);
            // Your answer enabled by default.
            yourAnswer.setSelected(true);
            // One listener serves both buttons and decides by the clicked view's id which set of
            // answers the columns should show.
            final View.OnClickListener onToggleClickListener = view -> {
                // Determine if the selected view is your answer or correct answer.
                final boolean displayYourAnswer = view.getId() == R.id.your_answer;
                yourAnswer.setSelected(displayYourAnswer);
                correctAnswer.setSelected(!displayYourAnswer);
                bowtieAdapter.toggleUsersAnswer(displayYourAnswer);
            };
            yourAnswer.setOnClickListener(onToggleClickListener);
            correctAnswer.setOnClickListener(onToggleClickListener);
        }

        public class BowtieAdapter extends RecyclerView.Adapter<BowtieAdapter.ColumnHolder> {
            /**
             * True shows the user's selections and false shows the correct answers; read when
             * column data is rebuilt.
             */
            private boolean bDisplayUsersAnswer = true;

            /**
             * Tell the adapter to toggle between user's answers and correct answers on the next bind.
             *
             * @param bDisplayUsersAnswer boolean indicating whether or not to uncover user's answer.
             */
            public void toggleUsersAnswer(boolean bDisplayUsersAnswer) {
                // Rebinding every column makes each ColumnHolder call updateData again with the
                // new mode.
                this.bDisplayUsersAnswer = bDisplayUsersAnswer;
                notifyDataSetChanged();
            }

            @Override
            public int getItemCount() {
                // Always three bowtie columns.
                return 3;
            }

            @Override
            public void onBindViewHolder(@NonNull final ColumnHolder holder, final int position) {
                holder.bind();
            }

            @NonNull
            @Override
            public ColumnHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
                return new ColumnHolder(mLayoutInflater.inflate(R.layout.flashcard_bowtie_column, parent, false));
            }

            /**
             * One bowtie column page, holding its own inner list of slots, header and answer
             * options.
             */
            public class ColumnHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
                RecyclerView bowtieColumn;
                private final ColumnAdapter columnAdapter;

                @Override
                public void bind() {
                    // Adapter positions 0 to 2 map to column numbers 1 to 3, the keys used in
                    // answerMap.
                    final int columnNumber = getBindingAdapterPosition() + 1;
                    bowtieColumn.setContentDescription(mContext.getString(R.string.column_number_x, columnNumber));
                    // Rebuilds the column's list from that column's answers each time the page is
                    // bound.
                    columnAdapter.updateData(answerMap.get(String.valueOf(columnNumber)), columnNumber);
                }

                private ColumnHolder(@NonNull final View itemView) {
                    super(itemView);
                    bowtieColumn = itemView.findViewById(R.id.bowtie_column);
                    columnAdapter = new ColumnAdapter();
                    bowtieColumn.setAdapter(columnAdapter);
                }

                /**
                 * Lists the column as requiredSelectedAnswers slot rows, then a header, then
                 * answer options, built by the updateBowtieColumnData hook.
                 */
                public class ColumnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
                    private static final int VIEW_TYPE_HEADER = 0;
                    private static final int VIEW_TYPE_ANSWER = 1;
                    /**
                     * Filled only by an override of updateBowtieColumnData; the base
                     * implementation leaves it unchanged, so the column shows nothing unless a
                     * subclass fills it.
                     */
                    private final ArrayList<AnswerAsset> columnData = new ArrayList<>();
                    private ArrayList<AnswerAsset> columnAnswers = new ArrayList<>();
                    private int columnNumber;
                    /**
                     * Number of slot rows at the top of the column, given by
                     * Utils.getNumRequiredAnswersForBowtieColumn.
                     */
                    private int requiredSelectedAnswers;

                    private AnswerAsset getAnswerAtPosition(final int position) {
                        return columnData.get(position);
                    }

                    private int getAnswerPosition(@NonNull final AnswerAsset answerAsset) {
                        return columnData.indexOf(answerAsset);
                    }

                    @Override
                    public int getItemCount() {
                        return columnData.size();
                    }

                    @Override
                    public int getItemViewType(final int position) {
                        // The header sits right after the slots; with 2 required answers,
                        // positions 0 and 1 are slots, 2 is the header and the rest are options.
                        return position == requiredSelectedAnswers ? VIEW_TYPE_HEADER : VIEW_TYPE_ANSWER;
                    }

                    @Override
                    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
                        ((ViewHolderBinder) holder).bind();
                    }

                    @NonNull
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
                        // Header rows and answer rows use separate layouts.
                        return viewType == VIEW_TYPE_HEADER ? new HeaderHolder(mLayoutInflater.inflate(R.layout.flashcard_bowtie_column_header, parent, false)) :
                                new AnswerRowHolder(mLayoutInflater.inflate(R.layout.flashcard_bowtie_answer_row, parent, false));
                    }

                    /**
                     * Stores the column's answers and number, recomputes the slot count and lets
                     * the subclass hook refill columnData.
                     */
                    public void updateData(final ArrayList<AnswerAsset> columnAnswers, final int columnNumber) {
                        this.columnAnswers = columnAnswers;
                        this.columnNumber = columnNumber;
                        requiredSelectedAnswers = Utils.getNumRequiredAnswersForBowtieColumn(columnNumber);
                        updateBowtieColumnData(columnData, columnAnswers, requiredSelectedAnswers, bDisplayUsersAnswer);
                        notifyDataSetChanged();
                    }

                    public class AnswerRowHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
                        View answerHolder;
                        ImageView answerStatusView;
                        TextView answerView;

                        public AnswerRowHolder(@NonNull final View itemView) {
                            super(itemView);
                            answerHolder = itemView.findViewById(R.id.answer_holder);
                            answerStatusView = itemView.findViewById(R.id.answer_status_view);
                            answerView = itemView.findViewById(R.id.answer_view);
                            // The background is picked once per holder from the column number
                            // current at creation time.
                            answerHolder.setBackgroundResource(getAnswerBackgroundResId());
                        }

                        @DrawableRes
                        private int getAnswerBackgroundResId() {
                            if (columnNumber == 1) {
                                return R.drawable.bg_bowtie_column_one;
                            } else if (columnNumber == 2) {
                                return R.drawable.bg_bowtie_column_two;
                            }
                            return R.drawable.bg_bowtie_column_three;
                        }

                        /**
                         * Toggles an answer in or out of a slot; a new selection is refused when
                         * every slot is already filled.
                         */
                        private void onAnswerClicked(final View v) {
                            final int position = getBindingAdapterPosition();
                            final AnswerAsset answerAsset = getAnswerAtPosition(position);
                            if (answerAsset != null) {
                                final boolean selected = answerAsset.isSelected();
                                boolean spaceAvailable = false;
                                if (!selected) {
                                    // A slot is free when any of the first requiredSelectedAnswers
                                    // entries is null.
                                    for (int i = 0; i < requiredSelectedAnswers; i++) {
                                        if (getAnswerAtPosition(i) == null) {
                                            spaceAvailable = true;
                                            break;
                                        }
                                    }
                                }

                                // Deselecting is always allowed; selecting only if a slot is free.
                                if (selected || spaceAvailable) {
                                    final HashMap<String, String> analyticsProperties = new HashMap<>(mAnalyticsProperties);
                                    analyticsProperties.put(mContext.getString(R.string.property_answer_id), String.valueOf(answerAsset.getId()));

                                    // The flag is flipped before the column data is rebuilt, so
                                    // the hook places the answer in its new location.
                                    answerAsset.setSelected(!selected);
                                    updateBowtieColumnData(columnData, columnAnswers, requiredSelectedAnswers, bDisplayUsersAnswer);
                                    updateSubmitButtonState();

                                    // Calculate the top offset (in px) of the view in screen coordinates.
                                    final int[] fromLocation = new int[2];
                                    // The start point for the slide animation is read before the
                                    // list relays out.
                                    answerHolder.getLocationOnScreen(fromLocation);

                                    final int newPosition = getAnswerPosition(answerAsset);
                                    // A newly selected answer fades out of the option list and
                                    // fills the slot at its new position, which is reported as a
                                    // change rather than an insertion.
                                    if (answerAsset.isSelected()) {
                                        itemView.setAlpha(0f);
                                        notifyItemRemoved(position);
                                        notifyItemChanged(newPosition);
                                        Analytics.trackEvent(mContext.getString(R.string.event_selected_answer), analyticsProperties);
                                    } else {
                                        // A deselected answer empties its slot, reported as a
                                        // change, and reappears among the options as an insertion.
                                        notifyItemChanged(position);
                                        notifyItemInserted(newPosition);
                                        Analytics.trackEvent(mContext.getString(R.string.event_deselected_answer), analyticsProperties);
                                    }
                                    // Posted so the target holder can be laid out first; when it
                                    // is not found no animation runs.
                                    itemView.post(() -> {
                                        final AnswerRowHolder toViewHolder = ((AnswerRowHolder) bowtieColumn.findViewHolderForAdapterPosition(newPosition));
                                        if (toViewHolder != null) {
                                            toViewHolder.itemView.setAlpha(1f);
                                            // The moving row is raised while it slides, and its
                                            // elevation returns to 0 when the animation ends.
                                            toViewHolder.itemView.setElevation(mContext.getResources().getDimensionPixelSize(R.dimen.elevation_xsmall));

                                            // Calculate the top offset (in px) of the view in screen coordinates.
                                            final int[] toLocation = new int[2];
                                            toViewHolder.answerHolder.getLocationOnScreen(toLocation);

                                            toViewHolder.answerHolder.setTranslationY(fromLocation[1] - toLocation[1]);
                                            toViewHolder.answerHolder.animate()
                                                                     .setDuration(mContext.getResources().getInteger(R.integer.animation_duration))
                                                                     .translationY(0f)
                                                                     .setListener(new AnimatorListenerAdapter() {
                                                                         @Override
                                                                         public void onAnimationEnd(final Animator animation) {
                                                                             toViewHolder.itemView.setElevation(0f);
                                                                         }
                                                                     })
                                                                     .start();
                                        }
                                    });
                                }
                            }
                        }

                        /**
                         * Resize the holder height and adjust the alignment of the answer view.
                         */
                        private void setupAsAnswerOption() {
                            // Options take the height their content needs.
                            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }

                        /**
                         * Resize the holder height and adjust the alignment of the answer view.
                         */
                        private void setupAsBowtieAnswer() {
                            // Slots have a fixed height; with a single required answer the slot is
                            // twice as tall and its content centered.
                            final int height = mContext.getResources().getDimensionPixelSize(R.dimen.bowtie_selected_answer_holder_height);
                            if (requiredSelectedAnswers == 1) {
                                itemView.getLayoutParams().height = height * 2;
                                ((FrameLayout.LayoutParams) answerHolder.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
                            } else {
                                // With several slots, every third position aligns to the bottom
                                // and the rest to the top; with two slots, position 0 hugs the
                                // bottom and position 1 the top so the pair meets in the middle.
                                itemView.getLayoutParams().height = height;
                                ((FrameLayout.LayoutParams) answerHolder.getLayoutParams()).gravity = getBindingAdapterPosition() % 3 == 0 ? Gravity.BOTTOM : Gravity.TOP;
                            }
                        }

                        @Override
                        public void bind() {
                            // Rebinds an entry that is either an answer or an empty slot
                            // placeholder, styling it differently for each.
                            final View.OnClickListener onClickListener = this::onAnswerClicked;
                            final int position = getBindingAdapterPosition();
                            final AnswerAsset answerAsset = getAnswerAtPosition(position);

                            // Empty slots, where the entry is null, are disabled.
                            answerHolder.setEnabled(answerAsset != null);
                            // In review mode every row is drawn selected; otherwise only selected
                            // answers are.
                            answerHolder.setSelected(!hasSelectableAnswers() || answerAsset != null && answerAsset.isSelected());
                            // Answers use 18 size normal text while empty slots use 14 size
                            // semi-bold text.
                            answerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(answerAsset != null ? R.dimen.text_size_18 : R.dimen.text_size_14));
                            answerView.setTypeface(Utils.createTypeface(null, mContext.getResources().getInteger(answerAsset != null ? R.integer.font_weight_normal : R.integer.font_weight_semi_bold), answerAsset != null ? Typeface.NORMAL : Typeface.BOLD));

                            // A selected answer is laid out as a slot, an unselected one as an
                            // option.
                            if (answerAsset != null) {
                                if (answerHolder.isSelected()) {
                                    setupAsBowtieAnswer();
                                } else {
                                    setupAsAnswerOption();
                                }
                                setAnswerViewText(answerView, answerAsset);
                            } else {
                                // Empty slots show the column's placeholder text.
                                setupAsBowtieAnswer();
                                answerView.setText(Utils.getBowtieColumnPlaceHolderStringRes(columnNumber));
                            }

                            // The subclass hook receives the click listener and display mode and
                            // decides status icons and whether taps are handled.
                            renderBowtieAnswerRow(answerHolder, answerStatusView, answerAsset, onClickListener, bDisplayUsersAnswer);
                        }
                    }

                    public class HeaderHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
                        TextView columnHeader;

                        public HeaderHolder(@NonNull final View itemView) {
                            super(itemView);
                            columnHeader = itemView.findViewById(R.id.column_header);
                        }

                        @Override
                        public void bind() {
                            // The header text depends only on the column number.
                            columnHeader.setText(Utils.getBowtieColumnHeaderStringRes(columnNumber));
                        }
                    }
                }
            }
        }
    }

    /**
     * Override this method to setup views specific to the implementing app.
     */
    public void updateBowtieColumnData(@NonNull final ArrayList<AnswerAsset> data, @NonNull final ArrayList<AnswerAsset> columnAnswers, final int requiredSelectedAnswers, final boolean bDisplayUsersAnswer) {

    }

    /**
     * Override this method to setup views specific to the implementing app.
     */
    public void renderBowtieAnswerRow(@NonNull final View answerHolder, @NonNull final ImageView answerStatusView, @Nullable final AnswerAsset answerAsset, @NonNull final View.OnClickListener onClickListener, final boolean bDisplayUsersAnswer) {

    }

}
