/*
 * Shows a topic's HTML content in a box whose body collapses to zero height or expands to its
 * measured natural height. setScenarioBox stores the topic and its optional category and
 * flashcard, fills the content view, and posts a measurement. Once the height is known, the
 * topic's saved expanded flag is applied without animation. Taps on the header call toggleView,
 * which flips that flag, animates the content height through setViewHeight and logs an analytics
 * event. The whole box stays gone while no topic is set.
 */
package com.qualadex.android.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.TopicAsset;

import java.util.HashMap;

/**
 * A view used to display an expandable 'scenario' box where all the content is
 * shown or hidden based on the user's preference.
 */
public class ScenarioBoxView extends FrameLayout {
    // Variables
    private int mViewHeight = 0;
    /**
     * Category and flashcard are only read to fill analytics parameters when the box is toggled,
     * and either may be null.
     */
    private CategoryAsset mCategoryAsset;
    private FlashcardAsset mFlashcardAsset;
    /**
     * Supplies the content and holds the expanded flag; setExpanded reads it without a null check,
     * so it must be set before that runs.
     */
    private TopicAsset mTopicAsset;

    // Views
    private View mView;
    private TextView mCollapseExpandTextView;
    private ImageView mCollapseExpandArrowView;
    /**
     * Only this view's layout height is changed when collapsing or expanding; the other inflated
     * views keep their size.
     */
    private ContentSmartView mContentSmartView;

    /**
     * Constructors
     */
    public ScenarioBoxView(@NonNull Context context) {
        super(context);
        // Every constructor funnels into initialize, so the layout is inflated however the view is
        // created.
        initialize(context, null);
    }
    public ScenarioBoxView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }
    public ScenarioBoxView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    /**
     * Initialize the view.
     */
    private void initialize(@NonNull Context context, @Nullable AttributeSet attrs) {
        // The layout is inflated without attaching, so it gets layout params generated for this
        // container and is then added explicitly at the end.
        Debug.v();

        // Inflate the layout.
        mView = LayoutInflater.from(context).inflate(R.layout.scenario_box_view, this, false);

        // Find views
        mCollapseExpandTextView = mView.findViewById(R.id.scenario_box_hide_show);
        mCollapseExpandArrowView = mView.findViewById(R.id.scenario_box_arrow);
        mContentSmartView = mView.findViewById(R.id.scenario_box_content);

        // Clicking toggles between expanded / collapsed.
        mView.findViewById(R.id.scenario_box_expand_collapse_view).setOnClickListener(view -> toggleView(view));

        // Hidden until a topic is set.
        mView.setVisibility(View.GONE);

        // Add to the container
        addView(mView);
    }

    /**
     * Set this view either as expanded or collapsed.
     */
    private void setExpanded(boolean expanded, boolean showAnimation) {
        // Callers keep mTopicAsset non-null: toggleView checks it, and the posted measurement
        // returns early once it has been cleared.
        Debug.v("expanded: %b, animate: %b", expanded, showAnimation);

        // Update the asset itself so the change sticks with this object
        mTopicAsset.setExpanded(expanded);

        // Update the texts
        mCollapseExpandTextView.setText(expanded ? R.string.scenario_box_hide : R.string.scenario_box_show);
        // Text and arrow are updated before any animation starts, so they show the target state
        // for its whole duration.
        mCollapseExpandArrowView.setBackgroundResource(expanded ? R.drawable.icon_arrow_drop_up : R.drawable.icon_arrow_drop_down);

        // Animate the change? Or set the height immediately?
        if (showAnimation) {
            // Handle the animation between expanded / collapsed
            ValueAnimator animator = null;

            // Is an animation to make it bigger (expanded) or smaller (collapsed)?
            if (expanded) {
                // Example: with mViewHeight 480, expanding animates the content height from 0 to
                // 480 and collapsing from 480 to 0 over the configured duration, each frame going
                // through setViewHeight.
                animator = ValueAnimator.ofInt(0, mViewHeight);
            } else {
                animator = ValueAnimator.ofInt(mViewHeight, 0);
            }

            // Adjust the view height during the animation
            animator.addUpdateListener(valueAnimator -> {
                setViewHeight((int) valueAnimator.getAnimatedValue());
            });

            // Setup the new animator
            animator.setDuration(getResources().getInteger(R.integer.animation_duration));
            animator.start();

            // Analytics
            Context context = getContext();
            // Analytics are only sent for animated changes, that is taps; the initial state
            // applied after measuring logs nothing.
            HashMap<String, String> parameters = new HashMap<>();

            // Does this contain a relevant flashcard asset?
            if (mFlashcardAsset != null) {
                // Keys and the question value come from string resources; the map is sent empty
                // when neither asset is set.
                parameters.put(context.getString(R.string.property_asset_id), String.valueOf(mFlashcardAsset.getId()));
                parameters.put(context.getString(R.string.property_asset_type), context.getString(R.string.value_question));
            }

            // Does this contain a relevant category asset?
            if (mCategoryAsset != null) {
                parameters.put(context.getString(R.string.property_category_id), String.valueOf(mCategoryAsset.getId()));
                parameters.put(context.getString(R.string.property_category_name), mCategoryAsset.getName());
            }

            // Log
            Analytics.trackEvent(context.getString(expanded ? R.string.event_hid_scenario_box : R.string.event_opened_scenario_box), parameters);
        } else {
            // If expanded - Set it to the full height
            // If collapsed - Set the height to 0
            setViewHeight(expanded ? mViewHeight : 0);
        }
    }

    /**
     * Update the view height (for the animation and also when first measured (since the content height changes)).
     * @param height The new height in pixels.
     */
    private void setViewHeight( int height) {
        // Update the view height.
        ViewGroup.LayoutParams layoutParams = mContentSmartView.getLayoutParams();
        // A fixed height clips the content, while WRAP_CONTENT (-2) restores natural sizing;
        // setLayoutParams requests a new layout so the change shows.
        layoutParams.height = height;
        mContentSmartView.setLayoutParams(layoutParams);
    }

    /**
     * Toggle this view between expanded / collapsed.
     */
    private void toggleView(@NonNull View view) {
        Debug.v();
        if (mTopicAsset != null) {
            // The new state is the inverse of the flag stored on the topic, so the topic stays the
            // single record of whether the box is open.
            setExpanded(!mTopicAsset.isExpanded(), true);
        }
    }

    /**
     * Set the topic this view represents.
     * @param topicAsset The topic to display.
     */
    public void setScenarioBox(@Nullable TopicAsset topicAsset, @Nullable CategoryAsset categoryAsset, @Nullable FlashcardAsset flashcardAsset) {
        Debug.v("topic: %s", topicAsset);

        // Save references
        mTopicAsset = topicAsset;
        // The category and flashcard are stored even when the topic is null.
        mCategoryAsset = categoryAsset;
        mFlashcardAsset = flashcardAsset;

        // Show this topic?
        if (topicAsset != null) {
            // Show the view and set the HTML
            mView.setVisibility(View.VISIBLE);
            mContentSmartView.setContent(null, topicAsset.getContent());

            // For each topic, measure the height once laid out, so we can get the final size
            mViewHeight = 0;
            // Resetting to 0 and WRAP_CONTENT lets the next layout size the content naturally, so
            // a height left over from a collapsed previous topic isn't what gets measured.
            setViewHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Posting defers the measurement to the view's message queue, after the layout
            // requested by WRAP_CONTENT, when getMeasuredHeight reflects the new content.
            mContentSmartView.post(() -> {
                // The topic may have been cleared before this ran
                if (mTopicAsset == null) {
                    // Returning here leaves the box as the clearing call set it, hidden.
                    return;
                }

                // Measure the height
                mViewHeight = mContentSmartView.getMeasuredHeight();

                // Apply the initial state (based on topic)
                setExpanded(mTopicAsset.isExpanded(), false);
            });
        } else {
            // Hide this view
            mViewHeight = 0;
            // The height is reset so a stale value from the previous topic is never reused.
            mView.setVisibility(View.GONE);
        }
    }
}
