/*
 * Shows a dashboard card with the first flashcard question from the start-widget config, and can
 * open an expanded version of that widget after a delay for newly signed-up users. onCreate parses
 * the widget config, optionally reorders its start flashcards from an A/B config string, hands the
 * config to WidgetStartViewModel and observes its data. onResume asks the view model to reload,
 * and each emitted Data is stored in mData and drawn by updateUI. The root view stays hidden until
 * updateUI finds at least one flashcard. mData, mWidgetStartConfig and mExpandWidgetRunnable are
 * shared between the observer, the lifecycle callbacks, the click listeners and the delayed
 * runnable.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qualadex.android.ApptimizeHelper;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SplashResults;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.BaseDialogFragment;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetStartConfig;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.viewmodel.WidgetStartViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WidgetStartFragment extends BaseWidgetStartFragment {
    /**
     * Format key for a per-user flag, filled with the active user. When updateUI finds it true, it
     * clicks the start button once and then removes the key, so each time the flag is set it
     * triggers only one automatic start.
     */
    public static final String SHARED_PREFS_ANSWERED_QOTD = "prefs_answered_qotd_%1$s";

    /**
     * Per-user flag, set to true after the expanded widget has been opened, so
     * checkForExpandWidgetEligible never schedules it again for that user.
     */
    private static final String SHARED_PREFS_VIEWED_EXPANDED_START_USER_X = "prefs_viewed_expanded_start_%1$s";

    private SharedPreferences mSharedPreferences;

    private ImageView mIconImageView;
    private TextView mTitleTextView;
    private TextView mSubtitleTextView;
    private ContentSmartView mQuestionView;
    private Button mButton;
    private View mInfoView;

    /**
     * The delayed launch currently posted on mView, or null when none is pending. onPause cancels
     * it, and showWidgetStartExpanded replaces it.
     */
    private Runnable mExpandWidgetRunnable;

    private WidgetStartViewModel mWidgetStartViewModel;
    /**
     * Latest data emitted by the view model. It is null until the first emission, which onResume
     * and updateUI both check for.
     */
    private WidgetStartViewModel.Data mData;

    /**
     * Packs both assets into the fragment arguments. In this class, onCreate reads back only the
     * dashboard widget, under "args_dashboard_widget".
     */
    public static WidgetStartFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                  @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        WidgetStartFragment fragment = new WidgetStartFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable("args_dashboard_widget", dashboardWidgetAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mDashboardWidgetAsset = args.getParcelable("args_dashboard_widget");
        }

        // Any exception in this block, such as a config that fails to parse, is only logged.
        // mWidgetStartConfig then keeps its earlier value and setup continues.
        try {
            String data = mDashboardWidgetAsset.getConfig();
            mWidgetStartConfig = AssetFactory.createAssetFromResponse(WidgetStartConfig.class, data);

            // Reorder StartWidgets based on AB config.
            String config = ApptimizeHelper.getStartWidgetFlashcardsConfig(mContext);
            Debug.v("AB StartWidgetFlashcardsConfig: %s", config);
            if (mWidgetStartConfig != null && !TextUtils.isEmpty(config)) {
                // Only fields marked with Gson's @Expose annotation are read from the A/B JSON, so
                // other fields on Flashcard stay at their defaults.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                WidgetStartConfig.Flashcard[] flashcardsConfig = gson.fromJson(config, WidgetStartConfig.Flashcard[].class);
                // Reorder on successful deserialization.
                if (flashcardsConfig != null && flashcardsConfig.length > 0) {
                    List<WidgetStartConfig.Flashcard> reordered = new ArrayList<>();
                    // Get WidgetStartConfig Flashcards in a list.
                    List<WidgetStartConfig.Flashcard> startFlashcards = new ArrayList<>(Arrays.asList(mWidgetStartConfig.start_flashcards));
                    // Add in reordered items first.
                    for (WidgetStartConfig.Flashcard flashcardConfig : flashcardsConfig) {
                        // The match relies on Flashcard.equals. A/B entries with no match are
                        // skipped, and a repeated entry finds nothing the second time because the
                        // first match was removed. Example: start [A,B,C] with A/B [C,X,A] gives
                        // reordered [C,A], then the remaining B is appended, giving [C,A,B].
                        int originalOrder = startFlashcards.indexOf(flashcardConfig);
                        if (originalOrder != -1) {
                            reordered.add(startFlashcards.remove(originalOrder));
                        }
                    }
                    // Add remaining items at the end.
                    reordered.addAll(startFlashcards);
                    WidgetStartConfig.Flashcard[] reorderedFlashCards = reordered.toArray(new WidgetStartConfig.Flashcard[0]);
                    // Last sanity check to make sure cards are getting added and removed properly.
                    if (reorderedFlashCards.length == mWidgetStartConfig.start_flashcards.length) {
                        mWidgetStartConfig.start_flashcards = reorderedFlashCards;
                    }
                }
            }
        } catch (Exception e) {
            Debug.v("Error deserializing Start widget config: %s", e);
        }
        Debug.v("widgetStartConfig: %s", mWidgetStartConfig);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        //---- NEW MVVM STUFF ----
        mWidgetStartViewModel = new ViewModelProvider(this).get(WidgetStartViewModel.class);
        mWidgetStartViewModel.setWidgetStartConfig(mWidgetStartConfig);
        // The observer is tied to the fragment's lifecycle, not the view's. Each emission replaces
        // mData and redraws the card.
        mWidgetStartViewModel.getData().observe(this, data -> {
            mData = data;
            updateUI();
        });
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in mView so updateUI can toggle visibility and the expanded-launch runnable can be
        // posted on it.
        mView = inflater.inflate(R.layout.fragment_widget_start, container, false);
        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancel Start Widget Expanded launch if launched.
        Debug.v();
        if (mExpandWidgetRunnable != null) {
            // Stops the delayed navigation from firing after the screen is left. Clearing the
            // field lets a later showWidgetStartExpanded skip the removal.
            mView.removeCallbacks(mExpandWidgetRunnable);
            mExpandWidgetRunnable = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // forces reload when returning to this screen
        mWidgetStartViewModel.loadData(mContext);

        // Check if Start Widget Expanded needs to be launched.
        if (mData != null && !mData.flashcardAssets.isEmpty() &&
                !mData.completedStartFlashcards) {
            checkForExpandWidgetEligible();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Debug.v();

        //---- INIT VIEWS ----
        mIconImageView = view.findViewById(R.id.icon);
        mTitleTextView = view.findViewById(R.id.title);
        mSubtitleTextView = view.findViewById(R.id.subtitle);
        mQuestionView = view.findViewById(R.id.question);
        mButton = view.findViewById(R.id.button);
        mInfoView = view.findViewById(R.id.info);

        // Configure views if needed.
        mQuestionView.setMaxLines(5);

        // Hidden until updateUI receives data with at least one flashcard.
        view.setVisibility(View.GONE);
    }

    /**
     * Only users whose splash result code is 202, 205 or 207, whose product has an onboarding prep
     * screen and who have not yet seen the expanded widget get the delayed launch. It can run from
     * both onResume and updateUI; each call cancels any pending runnable before posting a new
     * one.
     */
    private void checkForExpandWidgetEligible() {
        Debug.v();
        // Delay only on Onboarding experiences.
        Bundle args = ((Activity) mContext).getIntent().getBundleExtra("key_intent_extra");
        if (args != null) {
            SplashResults splashResults = args.getParcelable("args_splash_results");
            if (splashResults != null) {
                final int userAccountResultCode = splashResults.userAccountResultCode;
                if (userAccountResultCode == UserAccountActivity.RESULT_USER_SIGNED_UP
                        || userAccountResultCode == UserAccountActivity.RESULT_USER_SIGNED_UP_FACEBOOK
                        || userAccountResultCode == UserAccountActivity.RESULT_USER_SIGNED_UP_GOOGLE) {
                    // Check if onboarding prep screen used.
                    final String html = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.onboarding_prep_screen), null);
                    if (!TextUtils.isEmpty(html)) {
                        // Check if widget start expanded shouldn't be blocked.
                        if (!mSharedPreferences.getBoolean(String.format(SHARED_PREFS_VIEWED_EXPANDED_START_USER_X, UserHelper.getActiveUser(mContext)), false)) {
                            showWidgetStartExpanded(html);
                        }
                    }
                }
            }
        }
    }

    private void showWidgetStartExpanded(@NonNull String html) {
        Debug.v();

        // Cancelling first keeps at most one launch pending, even though both onResume and
        // updateUI can reach this point.
        if (mExpandWidgetRunnable != null) {
            mView.removeCallbacks(mExpandWidgetRunnable);
        }
        mExpandWidgetRunnable = () -> {
            Debug.v("hasWindowFocus: %b", ((Activity) mContext).hasWindowFocus());
            // If the Activity lacks window focus when the delay ends, for example while a dialog
            // is showing, nothing happens and the viewed flag stays unset, so a later resume or
            // data update can schedule it again.
            if (((Activity) mContext).hasWindowFocus()) {
                // Navigate to Start Widget expanded.
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setNavigationDestination("internal_start_widget_expanded");
                navigationItemAsset.getExtraBundle().putParcelable("args_dashboard_widget", mDashboardWidgetAsset);
                navigationItemAsset.getExtraBundle().putParcelable("args_widget_start_config", mWidgetStartConfig);
                // Reads mData when the runnable runs, so it sends the flashcards loaded by then,
                // not those at scheduling time.
                navigationItemAsset.getExtraBundle().putParcelableArrayList("args_flashcard_assets", mData.flashcardAssets);
                navigationItemAsset.getExtraBundle().putString("args_widget_start_html", html);
                FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);

                // Save flag to not show again after displaying.
                mSharedPreferences.edit().putBoolean(String.format(SHARED_PREFS_VIEWED_EXPANDED_START_USER_X, UserHelper.getActiveUser(mContext)), true).apply();
            }
        };
        // The delay is an integer resource and postDelayed treats it as milliseconds.
        mView.postDelayed(mExpandWidgetRunnable, getResources().getInteger(R.integer.start_widget_transition_delay));
    }

    private void updateUI() {
        Debug.v();

        // With no data or no flashcards, the whole card is hidden and none of the views below are
        // touched.
        if (mData == null || mData.flashcardAssets.isEmpty()) {
            mView.setVisibility(View.GONE);
            return;
        }

        // Get the first question
        final FlashcardAsset questionAsset = mData.flashcardAssets.get(0);

        mView.setVisibility(View.VISIBLE);

        //---- APPLY ICON ----
        String iconUrl = null;
        // An attachment id of 0 means no icon, and the icon view is hidden.
        int iconAttachmentId = mWidgetStartConfig.attachment_id;
        if (iconAttachmentId != 0) {
            AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(mContext, iconAttachmentId);
            if (attachmentAsset != null) {
                iconUrl = Utils.getImagePreviewUrl(mContext, attachmentAsset, 0);
            }
        }
        if (!TextUtils.isEmpty(iconUrl)) {
            // Avoid previously loaded image from showing while loading new image.
            mIconImageView.setImageDrawable(null);
            mIconImageView.setVisibility(View.VISIBLE);
            Glide.with(mContext).clear(mIconImageView);
            Glide.with(mContext).load(iconUrl).into(mIconImageView);
        } else {
            mIconImageView.setVisibility(View.GONE);
        }

        //---- APPLY TITLE & SUBTITLE ----
        if (!TextUtils.isEmpty(mWidgetStartConfig.title)) {
            mTitleTextView.setVisibility(View.VISIBLE);
            mTitleTextView.setText(mWidgetStartConfig.title);
        } else {
            mTitleTextView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mWidgetStartConfig.description)) {
            mSubtitleTextView.setVisibility(View.VISIBLE);
            mSubtitleTextView.setText(mWidgetStartConfig.description);
        } else {
            mSubtitleTextView.setVisibility(View.GONE);
        }

        mQuestionView.setContent(questionAsset, questionAsset.getQuestion());

        // Apply button text and state.
        mButton.setText(TextUtils.isEmpty(mWidgetStartConfig.start_button_text) ?
                getString(mData.statesCount == 0 ?
                        R.string.start_widget_answer_your_first_question : R.string.start_widget_continue) :
                mWidgetStartConfig.start_button_text);
        // The listener reads mData when clicked, so it starts from the latest data, not the data
        // at the time this line ran.
        mButton.setOnClickListener(v -> startQuestions(mData.flashcardAssets, mData.completedStartFlashcards, mData.itemDelivery));

        // Check if eligible to start WidgetExpanded.
        if (!mData.completedStartFlashcards) {
            // The second eligibility check point, reached each time fresh data with unfinished
            // start flashcards is drawn.
            checkForExpandWidgetEligible();
        }

        // Analytics
        HashMap<String, String> properties = new HashMap<>();
        properties.put(getString(R.string.property_asset_id), String.valueOf(questionAsset.getId()));
        properties.put(getString(R.string.property_asset_type), "V3Flashcard");
        properties.put(getString(R.string.property_category_id), String.valueOf(questionAsset.getCategoryId()));
        Analytics.trackEvent(getString(R.string.event_viewed_start_widget), properties);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The flag is read from default shared preferences, the same store as mSharedPreferences.
        // callOnClick runs the listener set above immediately.
        if (prefs.getBoolean(String.format(SHARED_PREFS_ANSWERED_QOTD, UserHelper.getActiveUser(mContext)), false)) {
            mButton.callOnClick();
            prefs.edit().remove(String.format(SHARED_PREFS_ANSWERED_QOTD, UserHelper.getActiveUser(mContext))).apply();
        }

        //---- INFO MODAL ----
        if (!TextUtils.isEmpty(mWidgetStartConfig.info)) {
            mInfoView.setVisibility(View.VISIBLE);
            mInfoView.setOnClickListener(v -> {
                Debug.v();
                // Captured on each tap. The dismiss listener subtracts it and reports whole
                // seconds, truncated, so a 2500 ms view is sent as "2".
                long timeStart = System.currentTimeMillis();
                new CustomDialogFragment.Builder(mContext)
                        .setSubTitle(mWidgetStartConfig.info)
                        .setNeutralButton(android.R.string.ok, null)
                        .setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
                            @Override
                            public void onDismiss(@Nullable Object action) {
                                Debug.v();
                                // Track analytics event
                                final long timeElapsed = System.currentTimeMillis() - timeStart;
                                // Uses an anonymous HashMap subclass with an initializer block to
                                // add the single time property.
                                HashMap<String, String> properties = new HashMap<String, String>() {{
                                    put(mContext.getString(R.string.property_time), String.valueOf(TimeUnit.MILLISECONDS.toSeconds(timeElapsed)));
                                }};
                                Analytics.trackEvent(getString(R.string.event_viewed_start_widget_info), properties);
                            }
                        })
                        .create()
                        .show();
            });
        } else {
            mInfoView.setVisibility(View.GONE);
        }
    }
}
