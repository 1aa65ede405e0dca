/*
 * Abstract RecyclerView adapter that always puts one header row at position 0 and shows each later
 * position as an asset row, leaving data lookup to subclasses through its abstract methods.
 * onBindViewHolder only casts the holder to ViewHolderBinder and calls bind, so HeaderHolder and
 * AssetItemHolder each fetch their own data from the outer adapter. Adapter position p maps to
 * asset position p - 1 for every subclass lookup. An asset row first asks getCardAsset; a card
 * wins. Otherwise getListAssetType selects Attachment, Topic, Deck or Grouping/LearningModule
 * rendering, each with its own click target.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.UiHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;

public abstract class BaseAssetListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Only position 0 gets ITEM_TYPE_HEADER (see getItemViewType); every other position is an
     * asset row.
     */
    private static final int ITEM_TYPE_HEADER = 250;
    private static final int ITEM_TYPE_ASSET = 260;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Resolved once in the constructor and passed to every preview image call in bind.
     */
    private final int mPlaceHolderImagePadding;

    /**
     * Inner, non-static holder classes, so bind can read mContext and call the subclass's abstract
     * methods directly.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        private final TextView mHeader;

        public HeaderHolder(@NonNull View itemView) {
            super(itemView);

            // The root of item_deck_list_header must itself be a TextView, or this cast throws
            // ClassCastException.
            mHeader = (TextView)itemView;
        }

        @Override
        public void bind() {
            // The header text resource is asked of the subclass on every bind, so a subclass may
            // return a different id over time.
            mHeader.setText(mContext.getString(
                getHeaderTextResId()
            ));
        }
    }

    public class AssetItemHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        private final ImageView mImageIconDefault;
        private final ImageView mImageView;
        private final ProgressBar mProgressBar;
        private final TextView mTitle;
        private final TextView mMetaData;
        private final ImageView mIcon;
        private final TextView mIconText;
        private final View mBookmarkHolder;

        private final ImageView mBookmarkImage;

        public AssetItemHolder(@NonNull View itemView) {
            super(itemView);

            mImageIconDefault = itemView.findViewById(R.id.image_icon_default);
            mImageView = itemView.findViewById(R.id.image);
            mProgressBar = itemView.findViewById(R.id.progress_bar);
            mTitle = itemView.findViewById(R.id.title);
            mMetaData = itemView.findViewById(R.id.meta_data);
            mIcon = itemView.findViewById(R.id.icon);
            mIconText = itemView.findViewById(R.id.icon_text);
            mBookmarkHolder = itemView.findViewById(R.id.image_bookmark_holder);
            mBookmarkImage = itemView.findViewById(R.id.image_bookmark);
        }

        @Override
        public void bind() {
            // The header takes adapter position 0, so one is subtracted before any subclass
            // lookup; for example, adapter position 3 reads asset index 2.
            int adapterPosition = getBindingAdapterPosition();
            int assetPosition = adapterPosition - 1;

            // The card lookup comes before the type switch, so a non-null card always renders as a
            // card row whatever getListAssetType would report.
            CardAsset cardAsset = getCardAsset(assetPosition);
            if (cardAsset != null) {
                // The default icon view is made visible only in the card branch.
                mImageIconDefault.setVisibility(View.VISIBLE);

                // Default card image.
                String imageIconDefault = null;
                // A default image URL exists only when the source asset is a DeckAsset; for any
                // other source it stays null.
                BaseAsset sourceAsset = getSourceAsset();
                if (sourceAsset instanceof DeckAsset) {
                    imageIconDefault = ((DeckAsset)sourceAsset).getImageIconDefaultUrl();
                }
                // Clears any earlier Glide request on the default icon view before loading the
                // URL, so a pending load cannot land on this row later.
                if (!TextUtils.isEmpty(imageIconDefault)) {
                    Glide.with(mContext)
                        .clear(mImageIconDefault);

                    if (!TextUtils.isEmpty(imageIconDefault)) {
                        Glide.with(mContext)
                            .load(imageIconDefault)
                            .into(mImageIconDefault);
                    }
                }

                // The same default URL, possibly null, is passed to the card preview renderer.
                UiHelper.displayCardPreviewImage(
                    mContext,
                    mImageView,
                    cardAsset,
                    mPlaceHolderImagePadding,
                    imageIconDefault
                );
                UiHelper.addTitleAndDescription(
                    cardAsset.getTitle(),
                    cardAsset.getDescription(),
                    mTitle,
                    mMetaData
                );
                // Hands every row view to renderMetaData, with null and false for its remaining
                // optional arguments.
                UiHelper.renderMetaData(
                    mContext,
                    cardAsset,
                    itemView,
                    mTitle,
                    mProgressBar,
                    mMetaData,
                    mIconText,
                    mIcon,
                    mBookmarkHolder,
                    mBookmarkImage,
                    null,
                    null,
                    null,
                    false,
                    false
                );

                // Click open card.
                itemView.setOnClickListener(v -> Utils.openCardAsset(
                    mContext,
                    cardAsset
                ));
            } else {
                // Non-card rows need a type string; a null type returns early, leaving the row
                // with its inflated defaults and no click listener.
                BaseAsset asset = getListAsset(assetPosition);
                String assetType = getListAssetType(assetPosition);
                if (assetType == null) {
                    return;
                }
                // A type matching no case also leaves the row unbound.
                switch (assetType) {
                    case "Attachment": {
                        // Attachment row.
                        AttachmentAsset attachmentAsset = (AttachmentAsset)asset;
                        // Relies on getListAsset returning an AttachmentAsset whenever the type is
                        // "Attachment"; any other class makes the cast above throw.
                        UiHelper.addAssetDescription(
                            attachmentAsset,
                            mTitle,
                            null
                        );
                        UiHelper.displayAttachmentPreviewImage(
                            mContext,
                            mImageView,
                            attachmentAsset,
                            mPlaceHolderImagePadding,
                            null
                        );
                        UiHelper.renderAttachmentMetaDataListUI(
                            mContext,
                            attachmentAsset,
                            mProgressBar,
                            mIconText,
                            mIcon
                        );
                        UiHelper.renderAttachmentBookmark(
                            mContext,
                            mBookmarkHolder,
                            mBookmarkImage,
                            attachmentAsset,
                            getSourceAsset()
                        );
                        // Attachment rows use the icon and icon text for attachment details, so
                        // the meta data line is hidden.
                        mMetaData.setVisibility(View.GONE);

                        // Click open attachment.
                        itemView.setOnClickListener(v -> {
                            // Include all the attachments from list.
                            ArrayList<AttachmentAsset> attachments = createAllAttachmentsList();
                            // The viewer gets the tapped attachment plus the list the subclass
                            // builds at click time.
                            MediaHelper.startMediaAttachments(mContext, attachmentAsset, attachments);
                        });
                        break;
                    }
                    case "Topic": {
                        // Topic row.
                        TopicAsset topicAsset = (TopicAsset)asset;
                        // Same cast rule as above: the asset must be a TopicAsset when the type is
                        // "Topic".
                        UiHelper.addAssetDescription(
                            topicAsset,
                            mTitle,
                            null
                        );
                        UiHelper.displayTopicPreviewImage(
                            mContext,
                            mImageView,
                            topicAsset,
                            mPlaceHolderImagePadding,
                            null
                        );
                        UiHelper.renderTopicMetaData(
                            mContext,
                            topicAsset,
                            mMetaData,
                            mIcon,
                            false
                        );
                        UiHelper.renderTopicBookmark(
                            mContext,
                            mBookmarkHolder,
                            mBookmarkImage,
                            topicAsset,
                            getSourceAsset()
                        );
                        // Topic rows show only meta data and icon, so progress and icon text are
                        // hidden.
                        mProgressBar.setVisibility(View.GONE);
                        mIconText.setVisibility(View.GONE);

                        // Click open topic.
                        itemView.setOnClickListener(v -> {
                            // Opens the topic by building a navigation item with destination
                            // "topic" and the topic id; mContext must be an Activity for the cast
                            // below.
                            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                            navigationItemAsset.setNavigationDestination("topic");
                            navigationItemAsset.setResourceId(topicAsset.getId());
                            FragmentFactory.setFragment((Activity)mContext, navigationItemAsset);
                        });
                        break;
                    }
                    case "Deck": {
                        // Deck row.
                        DeckAsset deckAsset = (DeckAsset)asset;
                        // The asset must be a DeckAsset when the type is "Deck".
                        UiHelper.addAssetDescription(
                            deckAsset,
                            mTitle,
                            null
                        );
                        UiHelper.displayDeckPreviewImage(
                            mContext,
                            mImageView,
                            deckAsset,
                            mPlaceHolderImagePadding,
                            null
                        );
                        UiHelper.renderDeckMetaData(
                            mContext,
                            deckAsset,
                            mMetaData,
                            mIcon,
                            null,
                            false
                        );
                        mProgressBar.setVisibility(View.GONE);
                        // Unlike attachment and topic rows, deck rows hide the bookmark.
                        mBookmarkHolder.setVisibility(View.GONE);
                        mIconText.setVisibility(View.GONE);

                        // Click open deck.
                        itemView.setOnClickListener(v -> Utils.openDeckAsset(
                            mContext,
                            deckAsset
                        ));
                        break;
                    }
                    case "Grouping":
                    case "LearningModule": {
                        // Card row.
                        CardAsset cardAsset_ = getCardAsset(assetPosition);
                        // When no card exists at this position, the row is left unbound.
                        if (cardAsset_ == null) {
                            break;
                        }
                        // Only the title is shown; the description and meta data arguments are
                        // null.
                        UiHelper.addTitleAndDescription(
                            cardAsset_.getTitle(),
                            null,
                            mTitle,
                            null
                        );
                        UiHelper.displayCardPreviewImage(
                            mContext,
                            mImageView,
                            cardAsset_,
                            mPlaceHolderImagePadding,
                            null
                        );
                        // Grouping and LearningModule rows render meta data through
                        // renderICSLMMetaData, with the icon next to it.
                        UiHelper.renderICSLMMetaData(
                            mContext,
                            cardAsset_,
                            mMetaData,
                            mIcon,
                            false
                        );
                        mProgressBar.setVisibility(View.GONE);
                        mBookmarkHolder.setVisibility(View.GONE);
                        mIconText.setVisibility(View.GONE);

                        // Click open card.
                        itemView.setOnClickListener(v -> Utils.openCardAsset(
                            mContext,
                            cardAsset_
                        ));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every position argument below is an asset index (adapter position minus one). getItemCount
     * is left to subclasses and must count the header row as well, because position 0 is always
     * the header.
     */
    public abstract int getHeaderTextResId();
    public abstract BaseAsset getSourceAsset();
    public abstract ArrayList<AttachmentAsset> createAllAttachmentsList();
    public abstract CardAsset getCardAsset(int position);
    public abstract String getListAssetType(int position);
    public abstract BaseAsset getListAsset(int position);

    public BaseAssetListAdapter(@NonNull Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        // Reading this dimension needs the context's resources, which is why it is resolved here
        // once.
        mPlaceHolderImagePadding = mContext.getResources().getDimensionPixelSize(R.dimen.global_padding_medium_small);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case ITEM_TYPE_HEADER:
                // Header rows inflate item_deck_list_header; its root becomes the header TextView.
                viewHolder = new HeaderHolder(mLayoutInflater.inflate(R.layout.item_deck_list_header, parent, false));
                break;
            case ITEM_TYPE_ASSET:
            // Any unknown view type falls through to an asset row.
            default:
                viewHolder = new AssetItemHolder(mLayoutInflater.inflate(R.layout.item_card_list, parent, false));
                // Stops RecyclerView from recycling asset holders, so the visibility changes one
                // bind branch leaves (such as hidden bookmark or progress views) are not carried
                // into a row bound by another branch.
                viewHolder.setIsRecyclable(false);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder itemHolder, int position) {
        // Both holder types created above implement ViewHolderBinder, so this cast holds for every
        // holder from onCreateViewHolder.
        ViewHolderBinder viewHolder = (ViewHolderBinder)itemHolder;
        viewHolder.bind();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ITEM_TYPE_HEADER : ITEM_TYPE_ASSET;
    }
}
