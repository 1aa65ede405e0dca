/*
 * Final page of the questionnaire, showing its summary. A non-empty HTML summary is shown as is
 * with the title hidden. Otherwise the plain summary is shown under a visible title built from the
 * user's first name, or a generic title if there is none. The begin button tells the host the
 * questionnaire is finished and logs the choice.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ContentWebView;

public class QuestionnaireSummaryFragment extends QuestionnaireBaseFragment
{
//-----------------------------------------------------------
// Factory
//-----------------------------------------------------------

    public static QuestionnaireSummaryFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        QuestionnaireSummaryFragment fragment = new QuestionnaireSummaryFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

//-----------------------------------------------------------
// Lifecycle
//-----------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Logged on every onCreate, including re-creation.
        Analytics.trackEvent(getString(R.string.event_viewed_onboarding_summary_page));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Debug.v();

        mView = inflater.inflate(R.layout.fragment_questionnaire_summary, container, false);

        TextView titleTextView = mView.findViewById(R.id.title);
        ContentWebView webView = mView.findViewById(R.id.content_web_view);

        String summaryContent;
        // Uses mQuestionnaire as read by the base onCreate; the HTML form wins whenever it is
        // non-empty.
        String summaryHtml = mQuestionnaire.getSummaryHtml();
        if (TextUtils.isEmpty(summaryHtml)) {
            summaryContent = mQuestionnaire.getSummary();

            String firstName = mQuestionnaire.getUserFirstName();
            titleTextView.setVisibility(View.VISIBLE);
            // An empty or null first name falls back to the generic title; otherwise the name is
            // formatted into the personalised one.
            titleTextView.setText(TextUtils.isEmpty(firstName) ? getString(R.string.my_story) : getString(R.string.x_story, firstName));
        } else {
            summaryContent = summaryHtml;
        }

        webView.setContent(null, summaryContent);
        // The same text is used as the content description, so accessibility services read the
        // summary.
        webView.setContentDescription(summaryContent);

        Button beginButton = mView.findViewById(R.id.begin_button);
        beginButton.setSelected(true);
        beginButton.setOnClickListener(v -> {
            Debug.v();

            if (mQuestionnaireCallbacks != null) {
                // The analytics event fires only when a host received the finish call.
                mQuestionnaireCallbacks.onFinishQuestionnaire(true);

                Analytics.trackEvent(getString(R.string.event_selected_lets_go_from_onboarding_summary_page));
            }
        });

        return mView;
    }
}
