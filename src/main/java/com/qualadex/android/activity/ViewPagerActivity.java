/*
 * Hosts a pager of study items (flashcards, terminology, quiz and scenario questions) and drives a
 * session through it, keeping a progress meter, answer streaks, a credit (rate limit) display and
 * lock, a rate-app prompt and optional item-delivery top-ups in step with the current page.
 * onCreate picks the progress data (saved state over intent extras over a fresh default), hands
 * the assets to the adapter, jumps to the stored index and refreshes progress. Card callbacks
 * funnel into finishCard or finishQuizCard and then nextCard, which advances mCurrentIndex, raises
 * the paging cap and re-checks the credit lock and rate-app flag. When no card is left the
 * activity finishes, first showing a category-completed modal, a quiz summary or the onboarding
 * categories list where those apply. mCurrentIndex, mAssets, mProgressMeterData and mStreakMap are
 * shared by almost every method, so the index must be current before any of them reads the asset
 * list.
 */
package com.qualadex.android.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.HapticFeedbackHelper;
import com.qualadex.android.ItemDeliveryHelper;
import com.qualadex.android.PagerNavigationCallbacks;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.ShareHelper;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.AssetPagerAdapter;
import com.qualadex.android.adapter.BasePagerAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.BaseDialogFragment;
import com.qualadex.android.dialog.CategoryCompletedTransitionFragment;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.App;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardShareData;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.RateLimitModalConfig;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.ui.CreditView;
import com.qualadex.android.ui.ProgressMeter;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Relies on the base activity for mAssets, mAdapter, mPager, mCurrentIndex, mNavigationItemAsset,
 * mContext and mToolbar, and answers the pager navigation callbacks that the card pages invoke.
 */
public class ViewPagerActivity extends BasePagerActivity implements PagerNavigationCallbacks
{
    /**
     * Flag read from the navigation item's extra bundle; when true, the last card opens the
     * categories list, and the new navigation item carries the flag forward.
     */
    public static final String KEY_ONBOARDING_FLOW = "key_onboarding_flow";
    /**
     * One-shot flag: updateCompletedQuestions sets it at a milestone and checkForRateApp removes
     * it before prompting, so each milestone prompts at most once.
     */
    private static final String PREFS_SHOW_RATE_APP_DIALOG = "prefs_show_rate_app_dialog";
    /**
     * Positional format pattern filled with the active user, giving each user a separate "has
     * rated" key.
     */
    private static final String PREFS_HAS_RATED_APP_USER_X = "prefs_has_rated_app_%1$s";
    /**
     * Running answer total kept across sessions; loaded in onResume and incremented in
     * updateCompletedQuestions.
     */
    private static final String KEY_COMPLETED_QUESTIONS = "completedQuestions";
    /**
     * Milestones are matched exactly with ArrayUtils.contains: reaching 75 sets the prompt flag,
     * while 74 or 76 do not.
     */
    private static final int[] RATE_APP_DIALOG_ANSWERED_QUESTIONS = { 75, 225, 450, 750, 1125, 1575 };

    /**
     * Returned from getOffscreenPageLimit as the number of pages kept alive on each side of the
     * current one.
     */
    private static final int PAGE_LIMIT = 2;
    /**
     * Found in onCreate only when there are assets, so methods guard it against null.
     */
    protected ProgressMeter mProgressMeter;
    /**
     * Created only for rate-limited destinations; updateRateLimitUi does nothing while it is null.
     */
    protected CreditView mCreditView;
    /**
     * Source of the meter's counts and the index saved in onSaveInstanceState; it is rebuilt with
     * a larger total when item delivery appends cards.
     */
    protected ProgressMeterData mProgressMeterData;
    /**
     * Assigned only on the non-empty path of onCreate; onResume and the rate-app code read it
     * afterwards.
     */
    protected SharedPreferences mSharedPreferences;
    protected int mCompletedQuestions;
    /**
     * Non-null while the credit lock dialog is showing; checkForRateLimit uses it to avoid
     * stacking a second dialog.
     */
    private CustomDialogFragment mRateLimitLockDialogFragment;

    /**
     * Streaks per category id, with key 0 holding the overall streak; SparseIntArray.get returns 0
     * for a missing key, so the first correct answer yields 1. The map is kept in memory only and
     * is not written to the saved state.
     */
    protected SparseIntArray mStreakMap = new SparseIntArray();
    /**
     * Holder for cards fetched ahead by checkForItemDeliveryFetch and consumed by
     * completeItemDelivery; it starts out empty and incomplete.
     */
    protected ItemDeliveryHelper.ItemDeliveryFlashcards mItemDeliveryFlashcards = new ItemDeliveryHelper.ItemDeliveryFlashcards(false);

    /**
     * Builds the asset adapter for the current navigation item; the cast requires mContext to be a
     * FragmentActivity.
     */
    @Override
    public BasePagerAdapter setupAdapter()
    {
        Debug.v();

        return new AssetPagerAdapter((FragmentActivity) mContext, mNavigationItemAsset);
    }

    @Override
    public int getOffscreenPageLimit()
    {
        return PAGE_LIMIT;
    }

    /**
     * The layout must provide the coordinator_layout and bar views that onCreate looks up.
     */
    @Override
    public int getContentView()
    {
        return R.layout.activity_viewpager;
    }

    /**
     * True for tag-based flashcard or terminology destinations and for quiz or scenario
     * destinations; only these get share data attached.
     */
    private boolean canShareContent()
    {
        return usesTags() || (NavigationDestination.isQuiz(mNavigationItemAsset.getNavigationDestination()))
                || (NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Debug.v();

        // With no assets the else branch shows a toast and finishes, so every later method may
        // assume mAssets holds at least one entry.
        if (mAssets != null && mAssets.size() != 0)
        {
            String navigationDestination = mNavigationItemAsset.getNavigationDestination();

            // In the case of terminology lookup tag, use darkening tint for background.
            if (NavigationDestination.isTerminology(navigationDestination))
            {
                findViewById(R.id.coordinator_layout).setBackgroundColor(ContextCompat.getColor(this, R.color.black_10_transparent));
            }

            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Progress data comes from the launching intent first; a saved state then replaces it,
            // even with null, and a default is built only if neither supplies one.
            Bundle extras = getIntent().getBundleExtra("key_intent_extra");

            if (extras != null)
            {
                mProgressMeterData = extras.getParcelable("key_extras0");
            }

            Debug.v(mProgressMeterData);

            if (savedInstanceState != null)
            {
                mProgressMeterData = savedInstanceState.getParcelable("key_extras0");
            }

            if (mProgressMeterData == null)
            {
                // The default covers every loaded asset with zero completed counts, so the meter
                // counts from the start of this list.
                int unanswered = FlashcardStatus.getInstance(mContext).unanswered;
                mProgressMeterData = new ProgressMeterData(mContext, mAssets.size(), 0, 0, 0, false, unanswered);
            }

            Debug.v("progressMeterData: %s", mProgressMeterData);

            mProgressMeter = findViewById(R.id.bar);
            mProgressMeter.setTag("tag_question_progress_holder");

            // The share data goes into the navigation item's extra bundle, the same object the
            // adapter received in setupAdapter.
            if (canShareContent())
            {
                FlashcardShareData flashcardShareData = ShareHelper.getFlashcardShareData(mContext);
                mNavigationItemAsset.getExtraBundle().putParcelable("key_flaschard_share_data", flashcardShareData);
            }

            // Tag-based destinations keep the three-colour bar; the rest get a single colour,
            // floater_one for scenarios and accent_one otherwise.
            if (!usesTags())
            {
                if (NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination()))
                    mProgressMeter.setColors(mContext, R.color.floater_one);
                else
                    mProgressMeter.setColors(mContext, R.color.accent_one);
            }

            // The pager opens at the index carried by the progress data, which is how a recreated
            // or relaunched session resumes mid-list.
            mCurrentIndex = (mProgressMeterData == null)
                    ? 0
                    : mProgressMeterData.getIndex();

            Debug.v("index: %d", mCurrentIndex);

            // For live (non-review) quiz and scenario sessions, forward paging is capped at the
            // starting index; nextCard and updateStats raise the cap as questions are answered.
            if ((NavigationDestination.isQuiz(navigationDestination)
                        || NavigationDestination.isScenario(navigationDestination))
                    && (!NavigationDestination.isQuizReview(navigationDestination))
                        && !NavigationDestination.isScenarioReview(navigationDestination))
            {
                ((AssetPagerAdapter) mAdapter).setPagingRightLimitIndex(mCurrentIndex);

                if (!NavigationDestination.isUserQuiz(navigationDestination))
                {
                    String type = NavigationDestination.isScenario(navigationDestination)
                            ? "scenario"
                            : "quiz";

                    if ("internal_quiz_grouping".equals(navigationDestination))
                    {
                        type = "navigation_group";
                    }

                    TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext, "view_asset", type, mNavigationItemAsset.getResourceId());
                }
            }

            // Assets must be in the adapter before the jump so the target position exists; false
            // makes the jump without animation.
            mAdapter.setAssets(mAssets);
            mPager.setCurrentItem(mCurrentIndex, false);

            // The credit view is pinned to the right of the toolbar; the cast relies on addView
            // having given it Toolbar layout params.
            if (RateLimitHelper.isRateLimitedDestination(navigationDestination))
            {
                mCreditView = new CreditView(mContext);
                mToolbar.addView(mCreditView);
                Toolbar.LayoutParams params = (Toolbar.LayoutParams) mCreditView.getLayoutParams();
                params.gravity = Gravity.RIGHT;
            }

            // Flashcard, quiz and scenario sessions hide the meter and disable swiping, so they
            // move only through the card callbacks; terminology keeps swiping.
            if (NavigationDestination.isFlashcard(navigationDestination)
                    || NavigationDestination.isQuiz(navigationDestination)
                        || NavigationDestination.isScenario(navigationDestination))
            {
                mProgressMeter.setVisibility(View.GONE);
                disableSwiping();
            }

            // Runs the first refresh: card reload, meter, credit display and item-delivery
            // prefetch.
            updateProgress();
        }
        else
        {
            Toast.makeText(mContext, R.string.could_not_display_items, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Flashcard or terminology destinations that are not user quizzes; these show red, yellow and
     * green counts on the bar.
     */
    private boolean usesTags()
    {
        String navigationDestination = mNavigationItemAsset.getNavigationDestination();

        return (NavigationDestination.isFlashcard(navigationDestination)
                    || NavigationDestination.isTerminology(navigationDestination))
                        && !NavigationDestination.isUserQuiz(navigationDestination);
    }

    /**
     * Excludes user quizzes and learning modules; only these plain flashcard sessions count
     * completed questions and trigger the rate-app prompt.
     */
    private boolean isRegularFlashcardDestination()
    {
        String navigationDestination = mNavigationItemAsset.getNavigationDestination();

        return NavigationDestination.isFlashcard(navigationDestination)
                && !NavigationDestination.isUserQuiz(navigationDestination)
                    && !NavigationDestination.isLearningModule(navigationDestination);
    }

    /**
     * Study destinations get the flashcard menu unless the product hides the overflow menu; quiz
     * and scenario also hide and disable the importance action, and every other destination falls
     * back to the base menu.
     */
    @Override
    public void inflateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
    {
        String navigationDestination = mNavigationItemAsset.getNavigationDestination();

        if (NavigationDestination.isFlashcard(navigationDestination)
                || NavigationDestination.isTerminology(navigationDestination)
                    || NavigationDestination.isQuiz(navigationDestination)
                        || NavigationDestination.isScenario(navigationDestination))
        {
            boolean hideOverflowMenu = AssetHelper.loadProductVar(mContext, getString(R.string.hide_overflow_menu), false);
            if (!hideOverflowMenu)
            {
                menuInflater.inflate(R.menu.menu_flashcard, menu);

                if (NavigationDestination.isQuiz(navigationDestination)
                        || NavigationDestination.isScenario(navigationDestination))
                {
                    MenuItem item = menu.findItem(R.id.action_mark_importance);
                    if (item != null)
                    {
                        item.setVisible(false);
                        item.setEnabled(false);
                    }
                }
            }
        }
        else
        {
            super.inflateMenu(menu, menuInflater);
        }
    }

    /**
     * Reports whether the pager currently accepts swipe gestures, which onCreate turns off for
     * card-driven sessions.
     */
    public boolean isSwipingEnabled()
    {
        Debug.v();

        return mPager.isUserInputEnabled();
    }

    @Override
    public void enableSwiping()
    {
        Debug.v();

        mPager.setUserInputEnabled(true);
    }

    @Override
    public void disableSwiping()
    {
        Debug.v();

        mPager.setUserInputEnabled(false);
    }

    /**
     * Returns false; setToolbarTitle still passes the title on to the progress meter.
     */
    @Override
    public boolean displayToolbarTitle()
    {
        return false;
    }

    /**
     * Refreshes the current card's data, then the meter, credit display and item-delivery
     * prefetch; onCreate and every page selection call it.
     */
    private void updateProgress()
    {
        Debug.v();

        /*
         * update current state
         */

        updateAssetData();

        /*
         * update progress meter
         */

        int count = mProgressMeterData.isCompletedAll()
                ? mProgressMeterData.getCompletedGreen()
                    + mProgressMeterData.getCompletedYellow()
                        + mProgressMeterData.getCompletedRed()
                : 0;

        /*
         * update progress number label
         */

        int totalCount = count + mAssets.size();
        // With count 6, 10 assets and index 4 this shows 11 of 16; with count 0 it shows 5 of 10.
        // A zero total shows 0 rather than 1.
        int currentCount = totalCount == 0 ? 0 : count + mCurrentIndex + 1;

        Debug.v("%d of %d", currentCount, totalCount);

        if (mProgressMeter != null)
        {
            mProgressMeter.updateProgressNumber(currentCount, totalCount);

            // Tag-based sessions fill the bar with current plus completed colour counts; others
            // fill it by position.
            if (usesTags())
            {
                mProgressMeter.updateProgressBar(true, totalCount,
                        mProgressMeterData.getRed() + mProgressMeterData.getCompletedRed(),
                        mProgressMeterData.getYellow() + mProgressMeterData.getCompletedYellow(),
                        mProgressMeterData.getGreen() + mProgressMeterData.getCompletedGreen());
            }
            else
            {
                mProgressMeter.updateProgressBar(true, totalCount, currentCount);
            }

            // The credit display refresh happens only inside the meter's null check, with no flip
            // animation.
            updateRateLimitUi(false);
        }

        // Runs on every page change, so reaching the last card starts the next fetch early.
        checkForItemDeliveryFetch();
    }

    /**
     * Reloads the flashcard at the current index and swaps it into mAssets so later reads see its
     * stored state; non-flashcards and a null reload leave the entry as it was.
     */
    private void updateAssetData()
    {
        Debug.v("currentIndex: %d", mCurrentIndex);

        Asset asset = mAssets.get(mCurrentIndex);

        if (asset instanceof FlashcardAsset)
        {
            FlashcardAsset assetFlashcard = (FlashcardAsset) asset;

            FlashcardAsset updatedFlashcard = AssetHelper.loadFlashcard(
                    mContext,
                    assetFlashcard.getId(),
                    assetFlashcard.getCategoryId(),
                    false,
                    false,
                    NavigationDestination.isCategoryIndifferentDestination(mNavigationItemAsset.getNavigationDestination()),
                    NavigationDestination.isNoCategoryDestination(mNavigationItemAsset.getNavigationDestination())
            );

            if (updatedFlashcard != null)
                mAssets.set(mCurrentIndex, updatedFlashcard);
        }
    }

    /**
     * Counts one answered question for plain flashcard sessions and persists it; the prefix
     * increment means the stored value already includes this answer.
     */
    private void updateCompletedQuestions()
    {
        Debug.v();

        if (isRegularFlashcardDestination())
        {
            mSharedPreferences.edit().putInt(KEY_COMPLETED_QUESTIONS, ++mCompletedQuestions).apply();

            if (ArrayUtils.contains(RATE_APP_DIALOG_ANSWERED_QUESTIONS, mCompletedQuestions))
                mSharedPreferences.edit().putBoolean(PREFS_SHOW_RATE_APP_DIALOG, true).commit(); // checked in checkForRateApp when moving to the next card

            // The cast assumes the current item of a plain flashcard session is a FlashcardAsset.
            FlashcardAsset flashcardAsset = (FlashcardAsset) mAssets.get(mCurrentIndex);

            // Study-goal progress is checked only when rate limiting is off or this card is
            // already purchased.
            if (!RateLimitHelper.getInstance(mContext).isRateLimitEnabled()
                    || RateLimitHelper.getInstance(mContext).isFlashcardPurchased(mContext, flashcardAsset, mNavigationItemAsset.getNavigationDestination()))
            {
                StudyGoalHelper.checkStudyGoalCompletedForToday(mContext);
            }

            ChecklistHelper.completedChecklistAction(mContext, "Answer Practice Questions", mCompletedQuestions);
        }
    }

    /**
     * Called from nextCard only after a successful advance; when the milestone flag is set, it
     * clears the flag and either asks whether the user enjoys the app or, for a user marked as
     * having rated, requests the rating directly.
     */
    private void checkForRateApp()
    {
        Debug.v();

        if (isRegularFlashcardDestination() && mSharedPreferences.getBoolean(PREFS_SHOW_RATE_APP_DIALOG, false))
        {
            mSharedPreferences.edit().remove(PREFS_SHOW_RATE_APP_DIALOG).apply();

            boolean hasUserRatedApp = mSharedPreferences.getBoolean(String.format(PREFS_HAS_RATED_APP_USER_X,
                    UserHelper.getActiveUser(this)), false);

            if (!hasUserRatedApp)
            {
                // The dialog cannot be cancelled; "yes" starts the rating flow and marks this user
                // as rated, "no" opens the feedback dialog.
                new CustomDialogFragment.Builder(this)
                        .setIcon(R.drawable.ic_thumbsup_large)
                        .setIconHeight(R.dimen.global_padding_4xlarge)
                        .setTitle(Html.fromHtml(getString(R.string.dialog_enjoying_app_title, App.getInstance(this).getProductName()), Html.FROM_HTML_MODE_LEGACY))
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            // Triggers the in-app rating flow.
                            Utils.requestAppRating(this, true);

                            mSharedPreferences.edit().putBoolean(String.format(PREFS_HAS_RATED_APP_USER_X,
                                    UserHelper.getActiveUser(this)), true).apply();
                        })
                        .setNegativeButton(R.string.no, (dialog, which) -> displayHelpUsImproveDialog())
                        .setCancelable(false)
                        .create().show();

                Analytics.trackEvent(getString(R.string.event_displayed_enjoying_app_dialog));
            }
            else
                Utils.requestAppRating(this, false); // Directly request the in-app rating.
        }
    }

    // Display modal dialog to redirect the user to "help us improve" support request if they're not enjoying the app so far.
    private void displayHelpUsImproveDialog()
    {
        // The positive button opens a support email whose body ends with app and device info; "not
        // now" has no action. The displayed event is tracked as soon as the dialog is shown.
        new CustomDialogFragment.Builder(this)
                .setTitle(R.string.dialog_improve_app_title)
                .setSubTitle(R.string.dialog_improve_app_description)
                .setPositiveButton(R.string.dialog_improve_app_button, (dialog, which) ->
                {
                    new Utils.SupportEmailIntentBuilder(this)
                            .setBody(getString(R.string.rate_app_feedback_body) + Utils.getAppAndDeviceInfo(this))
                            .startIntent();

                    Analytics.trackEvent(getString(R.string.event_tapped_provide_feedback));
                })
                .setNegativeButton(R.string.not_now, null)
                .create().show();

        Analytics.trackEvent(getString(R.string.event_displayed_improve_app_dialog));
    }

    /**
     * Shows a lock dialog when rate limiting is on, the current item is a flashcard, no credits
     * remain and the card is not purchased; in every other case it dismisses any lock. Called
     * after each advance attempt and from onResume.
     */
    private void checkForRateLimit()
    {
        Debug.v();

        if (RateLimitHelper.getInstance(mContext).isRateLimitEnabled())
        {
            Asset asset = mAssets.get(mCurrentIndex);

            if (asset instanceof FlashcardAsset)
            {
                FlashcardAsset flashcardAsset = (FlashcardAsset) asset;

                if (!RateLimitHelper.getInstance(mContext).hasRemainingCredits()
                        && !RateLimitHelper.getInstance(mContext).isFlashcardPurchased(mContext, flashcardAsset, mNavigationItemAsset.getNavigationDestination()))
                {
                    Debug.v("Credit lock dialog exists: %b", mRateLimitLockDialogFragment != null);

                    // An existing dialog is left as it is, so repeated checks while locked create
                    // no duplicates.
                    if (mRateLimitLockDialogFragment == null)
                    {
                        // Texts start from string resources and may be replaced by a catalog page
                        // or the product config.
                        String title, subTitle, positiveText, neutralText;

                        title = mContext.getString(R.string.rate_limit_modal_title);
                        subTitle = mContext.getString(R.string.rate_limit_modal_subtitle_x, RateLimitHelper.getInstance(mContext).getTotalCredits());
                        positiveText = mContext.getString(R.string.rate_limit_modal_button_positive);
                        neutralText = mContext.getString(R.string.rate_limit_modal_button_negative);

                        UserAsset userAsset = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
                        boolean useDefaultConfig = true;

                        // Without a loaded user the default product config is used; for a card
                        // outside the base plan, the first catalog page with both a title and an
                        // affirmative text supplies the texts.
                        if (userAsset != null)
                        {
                            useDefaultConfig = CatalogHelper.isBasePlanAssetTypeFlashcard(mContext, flashcardAsset.getId(),
                                    PurchaseOrderHelper.getInstance(mContext).getPurchaseData().purchaseOrderTypeName, userAsset.getClassification());

                            if (!useDefaultConfig)
                            {
                                ArrayList<CatalogPageAsset> catalogPages = CatalogHelper.getCatalogPagesForAssetTypeFlashcard(mContext, flashcardAsset.getId(), userAsset.getId());

                                for (CatalogPageAsset catalogPage : catalogPages)
                                {
                                    if (!TextUtils.isEmpty(catalogPage.getRateLimitTitle()) && !TextUtils.isEmpty(catalogPage.getRateLimitAffirmativeButtonText()))
                                    {
                                        title = catalogPage.getRateLimitTitle();
                                        subTitle = catalogPage.getRateLimitSubtitle();
                                        positiveText = catalogPage.getRateLimitAffirmativeButtonText();

                                        // The neutral text is replaced only when the page supplies
                                        // one, so an empty negative text keeps the resource value.
                                        if (!TextUtils.isEmpty(catalogPage.getRateLimitNegativeButtonText()))
                                        {
                                            neutralText = catalogPage.getRateLimitNegativeButtonText();
                                        }

                                        break;
                                    }
                                }
                            }
                        }

                        // Not reached when catalog pages were consulted, even if none matched; in
                        // that case the resource texts stay.
                        if (useDefaultConfig)
                        {
                            try
                            {
                                // The product variable is parsed into a config; a parse failure
                                // falls into the catch and keeps the earlier texts.
                                RateLimitModalConfig rateLimitModalConfig = AssetFactory.createAssetFromResponse(RateLimitModalConfig.class,
                                        AssetHelper.loadProductVar(mContext, mContext.getString(R.string.rate_limit_modal_config), null));

                                if (rateLimitModalConfig != null)
                                {
                                    title = rateLimitModalConfig.title;
                                    subTitle = rateLimitModalConfig.subtitle;
                                    positiveText = rateLimitModalConfig.button_positive;

                                    if (!TextUtils.isEmpty(rateLimitModalConfig.button_negative))
                                        neutralText = rateLimitModalConfig.button_negative;
                                }
                            }
                            catch (Exception e)
                            {
                                // keep the default modal texts
                            }
                        }

                        // These parameters are shared by the "viewed" event below and the
                        // "dismissed" event sent from the neutral button.
                        HashMap<String, String> customParams = new HashMap<>();
                        customParams.put(mContext.getString(R.string.property_source_type), "Flashcard");
                        customParams.put(mContext.getString(R.string.property_source_id), String.valueOf(flashcardAsset.getId()));
                        customParams.put(mContext.getString(R.string.property_rate_limit_quantity), String.valueOf(RateLimitHelper.getInstance(mContext).getTotalCredits()));

                        // Auto-dismiss is off, so the upgrade button leaves the lock up; only the
                        // neutral button, or a later check that finds credit or a purchase,
                        // removes it.
                        mRateLimitLockDialogFragment = new CustomDialogFragment.Builder(mContext)
                                .setIcon(R.drawable.ic_rate_limit)
                                .setIconHeight(R.dimen.modal_icon_size)
                                .setTitle(title)
                                .setSubTitle(subTitle)
                                .setCancelable(false)
                                .setCloseIcon(true)
                                .setDisableAutoDismiss(true)
                                .setPositiveButton(positiveText, (dialog, which) ->
                                {
                                    Debug.v();

                                    Bundle extras = new Bundle();
                                    extras.putInt("key_extra_preferred_po_config_res", R.string.preferred_po_via_rate_limit);
                                    // The asset is read at tap time, so the upgrade screen gets
                                    // whichever item is current then.
                                    FragmentFactory.showUpgradeScreen(mContext, (BaseAsset) mAssets.get(mCurrentIndex), mContext.getString(R.string.property_upgrade_screen_source_rate_limit_modal), null, extras);
                                })
                                .setNeutralButton(neutralText, (dialog, which) ->
                                {
                                    Debug.v();

                                    dismissRateLimitLockDialogFragment();
                                    Analytics.trackEvent(mContext.getString(R.string.event_dismissed_rate_limit_modal), customParams);
                                    // Dismissing the lock ends the whole session rather than just
                                    // closing the dialog.
                                    finish();
                                })
                                .create();

                        mRateLimitLockDialogFragment.show();

                        Analytics.trackEvent(getString(R.string.event_viewed_rate_limit_modal), customParams);
                        Analytics.incrementCustomDimension(ViewPagerActivity.this, Analytics.LocalyticsCustomDimensions.RATE_LIMIT_TIMES_HIT);
                    }
                    // Returning here keeps the lock; falling through dismisses it.
                    return;
                }
            }

            dismissRateLimitLockDialogFragment();
        }
        else
        {
            dismissRateLimitLockDialogFragment();
        }
    }

    /**
     * Clearing the field lets the next lock build a fresh dialog; calling it with no dialog shown
     * does nothing.
     */
    private void dismissRateLimitLockDialogFragment()
    {
        Debug.v("Dismissing credit lock dialog");

        if (mRateLimitLockDialogFragment != null)
        {
            mRateLimitLockDialogFragment.dismiss();
            mRateLimitLockDialogFragment = null;
        }
    }

    /**
     * For start-widget item delivery, reaching the last card starts loading the next batch into a
     * fresh holder; finishCard later waits on that holder before appending.
     */
    private void checkForItemDeliveryFetch()
    {
        Debug.v();

        if (ItemDeliveryHelper.isItemDeliveryEnabled(mContext))
        {
            boolean isStartWidgetItemDelivery = mNavigationItemAsset.getExtraBundle().getBoolean("extra_start_widget_item_delivery");
            Debug.v("isStartWidgetItemDelivery: %b", isStartWidgetItemDelivery);

            if (isStartWidgetItemDelivery)
            {
                Debug.v("mCurrentIndex: %d, mAssetSize: %d", mCurrentIndex, mAssets.size());

                if (mCurrentIndex + 1 == mAssets.size())
                {
                    Debug.v("last item - load new set from api");

                    mItemDeliveryFlashcards = new ItemDeliveryHelper.ItemDeliveryFlashcards(false);

                    ItemDeliveryHelper.loadItemDeliveryFlashcards(mContext, flashcards ->
                    {
                        // The callback copies the result into whichever holder the field
                        // references when it runs.
                        mItemDeliveryFlashcards.completed = flashcards.completed;
                        mItemDeliveryFlashcards.flashcardAssets = flashcards.flashcardAssets;

                        Debug.v("loaded new items from api - completed: %b, total: %d", mItemDeliveryFlashcards.completed, mItemDeliveryFlashcards.flashcardAssets.size());
                        return null;
                    });
                }
            }
        }
    }

    /**
     * Shows the remaining credits for unpurchased flashcards under rate limiting and hides them
     * otherwise; cardFlipped is true only from flashcardFlip.
     */
    private void updateRateLimitUi(boolean cardFlipped)
    {
        Debug.v("cardFlipped: %b", cardFlipped);

        if (mCreditView != null && mAssets != null)
        {
            Asset asset = mAssets.get(mCurrentIndex);

            boolean displayRateLimit = false;

            if (RateLimitHelper.getInstance(mContext).isRateLimitEnabled() && asset instanceof FlashcardAsset)
            {
                FlashcardAsset flashcardAsset = (FlashcardAsset) asset;
                displayRateLimit = !RateLimitHelper.getInstance(mContext).isFlashcardPurchased(mContext, flashcardAsset, mNavigationItemAsset.getNavigationDestination());
            }

            Debug.v("displayRateLimit: %b", displayRateLimit);

            if (displayRateLimit)
            {
                int currentCredits = RateLimitHelper.getInstance(mContext).getCurrentCredits();
                int totalCredits = RateLimitHelper.getInstance(mContext).getTotalCredits();

                mCreditView.setCreditProgressVisibility(true);
                // Float division: 3 of 10 credits gives 30.0 with label "3", and 1 of 3 gives
                // about 33.3 instead of truncating to 33.
                mCreditView.setCreditProgress(((float) currentCredits * 100) / (float) totalCredits, String.valueOf(currentCredits));

                if (cardFlipped)
                {
                    // Animate credit number if user has flipped past the specified halfway mark.
                    if (RateLimitHelper.getInstance(mContext).getHalfway())
                    {
                        mCreditView.playHalfway();
                        RateLimitHelper.getInstance(mContext).setHalfway(false);
                    }
                }
            }
            else
            {
                mCreditView.setCreditProgressVisibility(false);
            }
        }
    }

    /*
     * implemented methods
     */

    @Override
    public void modelNext()
    {
        Debug.v();

        // A "next" action goes through finishCard so item delivery and end-of-session handling
        // apply.
        finishCard();
    }

    @Override
    public void modelPrevious()
    {
        Debug.v();

        // Moves back one card when not on the first one.
        previousCard();
    }

    @Override
    public void flashcardColor(int currentIndex, int colorNumber)
    {
        Debug.v();

        // Records the chosen colour for this card before counting it as answered and advancing.
        if (mProgressMeterData != null)
        {
            mProgressMeterData.setStatus(mContext, currentIndex, colorNumber);
        }

        updateCompletedQuestions();

        finishCard();
    }

    @Override
    public void flashcardFlip(int currentIndex, FlashcardAsset flashcardAsset, CategoryAsset categoryAsset)
    {
        Debug.v("index: %d, flashcardAsset: %s", currentIndex, flashcardAsset);

        // Streaks and category state are updated on every flip, and the credit view may animate.
        updateStats(currentIndex, flashcardAsset, categoryAsset);
        updateRateLimitUi(true);

        // Quiz and scenario questions advance as soon as they are flipped, or open the summary at
        // the end, except for the user-quiz item-questions style.
        if ((NavigationDestination.isQuiz(mNavigationItemAsset.getNavigationDestination())
                    || NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination()))
                        && !"internal_user_quiz_item_questions_style".equals(mNavigationItemAsset.getNavigationDestination()))
        {
            finishQuizCard(categoryAsset);
        }
    }

    @Override
    public void flashcardReviewed(CategoryAsset categoryAsset)
    {
        Debug.v();

        updateCompletedQuestions();

        // At the end only user quizzes open a summary; other sessions stay on the last card.
        if (!nextCard() && NavigationDestination.isUserQuiz(mNavigationItemAsset.getNavigationDestination()))
            showQuizSummary(categoryAsset);
    }

    /*
     * helpful methods
     */

    @Override
    public void onPageSelectedBehavior(int position)
    {
        Debug.v(position);

        // Every page selection refreshes progress for the now-current index.
        updateProgress();
    }

    /**
     * On the last card of a start-widget item-delivery session, waits behind a blocking dialog for
     * the prefetched batch, appends it and then advances; otherwise it advances at once.
     */
    private void finishCard()
    {
        Debug.v();

        if (ItemDeliveryHelper.isItemDeliveryEnabled(mContext))
        {
            boolean isStartWidgetItemDelivery = mNavigationItemAsset.getExtraBundle().getBoolean("extra_start_widget_item_delivery");
            Debug.v("isStartWidgetItemDelivery: %b", isStartWidgetItemDelivery);

            if (isStartWidgetItemDelivery)
            {
                Debug.v("mCurrentIndex: %d, mAssetSize: %d", mCurrentIndex, mAssets.size());

                if (mCurrentIndex + 1 == mAssets.size())
                {
                    ItemDeliveryHelper.waitForQuestionsUIBlockingWithDialog(mContext, mItemDeliveryFlashcards, () ->
                    {
                        Debug.v();

                        completeItemDelivery();
                        completeFinishCard();
                    });

                    // Returning prevents a second advance; the wait callback performs
                    // completeFinishCard itself.
                    return;
                }
            }
        }

        completeFinishCard();
    }

    /**
     * Appends the fetched item-delivery cards or, when none arrived, regular start-widget cards
     * for the grouping and category stored in the extras.
     */
    private void completeItemDelivery()
    {
        Debug.v();

        ArrayList<Asset> appendingAssets = new ArrayList<>();

        if (!mItemDeliveryFlashcards.flashcardAssets.isEmpty())
        {
            Debug.v("Adding new set of item delivery questions");

            appendingAssets.addAll(mItemDeliveryFlashcards.flashcardAssets);
        }
        else
        {
            Debug.v("Adding set set of regular questions");

            int groupingId = mNavigationItemAsset.getExtraBundle().getInt("extra_start_widget_modal_grouping_id");
            int startCategoryId = mNavigationItemAsset.getExtraBundle().getInt("extra_start_widget_modal_category_id");

            Debug.v("groupingId: %d, startCategoryId: %d", groupingId, startCategoryId);

            appendingAssets.addAll(AssetHelper.loadFlashcardsForStartWidget(mContext, groupingId, startCategoryId));
        }

        Debug.v("appendingAssets size: %d", appendingAssets.size());

        if (!appendingAssets.isEmpty())
        {
            // The progress data is rebuilt with the enlarged total, carrying over the completed
            // colour counts and taking a fresh unanswered status.
            mProgressMeterData = new ProgressMeterData(mContext,
                    mAssets.size() + appendingAssets.size(),
                    mProgressMeterData.getCompletedGreen(),
                    mProgressMeterData.getCompletedYellow(),
                    mProgressMeterData.getCompletedRed(), false, FlashcardStatus.getInstance(mContext).unanswered);

            // Once cards are appended, the following nextCard call finds them; with nothing
            // appended it finds no next card and the session ends.
            mAdapter.addAssets(appendingAssets);
        }
    }

    /**
     * Advances; at the end it may open the onboarding categories, then finishes, with a completion
     * modal first for a fully answered practice category that has a parent category.
     */
    private void completeFinishCard()
    {
        Debug.v();

        if (!nextCard())
        {
            launchOnboardingCategoriesList();

            String categoryName = null;

            if (NavigationDestination.isPracticeQuestionCategory(mNavigationItemAsset.getNavigationDestination()))
            {
                // Requires the whole set completed and no unanswered cards, plus a category with a
                // parent id above 0; otherwise the name stays null.
                if (mProgressMeterData.isCompletedAll() && mProgressMeterData.getUnanswered() == 0)
                {
                    Asset asset = mAssets.get(mCurrentIndex);

                    if (asset instanceof FlashcardAsset)
                    {
                        FlashcardAsset flashcardAsset = (FlashcardAsset) asset;
                        CategoryAsset categoryAsset = AssetHelper.loadCategory(mContext, flashcardAsset.getCategoryId(), false, false);

                        if (categoryAsset != null && categoryAsset.getParentCategoryId() > 0)
                            categoryName = categoryAsset.getName();
                    }
                }
            }

            Debug.v("categoryName: %s", categoryName);

            if (categoryName != null)
            {
                BaseDialogFragment dialogFragment = CategoryCompletedTransitionFragment.newInstance(categoryName);
                dialogFragment.show(this);
                // The finish is deferred until the modal closes, so the modal shows over this
                // activity.
                dialogFragment.setOnDismissListener(dialogFragment1 ->
                {
                    // Close the activity once the completion modal is dismissed
                    ViewPagerActivity.this.finish();
                });
            }
            else
                finish();
        }
    }

    /**
     * Quiz variant of completeFinishCard: at the end it opens the summary, which also finishes
     * this activity.
     */
    private void finishQuizCard(CategoryAsset categoryAsset)
    {
        Debug.v();

        if (!nextCard())
        {
            showQuizSummary(categoryAsset);
        }
    }

    /**
     * Launches the categories list after the last card when in the onboarding flow.
     */
    private void launchOnboardingCategoriesList()
    {
        Debug.v();

        // The navigation item's resource id is loaded as a category id; the new destination lists
        // categories of that category's type and passes the category id to the list.
        if (mNavigationItemAsset.getExtraBundle().getBoolean(KEY_ONBOARDING_FLOW))
        {
            final CategoryAsset categoryAsset = AssetHelper.loadCategory(mContext, mNavigationItemAsset.getResourceId(), false, false);

            if (categoryAsset != null)
            {
                final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setNavigationDestination("flashcard_categories");
                navigationItemAsset.setResourceId(categoryAsset.getCategoryTypeId());
                navigationItemAsset.getExtraBundle().putBoolean(KEY_ONBOARDING_FLOW, true);
                navigationItemAsset.getExtraBundle().putInt("extra_categories_category_id", categoryAsset.getId());

                FragmentFactory.setFragment(ViewPagerActivity.this, navigationItemAsset);
            }
        }
    }

    /**
     * Opens the matching review screen and finishes; the category, when given, replaces the
     * resource id and adds a quiz category parameter to the analytics event.
     */
    private void showQuizSummary(@Nullable CategoryAsset categoryAsset)
    {
        Debug.v(categoryAsset);

        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setId(mNavigationItemAsset.getId());
        navigationItemAsset.setName(mNavigationItemAsset.getName());
        final String navigationDestination;

        HashMap<String, String> customParams = new HashMap<>();

        // User quizzes go to the custom quiz review; other quizzes pick grouping, scenario or
        // plain quiz review in that order of checks.
        if (NavigationDestination.isUserQuiz(mNavigationItemAsset.getNavigationDestination()))
        {
            navigationDestination = "internal_custom_quiz_review";

            customParams.put(getString(R.string.property_name_of_quiz), mNavigationItemAsset.getName());
            Analytics.trackEvent(getString(R.string.event_completed_custom_quiz), customParams);
        }
        else
        {
            if (NavigationDestination.isQuizGrouping(mNavigationItemAsset.getNavigationDestination()))
                navigationDestination = "internal_quiz_grouping_review";
            else if (NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination()))
                navigationDestination = "internal_scenario_review";
            else
                navigationDestination = "internal_quiz_review";

            if (mNavigationItemAsset.getExtraBundle().getBoolean("Complete Mobile Mini Sim"))
                ChecklistHelper.completedChecklistAction(mContext, "Complete Mobile Mini Sim");

            if (categoryAsset != null)
                customParams.put(getString(R.string.property_quiz_category_id), String.valueOf(categoryAsset.getId()));

            if (NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination()))
                Analytics.trackEvent(getString(R.string.event_completed_case_quiz), customParams);
            else
                Analytics.trackEvent(getString(R.string.event_completed_quiz), customParams);
        }

        navigationItemAsset.setNavigationDestination(navigationDestination);
        navigationItemAsset.setResourceId(categoryAsset == null
                ? mNavigationItemAsset.getResourceId()
                : categoryAsset.getId());
        // The review item inherits all extras of this session's navigation item.
        navigationItemAsset.getExtraBundle().putAll(mNavigationItemAsset.getExtraBundle());

        FragmentFactory.setFragment(this, navigationItemAsset);
        finish();
    }

    private void previousCard()
    {
        Debug.v();

        if (mPager != null && mCurrentIndex > 0)
        {
            // The first card has no previous card, so a previous action there does nothing.
            mPager.setCurrentItem(--mCurrentIndex, true);
        }
    }

    private boolean nextCard()
    {
        Debug.v();

        boolean hasNext = false;

        // Advances only when the adapter reports a following page; e.g. with a cap of 4 at index 4
        // the index becomes 5 and the cap is raised to 5. Destinations without a cap (null) skip
        // the raise.
        if (mAdapter != null && mAdapter.hasNext(mCurrentIndex) && mPager != null)
        {
            hasNext = true;

            mCurrentIndex++;

            Integer pagingRightLimitIndex = ((AssetPagerAdapter) mAdapter).getPagingRightLimitIndex();
            if (pagingRightLimitIndex != null && mCurrentIndex > pagingRightLimitIndex)
                ((AssetPagerAdapter) mAdapter).setPagingRightLimitIndex(mCurrentIndex);

            mPager.setCurrentItem(mCurrentIndex, true);
        }

        // The lock is re-checked even when no advance happened, so the last card can still be
        // locked.
        checkForRateLimit();

        if (hasNext)
            checkForRateApp();

        return hasNext;
    }

    /**
     * Records a flipped answer: haptic feedback, streaks and category state for the card's
     * category and its parent.
     */
    private void updateStats(int currentIndex, @Nullable FlashcardAsset flashcardAsset, CategoryAsset categoryAsset)
    {
        Debug.v();

        // Cards without a positive category id get no feedback or updates; categoryAsset is
        // dereferenced below, so it must be non-null past the grouping check.
        if (flashcardAsset == null || flashcardAsset.getCategoryId() <= 0)
            return;

        String navigationDestination = mNavigationItemAsset.getNavigationDestination();
        boolean isCorrect = Utils.isAnsweredCorrectly(this, flashcardAsset);

        // Haptic feedback for a correct or incorrect answer.
        HapticFeedbackHelper.performHapticFeedback(mContext, isCorrect ? 16 : 17);

        if (NavigationDestination.isQuizGrouping(navigationDestination))
            return; // no status/streak updates for quiz groupings

        int categoryId = flashcardAsset.getCategoryId(), parentCategoryId = categoryAsset.getParentCategoryId();

        Integer categoryStreak = null, parentCategoryStreak = null, categoryStatus;
        // The category is marked completed only when the pager's current page has no following
        // page.
        categoryStatus = (mAdapter.hasNext(mPager.getCurrentItem()))
                ? CategoryStatus.getInstance(mContext).inProgress
                : CategoryStatus.getInstance(mContext).completed;

        Integer maxIndex = ((AssetPagerAdapter) mAdapter).getPagingRightLimitIndex();
        // A paging-limit update is sent only for quiz, user quiz or scenario cards answered at the
        // current cap; e.g. cap 3 at index 3 sends 4, other cases send null.
        Integer pagingLimitUpdate = (maxIndex == null || currentIndex != maxIndex || (!NavigationDestination.isQuiz(navigationDestination)
                                    && !NavigationDestination.isUserQuiz(navigationDestination)
                                        && !NavigationDestination.isScenario(navigationDestination))) ? null : ++currentIndex;

        /*
         * update in-memory streak map accordingly
         */

        if (isCorrect)
        {
            if (categoryId != 0)
            {
                // Missing entries read as 0, so a category's first correct answer stores 1.
                categoryStreak = mStreakMap.get(categoryId) + 1;
                mStreakMap.put(categoryId, categoryStreak);
            }

            if (parentCategoryId != 0)
            {
                parentCategoryStreak = mStreakMap.get(parentCategoryId) + 1;
                mStreakMap.put(parentCategoryId, parentCategoryStreak);
            }

            // The overall streak is not updated for quiz questions.
            if (!NavigationDestination.isQuiz(navigationDestination)
                        && !NavigationDestination.isUserQuiz(navigationDestination)
                            && !NavigationDestination.isScenario(navigationDestination))
            {
                // The overall streak is saved as the user's longest streak whenever it exceeds the
                // stored value.
                int streak = mStreakMap.get(0) + 1;
                mStreakMap.put(0, streak);

                if (AssetHelper.getLongestStreak(mContext, null) < streak)
                    AssetHelper.updateUserState(this, streak);
            }
        }
        else
        {
            // A wrong answer resets the overall, category and parent streaks; the parent's streak
            // then goes out as null.
            mStreakMap.delete(0);
            mStreakMap.delete(categoryId);
            mStreakMap.delete(parentCategoryId);
        }

        AssetHelper.updateCategoryState(mContext, categoryAsset, categoryStatus, pagingLimitUpdate, categoryStreak);

        /*
         * update parent category, if applicable
         */

        if (parentCategoryId != 0)
        {
            // The parent is updated through an id-only asset, always marked in progress and with a
            // paging update of 0.
            CategoryAsset parentCategory = new CategoryAsset();
            parentCategory.setId(parentCategoryId);

            AssetHelper.updateCategoryState(
                    mContext,
                    parentCategory,
                    CategoryStatus.getInstance(mContext).inProgress,
                    0, // no paging limit update for the parent category
                    parentCategoryStreak
            );
        }
    }

    @Override
    public void setToolbarTitle(@Nullable String title)
    {
        // Also shows the title in the progress meter, since displayToolbarTitle returns false.
        super.setToolbarTitle(title);

        if (mProgressMeter != null)
        {
            mProgressMeter.updateTitle(title);
        }
    }

    /*
     * lifecycle callbacks
     */

    @Override
    public void onResume()
    {
        super.onResume();

        Debug.v(mNavigationItemAsset);

        // The count is reloaded on every resume so updateCompletedQuestions builds on the stored
        // total.
        mCompletedQuestions = mSharedPreferences.getInt(KEY_COMPLETED_QUESTIONS, 0);

        // Re-applies or dismisses the lock on return, for example after credits or a purchase
        // changed while away.
        checkForRateLimit(); // make sure Rate Limit dialogs have been attached at this point
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Debug.v();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // don't save any other state to this bundle
        outState.clear();

        Debug.v();

        // The current index is stored in the progress data so a recreated activity reopens on the
        // same card; mProgressMeterData must be non-null here.
        mProgressMeterData.setIndex(mCurrentIndex);
        outState.putParcelable("key_extras0", mProgressMeterData);
    }
}
