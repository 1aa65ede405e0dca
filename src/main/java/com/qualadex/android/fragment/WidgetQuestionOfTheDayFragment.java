/*
 * Shows the question of the day on a dashboard card. The card starts hidden and appears on the
 * first non-null flashcard from QuestionOfTheDayViewModel, which is reloaded on each resume. The
 * observer fills in the question text and a status icon based on whether the card has been
 * answered and whether the answer was correct. Tapping the card opens the question-of-the-day
 * screen for that flashcard and logs an analytics event with its state.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.viewmodel.QuestionOfTheDayViewModel;

import java.util.HashMap;

/**
 * This is the question of the day widget.
 */
public class WidgetQuestionOfTheDayFragment extends WidgetBaseFragment {

    /**
     * Set in onViewCreated and filled by the observer, which only delivers once the fragment has
     * started.
     */
    private ContentSmartView mQuestionView;
    private ImageView mStatusIcon;
    /**
     * The latest emission, read by the card's click handler; while it is null, taps are ignored.
     */
    private FlashcardAsset mFlashcardAsset;
    private QuestionOfTheDayViewModel mQuestionOfTheDayViewModel;

    public static WidgetQuestionOfTheDayFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                             @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
        WidgetQuestionOfTheDayFragment widget = new WidgetQuestionOfTheDayFragment();
        setArguments(widget, navigationItemAsset, dashboardWidgetAsset);
        return widget;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mQuestionOfTheDayViewModel = new ViewModelProvider(this).get(QuestionOfTheDayViewModel.class);
        mQuestionOfTheDayViewModel.getData().observe(this, data -> {
            mFlashcardAsset = data;
            // A null emission changes nothing: a card that was never loaded stays hidden, and a
            // loaded one keeps its previous content.
            if (mFlashcardAsset != null) {
                mView.setVisibility(View.VISIBLE);

                mQuestionView.setContent(mFlashcardAsset, mFlashcardAsset.getQuestion());

                // getCorrect is tri-state: null keeps the unselected radio, true picks the correct
                // icon and false picks the incorrect one.
                int iconResId = R.drawable.ic_radio_unselected;
                if (mFlashcardAsset.getCorrect() != null) {
                    iconResId = mFlashcardAsset.getCorrect() ? R.drawable.ic_radio_correct : R.drawable.ic_radio_incorrect;
                }

                mStatusIcon.setImageResource(iconResId);
                // The description carries the chosen drawable's resource id in decimal form.
                mStatusIcon.setContentDescription(String.valueOf(iconResId));
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_question_of_the_day, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mQuestionOfTheDayViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Hidden here so nothing shows before the observer supplies a flashcard.
        view.setVisibility(View.GONE);
        setupView();

        TextView description = view.findViewById(R.id.description);
        description.setText(R.string.next_question_drops_at);
        description.setVisibility(View.VISIBLE);

        mQuestionView = view.findViewById(R.id.question);
        mStatusIcon = view.findViewById(R.id.status_icon);
        // The question is cut to five lines. Making it non-clickable lets taps on the text reach
        // the card's listener.
        mQuestionView.setMaxLines(5);
        mQuestionView.setClickable(false);

        view.findViewById(R.id.question_of_the_day_card).setOnClickListener(v -> {
            if (mFlashcardAsset != null) {
                // Builds a one-off navigation item aimed at the "qotd" destination, carrying the
                // flashcard id and, in its extra bundle, the category id.
                NavigationItemAsset questionOfTheDay = new NavigationItemAsset();
                questionOfTheDay.setNavigationDestination("qotd");
                questionOfTheDay.setResourceId(mFlashcardAsset.getId());
                questionOfTheDay.getExtraBundle().putInt("extra_flashcard_category_id", mFlashcardAsset.getCategoryId());
                // The cast requires this fragment's context to be an Activity.
                FragmentFactory.setFragment((Activity) mContext, questionOfTheDay);

                HashMap<String, String> propertyMap = new HashMap<>();
                // Any non-null getCorrect counts as answered, whether right or wrong.
                propertyMap.put(mContext.getString(R.string.property_state), mContext.getString(mFlashcardAsset.getCorrect() != null ? R.string.value_answered : R.string.value_unanswered));
                // The dashboard id comes from the navigation item this widget was created with,
                // and the title comes from its widget asset.
                propertyMap.put(mContext.getString(R.string.property_dashboard_id), String.valueOf(mNavigationItemAsset.getResourceId()));
                propertyMap.put(mContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());
                propertyMap.put(mContext.getString(R.string.property_asset_id), String.valueOf(mFlashcardAsset.getId()));
                Analytics.trackEvent(mContext.getString(R.string.event_selected_qotd_widget), propertyMap);
            }
        });
    }

}
