/*
 * Walks a user through a learning module one screen at a time. The screen is chosen from a cursor
 * of indices held in the LearningModuleAsset.CurrentAsset that the view model supplies: a module
 * section, an asset within that section, and an item within a grouping. Each data emission from
 * the view model replaces the module and the cursor and redraws the intro screen, whose button
 * reads Start, Resume or Restart. Reviewed flashcards and the secondary toolbar button call
 * nextAsset, and the up button calls previousAsset; both change the cursor and then rebuild the
 * screen in startCurrentAssetFragment. A back press from any screen past the intro reloads the
 * data.
 */
package com.qualadex.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.PagerNavigationCallbacks;
import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.fragment.LearningModuleFragment;
import com.qualadex.android.fragment.ModuleSectionFragment;
import com.qualadex.android.fragment.QuestionContainerFragment;
import com.qualadex.android.fragment.TopicFragment;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AssetAssociation;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.GroupingAssetAssociation;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.ModuleSectionAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.CustomCoordinatorLayout;
import com.qualadex.android.ui.ProgressMeter;
import com.qualadex.android.viewmodel.LearningModuleViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class LearningModuleActivity extends BaseActivity implements CustomCoordinatorLayout.ViewActions, PagerNavigationCallbacks {

    private CustomCoordinatorLayout mCustomCoordinatorLayout;
    private ProgressMeter mProgressMeter;
    private LearningModuleViewModel mLearningModuleViewModel;
    /**
     * Latest module from the view model; it is null until the first emission reaches onUpdateData.
     */
    private LearningModuleAsset mLearningModuleAsset;
    /**
     * Navigation cursor taken from mLearningModuleAsset; the increment, decrement and setIndices
     * calls below change it in place.
     */
    private LearningModuleAsset.CurrentAsset mCurrentAsset;

    @Override
    public int getContentView() {
        return R.layout.activity_learning_module;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLearningModuleViewModel = new ViewModelProvider(this).get(LearningModuleViewModel.class);
        // The inherited navigation item's resource id selects the module, and it must be set
        // before loadData runs.
        mLearningModuleViewModel.setLearningModuleId(mNavigationItemAsset.getResourceId());
        // Each emission goes to onUpdateData, which sends the user back to the intro whatever
        // screen was showing.
        mLearningModuleViewModel.getData().observe(this, this::onUpdateData);
        mLearningModuleViewModel.loadData(mContext);

        mCustomCoordinatorLayout = findViewById(R.id.coordinator_layout);
        mCustomCoordinatorLayout.setupMenu(CustomCoordinatorLayout.MENU_TYPE_TOOLBAR, null, this);
        mProgressMeter = findViewById(R.id.progress_meter);
        mProgressMeter.setColors(this, R.color.accent_four);
        // Updates to-do item states of type "view_asset"/"learning_module" for this module id as
        // soon as the screen is created.
        TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext, "view_asset", "learning_module", mNavigationItemAsset.getResourceId());

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // On the intro, back closes the activity. Elsewhere it reloads with the second
                // argument true, and that emission redraws the intro.
                if (isLearningModuleIntroShown(LearningModuleActivity.this)) {
                    finish();
                } else {
                    getLearningModuleViewModel(LearningModuleActivity.this).loadData(mContext, true);
                }
            }
        });
    }

    private boolean isLearningModuleIntroVisible() {
        final Fragment fragment = mFragmentManager.findFragmentById(R.id.container);
        // The completion screen is also a LearningModuleFragment, but its section index equals the
        // section count, so the index check excludes it. With 3 sections, index 3 is the
        // completion screen and counts as not the intro. This check needs data to have been
        // loaded.
        return fragment instanceof LearningModuleFragment && (mCurrentAsset.getModuleSectionIndex() < mLearningModuleAsset.getModuleSectionAssets().size());
    }

    public static LearningModuleViewModel getLearningModuleViewModel(LearningModuleActivity learningModuleActivity) {
        return learningModuleActivity.mLearningModuleViewModel;
    }

    public static boolean isLearningModuleIntroShown(LearningModuleActivity learningModuleActivity) {
        return learningModuleActivity.isLearningModuleIntroVisible();
    }

    /**
     * The empty overrides here and below do nothing on this screen. Navigation comes from
     * flashcardReviewed, onButtonSecondaryClick, onUpPressed and the back-press callback.
     */
    @Override
    public void modelPrevious() {
        // Not implemented
    }

    @Override
    public void modelNext() {
        // Not implemented
    }

    @Override
    public void flashcardColor(int flashcardId, int flashcardColorId) {
        // Not implemented
    }

    @Override
    public void flashcardFlip(int flashcardId, FlashcardAsset flashcard, CategoryAsset category) {
        // Not implemented
    }

    /**
     * Flashcards inside a grouping hide the toolbar and its button, so a reviewed flashcard is
     * what moves the user forward.
     */
    @Override
    public void flashcardReviewed(CategoryAsset category) {
        Debug.v("Go to next asset from flashcard asset");
        nextAsset();
    }

    @Override
    public void enableSwiping() {
        // Not implemented
    }

    @Override
    public void disableSwiping() {
        // Not implemented
    }

    @Override
    public void onButtonPrimaryClick() {
        // Not implemented
    }

    /**
     * The secondary toolbar button shows the Start, Resume, Restart, Next or Finish text set
     * through setActionButtonText, and each press advances the cursor.
     */
    @Override
    public void onButtonSecondaryClick(@NonNull AssetAssociable assetAssociable) {
        Debug.v("Go to next asset from non-flashcard asset");
        nextAsset();
    }

    @Override
    public void inflateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // Not implemented
    }

    @Override
    public void onMenuItemSelected(@NonNull NavigationItemAsset navigationItemAsset) {
        // Not implemented
    }

    @Override
    public void sendMenuAnalytics(int eventName) {
        // Not implemented
    }

    @Override
    public void setToolbarTitle(@Nullable String title) {
        // Not implemented
    }

    @Override
    public void onButtonAssetTrayClick() {
        // Not implemented
    }

    /**
     * Sets the action button text, shows the toolbar and hides the {@link ProgressMeter}.
     *
     * @param stringResId The {@link StringRes} to be used for the action button's text.
     */
    private void setActionButtonText(@StringRes int stringResId) {
        setActionButtonText(stringResId, true);
    }

    /**
     * Sets the secondary action button text and shows the {@link CustomCoordinatorLayout} toolbar.
     *
     * @param stringResId  The {@link StringRes} to be used for the action button's text.
     * @param isActivated  Whether the {@link ProgressMeter} should be hidden and cleared.
     */
    private void setActionButtonText(@StringRes int stringResId, boolean isActivated) {
        mCustomCoordinatorLayout.updateButtonSecondary(getString(stringResId));
        mCustomCoordinatorLayout.setToolbarVisibility(View.VISIBLE);

        // Topics inside a grouping pass false so that the progress meter stays visible alongside
        // the toolbar button.
        if (isActivated) {
            mProgressMeter.setVisibility(View.GONE);
            mProgressMeter.clearProgressBar();
        }
    }

    /**
     * Sets the visibility state and the progress of the {@link ProgressMeter} based on the current
     * location of the user in the learning module.
     *
     * @param progress        The progress completed in the current learning module section.
     * @param total           The total number items in the current learning module section.
     * @param hideToolbar     Whether the toolbar should be hidden.
     */
    private void setProgressMeter(int progress, int total, boolean hideToolbar) {
        mProgressMeter.updateProgressNumber(progress, total);
        mProgressMeter.updateProgressBar(true, total, progress);
        mProgressMeter.setVisibility(View.VISIBLE);

        // Only grouped flashcards pass true here, because they advance through flashcardReviewed
        // and have no need for the toolbar.
        if (hideToolbar) {
            mCustomCoordinatorLayout.setToolbarVisibility(View.GONE);
        }
    }

    /**
     * Sets the title in the {@link ProgressMeter} based on the
     * current location of the user in the learning module.
     *
     * @param title The title to be displayed.
     */
    private void setModuleSectionTitle(@Nullable String title) {
        mProgressMeter.updateTitle((TextUtils.isEmpty(title)) ? "" : title);
    }

    /**
     * Replaces both the module and the cursor, so any in-memory position is dropped in favour of
     * the freshly loaded one.
     */
    private void onUpdateData(LearningModuleAsset data) {
        mLearningModuleAsset = data;
        mCurrentAsset = mLearningModuleAsset.getCurrentAsset();

        super.setToolbarTitle(mLearningModuleAsset.getTitle());
        startLearningModuleIntro();
    }

    private void startLearningModuleIntro() {
        // The false flag selects the intro variant; the completion screen in
        // startCurrentAssetFragment passes true.
        final Fragment learningModuleFragment = LearningModuleFragment.newInstance(mLearningModuleAsset, false);
        FragmentFactory.commitFragment(mFragmentManager, learningModuleFragment);

        if (mLearningModuleAsset.isCompleted()) {
            setActionButtonText(R.string.restart);
        } else {
            // Section 0 with asset index -1 means no asset has been reached yet, so the button
            // offers Start; any other position offers Resume.
            if ((mCurrentAsset.getModuleSectionIndex() == 0) && (mCurrentAsset.getSectionAssetIndex() == -1)) {
                setActionButtonText(R.string.start);
            } else {
                setActionButtonText(R.string.resume);
            }
        }

        // The intro shows no section title, so the meter's title is cleared.
        setModuleSectionTitle(null);
    }

    /**
     * Maps the cursor to one screen. Within a section, asset index -1 is the section intro, an
     * index equal to the asset count is the section's closing screen, and any other index is an
     * asset.
     */
    private void startCurrentAssetFragment() {
        Debug.v("Current index path: %s", mCurrentAsset);

        final ArrayList<ModuleSectionAsset> moduleSectionAssets = mLearningModuleAsset.getModuleSectionAssets();
        final int moduleSectionIndex = mCurrentAsset.getModuleSectionIndex();
        final int sectionAssetIndex = mCurrentAsset.getSectionAssetIndex();
        final Fragment fragment;

        // A section index of -1, before the first section, shows no fragment and reloads the data,
        // which brings back the intro.
        if (moduleSectionIndex == -1) {
            mLearningModuleViewModel.loadData(mContext);
            fragment = null;
        } else if (moduleSectionIndex == moduleSectionAssets.size()) {
            fragment = LearningModuleFragment.newInstance(mLearningModuleAsset, true);

            setModuleSectionTitle(null);
            setActionButtonText(R.string.finish);
            Analytics.trackEvent(getString(R.string.event_completed_learning_module), setupLearningModuleAnalyticsProperties(null));
        } else if (moduleSectionIndex > moduleSectionAssets.size()) {
            finish();
            fragment = null;
        } else {
            if (sectionAssetIndex == -1) {
                fragment = ModuleSectionFragment.newInstance(moduleSectionAssets.get(moduleSectionIndex), false);

                setModuleSectionTitle(null);
                setActionButtonText(R.string.next);
            } else {
                final ModuleSectionAsset sectionAsset = moduleSectionAssets.get(moduleSectionIndex);
                final ArrayList<AssetAssociation> sectionAssets = sectionAsset.getSectionAssets();

                if (sectionAssetIndex == sectionAssets.size()) {
                    fragment = ModuleSectionFragment.newInstance(sectionAsset, true);

                    setModuleSectionTitle(null);
                    setActionButtonText(R.string.next);
                } else {
                    // assetId starts as the outer association's id and is replaced by the inner
                    // item's id for groupings; that id is later passed to
                    // saveAssetAssociationState.
                    int assetId;
                    boolean isGrouping = false;
                    AssetAssociation assetAssociation = sectionAssets.get(sectionAssetIndex);

                    assetId = assetAssociation.getId();

                    // A new navigation item is built for each screen, tagged with the internal
                    // destination and this module's id as its extra source.
                    final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                    navigationItemAsset.setNavigationDestination("internal_learning_module_asset");
                    navigationItemAsset.setExtraSource(String.valueOf(mLearningModuleAsset.getId()));
                    setModuleSectionTitle(sectionAsset.getTitle());

                    switch (assetAssociation.getAssetBType()) {
                        case "Grouping": {
                            // A grouping holds several inner associations, and the cursor's
                            // grouping index picks which one is shown.
                            final ArrayList<AssetAssociation> groupingAssetAssociations = ((GroupingAssetAssociation) assetAssociation).getGroupingAssetAssociations();
                            final int groupingAssetIndex = mCurrentAsset.getGroupingAssetIndex();
                            final AssetAssociation groupingAssetAssociation = groupingAssetAssociations.get(groupingAssetIndex);
                            assetId = groupingAssetAssociation.getId();

                            switch (groupingAssetAssociation.getAssetBType()) {
                                case "V3Flashcard": {
                                    final FlashcardAsset flashcardAsset = new FlashcardAsset();
                                    flashcardAsset.setId(groupingAssetAssociation.getAssetBId());
                                    // The category id is the inner association's own id, not its
                                    // asset-B id.
                                    flashcardAsset.setCategoryId(assetId);

                                    Debug.v("Starting grouping flashcard item: %s; index: %s", flashcardAsset, groupingAssetIndex);

                                    // The flashcard container receives its position and the
                                    // grouping size.
                                    fragment = QuestionContainerFragment.newInstance(navigationItemAsset, flashcardAsset, groupingAssetIndex, groupingAssetAssociations.size());
                                    isGrouping = true;
                                    break;
                                }
                                case "Topic": {
                                    Debug.v("Start grouping topic id: %d; index: %s", groupingAssetAssociation.getAssetBId(), groupingAssetIndex);
                                    // The topic fragment is built from the inner association
                                    // selected above.
                                    fragment = setupTopicFragment(navigationItemAsset, groupingAssetAssociation);
                                    // False keeps the progress meter, which setProgressMeter below
                                    // shows while leaving the toolbar and its Next button in
                                    // place.
                                    setActionButtonText(R.string.next, false);
                                    break;
                                }
                                default: {
                                    fragment = null;
                                }
                            }

                            // Shows a one-based position: grouping index 2 of 5 items displays 3
                            // of 5. The toolbar is hidden only when isGrouping is true, which is
                            // the flashcard case.
                            setProgressMeter(groupingAssetIndex + 1, groupingAssetAssociations.size(), isGrouping);
                            break;
                        }
                        case "Topic": {
                            Debug.v("Start topic id: %d", assetAssociation.getAssetBId());
                            fragment = setupTopicFragment(navigationItemAsset, assetAssociation);
                            // A standalone topic uses the one-argument form, which hides and
                            // clears the progress meter.
                            setActionButtonText(R.string.next);
                            break;
                        }
                        default: {
                            fragment = null;
                        }
                    }

                    // Saves the shown association (the inner one for groupings) with false,
                    // whereas resetLearningModuleStates saves every association with true.
                    AssetHelper.saveAssetAssociationState(this, assetId, false);
                }
            }
        }

        Debug.v("Fragment to start: %s", fragment);
        FragmentFactory.commitFragment(mFragmentManager, fragment);
    }

    /**
     * Builds the event properties: module id and title, plus the asset-B id and type when an
     * association is given.
     */
    private HashMap<String, String> setupLearningModuleAnalyticsProperties(@Nullable AssetAssociation assetAssociation) {
        final HashMap<String, String> properties = new HashMap<>();
        properties.put(getString(R.string.property_learning_module_id), String.valueOf(mLearningModuleAsset.getId()));
        properties.put(getString(R.string.property_learning_module_title), mLearningModuleAsset.getTitle());

        if (assetAssociation != null) {
            properties.put(getString(R.string.property_asset_id), String.valueOf(assetAssociation.getAssetBId()));
            properties.put(getString(R.string.property_asset_type), assetAssociation.getAssetBType());
        }

        return properties;
    }

    /**
     * Registers the topic with the coordinator layout as its syncable asset and points the
     * navigation item at the topic. This changes the caller's navigation item, which is a new one
     * for each screen.
     */
    private Fragment setupTopicFragment(@NonNull NavigationItemAsset navigationItemAsset, @NonNull AssetAssociation assetAssociation) {
        final TopicAsset topicAsset = new TopicAsset();
        topicAsset.setId(assetAssociation.getAssetBId());
        mCustomCoordinatorLayout.setSyncableAsset(topicAsset, navigationItemAsset, null);

        navigationItemAsset.setResourceId(assetAssociation.getAssetBId());
        return TopicFragment.newInstance(navigationItemAsset);
    }

    /**
     * Runs when leaving the intro and sends the start, restart or resume event. Only the restart
     * case changes the cursor, through resetLearningModuleStates.
     */
    private void doModuleIntroTasks() {
        final int moduleSectionIndex = mCurrentAsset.getModuleSectionIndex();
        final int sectionAssetIndex = mCurrentAsset.getSectionAssetIndex();

        if (mLearningModuleAsset.isCompleted()) {
            resetLearningModuleStates();
            Analytics.trackEvent(getString(R.string.event_restarted_learning_module), setupLearningModuleAnalyticsProperties(null));
        } else if ((moduleSectionIndex == 0) && (sectionAssetIndex == -1)) {
            Analytics.trackEvent(getString(R.string.event_started_learning_module), setupLearningModuleAnalyticsProperties(null));
        } else {
            // For a resume, the event names the association at the cursor, or the inner item when
            // that association is a grouping.
            final ModuleSectionAsset sectionAsset = mLearningModuleAsset.getModuleSectionAssets().get(moduleSectionIndex);
            AssetAssociation assetAssociation = sectionAsset.getSectionAssets().get(sectionAssetIndex);

            if (assetAssociation instanceof GroupingAssetAssociation) {
                final int groupingAssetIndex = mCurrentAsset.getGroupingAssetIndex();
                final ArrayList<AssetAssociation> groupingAssetAssociations = ((GroupingAssetAssociation) assetAssociation).getGroupingAssetAssociations();
                assetAssociation = groupingAssetAssociations.get(groupingAssetIndex);
            }

            Analytics.trackEvent(getString(R.string.event_resumed_learning_module), setupLearningModuleAnalyticsProperties(assetAssociation));
        }
    }

    private void previousAsset() {
        mCurrentAsset.decrementAssetIndex();
        startCurrentAssetFragment();
    }

    /**
     * From the intro the cursor already points at the place to start or resume, so it is not
     * incremented; from any other screen it moves forward one step.
     */
    private void nextAsset() {
        if (isLearningModuleIntroVisible()) {
            doModuleIntroTasks();
        } else {
            mCurrentAsset.incrementAssetIndex();
        }

        startCurrentAssetFragment();
    }

    /**
     * Groupings are saved through each of their inner associations; the grouping association
     * itself is not saved.
     */
    private void resetLearningModuleStates() {
        for (final ModuleSectionAsset moduleSectionAsset : mLearningModuleAsset.getModuleSectionAssets()) {
            for (final AssetAssociation assetAssociation : moduleSectionAsset.getSectionAssets()) {
                if (assetAssociation instanceof GroupingAssetAssociation) {
                    for (final AssetAssociation groupingAssetAssociation : ((GroupingAssetAssociation) assetAssociation).getGroupingAssetAssociations()) {
                        AssetHelper.saveAssetAssociationState(this, groupingAssetAssociation.getId(), true);
                    }
                } else {
                    AssetHelper.saveAssetAssociationState(this, assetAssociation.getId(), true);
                }
            }
        }

        // Returns the cursor to section 0, with the other two indices passed as null.
        mCurrentAsset.setIndices(0, null, null);
    }

    @Override
    public boolean onUpPressed() {
        // Up closes the activity from the intro and otherwise steps back one screen; returning
        // true marks the press as handled.
        if (isLearningModuleIntroVisible()) {
            finish();
        } else {
            previousAsset();
        }
        return true;
    }
}
