/*
 * A card that shows a title with an optional icon, a block of explanation content and, optionally,
 * a grid of answers. With the height_limited attribute set, the card starts capped at a fixed
 * height under a fade overlay. Any click on the card, its content or its more label then toggles
 * between that cap and the full content height, animating the height and a rotating chevron
 * together and reporting each toggle to analytics. The click handler keeps the expanded flag and
 * the limited height as state across clicks. It also reads the flashcard and category passed to
 * setContent, which supply the event properties.
 */
package com.qualadex.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.RotateDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.adapter.MatrixGridAnswerAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;

import java.util.HashMap;

public class RationaleCard extends ConstraintLayout {

    private FlashcardAsset mFlashcardAsset;
    private CategoryAsset mCategoryAsset;

    private ContentSmartView mContentView;
    private TextView mTitleView;
    private RecyclerView mRecyclerView;
    private Space mExpandedSpacer;
    private View mFadeOutView;
    private TextView mMoreView;

    private boolean bIsExpanded;
    private int mContentLimitedHeight;

    public RationaleCard(Context context) {
        super(context);

        init(context, null);
    }

    public RationaleCard(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public RationaleCard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(@NonNull Context context, AttributeSet attrs) {
        // Inflates directly into this view, so the lookups below search the card's own children.
        inflate(context, R.layout.rationale_card, this);

        // Used when updating
        mTitleView = findViewById(R.id.title);
        mContentView = findViewById(R.id.content);
        mRecyclerView = findViewById(R.id.matrix_grid_answers);
        mExpandedSpacer = findViewById(R.id.expanded_spacer);
        mFadeOutView = findViewById(R.id.fade_out);
        mMoreView = findViewById(R.id.more);

        Resources resources = context.getResources();
        // Padding is set in code on every card, so any padding given in XML attributes is
        // overwritten.
        int dp16 = resources.getDimensionPixelSize(R.dimen.margin_16);
        setPadding(dp16, dp16, dp16, dp16);

        if (attrs != null) {
            // Load attributes
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RationaleCard);

            // The default drawable applies when the attribute is absent; a resolved id of 0 leaves
            // the existing background in place.
            int backgroundResourceId = a.getResourceId(R.styleable.RationaleCard_background, R.drawable.bg_rationale_card);
            if (backgroundResourceId != 0) {
                setBackgroundResource(backgroundResourceId);
            }

            int iconResourceId = a.getResourceId(R.styleable.RationaleCard_icon, 0);
            if (iconResourceId != 0) {
                mTitleView.setCompoundDrawablesWithIntrinsicBounds(iconResourceId, 0, 0, 0);
            }

            String title = a.getString(R.styleable.RationaleCard_title);
            mTitleView.setText(title);

            boolean bIsHeightLimited = a.getBoolean(R.styleable.RationaleCard_height_limited, false);
            if (bIsHeightLimited) {

                // Set original height
                mContentLimitedHeight = resources.getDimensionPixelSize(R.dimen.rationale_card_limited_height);
                // The cap is ConstraintLayout's maximum height, which the click handler lifts
                // while expanded and restores after collapsing.
                setMaxHeight(mContentLimitedHeight);

                // Show the fade view
                mFadeOutView.setVisibility(View.VISIBLE);

                // Initialize drawable and icon
                RotateDrawable drawable = (RotateDrawable) ContextCompat.getDrawable(context, R.drawable.ic_chevron_rotating);
                // The same drawable instance is captured by the listener, so the chevron animator
                // below turns the one shown on the more label.
                mMoreView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

                OnClickListener listener = v -> {

                    int measuredHeight;

                    // The flag flips first, so every branch below reads the state being entered.
                    bIsExpanded = !bIsExpanded;
                    if (bIsExpanded) {
                        mExpandedSpacer.setVisibility(View.VISIBLE);
                        mFadeOutView.setSelected(true);
                        setMaxHeight(Integer.MAX_VALUE); // we want max growth so just set it to the biggest

                        // Measure for layout changes
                        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
                        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                        measure(widthSpec, heightSpec);
                        measuredHeight = getMeasuredHeight();
                    } else {
                        // When collapsing, the current on-screen height is the starting point of
                        // the shrink.
                        measuredHeight = getHeight();
                        mExpandedSpacer.setVisibility(View.GONE);
                        mFadeOutView.setSelected(false);
                    }

                    // The content fits within the limited height, so there is nothing to animate
                    if (measuredHeight < mContentLimitedHeight) {
                        // Removing the fade overlay here means a card with short content stops
                        // showing it after its first click.
                        mFadeOutView.setVisibility(View.GONE);
                        return;
                    }

                    // Expanding grows from the limited height, collapsing shrinks back to it
                    int originalHeight = bIsExpanded ? mContentLimitedHeight : measuredHeight;
                    int endingHeight = bIsExpanded ? measuredHeight : mContentLimitedHeight;

                    // Example: with a cap of 200 px and full content of 500 px, expanding runs
                    // from 200 to 500 and collapsing runs from the current height, 500, back to
                    // 200.
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(originalHeight, endingHeight);
                    valueAnimator.addUpdateListener(animation -> {
                        // Setting an explicit height on each frame and requesting layout is what
                        // resizes the card during the animation.
                        getLayoutParams().height = (int) animation.getAnimatedValue();
                        requestLayout();
                    });
                    valueAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The cap is restored only after collapsing finishes, so it does not
                            // cut the card short while it shrinks.
                            if (bIsExpanded) {
                                mMoreView.setText(R.string.hide);
                            } else {
                                setMaxHeight(mContentLimitedHeight);
                                mMoreView.setText(R.string.more);
                            }

                            // Returning to WRAP_CONTENT hands sizing back to the layout, while the
                            // maximum height keeps a collapsed card capped.
                            getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            requestLayout();
                        }
                    });

                    // Animate the icon
                    ObjectAnimator iconAnimator = ObjectAnimator.ofInt(drawable, "level", bIsExpanded ? 10000 : 0);
                    AnimatorSet animation = new AnimatorSet();
                    // Played together, so the chevron turns while the height changes.
                    animation.playTogether(valueAnimator, iconAnimator);
                    animation.start();

                    // Track
                    if (mFlashcardAsset != null) {
                        HashMap<String, String> properties = new HashMap<>();
                        properties.put(context.getString(R.string.property_asset_id), String.valueOf(mFlashcardAsset.getId()));
                        properties.put(context.getString(R.string.property_category_id), String.valueOf(mFlashcardAsset.getCategoryId()));
                        if (mCategoryAsset != null) {
                            properties.put(context.getString(R.string.property_category_name), mCategoryAsset.getName());
                        }

                        // The key reflects the state just entered, so an expanding click sends the
                        // expanded event.
                        String key = bIsExpanded
                                ? context.getString(R.string.event_expanded_explanation)
                                : context.getString(R.string.event_collapsed_explanation);

                        Analytics.trackEvent(key, properties);
                    }

                };

                // Allow the entire card to be clicked
                setOnClickListener(listener);

                // Allow the content to be clicked
                mContentView.setOnClickListener(listener);

                // Allow the more/view text to be clicked
                mMoreView.setOnClickListener(listener);
            }

            // Recycled once all attributes have been read; the listener created above does not use
            // the array.
            a.recycle();
        }
    }

    /**
     * Convenience overload that never fills or shows the answer grid.
     */
    public void setContent(FlashcardAsset asset, String text, CategoryAsset categoryAsset) {
        setContent(asset, text, categoryAsset, false);
    }

    public void setContent(FlashcardAsset asset, String text, CategoryAsset categoryAsset, boolean addDivider) {
        // Stored for the analytics in the expand listener, which is the only place they are read.
        mFlashcardAsset = asset;
        mCategoryAsset = categoryAsset;

        mContentView.setContent(asset, text);

        // Only this path fills the answer grid from the asset's answers, with a tinted divider
        // below each row, and makes it visible; otherwise the grid keeps the visibility set by the
        // layout.
        if (addDivider) {
            RecyclerViewListDivider divider = new RecyclerViewListDivider(getContext());
            divider.setDividerTint(ContextCompat.getColor(getContext(), R.color.mastery_grey_xlight));
            mRecyclerView.addItemDecoration(divider);

            mRecyclerView.setAdapter(new MatrixGridAnswerAdapter(getContext(), asset.getAnswers()));
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }
}
