/*
 * Bottom sheet showing one flashcard attachment, loaded by id from the fragment arguments, with a
 * description and, for audio or video, a media player. onCreate loads the attachment, places it in
 * a new NavigationItemAsset's extra bundle, and starts two view models whose results are handed to
 * the description child fragment. onViewCreated adds the child fragments that receive that
 * NavigationItemAsset. Instances are created through newInstance, because onCreate reads the id
 * from the arguments.
 */
package com.qualadex.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.fragment.AssetDescriptionFragment;
import com.qualadex.android.fragment.PlayerFragment;
import com.qualadex.android.model.AssetViewAsset;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.ContentSourceAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.AssetViewViewModel;
import com.qualadex.android.viewmodel.ContentSourceViewModel;

public class FlashcardAttachmentBottomSheetDialogFragment extends BaseBottomSheetDialogFragment {

    private static final String ARGS_ATTACHMENT_ID = "args_attachment_id";

    private AssetViewViewModel mAssetViewViewModel;
    private AttachmentAsset mAttachmentAsset;
    private ContentSourceViewModel mContentSourceViewModel;

    /**
     * Keeping the id in the arguments means it is still available when the framework recreates the
     * fragment.
     */
    public static FlashcardAttachmentBottomSheetDialogFragment newInstance(int attachmentId) {
        final Bundle args = new Bundle();

        args.putInt(ARGS_ATTACHMENT_ID, attachmentId);

        FlashcardAttachmentBottomSheetDialogFragment flashcardAttachmentBottomSheetDialogFragment = new FlashcardAttachmentBottomSheetDialogFragment();

        flashcardAttachmentBottomSheetDialogFragment.setArguments(args);

        return flashcardAttachmentBottomSheetDialogFragment;
    }

    private void updateAssetView(AssetViewAsset assetViewAsset) {
        // Only an AssetDescriptionFragment in the content container gets the update; a result that
        // arrives before it is added is ignored.
        Fragment content = getChildFragmentManager().findFragmentById(R.id.container_content);

        if (content instanceof AssetDescriptionFragment) {
            AssetDescriptionFragment assetDescriptionFragment = (AssetDescriptionFragment) content;

            assetDescriptionFragment.assetViewsUpdated(mAttachmentAsset, assetViewAsset);
        }
    }

    /**
     * Notify {@link AssetDescriptionFragment} that content source has been updated so fields in
     * {@link ContentSourceAsset} are properly set.
     *
     * @param contentSourceAsset updated content source asset
     */
    private void updateContentSource(ContentSourceAsset contentSourceAsset) {
        Fragment content = getChildFragmentManager().findFragmentById(R.id.container_content);

        if (content instanceof AssetDescriptionFragment) {
            AssetDescriptionFragment assetDescriptionFragment = (AssetDescriptionFragment) content;

            assetDescriptionFragment.contentSourceUpdated(contentSourceAsset);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        Bundle args = getArguments();

        // The view model setup below reads mAttachmentAsset, so this needs a context, arguments
        // and an attachment found for the id.
        if (context != null && args != null) {
            mAttachmentAsset =
                AssetHelper.loadAttachment(context, args.getInt(ARGS_ATTACHMENT_ID));

            // Both child fragments get this object, and the attachment travels in its extra bundle
            // under key_extra_bundle_asset.
            mNavigationItemAsset = new NavigationItemAsset();
            mNavigationItemAsset.getExtraBundle()
                .putParcelable("key_extra_bundle_asset",
                    mAttachmentAsset);
        }

        // Both view models are scoped to this bottom sheet, so they survive configuration changes
        // along with it.
        ViewModelProvider provider = new ViewModelProvider(this);

        // Set up content source view model
        mContentSourceViewModel = provider.get(ContentSourceViewModel.class);

        mContentSourceViewModel.getData()
            .observe(this, contentSourceAsset -> updateContentSource(contentSourceAsset));

        mContentSourceViewModel.loadData(context, mAttachmentAsset.getContentSourceId());

        // Set up asset view view model
        mAssetViewViewModel = provider.get(AssetViewViewModel.class);

        // The asset id and type are set before loadData, since loading depends on them.
        mAssetViewViewModel.setAssetIdAndType(mAttachmentAsset.getId(),
            mAttachmentAsset.getType());

        mAssetViewViewModel.getData()
            .observe(this, assetViewAsset -> updateAssetView(assetViewAsset));

        mAssetViewViewModel.loadData(context);
    }

    @Override
    public int getContainerView() {
        return R.layout.fragment_flashcard_attachment;
    }

    @Override
    public void onViewCreated(@NonNull View view) {
        FragmentManager fragmentManager = getChildFragmentManager();

        View playerContainer = view.findViewById(R.id.container_player);

        // Only audio or video attachments get a player; otherwise the container is GONE so it
        // takes no space.
        if (MediaHelper.isAttachmentMediaTypeAudioVideo(mAttachmentAsset)) {
            playerContainer.setVisibility(View.VISIBLE);

            // Player
            PlayerFragment playerFragment = PlayerFragment.newInstance(mNavigationItemAsset);

            // commitAllowingStateLoss commits even after state has been saved rather than
            // throwing, but the change can then be lost on restore.
            fragmentManager.beginTransaction()
                .replace(R.id.container_player, playerFragment,
                    playerFragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
        } else {
            playerContainer.setVisibility(View.GONE);
        }

        // Description
        AssetDescriptionFragment assetDescriptionFragment =
            AssetDescriptionFragment.newInstance(mNavigationItemAsset);

        // replace, not add, so running this again swaps the description fragment instead of
        // stacking a second one.
        fragmentManager.beginTransaction()
            .replace(R.id.container_content, assetDescriptionFragment,
                assetDescriptionFragment.getClass().getSimpleName())
            .commitAllowingStateLoss();
    }
}
