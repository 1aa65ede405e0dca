/*
 * Shows a content source: an optional featured image, an optional preview image inside its holder,
 * a name and an HTML description. onCreate sets the toolbar title from the navigation item, starts
 * loading by the item's resource id and registers a menu provider that empties the options menu
 * while the fragment is resumed. onCreateView binds the views and only then observes the view
 * model, so each update lands in onUpdateData, which toggles visibility and loads the images
 * through Glide.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.ContentSourceAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ContentWebView;
import com.qualadex.android.viewmodel.ContentSourceViewModel;

public class ContentSourceFragment extends BaseFragment {

    /**
     * Variables.
     */
    private ContentSourceViewModel mContentSourceViewModel;
    /**
     * Latest asset from the view model; replaced on every update, null included.
     */
    private ContentSourceAsset mContentSourceAsset;

    // Views.
    private ImageView mFeaturedAttachmentView;
    private ImageView mPreviewAttachmentView;
    /**
     * Visibility of the preview is switched on this holder, not on the image view itself.
     */
    private View mPreviewAttachmentHolderView;
    private TextView mNameView;
    private ContentWebView mDescriptionHtmlView;

    /**
     * Passes only the navigation item; its name becomes the title and its resource id selects the
     * source to load.
     */
    public static ContentSourceFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);

        // Build a bundle with arguments.
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);

        // Create a new fragment and specify the arguments to be used.
        ContentSourceFragment fragment = new ContentSourceFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * A null asset only overwrites the field; every view keeps what it showed before.
     */
    private void onUpdateData(ContentSourceAsset contentSourceAsset) {
        // Store the content source details.
        mContentSourceAsset = contentSourceAsset;

        Debug.v("contentSource: %s", mContentSourceAsset);

        if (mContentSourceAsset != null) {
            // Check if there is a featured attachment.
            if (!TextUtils.isEmpty(mContentSourceAsset.getFeaturedAttachmentUrl())) {
                // Update the attachment.
                mFeaturedAttachmentView.setVisibility(View.VISIBLE);
                // Clearing the image first means the old picture is not left in the view while
                // Glide loads the new URL.
                mFeaturedAttachmentView.setImageResource(0);
                Glide.with(mContext)
                        .load(mContentSourceAsset.getFeaturedAttachmentUrl())
                        .into(mFeaturedAttachmentView);
            } else {
                // An empty or null URL hides the featured image so it takes no space in the
                // layout.
                mFeaturedAttachmentView.setVisibility(View.GONE);
            }

            // Check if there is a preview attachment.
            if (!TextUtils.isEmpty(mContentSourceAsset.getPreviewAttachmentUrl())) {
                // Update the attachment.
                mPreviewAttachmentHolderView.setVisibility(View.VISIBLE);
                // Same clearing as for the featured image, applied to the preview view.
                mPreviewAttachmentView.setImageResource(0);
                Glide.with(mContext)
                        .load(mContentSourceAsset.getPreviewAttachmentUrl())
                        .into(mPreviewAttachmentView);
            } else {
                // Hiding the holder rather than the image removes the whole preview area.
                mPreviewAttachmentHolderView.setVisibility(View.GONE);
            }

            // Update the name.
            mNameView.setText(mContentSourceAsset.getName());

            // Update the description.
            mDescriptionHtmlView.setContent(null, mContentSourceAsset.getDescriptionHtml());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        // Setup title.
        setToolbarTitle(mNavigationItemAsset.getName());

        // Initialize the view model.
        mContentSourceViewModel = new ViewModelProvider(this).get(ContentSourceViewModel.class);

        // Load the source by its resource id.
        mContentSourceViewModel.loadData(mContext, mNavigationItemAsset.getResourceId());

        // Clear all options menu actions.
        requireActivity().addMenuProvider(new MenuProvider() {
            // Clears any items that other providers or the activity added, leaving the menu empty
            // while this fragment is resumed.
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menu.clear();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false reports no item as handled here.
                return false;
            }
        }, this, Lifecycle.State.RESUMED);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Debug.v();

        // Initialize the view.
        mView = inflater.inflate(R.layout.fragment_content_source, container, false);
        mFeaturedAttachmentView = mView.findViewById(R.id.featured_attachment);
        mPreviewAttachmentView = mView.findViewById(R.id.preview_attachment);
        mPreviewAttachmentHolderView = mView.findViewById(R.id.preview_attachment_holder);
        mNameView = mView.findViewById(R.id.name);
        mDescriptionHtmlView = mView.findViewById(R.id.description_html);

        // The views bound above must exist by the time data arrives, because
        // onUpdateData dereferences them without checks.
        mContentSourceViewModel.getData().observe(getViewLifecycleOwner(), contentSourceAsset -> onUpdateData(contentSourceAsset));

        return mView;
    }

}
