/*
 * Shows one attachment image full screen in a zoomable PhotoView inside a dialog that can be flung
 * away. newInstance stores the asset, onCreate unpacks it, and onViewCreated inflates the
 * instructions and adds the PhotoView to the inherited fling container before starting the load.
 * loadImage builds a preview URL and hands it to Glide. A null asset, an empty URL or a failed
 * Glide load all reveal the missing-image view.
 */
package com.qualadex.android.dialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AttachmentAsset;

public class ImagesDialogFragment extends BaseFlingableDialogFragment {

    // Argument key(s)
    private static final String KEY_ASSET = "key_asset";

    /**
     * Stays null when no arguments were set, and loadImage then shows the error at once.
     */
    private AttachmentAsset mAttachment;
    /**
     * Created only in onViewCreated, so loadImage must not run before that point.
     */
    private PhotoView mPhotoView;

    private void displayImageDownloadError() {
        Debug.v("Displaying download error");
        // The error view is only made visible here and is never hidden again.
        mDialogLayout.findViewById(R.id.missing_image).setVisibility(View.VISIBLE);
    }

    private void loadImage() {
        Debug.v("attachmentAsset: %s", mAttachment);
        if (mAttachment == null) {
            // Display download error
            displayImageDownloadError();
            return;
        }
        // The URL may come back null or empty, and both cases are handled as a failure below.
        String imagePreviewUrl = Utils.getImagePreviewUrl(mContext, mAttachment, 1);
        if (TextUtils.isEmpty(imagePreviewUrl)) {
            // Display download error
            displayImageDownloadError();
            return;
        }
        // The request is tied to mContext's lifecycle and draws the result into mPhotoView.
        Glide.with(mContext)
                .load(imagePreviewUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                        Debug.v();
                        // Display download error
                        displayImageDownloadError();
                        // Returning false still lets Glide run its normal failure handling on the
                        // target after the error view is shown.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                        Debug.v("Image loaded: %s", imagePreviewUrl);
                        // On success the URL becomes the view's content description.
                        mPhotoView.setContentDescription(imagePreviewUrl);
                        // Returning false lets Glide set the drawable into the PhotoView itself.
                        return false;
                    }
                })
                .into(mPhotoView);
    }

    public static ImagesDialogFragment newInstance(AttachmentAsset attachmentAsset) {
        Debug.v("attachmentAssets: %s", attachmentAsset);
        ImagesDialogFragment dialogFragment = new ImagesDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ASSET, attachmentAsset);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unpack arguments
        Bundle bundle = getArguments();
        if (bundle != null) {
            mAttachment = bundle.getParcelable(KEY_ASSET);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inflate instructions
        ViewStub stub = view.findViewById(R.id.image_instructions);
        // inflate replaces the stub with its layout, so the stub can be inflated only once per
        // view.
        stub.inflate();

        mPhotoView = new PhotoView(mContext);
        // The id lets the PhotoView built in code be found with findViewById, like a view inflated
        // from XML.
        mPhotoView.setId(R.id.image);
        mFlingContainer.addView(mPhotoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Called last, after mPhotoView exists and is attached to the container.
        loadImage();
    }
}
