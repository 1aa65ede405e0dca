/*
 * Shows the answer side of a flashcard inside a QuestionContainerFragment: a list driven by
 * FlashcardBackAdapter, plus either tag buttons or next and previous navigation, chosen by the
 * navigation destination. Tag and next clicks are forwarded to the parent fragment. Discussions
 * are loaded through DiscussionViewModel after each flashcard update and pushed into the adapter
 * with a listener that opens the comment input or asks for a reload. The comment input resizes a
 * view and toggles the keyboard on focus changes, and a successful submit logs an analytics event
 * and reloads the discussions.
 */
package com.qualadex.android.fragment;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.DiscussionHelper;
import com.qualadex.android.R;
import com.qualadex.android.TourHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.FlashcardAdapter;
import com.qualadex.android.adapter.FlashcardBackAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.viewmodel.DiscussionViewModel;

import java.util.HashMap;

public class FlashcardBackFragment extends BaseFlashcardFragment {

    /**
     * Format string for the per-user preference that counts how many more times the tag hint
     * popover appears; onViewCreated fills in the active user.
     */
    public static final String PREF_FLASHCARD_TAG_HINT_REMAINING_COUNT_USER_X = "pref_flashcard_tag_hint_remaining_count_%s";

    private DiscussionViewModel mDiscussionViewModel;

    private View mCommentHolder;
    private TextInputEditText mTextInputEditText;
    private ImageView mSubmitComment;

    /**
     * Set in onViewCreated: true when the tag buttons are replaced by next and previous
     * navigation.
     */
    boolean bHideTags;

    /**
     * index and size give the card's position in its series; onViewCreated uses them to disable
     * previous on the first card and to show done on the last.
     */
    public static FlashcardBackFragment newInstance(
            FlashcardAsset flashcardAsset,
            CategoryAsset categoryAsset,
            NavigationItemAsset navigationItemAsset,
            FlashcardMetaDataAsset flashcardMetaDataAsset, int index, int size) {
        Debug.v(flashcardAsset);

        // Instantiate flashcard back fragment.
        FlashcardBackFragment fragment = new FlashcardBackFragment();

        // Set parameters.
        Bundle bundle = new Bundle();
        bundle.putInt("key_index", index);
        bundle.putInt("key_size", size);
        bundle.putParcelable("key_flashcard", flashcardAsset);
        bundle.putParcelable("key_category", categoryAsset);
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        bundle.putParcelable("key_flashcard_meta_data", flashcardMetaDataAsset);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onClick(View view) {
        Debug.v();

        // Each tag colour maps to a status value from the FlashcardStatus singleton, which unflip
        // hands to the parent.
        int viewId = view.getId();
        if (viewId == R.id.btn_green) {
            Debug.v("Click Green");
            unflip(FlashcardStatus.getInstance(mContext).green);
        } else if (viewId == R.id.btn_yellow) {
            Debug.v("Click Yellow");
            unflip(FlashcardStatus.getInstance(mContext).yellow);
        } else if (viewId == R.id.btn_red) {
            Debug.v("Click Red");
            unflip(FlashcardStatus.getInstance(mContext).red);
        } else if (viewId == R.id.lbl_flip) {
            // The flip label has this fragment as listener only when tags are hidden. In quiz or
            // scenario review it advances to the next model; otherwise the parent handles it like
            // a reviewed card in this category.
            Debug.v("Click Next");
            // Check to see if we are in a quiz review mode.
            if (NavigationDestination.isQuizReview(mNavigationItemAsset.getNavigationDestination()) == true
                    || NavigationDestination.isScenarioReview(mNavigationItemAsset.getNavigationDestination())) {
                // Since we are in a quiz review mode, load the next question or finish.
                ((QuestionContainerFragment) getParentFragment()).nextModel();
            } else {
                // We are not in a quiz review mode, simulate a click on review.
                ((QuestionContainerFragment) getParentFragment()).unflipReviewedFlashcard(mCategoryAsset);
            }
        } else {
            // Any other id, including btn_previous, which onViewCreated also routes here, is left
            // to the base class.
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Stays null without arguments. The parent fragment below is cast without a check, so it
        // must be a QuestionContainerFragment; the adapter receives that parent's analytics
        // properties map after the rationale-viewed flag is put into it.
        FlashcardMetaDataAsset flashcardMetaDataAsset = null;

        // Grab arguments.
        Bundle args = getArguments();
        if (args != null) {
            flashcardMetaDataAsset = args.getParcelable("key_flashcard_meta_data");
        }

        // Get the parent fragment so we can add analytics events to the flow.
        QuestionContainerFragment questionContainerFragment = (QuestionContainerFragment)getParentFragment();
        // Include rationale viewed analytics property.
        questionContainerFragment.mAnalyticsProperties.put(getString(R.string.property_rationale_viewed), String.valueOf(true));

        // Instantiate flashcard adapter.
        mFlashcardAdapter = new FlashcardBackAdapter(mContext, mNavigationItemAsset, mFlashcardAsset, flashcardMetaDataAsset, questionContainerFragment.mAnalyticsProperties, mIndex, mSize);

        // Scoped to this fragment, so each card back has its own discussion view model and
        // observer; updateDiscussionData triggers the loads.
        mDiscussionViewModel = new ViewModelProvider(this).get(DiscussionViewModel.class);
        mDiscussionViewModel.getData().observe(this, this::updateDiscussionUI);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.v();
        mView = inflater.inflate(R.layout.fragment_flashcard_back, container, false);
        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Debug.v();
    }

    @Override
    public void onFlashcardUpdated() {
        // Runs the base class's update first, then refreshes what depends on the card. Nothing
        // happens when no card is set, and discussions are requested only for cards with question
        // text.
        super.onFlashcardUpdated();

        if (mFlashcardAsset != null) {
            if (!TextUtils.isEmpty(mFlashcardAsset.getQuestion())) {
                updateDiscussionData();
            }
            setupAssetTray(mFlashcardAsset.getAssetTrayRationaleGroupingId());

            // Check for highlight legend display, also auto display it if this is a highlight question
            if (isResumed()) {
                // onResume makes the same check, so the legend is shown whether the card arrives
                // before or after the fragment resumes.
                checkForHighlightAnswerLegendAutoDisplay();
            }

            // Handle tours.
            Bundle bundle = mNavigationItemAsset.getExtraBundle();
            // getBoolean yields false when the flag is missing, which leads to the question bank
            // tour.
            if (bundle.getBoolean("key_onboarding_flow")) {
                // Display the Category Onboarding tour as necessary.
                switch (mIndex) {
                    // Only the first two cards of the onboarding flow start a tour step, numbered
                    // by the last argument; tag_know_tags is the tag onViewCreated gives the
                    // know-buttons row.
                    case 0:
                        TourHelper.checkForTour(mContext, "category_onboarding", mContext.getString(R.string.tour_category_onboarding_0_title), mContext.getString(R.string.tour_category_onboarding_0_text), null, "tag_know_tags", true, 0);
                        break;
                    case 1:
                        TourHelper.checkForTour(mContext, "category_onboarding", mContext.getString(R.string.tour_category_onboarding_1_title), mContext.getString(R.string.tour_category_onboarding_1_text), null, "tag_question_status", true, 1);
                        break;
                }
            } else {
                // Display the Question Bank tour as necessary.
                if (mIndex == 0) {
                    // Check and display if the question bank tour is available.
                    TourHelper.checkForTour(mContext, "question_bank", mContext.getString(R.string.tour_question_bank_0_title), mContext.getString(R.string.tour_question_bank_0_text), null, "tag_know_tags", true, 0);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
        // Shows the highlight legend when resuming on a Highlight question; onFlashcardUpdated
        // covers a card that arrives later.
        checkForHighlightAnswerLegendAutoDisplay();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v();

        // Setup RecyclerView.
        mLinearLayoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // A pool size of zero means answer-type row holders are never kept for reuse, so each
        // answer row gets a freshly created holder.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(FlashcardAdapter.TYPE_ANSWER, 0);
        mRecyclerView.setAdapter(mFlashcardAdapter);

        // Setup "Know Your Tags" buttons.
        View knowYourTagsButtons = view.findViewById(R.id.know_buttons);
        // Same string passed to TourHelper.checkForTour in onFlashcardUpdated.
        knowYourTagsButtons.setTag("tag_know_tags");

        // Setup the Comment Holder
        mCommentHolder = view.findViewById(R.id.comment_holder);
        mTextInputEditText = view.findViewById(R.id.comment);
        mSubmitComment = view.findViewById(R.id.submit_comment);

        // Check to see if we should hide the tags and insert the Next button.
        boolean temporaryHide = AssetHelper.loadProductVar(mContext, getString(R.string.hide_tags), false);
        // Grab our navigation destination.
        String navigationDestination = mNavigationItemAsset.getNavigationDestination();
        // Hide tags when configured, or for quiz review, scenario review, user quiz and learning module.
        bHideTags = temporaryHide || NavigationDestination.isQuizReview(navigationDestination) || NavigationDestination.isScenarioReview(navigationDestination) || NavigationDestination.isUserQuiz(navigationDestination) || NavigationDestination.isLearningModule(navigationDestination);
        // Tags are hidden when the product setting, which defaults to false, asks for it, or in
        // quiz review, scenario review, user quiz and learning module destinations. The flip label
        // then becomes the forward control, and previous is shown only for reviews.
        if (bHideTags) {
            // Hide the "Know Your Tags" buttons.
            knowYourTagsButtons.setVisibility(View.GONE);

            // Hide the navigation next button.
            View nextButton = view.findViewById(R.id.btn_next);
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            nextButton.setVisibility(View.INVISIBLE);

            // Setup the flip text button.
            Button flipText = view.findViewById(R.id.lbl_flip);
            flipText.setText(R.string.next);
            flipText.setOnClickListener(this);

            // Show the previous navigation button if this is quiz review.
            ImageView prevButton = view.findViewById(R.id.btn_previous);
            prevButton.setOnClickListener(this);
            prevButton.setVisibility(NavigationDestination.isQuizReview(navigationDestination) || NavigationDestination.isScenarioReview(navigationDestination) ? View.VISIBLE : View.INVISIBLE);
            prevButton.setEnabled(mIndex > 0);

            // If this is the last flashcard in the series, display done instead of next.
            if (mSize == mIndex + 1 && !"internal_learning_module_asset".equals(navigationDestination)) {
                // Example: with mSize 5, the card at mIndex 4 is last and reads done; learning
                // module assets keep next even there.
                flipText.setText(R.string.done);
            }
        } else {
            // Hide the standard navigation next button.
            view.findViewById(R.id.navigation_view).setVisibility(View.GONE);
            // Add the tag buttons.
            renderTagButtons();

            // Setup tag hints.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The key includes the active user, so each user on the device gets their own hint
            // countdown.
            final String key = String.format(PREF_FLASHCARD_TAG_HINT_REMAINING_COUNT_USER_X, UserHelper.getActiveUser(mContext));
            int count = sharedPreferences.getInt(key, 3);
            // The count starts at 3 and is decremented each time this view is created while it is
            // positive. The hint therefore appears while the stored count is 3, 2 and 1, and not
            // at 0.
            if (count > 0) {
                // Show the popover for tags.
                final View tagHint = view.findViewById(R.id.tag_hint);
                tagHint.setVisibility(View.VISIBLE);
                tagHint.setOnClickListener(clickedView -> {
                    tagHint.setVisibility(View.GONE);
                    // Tapping the hint sets the count to zero, which outlasts the decrement
                    // already written when the view was created.
                    sharedPreferences.edit().putInt(key, 0).apply();
                });

                // Update Flipping hint count.
                sharedPreferences.edit().putInt(key, count - 1).apply();
            }
        }

        setCategory(mCategoryAsset);
        setQuestion(mFlashcardAsset);
    }


    /**
     * Animates the height of toggleView between the button height and two thirds of the divider
     * height. It shrinks when the comment input gains focus and grows back when it loses focus.
     * Example: a 4-pixel divider gives 2.67, truncated to 2.
     */
    private void startMinimizingViewAnimation(@Nullable View toggleView, boolean isShowCommentHolder) {
        // Does nothing without a context or without a view to resize.
        if (mContext != null && toggleView != null) {
            int maxSize = mContext.getResources().getDimensionPixelSize(R.dimen.button_height);
            // Minimum height is two thirds of the divider height.
            int minSize = (int) (mContext.getResources().getDimensionPixelSize(R.dimen.divider_height) / 1.5f);

            ValueAnimator valueAnimator = ValueAnimator.ofInt(isShowCommentHolder ? maxSize : minSize, isShowCommentHolder ? minSize : maxSize);
            valueAnimator.setDuration(mContext.getResources().getInteger(R.integer.animation_duration));
            valueAnimator.addUpdateListener(animation -> {
                ViewGroup.LayoutParams layoutParams = toggleView.getLayoutParams();
                // Writes each animated value into the layout params; requestLayout is needed for
                // the new height to take effect.
                layoutParams.height = (Integer) animation.getAnimatedValue();
                toggleView.requestLayout();
            });
            valueAnimator.start();
        }
    }

    private void checkForHighlightAnswerLegendAutoDisplay() {
        // Matches the question type exactly, so other spellings or cases of Highlight do not show
        // the legend.
        if (mFlashcardAsset != null && "Highlight".equals(mFlashcardAsset.getQuestionType())) {
            ((FlashcardBackAdapter)mFlashcardAdapter).showHighlightAnswerLegend(mContext, true);
        }
    }

    private void unflip(int status) {
        Debug.v();

        Fragment parentFragment = getParentFragment();

        // Unlike the next branch in onClick, this checks the parent's type and does nothing for
        // any other parent.
        if (parentFragment instanceof QuestionContainerFragment) {
            QuestionContainerFragment questionContainerFragment = (QuestionContainerFragment) parentFragment;
            questionContainerFragment.unflipTaggedFlashcard(status);
        }
    }

    private void updateDiscussionData() {
        // With discussions disabled, nothing is loaded and the adapter is left as it is.
        if (DiscussionHelper.isDiscussionEnabled(mContext)) {
            // Offline, the adapter is given null data and a null listener instead of waiting on a
            // load.
            if (Utils.isNetworkAvailable(mContext)) {
                mDiscussionViewModel.loadData(mContext, mFlashcardAsset);
            } else {
                ((FlashcardBackAdapter)mFlashcardAdapter).updateDiscussions(null, null);
            }
        }
    }

    /**
     * Observer for the view model's results. When the card was opened through the
     * internal_discussion_flashcard destination, the comment passed in the extra bundle is
     * highlighted and scrolled to.
     */
    private void updateDiscussionUI(DiscussionViewModel.DiscussionData discussionData) {
        DiscussionAsset movingToAsset = null;
        if ("internal_discussion_flashcard".equals(mNavigationItemAsset.getNavigationDestination())) {
            // force highlight the selected from the discuss / notification moreinfo for scroll to
            DiscussionAsset highlightAsset = mNavigationItemAsset.getExtraBundle().getParcelable("key_extra_bundle_asset");
            if (highlightAsset != null) {
                for (DiscussionAsset discussionAsset : discussionData.getDiscussionAssets()) {
                    if (discussionAsset.getId() == highlightAsset.getId()) {
                        discussionAsset.setHighlighted(true);
                    }
                    for (DiscussionAsset reply : discussionAsset.replies) {
                        // A highlighted top-level comment highlights all its replies; a matching
                        // reply is highlighted on its own. Example: if id 7 is a top-level
                        // comment, it and every reply under it are marked; if 7 is a reply, only
                        // that reply is.
                        if (reply.getId() == highlightAsset.getId() || discussionAsset.isHighlighted()) {
                            reply.setHighlighted(true);
                        }
                    }
                }
                // Set whether or not an id matched; the scroll below happens only when the adapter
                // reports a position other than -1.
                movingToAsset = highlightAsset;
            }
            // Removing the asset makes the highlight one-time, so later reloads, such as the one
            // after a submitted comment, neither highlight nor scroll again.
            mNavigationItemAsset.getExtraBundle().remove("key_extra_bundle_asset");
        }
        ((FlashcardBackAdapter)mFlashcardAdapter).updateDiscussions(discussionData, new FlashcardBackAdapter.CommentListener() {
            @Override
            public void onRequestAddComment(@NonNull DiscussionAsset discussionAsset, boolean isEditMode, @Nullable View view) {
                FlashcardBackFragment.requestAddComment(FlashcardBackFragment.this, discussionAsset, isEditMode, view);
            }

            @Override
            public void onRequestDataRefresh() {
                FlashcardBackFragment.refreshDiscussions(FlashcardBackFragment.this);
            }
        });
        if (movingToAsset != null) {
            int movingToAssetPosition = ((FlashcardBackAdapter)mFlashcardAdapter).getDiscussionPosition(movingToAsset);
            if (movingToAssetPosition != -1) {
                mRecyclerView.smoothScrollToPosition(movingToAssetPosition);
            }
        }
    }

    /**
     * Prepares the shared comment input for one target comment, replacing the previous submit and
     * focus listeners so that they capture this discussionAsset and isEditMode.
     */
    private void setupCommentHolder(@NonNull DiscussionAsset discussionAsset, boolean isEditMode, @Nullable View changeHeightView) {
        Debug.v("Show comment input holder: %s", discussionAsset);

        // Clearing focus first fires the previous focus listener, which closes the old input and
        // regrows its view. It also lets the requestFocus at the end count as a focus gain even if
        // the field was already focused.
        mTextInputEditText.clearFocus();
        // Edit mode starts from the existing message; a new comment or reply starts empty.
        mTextInputEditText.setText(isEditMode ? discussionAsset.getMessage() : null);
        mTextInputEditText.setHint(DiscussionHelper.isRootComment(discussionAsset, isEditMode) ? R.string.add_a_comment : R.string.leave_a_reply);
        mSubmitComment.setOnClickListener(view -> {
            submitComment(discussionAsset, isEditMode);
            // Dropping focus after submit runs the focus listener, which hides the holder and the
            // keyboard.
            mTextInputEditText.clearFocus();
        });
        mTextInputEditText.setOnFocusChangeListener((view, isHasFocus) -> {
            startMinimizingViewAnimation(changeHeightView, isHasFocus);
            if (isHasFocus) {
                mCommentHolder.setVisibility(View.VISIBLE);
                Utils.showKeyboard(mContext, view);
            } else {
                mCommentHolder.setVisibility(View.GONE);
                Utils.hideKeyboard(mContext, view);
            }
        });
        // Triggers the listener just installed, which shows the holder and keyboard and shrinks
        // changeHeightView.
        mTextInputEditText.requestFocus();
    }

    private void submitComment(@NonNull DiscussionAsset discussionAsset, boolean isEditMode) {
        Editable editable = mTextInputEditText.getText();
        String message = editable == null ? null : editable.toString();
        Debug.v("Submitted comment: %s", message);
        // A null or empty message sends nothing, though the submit handler still clears focus
        // afterwards.
        if (!TextUtils.isEmpty(message)) {
            DiscussionHelper.pushCommentToApi(mContext, discussionAsset, message, isEditMode, new NetworkClient.Callback() {
                @Override
                public void failed(Response response) {
                    DiscussionHelper.errorResponse(mContext, response);
                }

                @Override
                public void success(Response response) {
                    // Skips the event, toast and reload when mContext is null by the time the
                    // response arrives.
                    if (mContext != null) {
                        HashMap<String, String> flashcardEventProperties = Utils.getFlashcardEventProperties(mContext, mFlashcardAsset);
                        // The reply property is true for anything DiscussionHelper does not count
                        // as a root comment.
                        flashcardEventProperties.put(mContext.getString(R.string.property_reply), String.valueOf(DiscussionHelper.isRootComment(discussionAsset, isEditMode) == false));
                        flashcardEventProperties.put(mContext.getString(R.string.property_qotd), mContext.getString(NavigationDestination.isQuestionOfTheDay(mNavigationItemAsset.getNavigationDestination()) ? R.string.value_true : R.string.value_false));
                        Analytics.trackEvent(mContext.getString(R.string.event_created_discussion_comment), flashcardEventProperties);
                        Toast.makeText(mContext, R.string.comment_submitted, Toast.LENGTH_SHORT).show();
                        // Reloads so the new or edited comment shows in the list; the result flows
                        // through updateDiscussionUI again.
                        FlashcardBackFragment.refreshDiscussions(FlashcardBackFragment.this);
                    }
                }
            });
        }
    }

    /**
     * Static entry point used by the adapter listener in updateDiscussionUI to reach this
     * fragment's private comment setup.
     */
    public static void requestAddComment(@NonNull FlashcardBackFragment flashcardBackFragment, @NonNull DiscussionAsset discussionAsset, boolean isEditMode, @Nullable View changeHeightView) {
        flashcardBackFragment.setupCommentHolder(discussionAsset, isEditMode, changeHeightView);
    }

    /**
     * Re-runs updateDiscussionData, so it does nothing when discussions are disabled and hands the
     * adapter null data when offline.
     */
    public static void refreshDiscussions(@NonNull FlashcardBackFragment flashcardBackFragment) {
        flashcardBackFragment.updateDiscussionData();
    }

}
