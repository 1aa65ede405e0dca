/*
 * A card item in a performance summary that shows a title, an icon, a background colour and a
 * value text. initialize inflates the card layout and caches its child views. Callers then call
 * setData once per item to fill them, and because it returns this instance, creating and filling
 * can be chained. The string constants are public keys for four overall statistics.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.qualadex.android.Debug;
import com.qualadex.android.R;

public class WidgetPerformanceOverallItemView extends FrameLayout {
    /**
     * Keys naming four statistics for callers; setData itself accepts any tag string.
     */
    public static final String PERCENT_CORRECT = "percent_correct";
    public static final String TIME_PER_QUESTION = "time_per_question";
    public static final String QUESTIONS_ANSWERED = "questions_answered";
    public static final String LONGEST_STREAK = "longest_streak";

    // Views
    private View mView;
    private TextView mCardTitleView;
    private TextView mCardValueView;
    private MaterialCardView mItemCardColorView;
    private ImageView mItemCardIconView;

    // Variables
    private Context mContext;

    public WidgetPerformanceOverallItemView(@NonNull Context context) {
        super(context);
        initialize(context, null);
    }

    public WidgetPerformanceOverallItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public WidgetPerformanceOverallItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    private void initialize(@NonNull Context context, @Nullable AttributeSet attrs) {
        // The context is kept so setData can resolve drawables and colours later.
        mContext = context;

        // Inflate the layout
        mView = LayoutInflater.from(context).inflate(R.layout.performance_overall_item_view, this, false);

        // Find the views.
        mItemCardColorView = mView.findViewById(R.id.item_card_color);
        mItemCardIconView = mView.findViewById(R.id.item_card_icon);
        mCardTitleView = mView.findViewById(R.id.card_title);
        mCardValueView = mView.findViewById(R.id.card_value);

        // Add the view to the parent.
        addView(mView);
    }

    /**
     * The resource ids must refer to existing resources, since they are resolved immediately
     * rather than on display.
     */
    public WidgetPerformanceOverallItemView setData(@Nullable String tag, @StringRes int titleStringResId, @DrawableRes int iconDrawableResId, @ColorRes int colorResId, @NonNull String value) {
        Debug.v();

        // The tag is set on the inflated child, not on this container, so a lookup by tag has to
        // go through that child.
        mView.setTag(tag);
        mCardTitleView.setText(titleStringResId);
        // ContextCompat resolves the drawable and colour against the stored context and behaves
        // the same across API levels.
        mItemCardIconView.setImageDrawable(ContextCompat.getDrawable(mContext, iconDrawableResId));
        mItemCardColorView.setCardBackgroundColor(ContextCompat.getColor(mContext, colorResId));
        mCardValueView.setText(value);

        return this;
    }
}
