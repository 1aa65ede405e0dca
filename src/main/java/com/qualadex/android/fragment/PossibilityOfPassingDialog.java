/*
 * Full-screen dialog that explains a possibility-of-passing result, using a layout chosen by the
 * caller. newInstance puts the data and the layout id into the arguments and keeps the
 * notification handler as a plain field. onCreate reads the arguments back and applies the theme.
 * onCreateView inflates the layout and wires only the views it finds. Each wired button dismisses
 * the dialog, and the positive button first passes the data to the handler.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.PossibilityOfPassingState;
import com.qualadex.android.ui.PossibilityOfPassingView;
import com.qualadex.android.viewmodel.PossibilityOfPassingViewModel;

/**
 * Dialog for showing more information to the user in regards to "possibility of passing."
 */
public class PossibilityOfPassingDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Argument keys read back in onCreate; mData and mLayoutId are valid only for instances built
     * through newInstance.
     */
    private static final String ARGS_DATA = "data";
    private static final String ARGS_LAYOUT = "layout";

    // Holds a reference to the data model for this fragment
    private PossibilityOfPassingViewModel.Data mData;

    // The layout to inflate
    @LayoutRes
    private int mLayoutId;

    // The notification handler
    private WidgetPossibilityOfPassingFragment.Notification mNotification;

    /**
     * Inflates one stats row and fills its number, title and body; the row is inflated against the
     * container for its layout parameters but is not attached, so the caller adds it.
     */
    private View createStatsSectionView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @NonNull String number,
            @NonNull String title,
            @NonNull String body) {
        View statsSectionView = inflater.inflate(R.layout.view_possibility_of_passing_stats, container, false);

        TextView statsNumberText = statsSectionView.findViewById(R.id.pop_stats_number);
        statsNumberText.setText(number);

        TextView statsTitleText = statsSectionView.findViewById(R.id.pop_stats_title);
        statsTitleText.setText(title);

        TextView statsBodyText = statsSectionView.findViewById(R.id.pop_stats_body);
        statsBodyText.setText(body);

        return statsSectionView;
    }

    /**
     * Instantiates a new fragment instance
     *
     * @param data The ViewModel data, never null
     * @param layoutId The layout resource to inflate
     * @param notification The notification handler (or null)
     * @return A new fragment instance
     */
    @NonNull
    public static PossibilityOfPassingDialog newInstance(
            @NonNull PossibilityOfPassingViewModel.Data data,
            @LayoutRes int layoutId,
            @Nullable WidgetPossibilityOfPassingFragment.Notification notification) {
        Debug.v();

        PossibilityOfPassingDialog dialog = new PossibilityOfPassingDialog();

        // Stored directly on the instance rather than in the bundle, so a dialog that the system
        // recreates from saved state has no handler, and its positive button only dismisses.
        dialog.mNotification = notification;

        Bundle args = new Bundle();
        args.putParcelable(ARGS_DATA, data);
        args.putInt(ARGS_LAYOUT, layoutId);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onClick(View view) {
        Debug.v();

        int id = view.getId();
        // Only the positive button forwards the data; the close, negative and positive views all
        // fall through to the dismissal below.
        if (id == R.id.pop_button_positive) {
            if (mNotification != null) {
                mNotification.showStatsDialog(mData);
            }
        }

        // dismissAllowingStateLoss avoids the IllegalStateException that dismiss throws once the
        // host's state has been saved.
        dismissAllowingStateLoss();
    }

    /**
     * setStyle is called here because it takes effect only before the dialog is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Use the fullscreen theme
        setStyle(STYLE_NORMAL, R.style.HLT_Fullscreen);

        Bundle args = getArguments();
        if (args != null) {
            mData = args.getParcelable(ARGS_DATA);
            mLayoutId = args.getInt(ARGS_LAYOUT);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Debug.v();

        // mLayoutId is 0 when the arguments were absent, and inflating 0 throws, so the dialog
        // must come from newInstance.
        View view = inflater.inflate(mLayoutId, container, false);

        // Views are only bound when a context is available
        Context context = getContext();
        // The close view is wired without a null check, so every layout passed in must contain
        // pop_header_close; the buttons, the meter and the stats holder are optional.
        if (context != null) {
            // Configure the "x" in header to dismiss
            view.findViewById(R.id.pop_header_close)
                    .setOnClickListener(this);

            // The negative button may or may not be visible, so check to see if it exists
            View negativeButton = view.findViewById(R.id.pop_button_negative);
            if (negativeButton != null) {
                negativeButton.setOnClickListener(this);
            }

            // The positive button may or may not be visible, so check to see if it exists
            View positiveButton = view.findViewById(R.id.pop_button_positive);
            if (positiveButton != null) {
                positiveButton.setOnClickListener(this);
            }

            // Bind the meter, if present
            PossibilityOfPassingView possibilityOfPassingView = view.findViewById(R.id.possibility_of_passing);
            if (possibilityOfPassingView != null) {
                possibilityOfPassingView.setData(mData);
            }

            // Check if we have stats sections, and if so, fill in the data
            ViewGroup statsHolder = view.findViewById(R.id.pop_stats_holder);
            // Rows are appended in order, one to four; when there is no state the holder is left
            // as inflated.
            if (statsHolder != null) {
                // Check if we have data, and if so, fill it in
                PossibilityOfPassingState possibilityOfPassingState = mData.possibilityOfPassingState;
                if (possibilityOfPassingState != null) {
                    // Stats line 1
                    int nextAdjustment = possibilityOfPassingState.getNextAdjustment();
                    // Each value shows the empty placeholder when mData.type is 1 or the value is
                    // 0; for example, type 0 with a next adjustment of 3 shows 3 as the number and
                    // formats 3 into the body, while type 1 shows the placeholder in both.
                    String nextAdjustmentText = (mData.type == 1 || nextAdjustment == 0)
                            ? context.getString(R.string.pop_empty_value)
                            : String.valueOf(nextAdjustment);
                    statsHolder.addView(createStatsSectionView(
                            inflater,
                            statsHolder,
                            nextAdjustmentText,
                            context.getString(R.string.pop_stats_line_1_title),
                            context.getString(R.string.pop_stats_line_1_body, nextAdjustmentText)));

                    // Stats line 2
                    int questionsAnswered = mData.possibilityOfPassingState.getQuestionsAnswered();
                    int questionsConsidered = mData.possibilityOfPassingState.getQuestionsConsidered();
                    // The row's number is the answered count, while its body formats the
                    // considered count, each with its own placeholder check; for example, 12
                    // answered and 0 considered shows 12 above a body holding the placeholder.
                    String questionsAnsweredText = (mData.type == 1 || questionsAnswered == 0)
                            ? context.getString(R.string.pop_empty_value)
                            : String.valueOf(questionsAnswered);
                    String questionsConsideredText = (mData.type == 1 || questionsConsidered == 0)
                            ? context.getString(R.string.pop_empty_value)
                            : String.valueOf(questionsConsidered);
                    statsHolder.addView(createStatsSectionView(
                            inflater,
                            statsHolder,
                            questionsAnsweredText,
                            context.getString(R.string.pop_stats_line_2_title),
                            context.getString(R.string.pop_stats_line_2_body, questionsConsideredText)));

                    // Stats line 3
                    int confidence = mData.possibilityOfPassingState.getConfidence();
                    // Confidence is formatted through pop_confidence_info rather than
                    // String.valueOf, and this row's body takes no format argument.
                    statsHolder.addView(createStatsSectionView(
                            inflater,
                            statsHolder,
                            (mData.type == 1 || confidence == 0)
                                    ? context.getString(R.string.pop_empty_value)
                                    : context.getString(R.string.pop_confidence_info, confidence),
                            context.getString(R.string.pop_stats_line_3_title),
                            context.getString(R.string.pop_stats_line_3_body)));

                    // Stats line 4
                    int totalAdjustments = mData.possibilityOfPassingState.getTotalAdjustments();
                    // The same placeholder rule applies; the chosen text is used both as the row's
                    // number and inside its body.
                    String totalAdjustmentsText = (mData.type == 1 || totalAdjustments == 0)
                            ? context.getString(R.string.pop_empty_value)
                            : String.valueOf(totalAdjustments);
                    statsHolder.addView(createStatsSectionView(
                            inflater,
                            statsHolder,
                            totalAdjustmentsText,
                            context.getString(R.string.pop_stats_line_4_title),
                            context.getString(R.string.pop_stats_line_4_body, totalAdjustmentsText)));
                }
            }
        }

        return view;
    }
}
