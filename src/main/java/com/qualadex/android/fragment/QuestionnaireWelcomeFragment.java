/*
 * Shows the opening screen of a questionnaire: a title and HTML details taken from the inherited
 * questionnaire, and a begin button that asks the questionnaire callbacks for the next question.
 * onCreateView builds the whole view. updateLoadingUi blocks the button while a load is running.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;

public class QuestionnaireWelcomeFragment extends QuestionnaireBaseFragment {
    /**
     * Static Methods
     */
    public static QuestionnaireWelcomeFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        // The asset goes into the arguments Bundle rather than a field, so Android can restore it
        // when it recreates the fragment through its no-argument constructor.
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        QuestionnaireWelcomeFragment fragment = new QuestionnaireWelcomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Private Properties
     */
    private Button mBeginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Debug.v();
        mView = inflater.inflate(R.layout.fragment_questionnaire_welcome, container, false);

        TextView titleView = mView.findViewById(R.id.title);
        TextView detailsView = mView.findViewById(R.id.details);

        // A null or empty welcome HTML switches to the generic welcome: the title is shown with a
        // greeting, and the details come from the product asset.
        String details = mQuestionnaire.getWelcomeHtml();
        if (TextUtils.isEmpty(details)) {
            String firstName = mQuestionnaire.getUserFirstName();

            titleView.setVisibility(View.VISIBLE);
            // The first name is formatted into glad_you_are_here_x only when it is set; otherwise
            // the plain glad_you_are_here string is shown.
            titleView.setText(TextUtils.isEmpty(firstName) ? getString(R.string.glad_you_are_here) : getString(R.string.glad_you_are_here_x, firstName));

            // Fall back to the hardcoded string if Questionnaire's welcome details assets is missing.
            details = AssetHelper.loadProductVar(mContext, getString(R.string.questionnaire_welcome_details), getString(R.string.before_you_start_we_have_questions));
        }

        // Legacy mode separates block-level HTML elements with blank lines, as the parser did
        // before Android N.
        detailsView.setText(Html.fromHtml(details, Html.FROM_HTML_MODE_LEGACY));

        mBeginButton = mView.findViewById(R.id.begin_button);
        mBeginButton.setText(R.string.ready);
        mBeginButton.setSelected(true);
        // Taps do nothing while the callbacks are unset, and the begin event is tracked only after
        // the next question has been requested.
        mBeginButton.setOnClickListener(v -> {
            if (mQuestionnaireCallbacks != null) {
                mQuestionnaireCallbacks.onStartNextQuestion();

                Analytics.trackEvent(getString(R.string.event_selected_begin_from_onboarding_welcome_page));
            }
        });

        return mView;
    }

    @Override
    public void updateLoadingUi(boolean isLoading, @Nullable String loadingMessage) {
        super.updateLoadingUi(isLoading, loadingMessage);

        // The null check covers calls made before onCreateView has found the button.
        if (mBeginButton != null) {
            // setClickable(false) ignores taps but, unlike setEnabled, leaves the enabled state
            // untouched.
            mBeginButton.setClickable(!isLoading);
        }
    }
}
