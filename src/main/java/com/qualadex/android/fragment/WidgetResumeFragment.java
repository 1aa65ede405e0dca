/*
 * Shows a dashboard card that lets the user carry on with the category they last worked on, with
 * its name, image, progress and a lock state. onCreate hands the navigation item to a
 * ResumeViewModel and observes its ResumeData with renderData, and onResume starts a reload.
 * onViewCreated binds the child views and hides the root until data arrives. renderData fills the
 * views and loads the configured card image. It also installs a click handler that opens the
 * upgrade screen for locked categories or starts the quiz or flashcard flow, and then records an
 * analytics event.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.appwidget.AppWidgetResumeHelper;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetResumeConfig;
import com.qualadex.android.ui.ProgressMeter;
import com.qualadex.android.viewmodel.ResumeViewModel;

import java.util.HashMap;

/**
 * A dashboard widget for the resume data.
 */
public class WidgetResumeFragment extends WidgetBaseFragment {

    private ResumeViewModel mResumeViewModel;

    private ImageView mGraphicView;
    private TextView mCategoryNameView;
    private ProgressMeter mProgressMeterView;
    private TextView mProgressTextView;
    private View mLockView;
    private View mCardView;

    /**
     * Create a new instance of the fragment with navigation item asset arguments.
     */
    public static WidgetResumeFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                   @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
        WidgetResumeFragment f = new WidgetResumeFragment();
        setArguments(f, navigationItemAsset, dashboardWidgetAsset);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        mResumeViewModel = viewModelProvider.get(ResumeViewModel.class);
        // The navigation item is set here, before the loadData call in onResume, so the view model
        // has it when it loads.
        mResumeViewModel.setNavigationItemAsset(mNavigationItemAsset);
        mResumeViewModel.getData().observe(this, this::renderData);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_resume, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update resume data.
        mResumeViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The card stays GONE until renderData receives a ResumeData that has a category.
        view.setVisibility(View.GONE);

        mCardView = view.findViewById(R.id.card_view);
        mGraphicView = view.findViewById(R.id.graphic);
        mCategoryNameView = view.findViewById(R.id.category_name);
        mProgressMeterView = view.findViewById(R.id.progress_meter);
        mProgressTextView = view.findViewById(R.id.progress_text);
        mLockView = view.findViewById(R.id.lock_icon);

        setupView();
    }

    /**
     * Called to render resume data for the widget into its view.
     *
     * @param resumeData The resume data.
     */
    private void renderData(@NonNull AppWidgetResumeHelper.ResumeData resumeData) {
        Debug.v("resumeData: %s", resumeData);

        // A null category means there is nothing to resume, so the whole card is hidden instead.
        if (resumeData.categoryAsset != null) {
            mView.setVisibility(View.VISIBLE);
            final String navigationDestination = resumeData.categoryAsset.getNavigationDestination();
            Debug.v("navigationDestination: %s", navigationDestination);

            // Set category name.
            mCategoryNameView.setText(resumeData.title);

            // Apply progress colors and update progress meter.
            if ("quiz_categories".equals(navigationDestination) || "scenario_categories".equals(navigationDestination)) {
                // Quiz and scenario categories use one accent colour and a single
                // answered-of-total bar. Flashcard categories use three colours fed by the red,
                // yellow and green counts. Any other destination leaves the meter untouched, but
                // the counter text below is still updated.
                mProgressMeterView.setColors(mContext, R.color.accent_one);
                mProgressMeterView.updateProgressBar(false, resumeData.total, resumeData.totalAnswered);
            } else if ("flashcard_categories".equals(navigationDestination)) {
                mProgressMeterView.setColors(mContext, R.color.accent_two, R.color.accent_three, R.color.accent_four);
                mProgressMeterView.updateProgressBar(false, resumeData.total, resumeData.red, resumeData.yellow, resumeData.green);
            }

            // Update progress counter.
            mProgressTextView.setText(getString(R.string.progress_number_x_x, resumeData.totalAnswered, resumeData.total));

            // Show or hide lock.
            mLockView.setVisibility(resumeData.locked ? View.VISIBLE : View.GONE);

            // Load the widget config data.
            WidgetResumeConfig widgetResumeConfig = null;
            // The config is parsed from the raw config of the dashboard widget asset. A parse
            // failure is only logged and leaves the config null, which skips the image load.
            try {
                widgetResumeConfig = AssetFactory.createAssetFromResponse(WidgetResumeConfig.class, mDashboardWidgetAsset.getConfig());
            } catch (Exception e) {
                Debug.w(e);
            }

            // Load the resume card image.
            if (widgetResumeConfig != null) {
                // The image is loaded only when the config, its attachment and a non-empty preview
                // URL all exist; otherwise the graphic view keeps whatever the layout gave it.
                // Glide shows ic_rocket while the image loads.
                final AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(mContext, widgetResumeConfig.resume_card_attachment_id);
                if (attachmentAsset != null) {
                    final String imageUrl = Utils.getImagePreviewUrl(mContext, attachmentAsset, 1);
                    if (!TextUtils.isEmpty(imageUrl)) {
                        Glide.with(mContext).load(imageUrl).placeholder(R.drawable.ic_rocket).into(mGraphicView);
                    }
                }
            }

            // Handle card click.
            mCardView.setOnClickListener(view -> {
                Debug.v();
                // The listener captures this render's resumeData, and setting it again on each
                // render replaces the old one, so a tap always acts on the latest data.
                if (resumeData.locked) {
                    Bundle extraBundle = new Bundle();
                    // For plain practice-question destinations, the upgrade screen also gets a
                    // message resource, the category's item count and its name. Other destinations
                    // send an empty bundle.
                    if (NavigationDestination.isPlainPracticeQuestion(navigationDestination)) {
                        extraBundle.putInt("key_extra_preferred_po_config_res", R.string.preferred_po_via_question_category);
                        extraBundle.putInt("key_extra_preferred_po_config_category_item_count", resumeData.total);
                        extraBundle.putString("key_extra_preferred_po_config_category_name", resumeData.categoryAsset.getName());
                    }
                    FragmentFactory.showUpgradeScreen(mContext, resumeData.categoryAsset,null,null, extraBundle);
                } else {

                    // For an unlocked category, a fresh navigation item is built with the category
                    // name and destination for the screen being opened.
                    NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                    navigationItemAsset.setName(resumeData.categoryAsset.getName());
                    navigationItemAsset.setNavigationDestination(navigationDestination);

                    // Send dashboard name extra.
                    Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, navigationItemAsset);

                    // Quiz and scenario destinations use the category id as the resource id and go
                    // through QuizUtils. Flashcards use the category type id and the stored
                    // flashcard list. A destination that matches neither builds the item but
                    // starts nothing.
                    if ("quiz_categories".equals(navigationDestination) || "scenario_categories".equals(navigationDestination)) {
                        navigationItemAsset.setResourceId(resumeData.categoryAsset.getId());
                        QuizUtils.checkForQuizStart(mContext, navigationItemAsset, resumeData.categoryAsset.getId());
                    } else if ("flashcard_categories".equals(navigationDestination)) {
                        navigationItemAsset.setResourceId(resumeData.categoryAsset.getCategoryTypeId());
                        // This cast requires the host context to be an Activity.
                        AppWidgetResumeHelper.startFlashcardCategories((Activity) mContext, navigationItemAsset, resumeData.categoryAsset, resumeData.flashcardAssets);
                    }
                }

                // Track "viewed widget" event.
                HashMap<String, String> eventProperties = new HashMap<>();
                // The viewed-widget event is tracked on every tap, whether the category is locked
                // or not, with the widget id, type and name as properties.
                eventProperties.put(mContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
                eventProperties.put(mContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
                eventProperties.put(mContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());
                Analytics.trackEvent(mContext.getString(R.string.event_viewed_widget), eventProperties);
            });
        } else {
            mView.setVisibility(View.GONE);
        }
    }

}
