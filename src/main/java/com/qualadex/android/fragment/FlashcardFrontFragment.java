/*
 * Shows the front of a flashcard and turns the user's answer into a submission. An adapter renders
 * the answer rows, and `updateSubmitButtonState` enables the flip button only once the answers
 * satisfy the rules for the current question type. `mTimeStartMillis` tracks time spent while the
 * fragment is resumed. `mQuestionsAnsweredCounts` mirrors the per-day answer counts that a
 * ViewModel loads in `onResume`. `submitAnswers` bumps today's count, stops the timer, persists
 * the flashcard state, and then flips the card, with a daily streak animation first when this is
 * the first answer of the day.
 */
package com.qualadex.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.DailyStreakHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.ItemDeliveryHelper;
import com.qualadex.android.NotificationHelper;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.SubmitButtonStateCallback;
import com.qualadex.android.TourHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.FlashcardAdapter;
import com.qualadex.android.adapter.FlashcardFrontAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.MatrixGridEntry;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.viewmodel.QuestionAnsweredCountsViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Flashcard front fragment that displays the flashcard question along with answer choices.
 */
public class FlashcardFrontFragment extends BaseFlashcardFragment implements SubmitButtonStateCallback {

    /**
     * Submit/flip button: `updateSubmitButtonState` sets its enabled state, and the timer methods
     * toggle its clickability so it cannot be tapped again after a submit until the fragment
     * resumes.
     */
    private Button mButtonFlip;
    private TextView mDailyStreak;
    /**
     * Answer counts keyed by a formatted date string; stays null until the ViewModel delivers
     * data, and `bumpQuestionsAnsweredCount` updates it locally so the streak check sees the new
     * answer without waiting for a reload.
     */
    private HashMap<String, Integer> mQuestionsAnsweredCounts;
    /**
     * Created at most once, and only for Ordered Response questions; the non-null value keeps
     * `onFlashcardUpdated` from attaching a second helper.
     */
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Zero means the timer is not running; any other value is the wall-clock start of the current
     * timing session.
     */
    private long mTimeStartMillis = 0L;
    private QuestionAnsweredCountsViewModel mQuestionAnsweredCountsViewModel;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; callers
     * should use `newInstance` so the arguments are set.
     */
    public FlashcardFrontFragment() {
    }

    /**
     * Counts only Plain Practice and Question of the Day answers outside onboarding, writing both
     * the database and the in-memory map for the same calendar day so the two agree.
     */
    private void bumpQuestionsAnsweredCount() {
        if (isPlainPracticeQuestion(true)) {
            Calendar calendar = Calendar.getInstance();

            // Increment the database
            AssetHelper.incrementQuestionsAnsweredCountState(
                    mContext.getContentResolver(),
                    calendar
            );

            // Increment the variable
            if (mQuestionsAnsweredCounts != null) {
                Integer questionsAnsweredCount = mQuestionsAnsweredCounts.get(QuestionsAnsweredCountState.getFormattedDate(calendar));

                // A missing entry means no answers yet today, so the first answer yields 1, which
                // is exactly the value that triggers the streak animation.
                questionsAnsweredCount = questionsAnsweredCount != null
                        ? questionsAnsweredCount + 1
                        : 1;

                mQuestionsAnsweredCounts.put(QuestionsAnsweredCountState.getFormattedDate(calendar), questionsAnsweredCount);
            }
        }
    }

    /**
     * Static accessors used from the anonymous animator listener in
     * `startStreakAnimationAndFlipCard`.
     */
    public static TextView getDailyStreak(FlashcardFrontFragment flashcardFrontFragment) {
        return flashcardFrontFragment.mDailyStreak;
    }

    public static QuestionContainerFragment getQuestionContainer(FlashcardFrontFragment flashcardFrontFragment) {
        return flashcardFrontFragment.getQuestionContainerFragment();
    }

    /**
     * Assumes the parent is a `QuestionContainerFragment`; hosting this fragment under any other
     * parent type throws a ClassCastException here.
     */
    @NonNull
    private QuestionContainerFragment getQuestionContainerFragment() {
        return (QuestionContainerFragment) getParentFragment();
    }

    /**
     * @param includeQuestionOfTheDay Whether a Question of the Day also counts as a Plain Practice Question.
     * @return "true" if the question is a Plain Practice Question (or, when included, a Question of the Day)
     *         and not part of the onboarding flow.
     */
    private boolean isPlainPracticeQuestion(boolean includeQuestionOfTheDay) {
        String navigationDestination = mNavigationItemAsset.getNavigationDestination();

        // `Bundle.getBoolean` returns false when the key is absent, so a navigation item without
        // the onboarding flag counts as non-onboarding.
        return (NavigationDestination.isPlainPracticeQuestion(navigationDestination)
                || (includeQuestionOfTheDay && NavigationDestination.isQuestionOfTheDay(navigationDestination)))
                && !mNavigationItemAsset.getExtraBundle().getBoolean("key_onboarding_flow");
    }

    /**
     * Create a new instance of FlashcardFrontFragment, providing the index, size, flashcard, and category
     * in for an argument.
     *
     * @param flashcard Flashcard for the page.
     * @param category Category for the page.
     * @param navigationItem Navigation item for the page.
     * @param flashcardMetaData Meta data for the flashcard.
     * @param index The index of the flashcard for the page.
     * @param size The size of the set of flashcards.
     * @return Newly created flashcard front fragment.
     */
    public static FlashcardFrontFragment newInstance(FlashcardAsset flashcard, CategoryAsset category, NavigationItemAsset navigationItem, FlashcardMetaDataAsset flashcardMetaData, int index, int size) {
        Debug.v(flashcard);

        final FlashcardFrontFragment fragment = new FlashcardFrontFragment();
        // Of these arguments, only the metadata, index and size are read back in `onCreate`.
        final Bundle args = new Bundle();
        args.putInt("key_index", index);
        args.putInt("key_size", size);
        args.putParcelable("key_flashcard", flashcard);
        args.putParcelable("key_category", category);
        args.putParcelable("key_navigation_item_asset", navigationItem);
        args.putParcelable("key_flashcard_meta_data", flashcardMetaData);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only Matrix Grid questions serialize their answers into the state's raw answer data here;
     * every other type keeps whatever raw data the state already holds.
     */
    private void setFlashcardStateRawAnswerData(@NonNull FlashcardAsset mFlashcardAsset) {
        FlashcardState mFlashcardState = mFlashcardAsset.getFlashcardState();

        if ("Matrix Grid".equals(mFlashcardAsset.getQuestionType())) {
            MatrixGridEntry matrixGridEntry = new MatrixGridEntry(mFlashcardAsset.getAnswers());
            mFlashcardState.setRawAnswerData(matrixGridEntry.toString());
        }
    }

    /**
     * Starts the Daily Streak animation in front of the Question Container when this is
     * the first question answered today, then flips the card.
     */
    private void startStreakAnimationAndFlipCard() {

        // When the ViewModel has not delivered counts (always the case for ineligible questions),
        // no streak is shown and the card just flips.
        if (mQuestionsAnsweredCounts != null) {

            // If this is the first question of the day, show the streak count animation
            Integer questionsAnsweredCount = mQuestionsAnsweredCounts.get(QuestionsAnsweredCountState.getFormattedDate(System.currentTimeMillis()));

            // A count of exactly 1 means this submit recorded today's first answer: an absent
            // entry bumped to 1 plays the animation, while 3 bumped to 4 just flips.
            if (questionsAnsweredCount != null && questionsAnsweredCount == 1) {
                // Calculate current streak and update the view
                int dailyStreak = DailyStreakHelper.getDailyStreak(mContext, mQuestionsAnsweredCounts);
                String dailyStreakText = DailyStreakHelper.getDailyStreakText(mContext, dailyStreak);
                mDailyStreak.setText(dailyStreakText);
                mDailyStreak.setVisibility(View.VISIBLE);

                AnimatorSet animatorSet = new AnimatorSet();

                // One listener serves both animators; each frame sets the streak view's top margin
                // in its ConstraintLayout and requests a layout so the new margin takes effect.
                ValueAnimator.AnimatorUpdateListener animationUpdateListener = animation -> {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mDailyStreak.getLayoutParams();
                    params.topMargin = (int) animation.getAnimatedValue();
                    mDailyStreak.requestLayout();
                };

                // Animation begins offscreen at 0 and travels down to be fully visible
                ValueAnimator animateIn = ValueAnimator.ofInt(
                        0,
                        getResources().getDimensionPixelSize(R.dimen.daily_streak_animation_shown_margin)
                );
                animateIn.setDuration(getResources().getInteger(R.integer.daily_streak_animate_in_duration));
                animateIn.addUpdateListener(animationUpdateListener);

                // Animate out slightly overshoots and then moves back up
                ValueAnimator animateOut = ValueAnimator.ofInt(
                        getResources().getDimensionPixelSize(R.dimen.daily_streak_animation_shown_margin),
                        getResources().getDimensionPixelSize(R.dimen.daily_streak_animation_over_stretch_margin),
                        0
                );
                animateOut.setDuration(getResources().getInteger(R.integer.daily_streak_animate_out_duration));
                animateOut.setStartDelay(getResources().getInteger(R.integer.daily_streak_animate_out_delay));
                animateOut.addUpdateListener(animationUpdateListener);

                // `animateOut` starts only after `animateIn` finishes plus its own start delay, so
                // the streak stays on screen for that delay.
                animatorSet.playSequentially(animateIn, animateOut);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The flip happens here rather than right after `start()`, so the card
                        // turns only after the streak view has finished animating and is hidden.
                        getDailyStreak(FlashcardFrontFragment.this).setVisibility(View.GONE);
                        getQuestionContainer(FlashcardFrontFragment.this).flip();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animatorSet.start();

                // Track the event and properties
                HashMap<String, String> map = new HashMap<>();
                map.put(mContext.getString(R.string.property_current_streak), String.valueOf(dailyStreak));
                Analytics.trackEvent(mContext.getString(R.string.event_viewed_streak_animation), map);
                Analytics.setAirshipAttribute(mContext.getString(R.string.property_question_streak_days), String.valueOf(dailyStreak));
                // Returns early so the fallback flip below does not run while the animation is
                // still pending.
                return;
            }
        }

        // Otherwise just flip the card
        getQuestionContainerFragment().flip();
    }

    /**
     * Persists the submitted answer. Correctness and selected IDs are computed from the current
     * answers, and Matrix Grid raw data is written into the state before it is read back for
     * saving.
     */
    private void updateFlashcardStats() {
        Debug.v();

        final Boolean correct = Utils.isAnsweredCorrectly(mContext, mFlashcardAsset);

        Debug.v("correct: %s", correct);

        final int[] answerId = Utils.createSelectedAnswersIds(mFlashcardAsset.getAnswers());

        // Manually persist the raw answer data, particularly for matrix grid questions
        setFlashcardStateRawAnswerData(mFlashcardAsset);

        FlashcardState mFlashcardState = mFlashcardAsset.getFlashcardState();

        final String rawAnswerData = mFlashcardState.getRawAnswerData();
        // Includes the seconds that `userTimeStop` just added, because `submitAnswers` calls it
        // before this method.
        final int timeInSeconds = mFlashcardState.getTimeInSeconds();

        if (NavigationDestination.isQuestionOfTheDay(mNavigationItemAsset.getNavigationDestination())) {
            // Generate the calendar for the current QOTD
            Calendar calendar = Utils.getQuestionOfTheDayCalendar(false);

            // Set the Airship attribute for "qotd date"
            Analytics.setAirshipAttribute(mContext.getString(R.string.property_qotd_date), Utils.formatCalendarAsISO8601(calendar, true, true));
        }

        AssetHelper.updateFlashcardState(mContext, mFlashcardAsset, null, correct, answerId, rawAnswerData, timeInSeconds);

        // Update rate limit counters for this question
        RateLimitHelper.getInstance(mContext).questionAnswered(mContext, mFlashcardAsset, mNavigationItemAsset.getNavigationDestination());

        // If we answered a plain practice question eligible for notification modal
        if (isPlainPracticeQuestion(false) && NotificationHelper.isNotificationModalCoolDownFinished(mContext)) {
            Debug.v("Answered plain practice question. Eligible for notification modal.");
            NotificationHelper.setEligibleForDashboardNotificationModal(mContext, true);
        }
    }

    /**
     * Adds the elapsed whole seconds to the state's total and resets the start time, so a later
     * call from `onPause` after a submit adds nothing. For example, a start at 10000 ms and a stop
     * at 25999 ms add 15 seconds, because `toSeconds` truncates.
     */
    private void userTimeStop() {
        Debug.v("mTimeStartMillis: %s", mTimeStartMillis);

        if (mTimeStartMillis > 0) {
            final FlashcardState mFlashcardState = mFlashcardAsset.getFlashcardState();
            final int timeInSeconds = mFlashcardState.getTimeInSeconds() + (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - mTimeStartMillis);

            Debug.v("timeInSeconds: %s", timeInSeconds);

            mFlashcardState.setTimeInSeconds(timeInSeconds);

            mTimeStartMillis = 0L;
        }

        // Runs even when the timer was not running, so the button stays unclickable until
        // `userTimerStart` runs again.
        mButtonFlip.setClickable(false);
    }

    private void userTimerStart() {
        Debug.v("mTimeStartMillis: %s", mTimeStartMillis);

        // Keeps an existing start time, so repeated calls do not reset an ongoing session.
        if (mTimeStartMillis == 0L) {
            mTimeStartMillis = System.currentTimeMillis();
        }

        mButtonFlip.setClickable(true);
    }

    /**
     * The flip button submits; every other view click goes to the base fragment.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.lbl_flip) {
            submitAnswers();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        FlashcardMetaDataAsset mFlashcardMetaDataAsset = null;

        final Bundle args = getArguments();

        if (args != null) {
            mFlashcardMetaDataAsset = args.getParcelable("key_flashcard_meta_data");
            mIndex = args.getInt("key_index");
            mSize = args.getInt("key_size");
        }

        // Requires the parent fragment to be attached already at `onCreate`; the rationale-viewed
        // property is reset to false each time this fragment is created.
        final BasePagerFragment mParentFragment = getQuestionContainerFragment();

        // Record in the parent fragment that the rationale has not been viewed yet.
        mParentFragment.mAnalyticsProperties.put(getString(R.string.property_rationale_viewed), String.valueOf(false));

        // The adapter is built here, before any view exists, so `onViewCreated` can attach it.
        // Passing `this` lets the adapter ask for a submit-button refresh as answers change.
        mFlashcardAdapter = new FlashcardFrontAdapter(mContext, mNavigationItemAsset, mFlashcardMetaDataAsset, mParentFragment.mAnalyticsProperties, mIndex, mSize, this);

        // Set up ViewModel
        mQuestionAnsweredCountsViewModel = new ViewModelProvider(this).get(QuestionAnsweredCountsViewModel.class);
        // Observed with the fragment as lifecycle owner; each delivery replaces the map, including
        // any local bumps made since the last load.
        mQuestionAnsweredCountsViewModel.getData().observe(this, questionsAnsweredCounts -> mQuestionsAnsweredCounts = questionsAnsweredCounts);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.v();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_flashcard_front, container, false);

        return mView;
    }

    @Override
    public void onFlashcardUpdated() {
        super.onFlashcardUpdated();

        if (mFlashcardAsset != null) {
            updateSubmitButtonState();

            // Drag-to-reorder is set up only for Ordered Response questions.
            if (mItemTouchHelper == null && "Ordered Response".equals(mFlashcardAsset.getQuestionType())) {
                final ItemTouchHelper.Callback mItemTouchCallback = new ItemTouchHelper.Callback() {

                    @Override
                    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                        super.clearView(recyclerView, viewHolder);
                        ((FlashcardFrontAdapter) mFlashcardAdapter).onClearView(viewHolder);
                    }

                    @Override
                    public int getMovementFlags(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // Only answer rows can be dragged; other row types get no movement flags.
                        if (viewHolder.getItemViewType() != FlashcardAdapter.TYPE_ANSWER) {
                            return 0;
                        }

                        // Allows vertical drag only, with no swipe directions.
                        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0);
                    }

                    @Override
                    public boolean isItemViewSwipeEnabled() {
                        return false;
                    }

                    @Override
                    public boolean isLongPressDragEnabled() {
                        return true;
                    }

                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                        // Rejects drops onto non-answer rows, so answers cannot move past headers
                        // or other rows.
                        if (source.getItemViewType() != FlashcardAdapter.TYPE_ANSWER || target.getItemViewType() != FlashcardAdapter.TYPE_ANSWER) {
                            return false;
                        }

                        ((FlashcardFrontAdapter) mFlashcardAdapter).onItemMove(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                        // Returning true tells ItemTouchHelper the adapter has applied the move.
                        return true;
                    }

                    @Override
                    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                        super.onSelectedChanged(viewHolder, actionState);

                        // The adapter is told only when a drag starts, not when selection clears;
                        // clearing is reported through `clearView`.
                        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                            ((FlashcardFrontAdapter) mFlashcardAdapter).onItemSelected(viewHolder);
                        }
                    }

                    // Never triggered, since swipe is disabled and no swipe directions are set.
                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                    }

                };

                mItemTouchHelper = new ItemTouchHelper(mItemTouchCallback);
                mItemTouchHelper.attachToRecyclerView(mRecyclerView);
            }

            // Configure the asset tray for this flashcard's question grouping.
            setupAssetTray(mFlashcardAsset.getAssetTrayQuestionGroupingId());

            // Show the onboarding tour step when in the onboarding flow
            if (mNavigationItemAsset.getExtraBundle().getBoolean("key_onboarding_flow")) {
                // Shows the second step of the category onboarding tour, anchored to the view
                // tagged as the question progress holder.
                TourHelper.checkForTour(
                        mContext,
                        "category_onboarding",
                        mContext.getString(R.string.tour_category_onboarding_2_title),
                        mContext.getString(R.string.tour_category_onboarding_2_text),
                        null,
                        "tag_question_progress_holder",
                        true,
                        2
                );
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Debug.v();

        // Stops timing so time spent in the background is not counted.
        userTimeStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        Debug.v();

        userTimerStart();

        // Loads counts only for eligible questions; for the rest `mQuestionsAnsweredCounts` stays
        // null, so submitting just flips the card.
        if (isPlainPracticeQuestion(true)) {
            // Load the current questions answered count data
            mQuestionAnsweredCountsViewModel.loadData(mContext);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v();

        mLinearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // With a pool size of zero, answer view holders are never reused from the pool, so each
        // answer row is bound to a freshly created holder.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(FlashcardAdapter.TYPE_ANSWER, 0);
        mRecyclerView.setAdapter(mFlashcardAdapter);

        final String navigationDestination = mNavigationItemAsset.getNavigationDestination();

        ImageView prevButton = view.findViewById(R.id.btn_previous);
        prevButton.setOnClickListener(this);
        // Previous is hidden in learning modules and disabled on the first card.
        prevButton.setVisibility(NavigationDestination.isLearningModule(navigationDestination) ? View.INVISIBLE : View.VISIBLE);
        prevButton.setEnabled(mIndex > 0);

        mDailyStreak = view.findViewById(R.id.daily_streak);

        mButtonFlip = view.findViewById(R.id.lbl_flip);
        mButtonFlip.setOnClickListener(this);

        ImageView mButtonNext = view.findViewById(R.id.btn_next);
        mButtonNext.setOnClickListener(this);
        mButtonNext.setVisibility(NavigationDestination.isQuiz(navigationDestination) || NavigationDestination.isScenario(navigationDestination) || NavigationDestination.isLearningModule(navigationDestination) ? View.INVISIBLE : View.VISIBLE);
        // Next is disabled on the last card; for example, size 5 and index 4 gives 5 == 5, so the
        // button is disabled.
        mButtonNext.setEnabled(mSize != (mIndex + 1));

        // With item delivery enabled and the start-widget extra set, Next is enabled even on the
        // last card.
        if (ItemDeliveryHelper.isItemDeliveryEnabled(mContext)) {
            if (mNavigationItemAsset.getExtraBundle().getBoolean("extra_start_widget_item_delivery")) {
                Debug.v("Start widget item delivery. Enabling next button");

                mButtonNext.setEnabled(true);
            }
        }

        // Sets the initial button state now that `mButtonFlip` exists; earlier calls return early.
        updateSubmitButtonState();
    }

    /**
     * Submits the answers and updates the stats of the question. If this is the first question
     * answered today, the daily streak animation is shown before the card flips. Otherwise, the
     * card simply flips.
     */
    public void submitAnswers() {
        Debug.v();

        Utils.hideKeyboard(mContext, mView);

        // Counting must come before the streak check so today's count already includes this
        // answer.
        bumpQuestionsAnsweredCount();

        // The timer must stop before the stats are saved so the persisted time includes this
        // session.
        userTimeStop();

        updateFlashcardStats();

        startStreakAnimationAndFlipCard();
    }

    @Override
    public void updateSubmitButtonState() {
        Debug.v();

        // Called from the adapter and from `onFlashcardUpdated`, possibly before the view exists,
        // so it does nothing until the context and button are available.
        if (mContext == null || mButtonFlip == null) {
            return;
        }

        boolean enabled = false;

        if (mFlashcardAsset != null) {
            Debug.v("categoryId: %d, categoryAsset: %s", mFlashcardAsset.getCategoryId(), mCategoryAsset);

            if (mFlashcardAsset.getAnswers() != null) {
                Debug.v("questionType: %s", mFlashcardAsset.getQuestionType());

                // Any question type not listed here leaves the button disabled.
                switch (mFlashcardAsset.getQuestionType()) {
                    case "Bowtie":
                        enabled = true;

                        Map<String, ArrayList<AnswerAsset>> mAnswers = Utils.getAnswerMapForBowtie(mFlashcardAsset.getAnswers());

                        for (Map.Entry<String, ArrayList<AnswerAsset>> entry : mAnswers.entrySet()) {
                            try {
                                ArrayList<AnswerAsset> value = entry.getValue();
                                // Column keys must parse as integers; a non-numeric key throws and
                                // disables submit. A column with fewer than its required
                                // selections, or a required count below 1, also disables submit.
                                // For example, required 2 with 1 selected gives disabled.
                                int numRequiredAnswersForBowtieColumn = Utils.getNumRequiredAnswersForBowtieColumn(Integer.parseInt(entry.getKey()));
                                int numSelected = 0;

                                for (AnswerAsset answer : value) {
                                    if (answer.isSelected()) {
                                        numSelected += 1;
                                    }
                                }

                                // A column is complete once at least the required number of answers is selected
                                if (numRequiredAnswersForBowtieColumn < 1 || numSelected < numRequiredAnswersForBowtieColumn) {
                                    enabled = false;
                                    break;
                                }
                            } catch (Exception ignore) {
                                enabled = false;
                                break;
                            }
                        }

                        break;

                    case "Cloze / Dropdown":
                        enabled = true;

                        // Every dropdown group needs at least one selected answer; an empty map
                        // leaves the button enabled.
                        mAnswers = Utils.getAnswerMapForCloseDropdown(mFlashcardAsset.getAnswers());

                        for (Map.Entry<String, ArrayList<AnswerAsset>> entry : mAnswers.entrySet()) {
                            ArrayList<AnswerAsset> value = entry.getValue();
                            boolean groupEnabled = false;

                            for (AnswerAsset answer : value) {
                                if (answer.isSelected()) {
                                    groupEnabled = true;
                                    break;
                                }
                            }

                            if (!groupEnabled) {
                                enabled = false;
                                break;
                            }
                        }

                        break;

                    case "Fractional Numeric Entry":
                    case "Numeric Entry":
                    case "Hotspot":
                        // Entry and hotspot types keep their input in the state's raw answer data,
                        // so any non-empty value enables submit.
                        enabled = (mFlashcardAsset.getFlashcardState() != null && !TextUtils.isEmpty(mFlashcardAsset.getFlashcardState().getRawAnswerData()));
                        break;

                    case "Drag and Drop":
                    case "Blank Text Completion":
                    case "Multiple Choice":
                    case "Single Correct SATA":
                    case "Highlight":
                    case "SATA":
                        // Answers form consecutive groups of `blankTextColumns`, and every group
                        // needs a selection. At the end of each group except the last, a selection
                        // resets `enabled` for the next group, and no selection stops with false.
                        // For example, with 6 answers and 3 columns, the check runs at i=2, and
                        // the final `enabled` reflects answers 3–5. With 0 columns, any single
                        // selection enables submit.
                        int count = mFlashcardAsset.getAnswers().size();
                        int blankTextColumns = mFlashcardAsset.getBlankTextColumns();

                        for (int i = 0; i < count; i++) {
                            if (mFlashcardAsset.getAnswers().get(i).isSelected()) {
                                enabled = true;
                            }

                            if (blankTextColumns > 0 && (i + 1) != count && (i + 1) % blankTextColumns == 0) {
                                if (enabled) {
                                    enabled = false;
                                } else {
                                    break;
                                }
                            }
                        }

                        break;

                    case "Ordered Response":
                        // An ordering always exists, so Ordered Response can always be submitted.
                        enabled = true;
                        break;

                    case "Matrix Grid":
                        enabled = true;

                        // Every answer row needs at least one checked cell; an empty answer list
                        // leaves the button enabled.
                        for (AnswerAsset answer : mFlashcardAsset.getAnswers()) {
                            ArrayList<Boolean> matrixGridSelected = answer.getMatrixGridSelected();

                            if (matrixGridSelected == null || !matrixGridSelected.contains(true)) {
                                enabled = false;
                                break;
                            }
                        }

                        break;
                }
            }
        }

        Debug.v("enabled: %b", enabled);

        mButtonFlip.setEnabled(enabled);
    }

}
