/*
 * Shows a performance summary: percent correct with a progress ring, correct and answered counts,
 * unique questions answered out of the total, average time per answer and longest streak. Each
 * constructor inflates the layout and looks up the child views once. setData stores the navigation
 * asset, the category totals and an optional parent category, then calls updatePerformanceSection.
 * That method derives the figures and either writes them straight into the text views or passes
 * them to startPerformanceSectionAnimations. There, the private helpers build animators that count
 * each value up from zero, and all of them play together in one AnimatorSet.
 */
package com.qualadex.android.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.NavigationItemAsset;

import java.text.NumberFormat;
import java.util.ArrayList;

public class PerformanceStatsView extends FrameLayout
{
    TextView mTitleView;
    ProgressRing mProgressRing;
    TextView mPercentCorrect;
    TextView mAnsweredCorrectly;
    TextView mAnsweredTotal;
    TextView mTime;
    TextView mLongestStreak;
    TextView mUniqueQuestionsAnswered;
    TextView mQuestionsTotal;
    /**
     * Both holders are shown only while bDisplayOverallPerformance is true;
     * updatePerformanceSection switches them between VISIBLE and GONE on every refresh.
     */
    View mTotalUniqueQuestionsHolder;
    View mTotalAnsweredQuestionsHolder;

    /**
     * These four fields are written only by setData and read by updatePerformanceSection. Calling
     * the update before setData leaves the holder null, so every figure shows as zero.
     */
    NavigationItemAsset mNavigationItemAsset;
    CategoryInfoHolder mCategoryInfoHolder;
    CategoryInfo mParentCategoryInfo;
    boolean bDisplayOverallPerformance;

    private View mView;
    private Context mContext;

    public PerformanceStatsView(@NonNull Context context)
    {
        super(context);
        initialize(context);
    }

    public PerformanceStatsView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    public PerformanceStatsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(@NonNull Context context)
    {
        Debug.v();
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);

        // inflate the new view
        mView = inflater.inflate(R.layout.performance_stats_view, this, false);
        // Because attachToRoot is false, inflate returns the layout's own root rather than this
        // view, so it must be added here explicitly. Its layout params are still generated against
        // this FrameLayout.
        addView(mView);

        // The lookups run once, and every later update writes through these fields without looking
        // the views up again.
        mTitleView = mView.findViewById(R.id.overall_performance);
        mProgressRing = mView.findViewById(R.id.progress_ring);
        mPercentCorrect = mView.findViewById(R.id.percent_correct);
        mAnsweredCorrectly = mView.findViewById(R.id.answered_correctly);
        mAnsweredTotal = mView.findViewById(R.id.answered_total);
        mTime = mView.findViewById(R.id.time);
        mLongestStreak = mView.findViewById(R.id.longest_streak);
        mUniqueQuestionsAnswered = mView.findViewById(R.id.unique_questions_answered);
        mQuestionsTotal = mView.findViewById(R.id.questions_total);
        mTotalUniqueQuestionsHolder = mView.findViewById(R.id.unique_questions_holder);
        mTotalAnsweredQuestionsHolder = mView.findViewById(R.id.lbl_unique_questions_answered);
    }

    /**
     * categoryInfoHolder may be null, in which case all figures are shown as zero.
     * navigationItemAsset must be non-null whenever the holder is present, because the streak
     * choice reads its resource id.
     */
    public void setData(@NonNull NavigationItemAsset navigationItemAsset, @Nullable CategoryInfoHolder categoryInfoHolder, @Nullable CategoryInfo parentCategoryInfo, boolean displayOverallPerformance, boolean isAnimated)
    {
        Debug.v();
        mNavigationItemAsset = navigationItemAsset;
        mCategoryInfoHolder = categoryInfoHolder;
        mParentCategoryInfo = parentCategoryInfo;
        bDisplayOverallPerformance = displayOverallPerformance;

        updatePerformanceSection(isAnimated);
    }

    /**
     * The title is made visible and clickable together; a null title leaves the view visible with
     * empty text.
     */
    public void setTitle(@Nullable String title, @NonNull OnClickListener listener)
    {
        Debug.v();
        mTitleView.setVisibility(View.VISIBLE);
        mTitleView.setText(title);
        mTitleView.setOnClickListener(listener);
    }

    /**
     * Set the visibility for the longest streak section
     * @param isVisible true or false toggle setting
     */
    public void setLongestStreakVisible(boolean isVisible) {
        Debug.v();
        mLongestStreak.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * Method is intended to calculate the necessary values for the progress stats
     * and then either run the animations or set the values directly
     * @param isAnimated whether the values should be animated
     */
    public void updatePerformanceSection(boolean isAnimated) {
        Debug.v();

        // GONE rather than INVISIBLE, so the hidden rows take no space in the layout.
        mTotalUniqueQuestionsHolder.setVisibility(bDisplayOverallPerformance ? VISIBLE : GONE);
        mTotalAnsweredQuestionsHolder.setVisibility(bDisplayOverallPerformance ? VISIBLE : GONE);

        int totalTime = 0;
        int totalQuestionsAnswered = 0;
        int totalQuestionCount = 0;
        int totalCorrectCount = 0;
        int longestStreak = 0;
        int percentCorrect = 0;

        // A null holder leaves every total at its initial 0, and both the direct and the animated
        // paths then show zeros.
        if (mCategoryInfoHolder == null) {
            // nothing to calculate
        } else {
            totalCorrectCount = mCategoryInfoHolder.allCorrectTotal;
            // Answered is derived as correct plus incorrect rather than read from a stored total.
            totalQuestionsAnswered = totalCorrectCount + mCategoryInfoHolder.allIncorrectTotal;
            // Average seconds per answer, with any fraction dropped by the int cast: an allTime of
            // 125 over 10 answers gives 12. The zero check avoids dividing by zero when nothing is
            // answered.
            totalTime = totalQuestionsAnswered != 0 ? (int) (mCategoryInfoHolder.allTime / totalQuestionsAnswered) : 0;
            // Rounded percentage: 7 correct of 9 answered gives 100/9 ≈ 11.11, times 7 ≈ 77.78,
            // rounded to 78.
            percentCorrect = totalQuestionsAnswered != 0 ? Math.round((100f / totalQuestionsAnswered) * totalCorrectCount) : 0;
            // The question total is the sum of the unanswered, red, yellow and green counts.
            totalQuestionCount = mCategoryInfoHolder.allUnansweredTotal +
                    mCategoryInfoHolder.allRedTotal +
                    mCategoryInfoHolder.allYellowTotal +
                    mCategoryInfoHolder.allGreenTotal;

            // The streak source is chosen in order. The parent category's streak wins if one was
            // given. Otherwise the holder's overall streak is used when the asset has a non-zero
            // resource id. Otherwise AssetHelper is asked with a null argument.
            final boolean hasResourceId = (mNavigationItemAsset.getResourceId() != 0);
            if (mParentCategoryInfo != null) {
                longestStreak = mParentCategoryInfo.longestStreak;
            } else if (hasResourceId) {
                longestStreak = mCategoryInfoHolder.allLongestStreak;
            } else {
                longestStreak = AssetHelper.getLongestStreak(mContext, null);
            }
        }

        if (isAnimated) {
            startPerformanceSectionAnimations(totalCorrectCount, totalQuestionsAnswered, totalQuestionCount, totalTime, longestStreak);
        } else {
            // set the values here
            final NumberFormat formatter = NumberFormat.getInstance();
            mProgressRing.setProgress(percentCorrect, false);
            mPercentCorrect.setText(mContext.getString(R.string.value_percent, percentCorrect));
            mUniqueQuestionsAnswered.setText(mContext.getString(R.string.x_value, formatter.format(totalQuestionsAnswered)));
            mQuestionsTotal.setText(mContext.getString(R.string.of_x, formatter.format(totalQuestionCount)));
            mAnsweredCorrectly.setText(mContext.getString(R.string.x_value, formatter.format(totalCorrectCount)));
            mAnsweredTotal.setText(mContext.getString(R.string.of_x, formatter.format(totalQuestionsAnswered)));
            // Whole minutes and leftover seconds: 125 seconds gives 2 and 5.
            mTime.setText(mContext.getString(R.string.time_format, (totalTime / 60), (totalTime % 60)));
            // Here the streak is written as a bare number, while the animated path formats it
            // through R.string.x_value.
            mLongestStreak.setText(String.valueOf(longestStreak));
        }
    }

    /**
     * Method is intended to set all the stats animations and kick it off
     * @param totalCorrectCount # of correct answered questions
     * @param totalQuestionsAnswered # of answered questions
     * @param totalQuestionCount # of total questions
     * @param totalTime average time per answered question in seconds
     * @param longestStreak longest streak
     */
    public void startPerformanceSectionAnimations(int totalCorrectCount, int totalQuestionsAnswered, int totalQuestionCount, int totalTime, @Nullable Integer longestStreak) {
        Debug.v();
        int percentage = totalQuestionsAnswered != 0 ? Math.round((100f / totalQuestionsAnswered) * totalCorrectCount) : 0;

        ArrayList<Animator> animators = new ArrayList<>();
        animators.add(valueAnimator(mPercentCorrect, R.string.value_percent, percentage));
        // The unique-questions animator is added only when that view exists in the inflated
        // layout.
        if (mUniqueQuestionsAnswered != null) {
            animators.add(uniqueQuestionsAnsweredAnimator(totalQuestionsAnswered, totalQuestionCount));
        }
        animators.add(answeredCorrectAnimator(totalCorrectCount, totalQuestionsAnswered));
        animators.add(avgTimeAnimation(totalTime));
        if (longestStreak != null) {
            animators.add(valueAnimator(mLongestStreak, R.string.x_value, longestStreak));
        }

        mProgressRing.setProgress(percentage);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // The AnimatorSet's duration and interpolator are applied to every child animator, so all
        // counters start and finish together.
        animatorSet.setDuration(getResources().getInteger(R.integer.progress_animation_duration));
        animatorSet.start();
    }

    /**
     * Generic integer value property animator method is intended to animate an integer value.
     * @param view text view to set the value
     * @param stringId message parser
     * @param endValue capping animation value
     * @return value animator obj
     */
    public Animator valueAnimator(@NonNull TextView view, @StringRes int stringId, int endValue) {
        String message = mContext.getString(stringId);
        final ValueAnimator animator = ValueAnimator.ofInt(0, endValue);
        animator.addUpdateListener(animation -> view.setText(String.format(message, (int) animation.getAnimatedValue())));
        return animator;
    }

    /**
     * Method sets the correct number of answered questions stat
     * @param numAnsweredCorrect raw number of correct questions
     * @param numAnsweredTotal raw number of answered questions
     */
    private Animator answeredCorrectAnimator(int numAnsweredCorrect, int numAnsweredTotal) {
        final NumberFormat formatter = NumberFormat.getInstance();
        String ansCorrectMsg = mContext.getString(R.string.x_value);
        String ansTotalMsg = mContext.getString(R.string.of_x);
        // The animator runs over the answered total; the correct count is scaled by the animated
        // fraction, so both counters finish together. For example, with 7 correct at fraction 0.5
        // the truncating cast shows 3, and at fraction 1 it shows exactly 7.
        final ValueAnimator animator = ValueAnimator.ofInt(0, numAnsweredTotal);
        animator.addUpdateListener(animation -> {
            int correctAnimatedCount = (int) (numAnsweredCorrect * animation.getAnimatedFraction());
            int totalAnimatedCount = (int) animation.getAnimatedValue();
            mAnsweredCorrectly.setText(String.format(ansCorrectMsg, formatter.format(correctAnimatedCount)));
            mAnsweredTotal.setText(String.format(ansTotalMsg, formatter.format(totalAnimatedCount)));
        });
        return animator;
    }

    /**
     * Method sets the average time
     * @param seconds average seconds
     */
    private Animator avgTimeAnimation(int seconds) {
        String timeMsg = mContext.getString(R.string.time_format);
        final ValueAnimator animator = ValueAnimator.ofInt(0, seconds);
        // Each frame splits the animated seconds into minutes and seconds for the time pattern, as
        // the direct path does.
        animator.addUpdateListener(animation -> mTime.setText(String.format(timeMsg, ((int) animation.getAnimatedValue() / 60), ((int) animation.getAnimatedValue() % 60))));
        return animator;
    }

    /**
     * Method sets the value for unique questions answered
     * @param numUniqueAnswered number of questions answered
     * @param numQuestionCount number of total questions
     */
    private Animator uniqueQuestionsAnsweredAnimator(int numUniqueAnswered, int numQuestionCount) {
        final NumberFormat formatter = NumberFormat.getInstance();
        String uniqueMsg = mContext.getString(R.string.x_value);
        String totalMsg = mContext.getString(R.string.of_x);
        // This follows the same pattern as answeredCorrectAnimator, but over the question total.
        // updatePerformanceSection passes its answered total as numUniqueAnswered.
        final ValueAnimator animator = ValueAnimator.ofInt(0, numQuestionCount);
        animator.addUpdateListener(animation -> {
            int uniqueAnimatedCount = (int) (numUniqueAnswered * animation.getAnimatedFraction());
            int totalAnimatedCount = (int) animation.getAnimatedValue();
            mUniqueQuestionsAnswered.setText(String.format(uniqueMsg, formatter.format(uniqueAnimatedCount)));
            mQuestionsTotal.setText(String.format(totalMsg, formatter.format(totalAnimatedCount)));
        });
        return animator;
    }
}
