/*
 * Shows the cards of one deck as tappable cards inside a dashboard widget's RecyclerView. The
 * constructor picks the card width, image size and aspect ratio from the widget type, and for
 * carousel decks it also reads the image shape and fallback icon from the widget config.
 * onCreateViewHolder passes these values to every new CardHolder, which applies them and loads the
 * fallback icon once. onBindViewHolder fills each card and keeps the RecyclerView's minimum height
 * at the tallest card measured. A tap opens the card, or for attachments starts a playlist of the
 * deck's attachments, and then records a viewed-card analytics event.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.UiHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetCarouselDeckConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every item position maps to the card at the same index in mDeckAsset.getCards(), so the count
 * and the card lookup both follow the current deck.
 */
public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardHolder> {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Padding in pixels, handed to UiHelper.displayCardPreviewImage for each card's placeholder
     * image.
     */
    private final int mPlaceHolderImagePadding;

    /**
     * Set only in onAttachedToRecyclerView; onBindViewHolder reads its measured width and minimum
     * height, so binding depends on the adapter being attached first.
     */
    private RecyclerView mRecyclerView;

    @NonNull
    private final NavigationItemAsset mNavigationItemAsset;

    @NonNull
    private final DashboardWidgetAsset mDashboardWidgetAsset;

    /**
     * Not final because updateData swaps it, and the carousel branch of the constructor may store
     * a default icon URL on it.
     */
    private DeckAsset mDeckAsset;
    /**
     * These four values are fixed in the constructor and given to each CardHolder. For a widget
     * type that no case matches, they keep the Java defaults: 0 sizes and a null ratio.
     */
    private int mCardWith;
    private int mImageWidth;
    private int mImageHeight;
    private String mImageAspectRatio;

    public CardsAdapter(@NonNull Context context,
                        @NonNull NavigationItemAsset navigationItemAsset,
                        @NonNull DeckAsset deckAsset,
                        @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v();

        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
        mDeckAsset = deckAsset;
        mDashboardWidgetAsset = dashboardWidgetAsset;
        mLayoutInflater = LayoutInflater.from(context);
        mPlaceHolderImagePadding = context.getResources().getDimensionPixelSize(R.dimen.global_padding_medium_small);

        Debug.v("widgetType: %s", dashboardWidgetAsset.getWidgetType());
        switch (dashboardWidgetAsset.getWidgetType()) {
            case "block":
                mCardWith = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                mImageAspectRatio = mContext.getString(R.string.aspect_ratio_16_9);
                mImageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.widget_card_width);
                mImageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.widget_deck_card_height);
                break;
            case "showcase":
                mCardWith = ConstraintLayout.LayoutParams.MATCH_PARENT;
                mImageAspectRatio = mContext.getString(R.string.aspect_ratio_16_9);
                mImageWidth = ConstraintLayout.LayoutParams.MATCH_PARENT;
                // With width MATCH_PARENT and height 0, ConstraintLayout works out the height from
                // the 16:9 ratio; a 1600 px wide image gets 900 px.
                mImageHeight = 0;
                break;
            case "carousel_deck":
                mCardWith = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                mImageAspectRatio = mContext.getString(R.string.aspect_ratio_16_9);
                // Here the width is 0 and the height is fixed, so the ratio sets the width: a
                // height H gives H*16/9 for landscape, or H for square.
                mImageWidth = 0;
                mImageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.widget_deck_card_height);
                WidgetCarouselDeckConfig widgetCarouselDeckConfig = null;
                try {
                    // A config that fails to parse is logged and left null, which keeps the 16:9
                    // default and sets no fallback icon.
                    widgetCarouselDeckConfig = AssetFactory.createAssetFromResponse(WidgetCarouselDeckConfig.class, dashboardWidgetAsset.getConfig());
                } catch (Exception exception) {
                    Debug.v(exception);
                }
                Debug.v("widgetCarouselDeckConfig: %s", widgetCarouselDeckConfig);
                if (widgetCarouselDeckConfig != null) {
                    // Only "landscape" and "square" change the ratio; any other non-empty value
                    // keeps the 16:9 set above.
                    if (!TextUtils.isEmpty(widgetCarouselDeckConfig.image_type)) {
                        switch (widgetCarouselDeckConfig.image_type) {
                            case "landscape":
                                mImageAspectRatio = mContext.getString(R.string.aspect_ratio_16_9);
                                break;
                            case "square":
                                mImageAspectRatio = mContext.getString(R.string.aspect_ratio_1_1);
                                break;
                        }
                    }
                    // Ids of 0 or less mean there is no fallback icon. If the attachment can't be
                    // loaded, no URL is set.
                    if (widgetCarouselDeckConfig.fallback_icon_attachment_id > 0) {
                        AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(mContext, widgetCarouselDeckConfig.fallback_icon_attachment_id);
                        if (attachmentAsset != null) {
                            String url = Utils.getImagePreviewUrl(context, attachmentAsset, 0);
                            // The URL goes only onto this deck object; a deck passed later to
                            // updateData does not get it here.
                            mDeckAsset.setImageIconDefaultUrl(url);
                        }
                    }
                }
                break;
            default:
                break;
        }
        Debug.v("imageAspectRatio: %s", mImageAspectRatio);
    }

    /**
     * No bounds check; RecyclerView only asks for positions below getItemCount.
     */
    private CardAsset getCardAssetAtPosition(int position) {
        return mDeckAsset.getCards().get(position);
    }

    @Override
    public int getItemCount() {
        return mDeckAsset.getCards().size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * Swaps the whole deck and rebinds every item. The sizes and ratio worked out in the
     * constructor are not recomputed; only holders created afterwards read the new deck's icon
     * URL.
     */
    public void updateData(@NonNull DeckAsset deckAsset) {
        Debug.v();

        mDeckAsset = deckAsset;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull final CardHolder cardHolder, final int position) {
        Debug.v();

        final CardAsset cardAsset = getCardAssetAtPosition(position);
        Debug.v("cardAsset: %s", cardAsset);

        // The card id is stored as the item view's tag.
        cardHolder.itemView.setTag(cardAsset.getId());
        // The listener keeps the CardAsset bound at this position, so a tap acts on that card even
        // if the deck has been replaced since.
        cardHolder.itemView.setOnClickListener(view -> {
            Debug.v();

            selectedCard(cardAsset);
        });
        // These three views are hidden first so that nothing left from an earlier bind stays
        // visible; renderMetaData gets these same views.
        CardHolder.getProgressBar(cardHolder).setVisibility(View.GONE);
        CardHolder.getStatusHolder(cardHolder).setVisibility(View.GONE);
        CardHolder.getBookmarkHolder(cardHolder).setVisibility(View.GONE);

        renderCard(cardHolder, cardAsset);
        renderMetaData(cardHolder, cardAsset);

        // Raise the RecyclerView's minimum height to the tallest card measured so far
        if (mRecyclerView.getMeasuredWidth() != 0) {
            // The card is measured at the RecyclerView's inner width with an unbounded height so
            // it reports its natural height; for example a 1080 px list with 16 px padding on each
            // side measures at exactly 1048 px. This step is skipped while the list has not been
            // measured yet, when its width is 0.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(
                    mRecyclerView.getMeasuredWidth() - mRecyclerView.getPaddingStart() - mRecyclerView.getPaddingEnd(),
                    View.MeasureSpec.EXACTLY
            );
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            cardHolder.itemView.measure(widthSpec, heightSpec);
            int cardHeight = cardHolder.itemView.getMeasuredHeight();
            // The minimum only ever grows, so the list keeps the height of the tallest card bound
            // so far, even after that card scrolls away.
            if (mRecyclerView.getMinimumHeight() < cardHeight) {
                mRecyclerView.setMinimumHeight(cardHeight);
            }
        }
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        Debug.v();

        // The parent is passed so the item view gets layout params, which CardHolder then edits.
        // attachToRoot is false because RecyclerView adds the view itself.
        View view = mLayoutInflater.inflate(R.layout.dashboard_widget_card, viewGroup, false);
        // The fallback icon URL is read from the deck held when the holder is created.
        CardHolder cardHolder = new CardHolder(view, mCardWith, mImageAspectRatio, mImageWidth, mImageHeight, mDeckAsset.getImageIconDefaultUrl());
        // Non-recyclable holders are kept out of the reuse pool, so each one keeps the sizes and
        // fallback icon it was given at creation; onBindViewHolder does not reload that icon.
        cardHolder.setIsRecyclable(false);
        return cardHolder;
    }

    private void renderCard(@NonNull CardHolder cardHolder, @NonNull CardAsset cardAsset) {
        Debug.v();

        // For Attachment, Deck and Topic cards the asset is cast to AssetDescription to show its
        // content source, so those asset types must implement it. Any other asset type hides the
        // content source row.
        switch (cardAsset.getAssetType()) {
            case "Attachment":
            case "Deck":
            case "Topic":
                UiHelper.addContentSource(
                        mContext,
                        (AssetDescription) cardAsset.getAsset(),
                        CardHolder.getContentSourceHolder(cardHolder),
                        CardHolder.getContentSourceImage(cardHolder),
                        CardHolder.getContentSourceText(cardHolder)
                );
                break;
            default:
                CardHolder.getContentSourceHolder(cardHolder).setVisibility(View.GONE);
                break;
        }

        // The deck's default icon URL is passed along with the placeholder padding for the preview
        // image.
        UiHelper.displayCardPreviewImage(
                mContext,
                CardHolder.getImageView(cardHolder),
                cardAsset,
                mPlaceHolderImagePadding,
                mDeckAsset.getImageIconDefaultUrl()
        );
        UiHelper.addTitleAndDescription(
                cardAsset.getTitle(),
                cardAsset.getDescription(),
                CardHolder.getTitle(cardHolder),
                CardHolder.getDescription(cardHolder)
        );
    }

    private void renderMetaData(@NonNull CardHolder cardHolder, @NonNull CardAsset cardAsset) {
        Debug.v();

        UiHelper.renderMetaData(
                mContext,
                cardAsset,
                cardHolder.itemView,
                CardHolder.getTitle(cardHolder),
                CardHolder.getProgressBar(cardHolder),
                CardHolder.getMetaData(cardHolder),
                null,
                CardHolder.getIcon(cardHolder),
                CardHolder.getBookmarkHolder(cardHolder),
                CardHolder.getBookmarkImage(cardHolder),
                CardHolder.getStatusHolder(cardHolder),
                CardHolder.getStatusIcon(cardHolder),
                CardHolder.getStatusText(cardHolder),
                true,
                true
        );
    }

    /**
     * Attachments go to the media player and every other asset goes to Utils.openCardAsset. In
     * both cases the analytics event is sent after the card is opened.
     */
    private void selectedCard(@NonNull CardAsset cardAsset) {
        Debug.v();

        BaseAsset baseAsset = cardAsset.getAsset();
        if (baseAsset instanceof AttachmentAsset) {
            final AttachmentAsset attachmentAsset = (AttachmentAsset) baseAsset;
            HashMap<String, String> sourceProperties = attachmentAsset.getSourceProperties();
            // The card id and a card resource type are written into the map from
            // getSourceProperties before playback starts.
            sourceProperties.put(mContext.getString(R.string.property_av_resource_id), String.valueOf(cardAsset.getId()));
            sourceProperties.put(mContext.getString(R.string.property_av_resource_type), mContext.getString(R.string.value_card));

            // The playlist holds every attachment card of the current deck, in deck order,
            // including the tapped one. For a deck of attachment A, topic T and attachment B, it
            // is [A, B].
            ArrayList<AttachmentAsset> playlist = new ArrayList<>();
            for (CardAsset card : mDeckAsset.getCards()) {
                if (card.getAsset() instanceof AttachmentAsset) {
                    playlist.add((AttachmentAsset) card.getAsset());
                }
            }
            Debug.v("Playlist Size: %d", playlist.size());

            MediaHelper.startMediaAttachments(mContext, attachmentAsset, playlist);
        } else {
            Utils.openCardAsset(mContext, cardAsset);
        }

        // Analytics: Viewed Card
        HashMap<String, String> properties = new HashMap<>();
        // Dashboard Properties
        properties.put(mContext.getString(R.string.property_dashboard_id), String.valueOf(mNavigationItemAsset.getResourceId()));
        properties.put(mContext.getString(R.string.property_dashboard_title), mNavigationItemAsset.getName());

        // Dashboard Widget Properties
        properties.put(mContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
        properties.put(mContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
        properties.put(mContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());

        // Deck Properties
        properties.put(mContext.getString(R.string.property_deck_id), String.valueOf(mDeckAsset.getId()));
        properties.put(mContext.getString(R.string.property_deck_title), mDeckAsset.getTitle());
        properties.put(mContext.getString(R.string.property_deck_type), mDeckAsset.getDeckType());

        // Card Properties
        properties.put(mContext.getString(R.string.property_card_id), String.valueOf(cardAsset.getId()));
        properties.put(mContext.getString(R.string.property_card_title), cardAsset.getTitle());
        properties.put(mContext.getString(R.string.property_card_asset_id), String.valueOf(cardAsset.getAssetId()));
        properties.put(mContext.getString(R.string.property_card_asset_type), cardAsset.getAssetType());
        Analytics.trackEvent(mContext.getString(R.string.event_viewed_card), properties);
    }

    /**
     * Card ViewHolder
     */
    public static class CardHolder extends RecyclerView.ViewHolder {
        private final MaterialCardView cardView;
        private final ImageView imageIconDefault;
        private final TextView title;
        private final TextView description;
        private final ImageView imageView;
        private final ProgressBar progressBar;
        private final ImageView icon;
        private final TextView metaData;
        private final View statusHolder;
        private final ImageView statusIcon;
        private final TextView statusText;
        private final View bookmarkHolder;
        private final ImageView bookmarkImage;
        private final View contentSourceHolder;
        private final ImageView contentSourceImage;
        private final TextView contentSourceText;

        public CardHolder(@NonNull View itemView, int cardWidth, String cardImageAspectRatio, int imageWidth, int imageHeight, @Nullable String imageIconDefaultUrl) {
            super(itemView);
            Debug.v();

            // Content
            cardView = itemView.findViewById(R.id.card_image);
            imageIconDefault = itemView.findViewById(R.id.image_icon_default);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            imageView = itemView.findViewById(R.id.image);
            progressBar = itemView.findViewById(R.id.progress_bar);

            // Icon
            icon = itemView.findViewById(R.id.icon);
            metaData = itemView.findViewById(R.id.meta_data);
            statusHolder = itemView.findViewById(R.id.status_holder);
            statusIcon = itemView.findViewById(R.id.status_icon);
            statusText = itemView.findViewById(R.id.status_text);
            bookmarkHolder = itemView.findViewById(R.id.image_bookmark_holder);
            bookmarkImage = itemView.findViewById(R.id.image_bookmark);

            // Content Source
            contentSourceHolder = itemView.findViewById(R.id.content_source_holder);
            contentSourceImage = itemView.findViewById(R.id.content_source_image);
            contentSourceText = itemView.findViewById(R.id.content_source_text);

            // Card
            itemView.getLayoutParams().width = cardWidth;

            // Image
            ConstraintLayout.LayoutParams imageLayoutParams = (ConstraintLayout.LayoutParams) cardView.getLayoutParams();
            imageLayoutParams.dimensionRatio = cardImageAspectRatio;
            imageLayoutParams.width = imageWidth;
            imageLayoutParams.height = imageHeight;

            // Any earlier Glide request on this view is cleared first, so a null or empty URL
            // leaves the fallback icon empty.
            Glide.with(imageIconDefault).clear(imageIconDefault);
            if (!TextUtils.isEmpty(imageIconDefaultUrl)) {
                Glide.with(imageIconDefault)
                        .load(imageIconDefaultUrl)
                        .into(imageIconDefault);
            }
        }

        /**
         * The getters are static and take the holder as an argument. Each returns the view found
         * in the constructor, which may be null if the layout lacks that id.
         */
        public static View getBookmarkHolder(CardHolder cardHolder) {
            return cardHolder.bookmarkHolder;
        }

        public static ImageView getBookmarkImage(CardHolder cardHolder) {
            return cardHolder.bookmarkImage;
        }

        public static View getContentSourceHolder(CardHolder cardHolder) {
            return cardHolder.contentSourceHolder;
        }

        public static ImageView getContentSourceImage(CardHolder cardHolder) {
            return cardHolder.contentSourceImage;
        }

        public static TextView getContentSourceText(CardHolder cardHolder) {
            return cardHolder.contentSourceText;
        }

        public static TextView getDescription(CardHolder cardHolder) {
            return cardHolder.description;
        }

        public static ImageView getIcon(CardHolder cardHolder) {
            return cardHolder.icon;
        }

        public static ImageView getImageView(CardHolder cardHolder) {
            return cardHolder.imageView;
        }

        public static TextView getMetaData(CardHolder cardHolder) {
            return cardHolder.metaData;
        }

        public static ProgressBar getProgressBar(CardHolder cardHolder) {
            return cardHolder.progressBar;
        }

        public static View getStatusHolder(CardHolder cardHolder) {
            return cardHolder.statusHolder;
        }

        public static ImageView getStatusIcon(CardHolder cardHolder) {
            return cardHolder.statusIcon;
        }

        public static TextView getStatusText(CardHolder cardHolder) {
            return cardHolder.statusText;
        }

        public static TextView getTitle(CardHolder cardHolder) {
            return cardHolder.title;
        }
    }
}
