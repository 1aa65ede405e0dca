package com.qualadex.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.UiHelper;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.model.Taggable;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;

/**
 * A simple adapter for the taggables of a secondary TagAsset.
 *
 * Primary and secondary tags need to be passed in through updateData.
 */
public class TagAssetsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Static constants.
    public static final int ASSETS_DISPLAY_LIMIT = 12;

    // Members.
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final int mPlaceHolderImagePadding;
    private TagAsset mPrimaryTagAsset;
    private TagAsset mSecondaryTagAsset;
    private RecyclerView mRecyclerView;

    /**
     * Constructor for the adapter.
     */
    public TagAssetsAdapter(@NonNull Context context) {

        // Initialize members.
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        // Computed once in pixels and passed to every preview image call as placeholder padding.
        mPlaceHolderImagePadding = mContext.getResources().getDimensionPixelSize(R.dimen.global_padding_4xlarge);
    }

    /**
     * Compute the size of the data
     */
    @Override
    public int getItemCount() {
        // With no secondary tag stored yet, or one without taggables, the list shows no items;
        // updateData must run before any card can bind.
        ArrayList<Taggable> assets = (mSecondaryTagAsset != null ? mSecondaryTagAsset.getTaggables() : null);
        return ((assets != null) ? assets.size() : 0);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so bind can read the list's measured width and padding; bind assumes the adapter is
        // attached before any holder binds.
        mRecyclerView = recyclerView;
    }

    /**
     * Bind the data onto the ViewHolder
     */
    @Override
    public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder viewHolder, int position) {
        AssetHolder assetHolder = (AssetHolder) viewHolder;
        assetHolder.bind();
    }

    /**
     * Stores the tags and refreshes all views.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void updateData(@NonNull TagAsset primaryTagAsset, @NonNull TagAsset secondaryTagAsset) {

        // Store the primary and secondary tags.
        mPrimaryTagAsset = primaryTagAsset;
        mSecondaryTagAsset = secondaryTagAsset;

        // Refresh views.
        notifyDataSetChanged();
    }

    /**
     * Create the viewHolder
     */
    @Override
    public @NonNull AssetHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AssetHolder(mLayoutInflater.inflate(R.layout.dashboard_widget_card, parent, false));
    }

    /**
     * ViewHolder
     */
    public class AssetHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

        // Views.
        private final ImageView mImageView;
        private final View mBookmarkHolder;
        private final ImageView mBookmarkImage;
        private final ImageView mIcon;
        private final TextView mMetaData;
        private final TextView mTitle;
        private final TextView mDescription;
        private final ProgressBar mProgressBar;
        private final View mContentSourceHolder;
        private final ImageView mContentSourceImage;
        private final TextView mContentSourceText;

        public AssetHolder(@NonNull View view) {
            super(view);

            mImageView = view.findViewById(R.id.image);
            mProgressBar = view.findViewById(R.id.progress_bar);
            mIcon = view.findViewById(R.id.icon);
            mMetaData = view.findViewById(R.id.meta_data);
            mTitle = view.findViewById(R.id.title);
            mDescription = view.findViewById(R.id.description);
            mBookmarkHolder = view.findViewById(R.id.image_bookmark_holder);
            mBookmarkImage = view.findViewById(R.id.image_bookmark);
            mContentSourceHolder = view.findViewById(R.id.content_source_holder);
            mContentSourceImage = view.findViewById(R.id.content_source_image);
            mContentSourceText = view.findViewById(R.id.content_source_text);

            // The status area is never used by this adapter, so it is hidden once per holder
            // rather than on every bind.
            View mStatusHolder = view.findViewById(R.id.status_holder);
            mStatusHolder.setVisibility(View.GONE);
        }

        /**
         * Bind data and click events
         */
        @Override
        public void bind() {

            // Get the current tag asset and store references to the data.
            final Taggable taggable = mSecondaryTagAsset.getTaggables().get(getBindingAdapterPosition());

            // Handle the type of asset.
            switch (taggable.getType()) {

                // Only "Deck", "Attachment" and "Topic" are handled; any other type leaves the
                // recycled card showing the previous item's views, though it still gets a click
                // listener.
                case "Deck": {

                    // Cast to a deck.
                    DeckAsset deckAsset = (DeckAsset) taggable;

                    // Set text.
                    UiHelper.addAssetDescription(deckAsset, mTitle, mDescription);

                    // Display the deck preview image.
                    UiHelper.displayDeckPreviewImage(mContext, mImageView, deckAsset, mPlaceHolderImagePadding, null);

                    // Render the deck meta data.
                    UiHelper.renderDeckMetaData(mContext, deckAsset, mMetaData, mIcon, null, true);

                    // Add content source.
                    UiHelper.addContentSource(mContext, deckAsset, mContentSourceHolder, mContentSourceImage, mContentSourceText);

                    // Hide the bookmark holder.
                    mBookmarkHolder.setVisibility(View.GONE);
                    // Decks show neither a bookmark nor progress, so both are hidden explicitly to
                    // clear state left by a recycled attachment or topic card.
                    mProgressBar.setVisibility(View.GONE);
                    break;
                }

                case "Attachment": {

                    // Cast to a attachment.
                    AttachmentAsset attachmentAsset = (AttachmentAsset) taggable;

                    // Set text.
                    UiHelper.addAssetDescription(attachmentAsset, mTitle, mDescription);

                    // Display the attachment preview image.
                    UiHelper.displayAttachmentPreviewImage(mContext, mImageView, attachmentAsset, mPlaceHolderImagePadding, null);

                    // Render the attachment meta data.
                    UiHelper.renderAttachmentMetaDataCardUI(mContext, attachmentAsset, mProgressBar, mMetaData, mIcon, true, true);

                    // Render the attachment bookmark.
                    UiHelper.renderAttachmentBookmark(mContext, mBookmarkHolder, mBookmarkImage, attachmentAsset, mSecondaryTagAsset.getLibraryTaggingAsset());

                    // Add content source.
                    UiHelper.addContentSource(mContext, attachmentAsset, mContentSourceHolder, mContentSourceImage, mContentSourceText);
                    // The progress bar is left to renderAttachmentMetaDataCardUI, which receives
                    // it, rather than hidden here.
                    break;
                }

                case "Topic": {

                    // Cast to a topic.
                    TopicAsset topicAsset = (TopicAsset) taggable;

                    // Set text.
                    UiHelper.addAssetDescription(topicAsset, mTitle, mDescription);

                    // Display the topic preview image.
                    UiHelper.displayTopicPreviewImage(mContext, mImageView, topicAsset, mPlaceHolderImagePadding, null);

                    // Render the topic meta data.
                    UiHelper.renderTopicMetaData(mContext, topicAsset, mMetaData, mIcon, true);

                    // Render the topic bookmark.
                    UiHelper.renderTopicBookmark(mContext, mBookmarkHolder, mBookmarkImage, topicAsset, mSecondaryTagAsset.getLibraryTaggingAsset());

                    // Add content source.
                    UiHelper.addContentSource(mContext, topicAsset, mContentSourceHolder, mContentSourceImage, mContentSourceText);

                    // Hide the progress bar.
                    mProgressBar.setVisibility(View.GONE);
                    break;
                }
            }

            // Set the on click listener.
            itemView.setOnClickListener(v -> UiHelper.startTaggableAsset(mContext, taggable, mPrimaryTagAsset, mSecondaryTagAsset, mSecondaryTagAsset.getTaggables(), mContext.getString(R.string.value_home_library)));

            // If the recycler view is measured.
            if (mRecyclerView.getMeasuredWidth() != 0) {

                // Compute the width and height of the view
                int width = View.MeasureSpec.makeMeasureSpec(
                        mRecyclerView.getMeasuredWidth() - mRecyclerView.getPaddingStart() - mRecyclerView.getPaddingEnd(),
                        View.MeasureSpec.EXACTLY);
                // UNSPECIFIED height lets the card report its natural content height; the width is
                // fixed to the list's inner width, e.g. 1080 measured minus 48 start and 48 end
                // padding gives 984.
                int height = View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED);

                // Measure the item view.
                itemView.measure(width, height);

                // Find the biggest element off all item and set the min height
                int suggestedMinimumHeight = itemView.getMeasuredHeight();
                // The minimum height only ever grows, so the list keeps the height of the tallest
                // card bound so far and does not shrink or jump as shorter cards scroll in.
                if (mRecyclerView.getMinimumHeight() < suggestedMinimumHeight) {
                    mRecyclerView.setMinimumHeight(suggestedMinimumHeight);
                }
            }
        }
    }
}
