/*
 * Runs the splash screen: it fades in the logo and, when one is available, a randomly chosen
 * review text, then decides where to send the user. Three independent events each set a boolean
 * flag and call launchActivity. These are the logo AnimatorSet ending, the view model's LiveData
 * delivering SplashResults, and the onboarding video ending or being skipped. launchActivity moves
 * on only when the flags its branch needs are all set. A user with a stored authentication token
 * goes home (or to the questionnaire first) once loading is done; otherwise the bundled onboarding
 * video plays, if there is one, and then the user-account flow starts. Results from the account
 * and questionnaire flows return through onActivityResult, which reloads data or retries the
 * launch.
 */
package com.qualadex.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.preference.PreferenceManager;

import com.apptimize.Apptimize;
import com.qualadex.android.AppUpdateService;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SplashResults;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.SplashScreenTextAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.viewmodel.SplashActivityViewModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class SplashActivity extends BaseActivity {

    /**
     * Intent extra set to true in onCreate when a review text is shown; the same intent is later
     * handed to FragmentFactory when the home or account flow is started.
     */
    public static final String ARGS_AB_TEST_REVIEWS = "args_ab_test_reviews";

    /**
     * Shared-preferences key under which onCreate stores System.currentTimeMillis() every time
     * this activity is created.
     */
    public static final String KEY_LAST_OPENED_APP = "LastOpenedApp";

    private SplashActivityViewModel mSplashActivityViewModel;
    /**
     * Assigned by the LiveData observer and null until the first delivery; launchHomeActivity
     * checks for null before reading it.
     */
    private SplashResults           mSplashResults;

    private View mLoadingScreen;
    private Group mPlayerGroup;
    /**
     * Held so onDestroy can release a player that is still alive when the activity goes away.
     */
    private ExoPlayer mPlayer;

    /**
     * Gate flags read by launchActivity. The first three only ever change from false to true.
     * bOnboardingVideoIsPlaying is true only between checkForOnboardingVideo and
     * onboardingVideoCompleted.
     */
    private boolean bAnimationCompleted;
    private boolean bLoadingCompleted;
    private boolean bOnboardingVideoCompleted;
    private boolean bOnboardingVideoIsPlaying;

    /**
     * Looks up the raw resource "onboarding_video" by name, which is why the lint warning is
     * suppressed, and plays it if it exists. Otherwise it completes at once. Both the natural end
     * of playback and the skip button lead to onboardingVideoCompleted, which clears the playing
     * flag and calls launchActivity again.
     */
    @SuppressLint("DiscouragedApi")
    private void checkForOnboardingVideo() {
        Debug.v();

        // Raised first so that launchActivity calls from the animation end or data arrival do
        // nothing while the video is up; both branches below end in onboardingVideoCompleted,
        // which clears it.
        bOnboardingVideoIsPlaying = true;

        // getIdentifier returns 0 when no raw resource with that name exists in the given package,
        // which selects the else branch.
        int videoRawId = getResources().getIdentifier("onboarding_video", "raw", "com.qualadex.agnpcertification");
        if (0 != videoRawId) {
            mPlayerGroup.setVisibility(View.VISIBLE);

            View skipView = findViewById(R.id.player_skip);

            PlayerView videoView = findViewById(R.id.player_view);

            ExoPlayer player = new ExoPlayer.Builder(mContext).build();
            mPlayer = player;

            videoView.setPlayer(player);

            // The player and the skip button fade in over the same duration resource, but the skip
            // button stops at 60% opacity.
            videoView.setAlpha(0);
            videoView.animate()
                     .alpha(1)
                     .setDuration(mContext.getResources().getInteger(R.integer.splash_screen_animation_duration))
                     .start();

            skipView.setAlpha(0);
            skipView.animate()
                    .alpha(0.6F)
                    .setDuration(mContext.getResources().getInteger(R.integer.splash_screen_animation_duration))
                    .start();

            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    Debug.v("playbackState: %d", playbackState);
                    // Only the ended state matters here; the player is released, the view is
                    // logged to analytics, and the flow continues.
                    if (Player.STATE_ENDED == playbackState) {
                        Debug.v("Video Ended");
                        player.release();
                        
                        Analytics.trackEvent(mContext.getString(R.string.event_viewed_onboarding_video));

                        onboardingVideoCompleted();
                    }
                }
            });

            skipView.setOnClickListener(v -> {
                Debug.v("Skipped Video");
                player.stop();
                player.release();

                // Track 'Skipped Onboarding Video' event
                HashMap<String, String> propertiesMap = new HashMap<>();

                // The position is in milliseconds; integer division reports whole seconds, so
                // 12,750 ms is sent as "12".
                int duration = (int) (player.getCurrentPosition() / 1000);
                propertiesMap.put(mContext.getString(R.string.property_duration), String.valueOf(duration));

                Analytics.trackEvent(mContext.getString(R.string.event_skipped_onboarding_video), propertiesMap);

                onboardingVideoCompleted();
            });

            // The URI addresses the raw resource by its numeric id inside that package.
            player.setMediaItem(MediaItem.fromUri(Uri.parse("android.resource://com.qualadex.agnpcertification/" + videoRawId)));
            player.prepare();
            player.play();
        }
        else {
            onboardingVideoCompleted();
        }
    }

    /**
     * Returns a random review text for the splash screen, or null. It loads a JSON product
     * variable, parses it into assets, works out the user's segment, keeps the assets that match
     * that segment, and picks one uniformly. A missing variable, a parse error or any other
     * exception is logged and gives null, so onCreate shows no review.
     */
    @Nullable
    private SplashScreenTextAsset getSplashScreenTextAsset() {
        Debug.v();

        SplashScreenTextAsset splashScreenTextAsset = null;

        try {
            // Fetch json asset with all entries
            String splashScreenTextJsonString = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.splash_screen_text), null);
            Debug.v("splashScreenTextJsonString: %s", splashScreenTextJsonString);
            if (null != splashScreenTextJsonString) {
                // Convert json to asset
                List<SplashScreenTextAsset> allAssets = AssetFactory.createAssetsFromResponse(SplashScreenTextAsset.class, splashScreenTextJsonString).assets;
                Debug.v("all assets: %s", allAssets);

                // Evaluate user's segment
                String segment = null;

                // With no active user (id 0 or less) the segment stays null, and only assets
                // without a segment survive the filter, since Objects.equals(null, "paid") is
                // false.
                int userId = UserHelper.getActiveUser(mContext);
                Debug.v("userId: %d", userId);
                if (userId > 0) {
                    UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(mContext);
                    Debug.v("upgradeStatus: %s", upgradeStatus.status);
                    // "paid" covers both "no upgrade available" and "not upgradeable"; every other
                    // upgrade status counts as "free".
                    if (UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE.equals(upgradeStatus.status) || UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP.equals(upgradeStatus.status)) {
                        segment = "paid";
                    }
                    else {
                        segment = "free";
                    }
                }

                Debug.v("segment: %s", segment);

                // Filter assets by segment
                List<SplashScreenTextAsset> segmentedAssets = new ArrayList<>();
                for (SplashScreenTextAsset asset : allAssets) {
                    // Example: for segment "free", assets tagged null or "free" are kept and those
                    // tagged "paid" are dropped.
                    if (null == asset.segment || Objects.equals(segment, asset.segment)) {
                        segmentedAssets.add(asset);
                    }
                }

                Debug.v("segmented assets: %s", segmentedAssets);

                // Fetch next random asset
                if (0 < segmentedAssets.size()) {
                    // nextInt(n) yields 0..n-1; the size check above matters because nextInt(0)
                    // throws.
                    int random = new Random().nextInt(segmentedAssets.size());
                    splashScreenTextAsset = segmentedAssets.get(random);
                }
            }
        }
        catch (Exception e) {
            Debug.v(e);
        }

        Debug.v("splashScreenTextAsset: %s", splashScreenTextAsset);

        return splashScreenTextAsset;
    }

    @Override
    public int getContentView() {
        return R.layout.activity_splash;
    }

    /**
     * Handles the results of two flows. For request 71, any of the six login or sign-up result
     * codes reloads the splash data with that result code; other result codes are ignored. For
     * request 79, RESULT_OK clears the pending questionnaire and retries the launch, and any other
     * result finishes the activity. Other request codes are ignored.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        Debug.v("requestCode: %d, resultCode: %d", requestCode, resultCode);
        
        switch (requestCode) {
            // User account flow
            case 71: {
                switch (resultCode) {
                    // Result codes from account activity
                    case UserAccountActivity.RESULT_USER_LOGGED_IN:
                    case UserAccountActivity.RESULT_USER_SIGNED_UP:
                    case UserAccountActivity.RESULT_USER_LOGGED_IN_FACEBOOK:
                    case UserAccountActivity.RESULT_USER_SIGNED_UP_FACEBOOK:
                    case UserAccountActivity.RESULT_USER_LOGGED_IN_GOOGLE:
                    case UserAccountActivity.RESULT_USER_SIGNED_UP_GOOGLE: {
                        // Reload with new activity intent
                        Bundle extras = new Bundle();
                        // The view model receives the result code as an argument under this key;
                        // the reload completes later through the LiveData observer in onCreate,
                        // which calls launchActivity.
                        extras.putInt(getString(R.string.property_result_code), resultCode);
                        // Kept on the intent too: the end of the first content sync restarts this
                        // activity with it (BaseActivity.showAppIsUpgradingDialog).
                        getIntent().putExtras(extras);
                        loadData(extras);
                        break;
                    }
                }
                break;
            }
            // Onboarding questionnaire
            case 79: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        // Questionnaire is done - clear questionnaire navigation from splash result.
                        if (null != mSplashResults) {
                            // Without this, launchHomeActivity would start the questionnaire again
                            // instead of going home.
                            mSplashResults.questionnaireNavigationItem = null;
                        }
                        launchActivity();
                        break;
                    }
                    case Activity.RESULT_CANCELED:
                    // Cancelled and every other result code leave the splash screen.
                    default: {
                        finish();
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds and starts the fade-in animation, shows an optional review, and starts the async
     * load. It then records the open time and handles widget and update-notification entry. The
     * animation end and the data arrival can come in either order; launchActivity waits for both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Animate splash logo with AnimatorSet.
        List<Animator> animators = new ArrayList<>();
        AnimatorSet animatorSet = new AnimatorSet();
        // This listener is the only place bAnimationCompleted is set.
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                Debug.v("Splash animation completed");
                bAnimationCompleted = true;
                launchActivity();
            }
        });

        // Grab current intent.
        Intent intent = getIntent();

        View icon = findViewById(R.id.icon);
        icon.setAlpha(0);

        View name = findViewById(R.id.name);
        name.setAlpha(0);

        // Set 1st animation delay
        int pauseDelay = mContext.getResources()
                .getInteger(R.integer.splash_screen_animation_delay_1);

        // Create animation for icon's alpha
        ObjectAnimator iconFadeIn = ObjectAnimator.ofFloat(icon, "alpha", 1);
        // Icon and name share the same delay and duration, so they fade in together.
        iconFadeIn.setStartDelay(pauseDelay);
        iconFadeIn.setDuration(mContext.getResources()
                .getInteger(R.integer.splash_screen_animation_duration));
        animators.add(iconFadeIn);

        // Create animation for name's alpha
        ObjectAnimator nameFadeIn = ObjectAnimator.ofFloat(name, "alpha", 1);
        nameFadeIn.setStartDelay(pauseDelay);
        nameFadeIn.setDuration(mContext.getResources()
                .getInteger(R.integer.splash_screen_animation_duration));
        animators.add(nameFadeIn);

        mLoadingScreen = findViewById(R.id.loading_bg);
        mPlayerGroup = findViewById(R.id.player);

        // Check for splash screen text asset
        SplashScreenTextAsset splashScreenTextAsset = getSplashScreenTextAsset();
        // When a review is chosen, it fades in with a second, separate delay, and each of its
        // fields below is shown only when present.
        if (null != splashScreenTextAsset) {
            // Enable A/B test
            intent.putExtra(ARGS_AB_TEST_REVIEWS, true);

            // Reveal review
            View review = findViewById(R.id.review);
            review.setVisibility(View.VISIBLE);
            review.setAlpha(0);

            // Set 2nd animation delay
            int pauseDelay2 = mContext.getResources().getInteger(R.integer.splash_screen_animation_delay_2);

            ObjectAnimator reviewFadeIn = ObjectAnimator.ofFloat(review, "alpha", 1);
            reviewFadeIn.setStartDelay(pauseDelay2);
            reviewFadeIn.setDuration(mContext.getResources().getInteger(R.integer.splash_screen_animation_duration));
            animators.add(reviewFadeIn);

            // Display review title if available
            if (!TextUtils.isEmpty(splashScreenTextAsset.title)) {
                TextView title = findViewById(R.id.title);
                title.setVisibility(View.VISIBLE);
                title.setText(splashScreenTextAsset.title);
            }

            // Display review rating if available
            if (0 < splashScreenTextAsset.rating) {
                RatingBar titleRating = findViewById(R.id.rating);
                titleRating.setVisibility(View.VISIBLE);
                titleRating.setRating(splashScreenTextAsset.rating);
            }

            // Display review text if available
            if (!TextUtils.isEmpty(splashScreenTextAsset.text)) {
                TextView titleText = findViewById(R.id.text);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(splashScreenTextAsset.text);
            }

            // Display review author if available
            if (!TextUtils.isEmpty(splashScreenTextAsset.author)) {
                TextView Author = findViewById(R.id.author);
                Author.setVisibility(View.VISIBLE);
                Author.setText(splashScreenTextAsset.author);
            }

            // Display review date if available
            if (!TextUtils.isEmpty(splashScreenTextAsset.date)) {
                TextView titleDate = findViewById(R.id.date);
                titleDate.setVisibility(View.VISIBLE);
                titleDate.setText(splashScreenTextAsset.date);
            }
        }

        // Add animations queue to AnimatorSet
        animatorSet.playTogether(animators);

        // Group with maker credit text
        View madeByView = findViewById(R.id.made_by_hlt);

        // getTotalDuration is read after the first playTogether, so it equals the longest start
        // delay plus duration among those animators. The pause value is added to that. For
        // example, a delay of 500, a duration of 1000 and a pause of 500 give 2000 ms. Because
        // this animator is added to the same set, the set's end, and with it bAnimationCompleted,
        // waits for it too.
        ObjectAnimator madeByFadeIn = ObjectAnimator.ofFloat(madeByView, "alpha", 0.3F);
        madeByFadeIn.setDuration(animatorSet.getTotalDuration() + mContext.getResources()
                .getInteger(R.integer.splash_screen_animation_duration_pause));

        animatorSet.playTogether(madeByFadeIn);

        // Start AnimatorSet
        animatorSet.start();

        Debug.v("Animation started");

        // Start async loading.
        mSplashActivityViewModel = new ViewModelProvider(this).get(SplashActivityViewModel.class);
        // Runs on every delivery, including the reload triggered from onActivityResult; each time
        // it replaces mSplashResults and retries launchActivity.
        mSplashActivityViewModel.getData().observe(this, data -> {
            SplashActivity.this.mSplashResults = data;
            bLoadingCompleted = true;
            launchActivity();
        });

        // Trigger loading of splash activity data.
        loadData(intent.getExtras());

        // Save last app open time.
        PreferenceManager.getDefaultSharedPreferences(mContext)
                         .edit()
                         .putLong(KEY_LAST_OPENED_APP, System.currentTimeMillis())
                         .apply();

        // Check if user clicked a home screen widget on their launcher.
        Serializable eventProperties = intent.getSerializableExtra("bundle_extras_analytics_resume_app_widget_click");
        // The widget click properties arrive as a serialized map and are forwarded to analytics as
        // a HashMap through an unchecked cast.
        if (null != eventProperties) {
            Analytics.trackEvent(getString(R.string.event_opened_app_from_widget),
                    (HashMap<String, String>) eventProperties);
        }

        // Check if user clicked update notification.
        if ("com.qualadex.agnpcertification.app_update_push_notification".equals(intent.getAction())) {
            AppUpdateService.notificationClicked(mContext, intent);
        }
    }

    @Override
    public void onDestroy() {
        // Nulling the field prevents a second release on a later destroy.
        if (null != mPlayer) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
        // The screen is tagged on every resume, not only on first show.
        Analytics.tagScreen(getString(R.string.screen_tag_splash_screen));
    }

    /**
     * Central gate, called from the animation end, the data observer, video completion and a
     * successful questionnaire result. It does nothing while an update is in progress, or until
     * the animation has finished with no video playing. With a stored token it goes home once
     * loading is done. Without one it first checks for the onboarding video, then, once loading is
     * done, starts the account flow and fades in the loading screen behind it.
     */
    private void launchActivity() {
        Debug.v("bAnimationCompleted: %b, bLoadingCompleted: %b, bOnboardingVideoCompleted: %b, bOnboardingVideoIsPlaying: %b", bAnimationCompleted, bLoadingCompleted, bOnboardingVideoCompleted, bOnboardingVideoIsPlaying);

        checkForSyncUpgradeDialogStatus();

        if (isUpdateInProgress()) {
            // Assets are being updated, don't interrupt.
            Debug.v("Update in progress. Ignoring start.");

            return;
        }

        // An authenticated user never reaches the onboarding video check.
        if (bAnimationCompleted && !bOnboardingVideoIsPlaying) {
            // Animations should always run before we do any action.
            UserAsset userAsset = AssetHelper.loadUser(this, UserHelper.getActiveUser(this));
            Debug.v("user: %s", userAsset);

            if (null != userAsset && null != userAsset.getAuthenticationToken()) {
                // User is valid
                if (bLoadingCompleted) {
                    // User already exists in app
                    launchHomeActivity();
                }
            }
            else {
                // The first pass without a token only checks for the video. That call either plays
                // it or completes at once, and in both cases onboardingVideoCompleted calls back
                // in here.
                if (!bOnboardingVideoCompleted) {
                    checkForOnboardingVideo();
                }
                else if (bLoadingCompleted) {
                    // The free purchase order's name is recorded only when one exists, while the
                    // trial attribute is set to false every time.
                    PurchaseOrderAsset order = AssetHelper.loadPurchaseOrderFree(getContentResolver());
                    if (null != order) {
                        Apptimize.setUserAttribute(getString(R.string.property_subscription_purchase_order), order.getName());
                    }
                    Apptimize.setUserAttribute(getString(R.string.trial), false);

                    // Start frontend flow when no user with authentication token has been found.
                    Intent userAccountIntent = getIntent();

                    // The request code is 107 when the intent's data URI is an admin-login deep
                    // link, otherwise 105.
                    int requestCode = 105;
                    Uri uri = userAccountIntent.getData();
                    if (Utils.isAdminLoginDeeplinkUri(uri)) {
                        requestCode = 107;
                    }

                    FragmentFactory.startUserAccountActivityForResults(this, userAccountIntent, null, null, requestCode);

                    // Reveal loading screen.
                    mLoadingScreen.animate()
                                  .alpha(1)
                                  .setDuration(mContext.getResources().getInteger(R.integer.splash_screen_animation_duration))
                                  .setStartDelay(mContext.getResources().getInteger(R.integer.splash_screen_animation_delay_1))
                                  .start();
                }
            }
        }
    }

    /**
     * A pending questionnaire takes priority and returns early. Otherwise, sign-up result codes
     * create the "Onboarding" checklist state. "AddOn" is created on every path that reaches the
     * home start, even when mSplashResults is null, and the home activity then receives the
     * current intent and the results, which may be null.
     */
    private void launchHomeActivity() {
        if (null != mSplashResults) {
            // If user should be presented with questionnaire.
            if (null != mSplashResults.questionnaireNavigationItem) {
                FragmentFactory.startOnboardingQuestionnaireForResults(this, mSplashResults.questionnaireNavigationItem, null);
                return;
            }
            switch (mSplashResults.userAccountResultCode) {
                case UserAccountActivity.RESULT_USER_SIGNED_UP:
                case UserAccountActivity.RESULT_USER_SIGNED_UP_FACEBOOK:
                case UserAccountActivity.RESULT_USER_SIGNED_UP_GOOGLE: {
                    // If user is new we want to make sure that onboarding checklist is present.
                    ChecklistHelper.createNewClassificationChecklistState(mContext,
                            "Onboarding");
                    break;
                }
            }
        }
        // Always make sure that add-on page is present.
        ChecklistHelper.createNewClassificationChecklistState(mContext,
                "AddOn");

        FragmentFactory.startHomeActivity(this, getIntent(), mSplashResults, null);
    }

    /**
     * The bundle may be null when the launching intent has no extras; results come back through
     * the observer registered in onCreate.
     */
    private void loadData(Bundle bundle) {
        mSplashActivityViewModel.setArguments(bundle);
        mSplashActivityViewModel.loadData(mContext);
    }

    /**
     * Clears the playing flag and sets the completed flag before re-entering launchActivity, so
     * the next pass skips the video check and can start the account flow.
     */
    private void onboardingVideoCompleted() {
        Debug.v();

        bOnboardingVideoCompleted = true;
        bOnboardingVideoIsPlaying = false;

        mPlayerGroup.setVisibility(View.GONE);
        launchActivity();
    }
}
