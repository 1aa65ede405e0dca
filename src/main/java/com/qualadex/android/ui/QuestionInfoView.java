/*
 * Shows a header for a flashcard with its position in the session and, when the metadata has a
 * positive probability, a difficulty label. It also has an info control that opens a bottom sheet
 * with the same data. The layout is inflated once, at construction. The info control does nothing
 * until setData runs, since that is where its click listener is set, and each later call replaces
 * the text, the label and the listener.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.Debug;
import com.qualadex.android.ItemDeliveryHelper;
import com.qualadex.android.R;
import com.qualadex.android.dialog.FlashcardInfoBottomSheetDialogFragment;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.NavigationItemAsset;

public class QuestionInfoView extends FrameLayout {

    private TextView progress_value;
    private TextView difficulty_value;
    private Group difficulty;
    private View info;

    public QuestionInfoView(Context context) {
        super(context);

        initialize(context);
    }

    public QuestionInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public QuestionInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context);
    }

    private void initialize(@NonNull Context context) {
        Debug.v();

        // Inflate layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching, so the returned root can be searched here and then added
        // explicitly with addView below.
        View view = inflater.inflate(R.layout.question_info_view, this, false);

        progress_value = view.findViewById(R.id.progress_value);
        difficulty_value = view.findViewById(R.id.difficulty_value);
        difficulty = view.findViewById(R.id.difficulty);
        // Stays hidden until setData finds a usable probability.
        difficulty.setVisibility(View.GONE);

        info = view.findViewById(R.id.question_info);

        addView(view);
    }

    public void setData(@NonNull NavigationItemAsset navigationItemAsset, @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset, int currentItemIndex, int totalItemCount) {
        Debug.v();

        Context context = getContext();
        // The index is zero based, so item index 0 of 10 yields the format arguments 1 and 10.
        String flashcardProgress = context.getString(R.string.flashcard_info_progress_x_x, currentItemIndex + 1, totalItemCount);

        // Item delivery started from the widget shows only the position, without the total
        if (ItemDeliveryHelper.isItemDeliveryEnabled(context)) {
            // A Bundle returns false for a missing key, so items without this extra keep the text
            // that shows both position and total.
            boolean isStartWidgetItemDelivery = navigationItemAsset.getExtraBundle().getBoolean("extra_start_widget_item_delivery");
            Debug.v("isStartWidgetItemDelivery: %b", isStartWidgetItemDelivery);

            if (isStartWidgetItemDelivery) {
                int position = currentItemIndex + 1;
                flashcardProgress = context.getString(R.string.flashcard_info_progress_x, position);
            }
        }

        // Display text values
        progress_value.setText(flashcardProgress);

        if (flashcardMetaDataAsset != null) {
            String difficultyText = "";

            // Convert from probability
            float p = flashcardMetaDataAsset.p;
            // A probability of zero or below has no label and hides the group. Thresholds are
            // checked from the highest down: 0.9 gives easy, 0.75 medium, 0.6 hard and 0.3
            // challenge.
            if (p > 0.0f) {
                difficultyText = p > 0.8
                        ? context.getString(R.string.easy) : p > 0.7
                        ? context.getString(R.string.medium) : p > 0.5
                        ? context.getString(R.string.hard) : context.getString(R.string.challenge);

                difficulty.setVisibility(View.VISIBLE);
                difficulty_value.setText(difficultyText);
            } else {
                difficulty.setVisibility(View.GONE);
            }
        } else {
            difficulty.setVisibility(View.GONE);
        }

        info.setOnClickListener(v -> {
            Debug.v();

            // The context is cast to FragmentActivity on each click, so this view must be hosted
            // in one; the lambda captures the arguments of this particular setData call.
            FlashcardInfoBottomSheetDialogFragment.newInstance(navigationItemAsset, flashcardMetaDataAsset, currentItemIndex, totalItemCount)
                    .show((FragmentActivity) context);
        });
    }

    public void setInfoVisibility(int visibility) {
        Debug.v();

        info.setVisibility(visibility);

        // Hiding the info control also makes the whole view non-clickable and disabled, and
        // showing it restores both.
        setClickable(visibility == View.VISIBLE);
        setEnabled(visibility == View.VISIBLE);
    }
}
