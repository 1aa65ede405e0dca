/*
 * Shows an audio/video attachment in a full-screen dialog that can be flung away. onCreate loads
 * the attachment from the ID stored in the arguments; onViewCreated places a PlayerFragment in the
 * fling container and sets the close button's visibility for the current orientation. Dismissing
 * the dialog calls notifyFinish on that player.
 */
package com.qualadex.android.dialog;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.fragment.PlayerFragment;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;

/**
 *  Dialog fragment for displaying an audio/video reading.
 */
public class AVDialogFragment extends BaseFlingableDialogFragment {

    private static final String ARGS_ATTACHMENT_ID  = "args_attachment_id";

    private AttachmentAsset mAttachmentAsset;

    /**
     * Creates a new instance of this dialog fragment.
     *
     * @param attachmentAssetId the ID of a local AttachmentAsset to display.
     * @return an instance of this dialog fragment.
     */
    public static AVDialogFragment newInstance(int attachmentAssetId) {
        // Only the integer ID is stored in the arguments, so a recreated fragment reloads the
        // attachment in onCreate.
        Debug.v("attachmentAssetId: %s", attachmentAssetId);

        Bundle arguments = new Bundle();
        arguments.putInt(ARGS_ATTACHMENT_ID, attachmentAssetId);

        AVDialogFragment dialogFragment = new AVDialogFragment();
        dialogFragment.setArguments(arguments);

        return dialogFragment;
    }

    /*
     * ********************************************************************************************
     * Helper Methods
     * ********************************************************************************************
     */

    private void setCloseButtonVisibility(@NonNull Configuration newConfig) {
        // Hide close button in landscape
        boolean isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        // mCloseButton is assigned in the superclass's onViewCreated, so this helper only works
        // after that has run.
        mCloseButton.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
    }

    /*
     * ********************************************************************************************
     * Overrides
     * ********************************************************************************************
     */

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setCloseButtonVisibility(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            int attachmentAssetId = arguments.getInt(ARGS_ATTACHMENT_ID);
            // mContext is set in BaseDialogFragment.onCreate, which is why super.onCreate must
            // come first; without arguments the asset stays null and the player receives null.
            mAttachmentAsset = AssetHelper.loadAttachment(mContext, attachmentAssetId);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Notify player of dismiss event
        Fragment fragment = getChildFragmentManager().findFragmentById(mFlingContainer.getId());
        if (fragment instanceof PlayerFragment) {
            ((PlayerFragment) fragment).notifyFinish();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Applies the orientation at creation time; later rotations reach setCloseButtonVisibility
        // through onConfigurationChanged.
        setCloseButtonVisibility(getResources().getConfiguration());

        // Add media player to dialog
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        // The attachment is passed in the navigation item's extra bundle because
        // PlayerFragment.newInstance takes a NavigationItemAsset.
        navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", mAttachmentAsset);

        PlayerFragment playerFragment = PlayerFragment.newInstance(navigationItemAsset);
        getChildFragmentManager().beginTransaction()
                .replace(mFlingContainer.getId(), playerFragment)
                .commitAllowingStateLoss();
    }
}
