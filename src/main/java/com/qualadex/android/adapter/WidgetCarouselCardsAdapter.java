/*
 * Shows the child cards of one carousel navigation item, read from that item's extra bundle, as a
 * horizontal row of cards sharing one width, line count and title gravity. calculateCardSize sets
 * these shared values from the card count, the parent's destination and the widest title word, and
 * onBindViewHolder applies them to every card. A tap routes on the card's destination to
 * flashcards, topic pagers, attachments, an upgrade screen or plain fragment navigation, then logs
 * an analytics event when the card wraps a category. The context is cast to Activity, and to
 * BaseActivity for flashcards, so the adapter must live inside such an activity.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;

public class WidgetCarouselCardsAdapter extends RecyclerView.Adapter<WidgetCarouselCardsAdapter.ViewHolder> {

    /**
     * Line counts for the title: one when a lone card spans the screen, three otherwise.
     */
    private static final int NUM_OF_LINES_1 = 1;
    private static final int NUM_OF_LINES_3 = 3;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    /**
     * The child cards; never null after construction because a missing bundle list becomes an
     * empty one.
     */
    private ArrayList<NavigationItemAsset> mData;

    /**
     * Title text size in scaled units, applied both to real titles and to the measuring view in
     * calculateCardSize.
     */
    private float mCardTileFontSize;
    /**
     * Shared width in pixels applied to every card's layout params.
     */
    private int mCardWidth;

    private int mNumberOfLines;
    private int mTextHorizontalGravity;

    /**
     * The parent carousel item; its destination steers sizing and topic routing, and its color
     * tints every card.
     */
    private final NavigationItemAsset mNavigationItemAsset;

    public WidgetCarouselCardsAdapter(@NonNull final Context context, @NonNull final LayoutInflater layoutInflater, @NonNull final NavigationItemAsset navigationItemAsset) {
        super();

        Debug.v();

        mContext = context;
        mLayoutInflater = layoutInflater;
        mNavigationItemAsset = navigationItemAsset;

        Bundle extraBundle = navigationItemAsset.getExtraBundle();
        // mData must be set before calculateCardSize runs, since that method counts and measures
        // these cards.
        mData = extraBundle.getParcelableArrayList("extra_widget_carousel_cards");
        if (mData == null) {
            mData = new ArrayList<>();
        }

        // Converts the pixel dimension back to a density-independent value, e.g. 48 px on a
        // density 3.0 screen gives 16, and a product variable may then replace it.
        mCardTileFontSize = context.getResources().getDimension(R.dimen.text_size_16) / context.getResources().getDisplayMetrics().density;
        mCardTileFontSize = AssetHelper.loadProductVar(context, context.getString(R.string.card_title_font_size), mCardTileFontSize);
        Debug.v("cardTitleFontSize: %s", mCardTileFontSize);

        // Calculate the number of lines (1 or 3) and the minimum card width for each card.
        calculateCardSize();
    }

    /**
     * Determine how many lines (1 or 3) and the minimum card width for each card based on a
     * set of criteria (e.g. the card type).
     */
    private void calculateCardSize() {

        Debug.v();

        // Single-line mode is used only for a lone card whose parent destination is not
        // "custom_quiz".
        boolean mSingleLineMode = false;

        // The custom quiz card type is an exception: always show them with 3 lines.
        if (!"custom_quiz".equals(mNavigationItemAsset.getNavigationDestination())) {
            // If there is only one card, display text in one line and make the card full width.
            if (getItemCount() == 1) {
                mSingleLineMode = true;
            }
        }

        if (mSingleLineMode) {
            mNumberOfLines = NUM_OF_LINES_1;
            mTextHorizontalGravity = Gravity.CENTER_HORIZONTAL;
            // A lone card fills the screen minus padding on both sides, e.g. a 1080 px screen with
            // 48 px padding gives 1080 - 96 = 984 px.
            mCardWidth = mContext.getResources().getDisplayMetrics().widthPixels - (mContext.getResources().getDimensionPixelSize(R.dimen.global_padding) * 2);
        } else {
            mNumberOfLines = NUM_OF_LINES_3;
            mTextHorizontalGravity = Gravity.START;
            // The fixed card width is a floor; measured words can only widen it, never shrink it.
            mCardWidth = mContext.getResources().getDimensionPixelSize(R.dimen.carousel_card_width);

            // Find the widest word of all carousel card titles and use it as the minimum width
            // for all carousel cards, so that the cards are more likely to have the same width.

            TextView tempTextView = (TextView)mLayoutInflater.inflate(R.layout.carousel_card_title, null, false);
            // Measuring with the same text size as the bound titles keeps the measured widths true
            // to what is drawn.
            tempTextView.setTextSize(mCardTileFontSize);

            // Loop through all the words of each card title to find the widest word.
            for (NavigationItemAsset navigationItemAsset : mData) {
                String title = navigationItemAsset.getName();
                if (title != null) {
                    // Scanner splits on whitespace, so each token is measured as one unbreakable
                    // word.
                    Scanner scanner = new Scanner(title);
                    while (scanner.hasNext()) {
                        String word = scanner.next();

                        // Measure the word's width with the text paint.
                        Rect bounds = new Rect();
                        // getTextBounds gives the ink bounds of the word at the current paint
                        // size.
                        tempTextView.getPaint().getTextBounds(word, 0, word.length(), bounds);

                        // Keep the widest.
                        mCardWidth = Math.max(mCardWidth, bounds.width());
                    }
                }
            }

            // Add some extra spacing.
            mCardWidth += (mContext.getResources().getDimensionPixelSize(R.dimen.global_padding_mid_small) * 2);
        }

        Debug.v("numberOfLines: %d, cardMinWidth: %d", mNumberOfLines, mCardWidth);
    }

    /**
     * Open an asset pager for the items specified.
     * @param items The items to display in the pager.
     * @param index The index of the item to select.
     */
    private void openAssetPager(@NonNull final ArrayList<? extends BaseAsset> items, int index) {

        Debug.v();

        int totalItemCount = items.size();
        // Only the total count is meaningful here; all progress counters start at zero.
        ProgressMeterData progressMeterData = new ProgressMeterData(mContext, totalItemCount, 0, 0, 0, false, 0);

        // Selects which entry the pager opens on.
        progressMeterData.setIndex(index);

        FragmentFactory.setFragment((Activity) mContext, mNavigationItemAsset, items, progressMeterData);
    }

    private void startAttachments(@NonNull final NavigationItemAsset navigationItem) {

        Debug.v("navigationItem: %s", navigationItem);

        Bundle bundle = navigationItem.getExtraBundle();

        // The tapped card's attachment is passed separately from the list so the player knows
        // where to start.
        AttachmentAsset attachmentAsset = bundle.getParcelable("key_extra_bundle_asset");

        ArrayList<AttachmentAsset> attachmentAssets = new ArrayList<>();
        for (NavigationItemAsset item : mData) {
            // Only cards that are free or premium-purchased contribute attachments, so locked
            // items are left out of the playable list.
            if (item.isPurchaseOrderFree(mContext) || item.isPurchaseOrderPremiumPurchased()) {
                AttachmentAsset itemAttachment = item.getExtraBundle().getParcelable("key_extra_bundle_asset");
                attachmentAssets.add(itemAttachment);
            }
        }

        MediaHelper.startMediaAttachments(mContext, attachmentAsset, attachmentAssets);
    }

    private void startFlashcards(@NonNull final NavigationItemAsset navigationItem) {

        Debug.v("Category ids: %s", Arrays.toString(navigationItem.getExtraBundle().getIntArray("extra_widget_carousel_category_ids")));

        ArrayList<FlashcardAsset> listOfFlashcards = new ArrayList<>();
        // Flashcards from every listed category are pooled; a missing id array leaves the pool
        // empty.
        int[] categoryIds = navigationItem.getExtraBundle().getIntArray("extra_widget_carousel_category_ids");
        if (categoryIds != null) {
            for (int categoryId : categoryIds) {

                listOfFlashcards.addAll(AssetHelper.loadFlashcardsForCategoryWithFlashcardStatusId(
                        mContext, null, categoryId, FlashcardStatus.getInstance(mContext).unanswered, true));

            }
        }

        // An empty pool shows a snackbar instead of opening an empty deck, and shows nothing if
        // the activity has no coordinator layout.
        if (listOfFlashcards.size() == 0) {
            CoordinatorLayout coordinatorLayout = ((BaseActivity) mContext).getCoordinatorLayout();
            if (coordinatorLayout != null) {
                Snackbar.make(coordinatorLayout, R.string.answered_all_questions_in_category_with_filters, Snackbar.LENGTH_LONG).show();
            }
        } else {
            // Non-empty pools are shuffled before the flashcard fragment opens.
            ArrayList<FlashcardAsset> flashcards = Utils.randomizeFlashcards(mContext, listOfFlashcards);
            FragmentFactory.setFragment((Activity) mContext, navigationItem, flashcards);
        }
    }

    private void startNavigationItem(@NonNull final NavigationItemAsset navigationItem) {

        Debug.v();

        FragmentFactory.setFragment((Activity) mContext, navigationItem);
    }

    private void startSingleTopic(@NonNull final NavigationItemAsset navigationItem) {

        Debug.v("navigationItem: %s", navigationItem);

        Bundle bundle = navigationItem.getExtraBundle();

        TopicAsset topic = bundle.getParcelable("key_extra_bundle_asset");
        Debug.v("topic: %s", topic);

        // A card without a bundled topic does nothing on tap.
        if (topic != null) {
            // Reference topics open as ordinary navigation items; any other topic opens alone in a
            // one-page pager.
            if ("Reference".equalsIgnoreCase(topic.getTopicType())) {

                startNavigationItem(navigationItem);
            } else {

                ArrayList<TopicAsset> topicAssets = new ArrayList<>();
                topicAssets.add(topic);

                openAssetPager(topicAssets, 0);
            }
        }
    }

    private void startTopics(@NonNull final NavigationItemAsset navigationItem) {

        Debug.v("navigationItem: %s", navigationItem);

        Bundle bundle = navigationItem.getExtraBundle();

        TopicAsset topic = bundle.getParcelable("key_extra_bundle_asset");
        if (topic != null) {
            // Reference topics bypass the pager here as well.
            if ("Reference".equalsIgnoreCase(topic.getTopicType())) {

                startNavigationItem(navigationItem);
            } else {

                ArrayList<TopicAsset> topicAssets = new ArrayList<>();
                // The pager holds the non-reference topics of every unlocked card, in card order.
                for (NavigationItemAsset item : mData) {
                    if (item.isPurchaseOrderFree(mContext) || item.isPurchaseOrderPremiumPurchased()) {
                        TopicAsset itemTopic = item.getExtraBundle().getParcelable("key_extra_bundle_asset");
                        if (!"Reference".equalsIgnoreCase(itemTopic.getTopicType())) {
                            topicAssets.add(itemTopic);
                        }
                    }
                }

                if (topicAssets.size() > 0) {
                    // indexOf finds where the tapped topic sits in the collected list, which sets
                    // the pager's starting page.
                    openAssetPager(topicAssets, topicAssets.indexOf(topic));
                } else {
                    // With no topics collected, a toast is shown instead of opening an empty
                    // pager.
                    Toast.makeText(mContext, R.string.could_not_display_items, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void startUpgradeScreen(@NonNull final Context context, @NonNull final NavigationItemAsset navigationItemAsset) {

        Debug.v("navigationItemAsset: %s",navigationItemAsset);

        Bundle extraPreferredPoConfigBundle = new Bundle();
        String destinationType = navigationItemAsset.getExtraBundle().getString(context.getString(R.string.property_destination_type));
        // Only plain practice question destinations add a preferred purchase option config with
        // the category's name and item count; other destinations pass an empty bundle.
        if (NavigationDestination.isPlainPracticeQuestion(destinationType)) {
            extraPreferredPoConfigBundle.putInt("key_extra_preferred_po_config_res", R.string.preferred_po_via_question_category);
            extraPreferredPoConfigBundle.putInt("key_extra_preferred_po_config_category_item_count", navigationItemAsset.getExtraBundle().getInt(context.getString(R.string.property_item_count)));
            extraPreferredPoConfigBundle.putString("key_extra_preferred_po_config_category_name", navigationItemAsset.getName());
        }

        // The bundled asset and source type from the card's extras are forwarded to the upgrade
        // screen.
        FragmentFactory.showUpgradeScreen(mContext, (BaseAsset) navigationItemAsset.getExtraBundle().getParcelable("key_extra_bundle_asset"), navigationItemAsset.getExtraBundle().getString(context.getString(R.string.property_source_type)), null, extraPreferredPoConfigBundle);
    }

    @Override
    public int getItemCount() {

        return mData.size();
    }

    /**
     * Recalculate the card size values and refresh the cards.
     */
    public void updateAdapter() {

        Debug.v();

        // Sizes are recomputed from the current list and screen width before every card is rebound
        // with them.
        calculateCardSize();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        NavigationItemAsset navigationItemAsset = mData.get(position);
        int itemWidth = mCardWidth;

        // Apply the calculated card width.
        holder.cardView.getLayoutParams().width = itemWidth;

        // Load the image of the card if available, (else an empty view can be seen).
        if (holder.image != null) {
            holder.image.setMinimumWidth(itemWidth);
            // Clearing Glide and the drawable first keeps a recycled card from showing the
            // previous card's image or receiving its pending load.
            Glide.with(mContext).clear(holder.image);
            holder.image.setImageDrawable(null);

            Bundle bundle = navigationItemAsset.getExtraBundle();
            Object bundledAsset = bundle.getParcelable("key_extra_bundle_asset");
            // Only category cards carry an image; cards of other assets (or none) show the empty view.
            String imageUrl = bundledAsset instanceof CategoryAsset ? ((CategoryAsset) bundledAsset).getSmallImageUrl() : null;

            if (! TextUtils.isEmpty(imageUrl)) {
                // The URL is turned into a local default path before loading, and Glide fits the
                // image inside the view.
                String defaultImagePath = Utils.getImagePathWithUrlAsDefault(mContext, imageUrl);

                // Now send that default image path to Glide to load image.
                Glide.with(mContext)
                        .load(defaultImagePath)
                        .fitCenter()
                        .into(holder.image);
            }
        }

        if (holder.subtitle != null) {

            Bundle bundle = navigationItemAsset.getExtraBundle();
            String description = bundle.getString("extra_widget_carousel_description");
            if (TextUtils.isEmpty(description)) {
                // Hide the subtitle when there is no description.
                holder.subtitle.setVisibility(View.GONE);
                holder.subtitle.setText(null);
            } else {
                // Subtitles share the title's horizontal gravity but are centered vertically.
                holder.subtitle.setGravity(mTextHorizontalGravity | Gravity.CENTER_VERTICAL);
                holder.subtitle.setVisibility(View.VISIBLE);
                // Clearing the legacy flag, which is zero, leaves the compact mode, so block
                // elements are separated by single line breaks.
                Spanned htmlDescription = Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT & ~Html.FROM_HTML_MODE_LEGACY);
                holder.subtitle.setText(htmlDescription);
            }
        }

        if (holder.cardColor != null) {
            // The color comes from the parent carousel item, so every card in the row has the same
            // stripe color.
            holder.cardColor.setBackgroundColor(Utils.getNavigationItemColor(mContext, mNavigationItemAsset));
        }

        // Fixed lines with bottom gravity keep titles aligned at the card bottom whether they use
        // one line or three.
        holder.title.setLines(mNumberOfLines);
        holder.title.setGravity(mTextHorizontalGravity | Gravity.BOTTOM);

        // Set the font size of the text.
        holder.title.setTextSize(mCardTileFontSize);

        holder.title.setText(navigationItemAsset.getName());

        // A card is locked unless it is free or premium-purchased; the lock icon only signals
        // this, and taps still route by destination.
        boolean locked = ! (navigationItemAsset.isPurchaseOrderFree(mContext) || navigationItemAsset.isPurchaseOrderPremiumPurchased());
        holder.lock.setVisibility(locked ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(view -> {

            String navigationDestination = navigationItemAsset.getNavigationDestination();
            Debug.v("navigationDestination: %s", navigationDestination);

            // Cards with an unlisted destination fall through to plain fragment navigation.
            switch (navigationDestination) {
                case "flashcards":
                case "terminology": {
                    startFlashcards(navigationItemAsset);
                    break;
                }
                case "topic": {
                    // Topic cards whose parent destination is "topics" page through all sibling
                    // topics; otherwise the topic opens alone.
                    if ("topics".equals(mNavigationItemAsset.getNavigationDestination())) {
                        startTopics(navigationItemAsset);
                    } else {
                        startSingleTopic(navigationItemAsset);
                    }
                    break;
                }
                case "attachment": {
                    startAttachments(navigationItemAsset);
                    break;
                }
                case "upgrade_subscription":
                // Both upgrade destinations open the same upgrade screen.
                case "upgrade": {
                    startUpgradeScreen(mContext, navigationItemAsset);
                    break;
                }
                default: {
                    startNavigationItem(navigationItemAsset);
                    break;
                }
            }

            Bundle b = navigationItemAsset.getExtraBundle();
            Parcelable baseAsset = b.getParcelable("key_extra_bundle_asset");
            // The category analytics event is sent after routing, and only for cards that wrap a
            // category asset.
            if (baseAsset instanceof CategoryAsset) {
                CategoryAsset categoryAsset = (CategoryAsset)baseAsset;
                HashMap<String, String> properties = new HashMap<>();
                properties.put(mContext.getString(R.string.property_category_id), String.valueOf(categoryAsset.getId()));
                properties.put(mContext.getString(R.string.property_category_name), categoryAsset.getName());

                Analytics.trackEvent(mContext.getString(R.string.event_viewed_category_from_carousel), properties);
            }
        });

        // The card and its lock get separate descriptions naming the card, so screen readers can
        // tell them apart.
        holder.itemView.setContentDescription(mContext.getString(R.string.card_x, navigationItemAsset.getName()));
        holder.lock.setContentDescription(mContext.getString(R.string.card_lock_x, navigationItemAsset.getName()));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = mLayoutInflater.inflate(R.layout.carousel_card_view, parent, false);

        return new ViewHolder(itemView);
    }

    /**
     * subtitle, image and cardColor may be absent from the layout and are null-checked when bound;
     * cardView, title and lock are used without checks.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView title;
        TextView subtitle;
        ImageView lock;
        ImageView image;

        View cardColor;

        public ViewHolder(View view) {
            super(view);

            cardView = view.findViewById(R.id.card_view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            lock = view.findViewById(R.id.img_lock);
            image = view.findViewById(R.id.image);
            cardColor = view.findViewById(R.id.card_color);
        }
    }
}
