package com.qualadex.android.fragment;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.FlashcardAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.ui.AssetTrayResizableHolderLayout;

import java.util.HashMap;

/**
 * Base fragment for flashcards using a RecyclerView.
 */
public abstract class BaseFlashcardFragment extends SuperFlashcardFragment {

    /**
     * Key for bundling/unbundling the flashcard meta data asset.
     */
    public static final String KEY_FLASHCARD_META_DATA = "key_flashcard_meta_data";

    /**
     * The position of the fragment in the pager.
     */
    protected int mIndex;

    /**
     * The total size of the fragments in the pager.
     */
    protected int mSize;

    /**
     * The adapter that will be used for the recycler view.
     */
    protected FlashcardAdapter mFlashcardAdapter;

    /**
     * The recycler view.
     */
    protected RecyclerView mRecyclerView;

    /**
     * The linear layout manager that will be used for the recycler view.
     */
    protected LinearLayoutManager mLinearLayoutManager;

    /**
     * The adapter data observer that will be used to observe changes in the adapter.
     */
    private RecyclerView.AdapterDataObserver mAdapterObserver;

    /**
     * Called to do initial creation of a fragment. This is called after
     * onAttach(Activity), but is not called for child fragments attached with
     * onAttachFragment(Fragment).
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // super fills mContext and the child manager used by the later methods.
        super.onCreate(savedInstanceState);
        Debug.v();

        // Parse arguments.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // Missing keys default to 0 for both index and size.
            mIndex = arguments.getInt("key_index");
            mSize = arguments.getInt("key_size");
        }

        // Setup the adapter observer.
        mAdapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // View types 3 and 6 are the ones scrolled to when inserted; other insertions
                // leave the scroll position unchanged.
                int typeItemViewType = mFlashcardAdapter.getItemViewType(positionStart);
                // Scroll to newly inserted feedback items.
                if (typeItemViewType == FlashcardAdapter.TYPE_ANSWER
                        || typeItemViewType == FlashcardAdapter.TYPE_DISCUSSION_ITEM)
                {
                    scrollToPosition(positionStart);
                }
            }
        };
    }

    /**
     * Called when the fragment is no longer in use. This is called after
     * onStop() and before onDetach().
     */
    @Override
    public void onDestroy() {
        // Only logs the lifecycle event.
        super.onDestroy();
        Debug.v();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the adapter lets the adapter, which outlives the view, drop its references to
        // the old RecyclerView.
        if (mRecyclerView != null) {
            // Clear recycler view adapter.
            mRecyclerView.setAdapter(null);
        }
    }

    /**
     * @see View.OnClickListener
     */
    @Override
    public void onClick(final View v) {
        Debug.v();

        // Get question container fragment.
        final Fragment fragment = getParentFragment();
        final int id = v.getId();
        // The parent is assumed to be a QuestionContainerFragment; any other parent makes these
        // casts throw.
        if (id == R.id.btn_previous) {
            Debug.v("Click Previous");
            ((QuestionContainerFragment) fragment).previousModel();
        } else if (id == R.id.btn_next) {
            Debug.v("Click Next");
            ((QuestionContainerFragment) fragment).nextModel();
        }
    }

    /**
     * Called by the system when the device configuration changes while your activity
     * is running. Note that this will only be called if you have selected
     * configurations you would like to handle with the {@link android.R.attr#configChanges} attribute in your
     * manifest. If any configuration change occurs that is not selected to be reported
     * by that attribute, then instead of reporting it the system will stop and restart the
     * activity (to have it launched with the new configuration). At the time that this
     * function has been called, your Resources object will have been updated to return
     * resource values matching the new configuration.
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Debug.v();

        // Reset the asset tray height on configuration change.
        final View v = mView.findViewById(R.id.asset_tray_holder);
        if (v instanceof AssetTrayResizableHolderLayout) {
            ((AssetTrayResizableHolderLayout) v).resetHeight();
        }
    }

    /**
     * Called when the Fragment is no longer resumed. This is generally
     * tied to Activity.onPause of the containing Activity's lifecycle.
     */
    @Override
    public void onPause() {
        // The observer is registered only while resumed, so no scroll is started while the
        // fragment is paused.
        super.onPause();

        // Remove adapter data observer.
        if (mAdapterObserver != null) {
            mFlashcardAdapter.unregisterAdapterDataObserver(mAdapterObserver);
        }
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     * This is generally
     * tied to Activity.onResume of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onResume() {
        // Paired with onPause, so the observer is registered once per resume and never twice.
        super.onResume();

        // Add adapter data observer.
        if (mAdapterObserver != null) {
            mFlashcardAdapter.registerAdapterDataObserver(mAdapterObserver);
        }
    }

    /**
     * Updates the flashcard asset on the adapter.
     */
    @Override
    public void onFlashcardUpdated() {
        if (mFlashcardAsset != null) {
            mFlashcardAdapter.updateFlashcard(mFlashcardAsset);
        }
    }

    /**
     * Updates the category asset on the adapter.
     */
    @Override
    public void onCategoryUpdated() {
        if (mCategoryAsset != null) {
            mFlashcardAdapter.updateCategory(mCategoryAsset);
        }
    }

    /**
     * Smooth-scrolls to a position while keeping the target item clear of the bottom button bar.
     */
    public void scrollToPosition(final int position) {
        // Create the linear smooth scroller.
        final RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(mContext) {
            @Override
            public int calculateDyToMakeVisible(@NonNull View view, int snapPreference) {
                // Default behavior.
                int dy = super.calculateDyToMakeVisible(view, snapPreference);

                // Calculate a specific offset if we need to avoid the menu.
                int offset = 0;

                // Look for the menu.
                View menuView = mView.findViewById(R.id.navigation_buttons);
                // Know buttons overlap navigation buttons.
                View knowButtons = mView.findViewById(R.id.know_buttons);
                // When know buttons exist they take the place of the navigation buttons, because
                // they overlap them.
                if (knowButtons != null) menuView = knowButtons;
                if (menuView != null) {
                    // If we are scrolling down, add the height of the menuView.
                    if (dy < 0) {
                        // For upward motion the whole bar height is added to the distance so the
                        // item lands above the bar.
                        offset = -menuView.getHeight();
                    } else {
                        // Calculate overlap of the view with the menuView, if any.
                        final float y = view.getY() + view.getHeight() - menuView.getY();
                        if (y > 0) {
                            offset = -(int) y;
                        }
                    }
                }

                // Return default with the offset.
                return dy + offset;
            }
        };

        // We can set the position after building the linear smooth scroller since it is a reference.
        smoothScroller.setTargetPosition(position);

        // Start the scroll.
        mLinearLayoutManager.startSmoothScroll(smoothScroller);
    }

    public void setupAssetTray(final int groupingId) {
        Debug.v("groupingId: %d", groupingId);

        // An id of 0 or less means there is no grouping, so no tray is shown.
        if (groupingId > 0) {
            // Get the asset tray view.
            final View assetTrayView = mView.findViewById(R.id.asset_tray_holder);

            // Find the asset tray.
            if ((assetTrayView instanceof AssetTrayResizableHolderLayout)
                    && (mChildFragmentManager.findFragmentById(R.id.asset_tray_fragment_container) == null)) {
                // Create asset tray fragment.
                final AssetTrayFragment assetTrayFragment = AssetTrayFragment.newInstance(groupingId);

                // Add asset tray fragment.
                mChildFragmentManager.beginTransaction().add(R.id.asset_tray_fragment_container, assetTrayFragment).commitAllowingStateLoss();

                // Show holder.
                assetTrayView.setVisibility(View.VISIBLE);

                // Avoid the problem of some items being hidden by adding enough "extra" padding on the initial load.
                final Resources resources = getResources();
                // Initial bottom padding is the minimum tray height minus the navigation bar
                // height, for example 200 - 56 = 144 px, so the last items stay above the
                // collapsed tray.
                final int paddingBottom = resources.getDimensionPixelSize(R.dimen.asset_tray_height_min) - resources.getDimensionPixelSize(R.dimen.navigation_bar_height);
                mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(), mRecyclerView.getPaddingRight(), paddingBottom);

                // Build default properties.
                final HashMap<String, String> properties = new HashMap<>();
                properties.put(mContext.getString(R.string.property_asset_id), String.valueOf(groupingId));
                if (mFlashcardAsset != null) {
                    properties.put(mContext.getString(R.string.property_parent_asset_id), String.valueOf(mFlashcardAsset.getId()));
                    properties.put(mContext.getString(R.string.property_parent_asset_type), String.valueOf(mFlashcardAsset.getType()));
                    properties.put(mContext.getString(R.string.property_parent_category_id), String.valueOf(mFlashcardAsset.getCategoryId()));
                }

                // Set on resize listener on the holder to capture the resized value.
                ((AssetTrayResizableHolderLayout) assetTrayView).setOnResizeNotification(new AssetTrayResizableHolderLayout.ResizeNotification() {
                    @Override
                    public void onResize(final int size) {
                        Debug.v("AssetTray onResize: %d", size);
                        // Add custom property.
                        properties.put(mContext.getString(R.string.property_asset_tray_size), String.valueOf(size));

                        // Track event.
                        Analytics.trackEvent(mContext.getString(R.string.event_resized_asset_tray), properties);
                    }

                    @Override
                    public void onClose() {
                        Debug.v("AssetTray onClose");

                        // Tab tracking is turned off before the closed event, so a tab change
                        // while closed is not reported.
                        assetTrayFragment.setIsOpened(false);

                        // Add custom property.
                        properties.put(mContext.getString(R.string.property_asset_tray_size), String.valueOf(0));

                        // Track event.
                        Analytics.trackEvent(mContext.getString(R.string.event_closed_asset_tray), properties);
                    }

                    @Override
                    public void onOpen() {
                        Debug.v("AssetTray onOpen");

                        assetTrayFragment.setIsOpened(true);

                        // Add custom property.
                        properties.put(mContext.getString(R.string.property_asset_tray_size), String.valueOf(0));

                        // Track event.
                        Analytics.trackEvent(mContext.getString(R.string.event_viewed_asset_tray), properties);
                    }
                });
            }
        }
    }

    /**
     * Updates the meta data on the adapter.
     *
     * @param metaDataAsset The meta data asset to update the flashcard stats.
     */
    public void updateFlashcardStats(@NonNull final FlashcardMetaDataAsset metaDataAsset) {
        Debug.v();
        // Does nothing before the view exists or after it is gone.
        if (mRecyclerView != null) {
            mFlashcardAdapter.updateFlashcardStats(mRecyclerView, metaDataAsset);
        }
    }

}
