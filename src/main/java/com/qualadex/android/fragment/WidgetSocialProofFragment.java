/*
 * Shows a dashboard card with community activity counts over a background image, and opens a
 * details screen when it is tapped. onCreate gets a SocialProofViewModel and observes its
 * SocialProofAsset, storing the latest value in mSocialProofData and filling four text views, and
 * onResume reloads it. onViewCreated binds the views, runs setupView and then hides the root.
 * setupView parses the widget config, loads its background image and installs a click handler that
 * passes the latest data and the config to the details screen.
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

import com.bumptech.glide.Glide;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.SocialProofAsset;
import com.qualadex.android.model.WidgetSocialProofConfig;
import com.qualadex.android.viewmodel.SocialProofViewModel;

import java.text.NumberFormat;
import java.util.HashMap;

/**
 * A dashboard widget showing social proof data retrieved via {@link SocialProofViewModel}.
 */
public class WidgetSocialProofFragment extends WidgetBaseFragment {

    // Widget config
    private WidgetSocialProofConfig mWidgetSocialProofConfig;

    // Widget views
    private ImageView mBgImageView;

    // Widget TextViews
    private TextView mMembersStudyingNow;
    private TextView mMembers;
    private TextView mAnswers;
    private TextView mToday;

    // Social proof data for widget, loaded via the viewModel
    private SocialProofAsset mSocialProofData;

    /**
     * This field is assigned in onCreate and used by onResume, so it is always set before a reload
     * is requested.
     */
    private SocialProofViewModel mSocialProofViewModel;

    /**
     * Create a new instance of the fragment with navigation item asset arguments.
     */
    public static WidgetSocialProofFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        WidgetSocialProofFragment f = new WidgetSocialProofFragment();
        setArguments(f, navigationItemAsset, dashboardWidgetAsset);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load widget data from the viewModel
        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        mSocialProofViewModel = viewModelProvider.get(SocialProofViewModel.class);
        // The value is kept in a field so that the click handler later sends whatever was received
        // most recently.
        mSocialProofViewModel.getData().observe(this, socialProofData -> {
            mSocialProofData = socialProofData;

            // Update widget with data
            if (mSocialProofData != null) {
                // The one-hour active count is written out in full with locale grouping, so 12345
                // becomes "12,345" in an English locale. The other three counts go through
                // Utils.formatLongWithSuffix.
                mMembersStudyingNow.setText(NumberFormat.getNumberInstance().format(mSocialProofData.total_active_users_1h));
                mMembers.setText(Utils.formatLongWithSuffix(mSocialProofData.total_active_users));
                mAnswers.setText(Utils.formatLongWithSuffix(mSocialProofData.total_questions_answered));
                mToday.setText(Utils.formatLongWithSuffix(mSocialProofData.total_questions_answered_24h));

                // Show the widget
                mView.setVisibility(View.VISIBLE);
            } else {
                // A null value hides the card, and the text views keep their previous contents.
                mView.setVisibility(View.GONE);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_social_proof, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The counts are fetched again on every resume.
        mSocialProofViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Bind the widget images
        mBgImageView = view.findViewById(R.id.bg_image);

        // Bind the widget TextViews
        mMembersStudyingNow = view.findViewById(R.id.members_studying);
        mMembers = view.findViewById(R.id.members);
        mAnswers = view.findViewById(R.id.answers);
        mToday = view.findViewById(R.id.today);

        // setupView runs after the views are bound because it writes into mBgImageView and sets
        // the root's click listener. The root is hidden only afterwards, and the observer shows it
        // again when non-null data arrives.
        setupView();

        // Hide the view until data is loaded
        view.setVisibility(View.GONE);
    }

    @Override
    public void setupView() {
        super.setupView();

        // Load the widget config data from the dashboard asset
        try {
            // A deserialization failure is logged and leaves the config field unchanged. If the
            // field stays null, no background is loaded and no click handler is set, so the card
            // does nothing when tapped.
            mWidgetSocialProofConfig = AssetFactory.createAssetFromResponse(WidgetSocialProofConfig.class, mDashboardWidgetAsset.getConfig());
        } catch (Exception e) {
            Debug.w("Error deserializing Social Proof widget config");
        }

        if (mWidgetSocialProofConfig != null) {
            // Load the background image
            final AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(mContext, mWidgetSocialProofConfig.social_proof_attachment_id);
            if (attachmentAsset != null) {
                // The preview URL is stored on the config object, which is later put into the
                // details bundle along with the data.
                mWidgetSocialProofConfig.bgImageUrl = Utils.getImagePreviewUrl(mContext, attachmentAsset, 1);
                Glide.with(mContext)
                        .load(mWidgetSocialProofConfig.bgImageUrl)
                        .into(mBgImageView);
            }

            // Click listener to open the details screen
            mView.setOnClickListener(view -> {
                // Each tap builds a new navigation item for the details destination. It puts the
                // current data and config into that item's extra bundle under fixed keys, so the
                // details screen sees the values as they are at tap time.
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setNavigationDestination("internal_social_proof_details");
                Bundle extraBundle = navigationItemAsset.getExtraBundle();
                extraBundle.putParcelable("key_social_proof_data", mSocialProofData);
                extraBundle.putParcelable("key_social_proof_config", mWidgetSocialProofConfig);
                // This cast requires the host context to be an Activity.
                FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);

                // Track "viewed widget" event.
                HashMap<String, String> eventProperties = new HashMap<>();
                // Only the widget type is recorded with this viewed-widget event.
                eventProperties.put(mContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
                Analytics.trackEvent(mContext.getString(R.string.event_viewed_widget), eventProperties);
            });
        }
    }
}
