/*
 * Offers a set of preset study goals, highlights one at a time, and saves the chosen goal when the
 * user confirms. The options arrive as a parcelable list in the arguments. onCreate reads them
 * together with paid status, whether rate limiting is on, and the current credit total.
 * onCreateDialog turns each option into a tagged child view of a flexbox, and the views' selected
 * state is the only record of the choice, which onClick scans on save. The dialog closes through
 * dismissWithResult with one of the RESULT_ strings, or with no result from the close button.
 */
package com.qualadex.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.StudyGoalOption;

import java.util.ArrayList;
import java.util.HashMap;

public class StudyGoalDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	private static final String ARGS_STUDY_GOAL_OPTIONS = "args_study_goal_options";

    // Boolean indicating whether rate limiting is turned on for this client
    private boolean bRateLimited;

    /**
     * True when the upgrade status reports no upgrade available; in that case the credit-cap
     * checks below never switch to the upgrade path.
     */
    private boolean bIsPaid;

	/**
	 * Parent of the option views. Each child carries its StudyGoalOption as its tag, and its
	 * selected state marks the current choice.
	 */
	private FlexboxLayout mStudyGoalOptionsHolder;

	// Total questions currently allowed by the quota
	private int mTotalCredits;

	/**
	 * Copies the holder's children into a new list in display order, so callers can loop over the
	 * option views.
	 */
	private ArrayList<View> getStudyGoalOptionViews() {
		ArrayList<View>studyGoalOptionViews = new ArrayList<>();
		for (int i = 0; i < mStudyGoalOptionsHolder.getChildCount(); i++) {
			studyGoalOptionViews.add(mStudyGoalOptionsHolder.getChildAt(i));
		}

		return studyGoalOptionViews;
	}

    /* Used to indicate what the dialog result was. */
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_UPGRADE = "upgrade";
    public static final String RESULT_PROFILE = "profile";

    /**
     * The list is stored as a parcelable in the arguments, so it survives fragment re-creation and
     * is read back in onCreate.
     */
    public static StudyGoalDialogFragment newInstance(@NonNull ArrayList<StudyGoalOption> studyGoalOptions) {

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARGS_STUDY_GOAL_OPTIONS, studyGoalOptions);

        StudyGoalDialogFragment reminderDialogFragment = new StudyGoalDialogFragment();
        reminderDialogFragment.setArguments(args);
        return reminderDialogFragment;
    }

    /**
     * Starts empty and is replaced in onCreate when arguments exist. onCreateDialog reads its
     * first element, so at least one option must be supplied.
     */
    private ArrayList<StudyGoalOption> mStudyGoalOptions = new ArrayList<>();

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Saves only the first selected view it finds; the option click handler clears all the
        // others, so at most one is selected. If none is selected, nothing is saved and the result
        // stays success.
        if (viewId == R.id.save) {
            ArrayList<View> studyGoalOptions = getStudyGoalOptionViews();
            String result = RESULT_SUCCESS;
            for (View studyGoalOption : studyGoalOptions) {
                if (studyGoalOption.isSelected()) {
                    StudyGoalOption option = (StudyGoalOption) studyGoalOption.getTag();
                    StudyGoalHelper.setUserStudyGoal(mContext, option.goal, true);

                    // If goal is higher than their current cap, return the upgrade result.
                    if (bRateLimited && !bIsPaid &&
                            option.goal > mTotalCredits) {
                        result = RESULT_UPGRADE;
                    }
                    HashMap<String, String> analyticsProperties = new HashMap<>();
                    analyticsProperties.put(getString(R.string.property_number_of_questions), String.valueOf(option.goal));
                    Analytics.trackEvent(getString(R.string.event_saved_study_goal_from_modal), analyticsProperties);
                    break;
                }
            }
            // Reached even when no option was selected.
            dismissWithResult(result);
        } else if (viewId == R.id.custom_goal) {
            // Returns the profile result so the caller can open its own custom-goal flow.
            dismissWithResult(RESULT_PROFILE);
            Analytics.trackEvent(getString(R.string.event_viewed_set_custom_study_goal_from_modal));
        } else if (viewId == R.id.btn_close) {
            // Closes without a result, unlike the save and custom-goal buttons.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            mStudyGoalOptions = args.getParcelableArrayList(ARGS_STUDY_GOAL_OPTIONS);
        }

        // These three values are read once here, so later changes to them do not affect the checks
        // while the dialog is open.
        UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(mContext);
        bIsPaid = (upgradeStatus.status == UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE);
        bRateLimited = RateLimitHelper.getInstance(mContext).isRateLimitEnabled();
        mTotalCredits = RateLimitHelper.getInstance(mContext).getTotalCredits();

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater dialogInflater = LayoutInflater.from(mContext);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext, R.style.HLT_NoActionBar);
        mDialogLayout = dialogInflater.inflate(R.layout.fragment_study_goal_options, null);
        mDialogLayout.findViewById(R.id.btn_close).setOnClickListener(this);
        mDialogLayout.findViewById(R.id.custom_goal).setOnClickListener(this);
        TextView saveButton = mDialogLayout.findViewById(R.id.save);
        saveButton.setOnClickListener(this);

        mStudyGoalOptionsHolder = mDialogLayout.findViewById(R.id.study_goal_options_holder);
        TextView timeEstimate = mDialogLayout.findViewById(R.id.time_estimate);
        for (StudyGoalOption studyGoalOption : mStudyGoalOptions) {
            // Inflated with the holder as parent to get the right layout params but not attached
            // yet; addView below attaches it after its listener and label are set.
            ViewGroup studyGoalOptionView = (ViewGroup) dialogInflater.inflate(R.layout.study_goal_option, mStudyGoalOptionsHolder, false);
            // The tag links the view back to its option, both for the save handler and for
            // findViewWithTag below.
            studyGoalOptionView.setTag(studyGoalOption);

            // Clears selection on every option before selecting this one, which keeps a single
            // choice. If the goal exceeds the user's credits, the estimate and save label switch
            // to the subscription wording.
            studyGoalOptionView.setOnClickListener(v -> {
                ArrayList<View> studyGoalOptions = getStudyGoalOptionViews();
                for (View studyGoal : studyGoalOptions) {
                    studyGoal.setSelected(false);
                }
                studyGoalOptionView.setSelected(true);
                if (bRateLimited && !bIsPaid && studyGoalOption.goal > mTotalCredits) {
                    timeEstimate.setText(R.string.requires_subscription);
                    saveButton.setText(R.string.save_and_start_trial);
                } else {
                    timeEstimate.setText(studyGoalOption.time_estimate);
                    saveButton.setText(R.string.save_my_goal);
                }

                HashMap<String, String> analyticsProperties = new HashMap<>();
                analyticsProperties.put(getString(R.string.property_number_of_questions), String.valueOf(studyGoalOption.goal));
                Analytics.trackEvent(getString(R.string.event_updated_study_goal_from_modal), analyticsProperties);
            });

            TextView studyGoalOptionNumber = studyGoalOptionView.findViewById(R.id.study_goal_option_number);
            studyGoalOptionNumber.setText(String.valueOf(studyGoalOption.goal));

            mStudyGoalOptionsHolder.addView(studyGoalOptionView);
        }

        // Clicks the first option in code, so one option is always preselected and the estimate
        // and button text are filled. This also logs one update event when the dialog opens.
        View view = mStudyGoalOptionsHolder.findViewWithTag(mStudyGoalOptions.get(0));
        view.callOnClick();

        dialogBuilder.setView(mDialogLayout);
        Dialog dlg = dialogBuilder.create();
        // Only sets the translucent background when the dialog has a window.
        Window dlgWindow = dlg.getWindow();
        if (dlgWindow != null)
            dlgWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mContext, R.color.black_90_transparent)));
        return dlg;
    }
}
