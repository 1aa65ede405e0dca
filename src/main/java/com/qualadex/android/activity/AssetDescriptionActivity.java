/*
 * Shows a list of asset descriptions one at a time, taken from the extras of mNavigationItemAsset
 * with mIndex as the current position. setCurrentIndex reloads the current asset from storage,
 * writes it back into the list, tells the child fragments, and starts the two view models; their
 * observers then attach content-source and asset-view data to whatever asset is current.
 * Audio/video attachments get a player fragment in the header, and in landscape the content
 * fragment is removed so the header can fill the screen. onCreate must set up the list, index and
 * view models before onResume calls setCurrentIndex.
 */
package com.qualadex.android.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetDescriptionChildNotifications;
import com.qualadex.android.AssetDescriptionHostNotifications;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.RatingHelper;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.fragment.AssetDescriptionFragment;
import com.qualadex.android.fragment.PlayerFragment;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AssetViewAsset;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.ContentSourceAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.Rateable;
import com.qualadex.android.ui.CustomCoordinatorLayout;
import com.qualadex.android.viewmodel.AssetViewViewModel;
import com.qualadex.android.viewmodel.ContentSourceViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class AssetDescriptionActivity extends BaseActivity implements AssetDescriptionHostNotifications, CustomCoordinatorLayout.ViewActions {
    // Intent Keys

    public static final String KEY_INDEX = "key_index";
    public static final String KEY_ASSET_DESCRIPTIONS = "key_asset_descriptions";

    /**
     * Position in mAssetDescriptions; getCurrentAsset reads the list at this index, and
     * setCurrentIndex only accepts values inside the list.
     */
    private int mIndex = 0;
    /**
     * Replaced in onCreate by the list from the extras bundle; setCurrentIndex swaps entries in
     * place with reloaded copies.
     */
    private ArrayList<AssetDescription> mAssetDescriptions = new ArrayList<>();

    /**
     * Visible only when the current asset is an audio/video attachment; otherwise GONE so the
     * content fills the space.
     */
    private View mHeaderContainer;

    private ContentSourceViewModel mContentSourceViewModel;
    private AssetViewViewModel mAssetViewViewModel;

    // Fragment

    private void addFragmentAssetDescription() {
        Debug.v();
        // Replaces whatever sits in container_content and tags it with its class name;
        // commitAllowingStateLoss keeps the commit from throwing if it runs after state has been
        // saved, such as during a rotation.
        AssetDescriptionFragment fragment = AssetDescriptionFragment.newInstance(mNavigationItemAsset);
        mFragmentManager
                .beginTransaction()
                .replace(R.id.container_content, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    private void removeFragmentAssetDescription() {
        Debug.v();
        // Removes whatever fragment holds the content container, so the header can take the whole
        // screen in landscape; nothing happens if it is already empty.
        Fragment fragment = mFragmentManager.findFragmentById(R.id.container_content);
        if (fragment != null) {
            mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    private void setupHeaderFragment() {
        Debug.v();
        AssetDescription assetDescription = getCurrentAsset();
        // Only audio/video attachments get a player header. This runs only on first creation,
        // because on recreation the fragment manager restores the existing fragments.
        if (assetDescription instanceof AttachmentAsset && MediaHelper.isAttachmentMediaTypeAudioVideo((AttachmentAsset) assetDescription)) {
            mHeaderContainer.setVisibility(View.VISIBLE);
            PlayerFragment fragment = PlayerFragment.newInstance(mNavigationItemAsset);
            mFragmentManager
                    .beginTransaction()
                    .replace(R.id.container_header, fragment, fragment.getClass().getSimpleName())
                    .addToBackStack(getClass().getSimpleName())
                    .commitAllowingStateLoss();
        } else {
            mHeaderContainer.setVisibility(View.GONE);
        }
    }

    // Helpers

    private boolean supportsLandscapeFullscreen() {
        Debug.v();
        AssetDescription assetDescription = getCurrentAsset();
        // Uses the same test as setupHeaderFragment, so fullscreen landscape is offered exactly
        // when a player header exists.
        return (assetDescription instanceof AttachmentAsset && MediaHelper.isAttachmentMediaTypeAudioVideo((AttachmentAsset) assetDescription));
    }

    private boolean isLandscape() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private void updateNavigationMenu() {
        Debug.v();
        if (mCoordinatorLayout instanceof CustomCoordinatorLayout) {
            boolean isSupported = false;
            AssetDescription assetDescription = getCurrentAsset();
            // The toolbar appears only when there is more than one asset and the current one is an
            // image, or audio/video in portrait. With 3 assets, index 1 gives 3 > 2, so the next
            // icon shows; index 2 gives 3 > 3 false, so the done icon shows.
            if (mAssetDescriptions.size() > 1 && assetDescription instanceof AttachmentAsset) {
                AttachmentAsset attachmentAsset = (AttachmentAsset) assetDescription;
                if ((MediaHelper.isAttachmentMediaTypeAudioVideo(attachmentAsset) && !isLandscape()) || MediaHelper.isAttachmentMediaTypeImage(attachmentAsset)) {
                    isSupported = true;
                }
            }
            if (isSupported) {
                boolean isNext = (mAssetDescriptions.size() > mIndex + 1);
                ((CustomCoordinatorLayout) mCoordinatorLayout).setToolbarVisibility(View.VISIBLE);
                ((CustomCoordinatorLayout) mCoordinatorLayout).updateButtonPrimary(isNext ? R.drawable.ic_menu_next : R.drawable.ic_menu_done, true);
            } else {
                ((CustomCoordinatorLayout) mCoordinatorLayout).setToolbarVisibility(View.GONE);
            }
        }
    }

    // Notifications

    private void notifyFinish() {
        Debug.v();
        // Both header and content fragments are told, but only if they implement the child
        // interface.
        Fragment fragment = mFragmentManager.findFragmentById(R.id.container_header);
        if (fragment instanceof AssetDescriptionChildNotifications) {
            ((AssetDescriptionChildNotifications) fragment).notifyFinish();
        }
        fragment = mFragmentManager.findFragmentById(R.id.container_content);
        if (fragment instanceof AssetDescriptionChildNotifications) {
            ((AssetDescriptionChildNotifications) fragment).notifyFinish();
        }
    }

    /**
     * Index, content-source and asset-view updates go only to the content fragment; rating and
     * finish updates also reach the header.
     */
    private void notifyIndexUpdate() {
        Debug.v();
        Fragment fragment = mFragmentManager.findFragmentById(R.id.container_content);
        if (fragment instanceof AssetDescriptionChildNotifications) {
            ((AssetDescriptionChildNotifications) fragment).indexUpdated();
        }
    }

    private void notifyContentSourceUpdate() {
        Debug.v();
        Fragment fragment = mFragmentManager.findFragmentById(R.id.container_content);
        if (fragment instanceof AssetDescriptionChildNotifications) {
            ((AssetDescriptionChildNotifications) fragment).contentSourceUpdated();
        }
    }

    private void notifyAssetViewUpdate() {
        Debug.v();
        Fragment fragment = mFragmentManager.findFragmentById(R.id.container_content);
        if (fragment instanceof AssetDescriptionChildNotifications) {
            ((AssetDescriptionChildNotifications) fragment).assetViewsUpdated();
        }
    }

    private void notifyRatingUpdate() {
        Debug.v();
        Fragment fragment = mFragmentManager.findFragmentById(R.id.container_content);
        if (fragment instanceof AssetDescriptionChildNotifications) {
            ((AssetDescriptionChildNotifications) fragment).ratingUpdated();
        }
        fragment = mFragmentManager.findFragmentById(R.id.container_header);
        if (fragment instanceof AssetDescriptionChildNotifications) {
            ((AssetDescriptionChildNotifications) fragment).ratingUpdated();
        }
    }

    // AssetDescriptionHostNotifications Implementation

    @Override
    @NonNull
    public ArrayList<AssetDescription> getAllAssets() {
        return mAssetDescriptions;
    }

    @Override
    @NonNull
    public AssetDescription getCurrentAsset() {
        // Throws IndexOutOfBoundsException when mIndex is outside the list, so callers depend on
        // mIndex staying in range.
        return mAssetDescriptions.get(mIndex);
    }

    @Override
    public int getCurrentIndex() {
        return mIndex;
    }

    @Override
    public void setCurrentIndex(int index) {
        Debug.v("index: %s", index);
        // Out-of-range values such as -1 or the list size are ignored, leaving the index, the list
        // and the menu unchanged.
        if (index < 0 || index >= getAllAssets().size()) {
            return;
        }

        mIndex = index;
        // Keeps the bundle that built this screen in step with the current position.
        mNavigationItemAsset.getExtraBundle().putInt(KEY_INDEX, mIndex);

        AssetDescription assetDescription = getCurrentAsset();

        // Both objects are captured before the reload because the reloaded asset is a new object;
        // they are reattached after it is stored so fragments keep the old data until the view
        // models deliver fresh values.
        ContentSourceAsset contentSourceAsset = assetDescription.getContentSourceAsset();
        AssetViewAsset assetViewsAsset = assetDescription.getAssetViewAsset();
        switch (assetDescription.getType()) {
            case "Deck": {
                // The default icon URL is carried over from the old DeckAsset to the reloaded one;
                // it is null if the old entry was not a DeckAsset.
                String deckDefaultIconUrl = assetDescription instanceof DeckAsset ? ((DeckAsset) assetDescription).getImageIconDefaultUrl() : null;

                // Reload the deck and its cards
                assetDescription = AssetHelper.loadDeckAsset(mContext, assetDescription.getId(), false);
                Debug.v("deckAsset: %s", assetDescription);
                if (assetDescription != null) {
                    ((DeckAsset) assetDescription).setImageIconDefaultUrl(deckDefaultIconUrl);
                    ((DeckAsset) assetDescription).setCards(AssetHelper.loadCardAssets(mContext, assetDescription.getId()));
                }
                break;
            }
            case "Attachment": {
                // Reload the attachment
                assetDescription = AssetHelper.loadAttachment(mContext, assetDescription.getId());
                Debug.v("attachmentAsset: %s", assetDescription);
                break;
            }
        }
        // A null result from either loader keeps the old list entry and skips the notifications
        // and view-model loads; only the menu is refreshed. Types other than Deck and Attachment
        // skip the reload but are still stored and notified.
        if (assetDescription != null) {
            // Update the list
            getAllAssets().set(mIndex, assetDescription);

            // The rating state is loaded with the kind "updown", the same up/down scheme used by
            // saveRating.
            if (assetDescription instanceof Rateable) {
                // Reload the rating state
                ((Rateable) assetDescription).setRatingState(AssetHelper.loadRatingStateForAssetId(mContext.getContentResolver(), (Rateable) assetDescription, "updown"));
            }
            // Notifications come after the list update, so fragments that call getCurrentAsset see
            // the reloaded object.
            notifyIndexUpdate();
            notifyRatingUpdate();
            getCurrentAsset().setContentSourceAsset(contentSourceAsset);
            getCurrentAsset().setAssetViewAsset(assetViewsAsset);
            // Results come back through the observers set up in onCreate, which write into
            // whatever asset is current when the data arrives.
            mContentSourceViewModel.loadData(mContext, getCurrentAsset().getContentSourceId());
            mAssetViewViewModel.setAssetIdAndType(getCurrentAsset().getId(), getCurrentAsset().getType());
            mAssetViewViewModel.loadData(mContext);
        }
        updateNavigationMenu();
    }

    @Override
    public void saveRating(boolean selected, boolean upvote) {
        AssetDescription assetDescription = getCurrentAsset();
        if (assetDescription instanceof Rateable) {
            // Save the rating
            Integer rating = RatingHelper.getNewUpDownRating(selected, upvote);
            RatingHelper.saveUpDownRating(mContext, (Rateable) assetDescription, rating, upvote, 0, null);
            notifyRatingUpdate();
        }
    }

    @Override
    public int getContentView() {
        return R.layout.activity_asset_description;
    }

    /**
     * These ViewActions callbacks only log; this screen uses just the primary button, back
     * handling and onFinished.
     */
    @Override
    public void onMenuItemSelected(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
    }

    @Override
    public void sendMenuAnalytics(int eventName) {
        Debug.v();
    }

    @Override
    public void onButtonAssetTrayClick() {
        Debug.v();
    }

    @Override
    public void onButtonPrimaryClick() {
        Debug.v();
        // The analytics event is recorded for attachments before navigating, using the asset that
        // was showing when the button was tapped.
        AssetDescription assetDescription = getCurrentAsset();
        if (assetDescription instanceof AttachmentAsset) {
            // Track analytics event for next topic button
            HashMap<String, String> properties = new HashMap<>();
            properties.put(getString(R.string.property_attachment_id), String.valueOf(assetDescription.getId()));
            properties.put(getString(R.string.property_attachment_type), ((AttachmentAsset) assetDescription).getContentContentType());
            properties.put(getString(R.string.property_attachment_title), assetDescription.getDisplayTitle());
            Analytics.trackEvent(getString(R.string.event_tapped_next_topic), properties);
        }

        // With a next asset, a player in the header is asked to start index mIndex + 1 itself;
        // otherwise ++mIndex moves the field forward and setCurrentIndex reloads. For example, 3
        // assets at index 0 move to 1. At the last asset, both fragments are told to finish and
        // the activity closes.
        if (mAssetDescriptions.size() > mIndex + 1) {
            Fragment fragment = mFragmentManager.findFragmentById(R.id.container_header);
            if (fragment instanceof PlayerFragment) {
                ((PlayerFragment) fragment).startNextAttachment(mIndex + 1);
            } else {
                // Move to the next index
                setCurrentIndex(++mIndex);
            }
        } else {
            notifyFinish();
            finish();
        }
    }

    @Override
    public void onButtonSecondaryClick(@NonNull AssetAssociable associable) {
        Debug.v();
    }

    @Override
    public void onFinished() {
        Debug.v();
        // Landscape is switched back to portrait when the view reports it has finished; in
        // portrait nothing changes.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // These reads come after super.onCreate and before any call to getCurrentAsset, which
        // needs both the list and the index.
        mIndex = mNavigationItemAsset.getExtraBundle().getInt(KEY_INDEX, 0);
        mAssetDescriptions = mNavigationItemAsset.getExtraBundle().getParcelableArrayList(KEY_ASSET_DESCRIPTIONS);
        Debug.v("mIndex: %d, mAssetDescriptions: %s", mIndex, mAssetDescriptions);
        mHeaderContainer = findViewById(R.id.container_header);

        if (mCoordinatorLayout instanceof CustomCoordinatorLayout) {
            ((CustomCoordinatorLayout) mCoordinatorLayout).setupMenu(CustomCoordinatorLayout.MENU_TYPE_TOOLBAR, null, this);
        }

        // On first creation, non-audio/video assets always get the portrait layout whatever the
        // device orientation, and audio/video assets follow the current orientation.
        if (savedInstanceState == null) {
            setupHeaderFragment();
            int orientation = getResources().getConfiguration().orientation;
            updateOrientationUi(supportsLandscapeFullscreen() ? orientation : Configuration.ORIENTATION_PORTRAIT);
        }

        ViewModelProvider vmp = new ViewModelProvider(this);

        mContentSourceViewModel = vmp.get(ContentSourceViewModel.class);
        // Observers are tied to this activity's lifecycle and write into the current asset before
        // telling the content fragment.
        mContentSourceViewModel.getData().observe(this, (contentSourceAsset -> {
            getCurrentAsset().setContentSourceAsset(contentSourceAsset);
            notifyContentSourceUpdate();
        }));

        mAssetViewViewModel = vmp.get(AssetViewViewModel.class);
        mAssetViewViewModel.getData().observe(this, (assetViewAsset -> {
            getCurrentAsset().setAssetViewAsset(assetViewAsset);
            notifyAssetViewUpdate();
        }));

        // In fullscreen landscape, the first back press only returns to portrait; otherwise
        // fragments are told to finish and the activity closes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (supportsLandscapeFullscreen() && isLandscape()) {
                    requestOrientation(Configuration.ORIENTATION_PORTRAIT);
                } else {
                    notifyFinish();
                    finish();
                }
            }
        });
    }

    @Override
    public void requestOrientation(int orientation) {
        Debug.v("orientation: %d", orientation);
        setRequestedOrientation(orientation);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first load also happens here, since onCreate never calls setCurrentIndex; each
        // return to the foreground reloads the current asset.
        setCurrentIndex(mIndex);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Debug.v();

        // Only audio/video assets change layout on rotation; the menu is refreshed in every case
        // because its rule depends on orientation.
        if (supportsLandscapeFullscreen()) {
            updateOrientationUi(newConfig.orientation);
        }

        updateNavigationMenu();
    }

    private void updateOrientationUi(int orientation) {
        Debug.v("orientation: %d", orientation);
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                // Portrait re-adds the content fragment, constrains the header to a 16:9 strip at
                // the top, clears the fullscreen flag and shows the toolbar.
                addFragmentAssetDescription();

                FrameLayout layoutHeader = findViewById(R.id.container_header);
                ConstraintLayout layoutRoot = findViewById(R.id.asset_description_activity);
                ConstraintLayout.LayoutParams layoutParams = ((ConstraintLayout.LayoutParams) layoutHeader.getLayoutParams());
                layoutParams.dimensionRatio = getString(R.string.aspect_ratio_16_9);
                layoutParams.topToTop = layoutRoot.getId();
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;

                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attrs);
                hideToolbar(false);
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                // Landscape drops the content fragment and pins the header to the top and bottom
                // of the root with no ratio, so it fills the screen. It then sets fullscreen and
                // hides the toolbar; other orientation values change nothing.
                removeFragmentAssetDescription();

                FrameLayout layoutHeader = findViewById(R.id.container_header);
                ConstraintLayout layoutRoot = findViewById(R.id.asset_description_activity);
                ConstraintLayout.LayoutParams layoutParams = ((ConstraintLayout.LayoutParams) layoutHeader.getLayoutParams());
                layoutParams.dimensionRatio = null;
                layoutParams.topToTop = layoutRoot.getId();
                layoutParams.bottomToBottom = layoutRoot.getId();

                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attrs);
                hideToolbar(true);
                break;
            }
        }
    }

}
