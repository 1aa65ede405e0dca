/*
 * Shows the assets of one NavigationItemAsset as a list of search or browse results, and may
 * append one trailing "suggest topic" row when a suggest URL was loaded for a topic destination.
 * getItemViewType picks a row kind from the navigation destination and extra source, and
 * onCreateViewHolder inflates the matching holder. Each asset holder reads its asset from the
 * shared asset list by its binding adapter position, bolds the search phrase through
 * createBoldSpan, and marks assets that are neither free nor premium purchased as locked. A click
 * opens an upgrade screen or navigates onward, and most holders then record a recent search and
 * send analytics.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.R;
import com.qualadex.android.UiHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.SavedSearch;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.viewholder.SuggestTopicHolder;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class SearchResultsFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; any value
     * without a case there, including GENERIC_ITEM, gets the plain ItemHolder.
     */
    private static final int GENERIC_ITEM       = 0;
    private static final int TOPIC_ITEM         = 2;
    private static final int CATEGORY_ITEM      = 3;
    private static final int ATTACHMENT_ITEM    = 4;
    private static final int SUGGEST_TOPIC_ITEM = 5;

    private final Context mContext;
    private final LayoutInflater            mLayoutInflater;
    private final NavigationItemAsset       mNavigationItemAsset;
    /**
     * Assigned only in the constructor, and only for topic destinations; while it is null or empty
     * there is no suggest row and getItemCount equals the asset count.
     */
    private       String                    mSuggestTopicUrl;

    public SearchResultsFragmentAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        mContext             = context;
        mLayoutInflater      = LayoutInflater.from(context);
        mNavigationItemAsset = navigationItemAsset;

        if (NavigationDestination.isTopic(navigationItemAsset.getNavigationDestination())) {
            mSuggestTopicUrl = AssetHelper.loadProductVar(context, context.getString(R.string.suggest_url), null);
        }
    }

    /**
     * Turns possibly HTML text into plain trimmed text and bolds the first case-insensitive match
     * of the search query. For example, "<b>Heart</b> rate" with query "rate" becomes "Heart
     * rate", the match starts at 6, and the span covers 6 to 10. A null text gives an empty
     * string, and indexOfIgnoreCase returns -1 for a null query, so then nothing is bolded.
     */
    private SpannableString createBoldSpan(String text) {
        if(text != null) {
            text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        } else {
            text = "";
        }

        SpannableString spannable = new SpannableString(text);

        // Attempt to locate and highlight the search phrase within the input text.
        String searchPhrase = mNavigationItemAsset.getExtraBundle().getString("extra_search_query");

        int startIndex = StringUtils.indexOfIgnoreCase(spannable, searchPhrase);
        if (startIndex > -1) {
            int endIndex = startIndex + searchPhrase.length();
            // INCLUSIVE_EXCLUSIVE means text inserted at the match start would take the bold
            // style, while text inserted at the end would not.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    /**
     * Records a recent search only when the list came from the "search" source with a non-empty
     * query, so clicks in plain browsing or bookmark lists are never stored.
     */
    private void saveSearch(@NonNull SavedSearch savedSearch) {
        // Only store the search when it came from a search with a non-empty query.
        if ("search".equals(mNavigationItemAsset.getExtraSource())) {
            String searchQuery = mNavigationItemAsset.getExtraBundle().getString("extra_search_query");
            if (!TextUtils.isEmpty(searchQuery)) {
                UserHelper.addRecentSearch(mContext, savedSearch);
            }
        }
    }

    /**
     * Reports a viewed search result, with ownership counted true when the asset is free or
     * premium purchased. It sends a second, bookmark-specific event with the same properties when
     * the destination is "bookmarks" in any letter case.
     */
    private void sendAnalytics(@NonNull BaseAsset baseAsset) {
        Debug.v(baseAsset);

        HashMap<String, String> properties = new HashMap<>();
        // If the asset is free or they purchased the asset, then they can view it.
        properties.put(mContext.getString(R.string.property_owned), String.valueOf(baseAsset.isPurchaseOrderFree(mContext) || baseAsset.isPurchaseOrderPremiumPurchased()));
        properties.put(mContext.getString(R.string.property_asset_id), String.valueOf(baseAsset.getId()));
        properties.put(mContext.getString(R.string.property_asset_type), baseAsset.getType());

        Analytics.trackEvent(mContext.getString(R.string.event_viewed_search_result), properties);

        // If this asset is being viewed from the Bookmarks item, then send this event.
        if("bookmarks".equalsIgnoreCase(mNavigationItemAsset.getNavigationDestination())) {
            Analytics.trackEvent(mContext.getString(R.string.event_viewed_bookmarked_asset), properties);
        }
    }

    /**
     * Shared by all asset holders to put highlighted text into a view. subSequence keeps the bold
     * StyleSpan, and BufferType.SPANNABLE keeps the styled text in the view.
     */
    private void setContent(@Nullable String text, TextView textView) {
        SpannableString content = createBoldSpan(text);
        textView.setText(content.subSequence(0, content.toString().trim().length()), TextView.BufferType.SPANNABLE);
    }

    /**
     * Both branches set both the alpha and the lock visibility, because a recycled row may still
     * carry the state of a locked or unlocked asset it showed before.
     */
    private void setLockedItem(@NonNull BaseAsset baseAsset, @NonNull View itemView, @NonNull View lockIcon) {
        if (baseAsset.isPurchaseOrderFree(mContext) || baseAsset.isPurchaseOrderPremiumPurchased()) {
            itemView.setAlpha(1.0F);
            lockIcon.setVisibility(View.GONE);
        }
        else {
            itemView.setAlpha(0.6F);
            lockIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // The suggest row adds one slot after the assets; for example, 5 assets plus a suggest URL
        // gives 6 rows.
        int suggestTopicOffset = !TextUtils.isEmpty(mSuggestTopicUrl) ? 1 : 0;
        return mNavigationItemAsset.getAssets().size() + suggestTopicOffset;
    }

    @Override
    public int getItemViewType(int position) {
        // Checked first because the suggest position equals the asset count and has no asset to
        // look up.
        if (position == getItemCount() - 1 && !TextUtils.isEmpty(mSuggestTopicUrl)) {
            return SUGGEST_TOPIC_ITEM;
        }

        // A string switch needs a non-null navigation destination. For the search source only
        // "topics" and "internal_all_categories" get their own layouts; every other destination
        // falls through to GENERIC_ITEM.
        if ("search".equals(mNavigationItemAsset.getExtraSource())) {
            switch (mNavigationItemAsset.getNavigationDestination()) {
                case "topics": return TOPIC_ITEM;
                case "internal_all_categories": return CATEGORY_ITEM;
            }
        } else {
            switch (mNavigationItemAsset.getNavigationDestination()) {
                case "topics":
                    return TOPIC_ITEM;
                case "topic_categories":
                    return CATEGORY_ITEM;
                // Bookmark lists mix asset kinds, so the row type follows each asset's class;
                // bookmarked assets that are neither topics nor attachments end up as
                // GENERIC_ITEM.
                case "bookmarks": {
                    BaseAsset baseAsset = mNavigationItemAsset.getAssets().get(position);
                    if (baseAsset instanceof TopicAsset) {
                        return TOPIC_ITEM;
                    }
                    if (baseAsset instanceof AttachmentAsset) {
                        return ATTACHMENT_ITEM;
                    }
                }
            }
        }

        return GENERIC_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Debug.v("ViewType: %d; position: %d", holder.getItemViewType(), position);

        // Every holder made in onCreateViewHolder, other than SuggestTopicHolder, implements
        // ViewHolderBinder, so the cast holds for all other view types.
        if (holder.getItemViewType() == SUGGEST_TOPIC_ITEM) {
            ((SuggestTopicHolder) holder).bindAsset(mContext, mSuggestTopicUrl);
        }
        else {
            ((ViewHolderBinder) holder).bind();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TOPIC_ITEM:
                View topicItem = mLayoutInflater.inflate(R.layout.search_topic_item, parent, false);
                return new TopicItemHolder(topicItem);
            case CATEGORY_ITEM:
                View categoryItem = mLayoutInflater.inflate(R.layout.search_category_item, parent, false);
                return new CategoryItemHolder(categoryItem);
            case ATTACHMENT_ITEM:
                View attachmentItem = mLayoutInflater.inflate(R.layout.item_card_list, parent, false);
                return new AttachmentItemHolder(attachmentItem);
            case SUGGEST_TOPIC_ITEM:
                return new SuggestTopicHolder(mContext, parent);
            default:
                View normalItem = mLayoutInflater.inflate(R.layout.simple_list_item, parent, false);
                return new ItemHolder(normalItem);
        }
    }

    /**
     * Plain row used for destinations such as flashcards, terminology, attachments and quizzes;
     * the text shown and the click action both depend on the navigation destination.
     */
    public class ItemHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        TextView  content;
        ImageView mediaThumbnail;
        ImageView lockIcon;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);

            mediaThumbnail = itemView.findViewById(R.id.media_thumbnail);
            content = itemView.findViewById(R.id.content);
            lockIcon = itemView.findViewById(R.id.lock_icon);
        }

        /**
         * Hands the pager a one-item list, so only the tapped asset is opened. The cast requires
         * the adapter's context to be an Activity.
         */
        private void startAssetInPager(@NonNull BaseAsset baseAsset) {

            ArrayList<BaseAsset> assetsToAdd = new ArrayList<>();
            assetsToAdd.add(baseAsset);

            FragmentFactory.setFragment((Activity) mContext, mNavigationItemAsset, assetsToAdd);
        }

        @Override
        public void bind() {
            BaseAsset baseAsset = mNavigationItemAsset.getAssets().get(getBindingAdapterPosition());

            String text = null;

            // Cancels any pending thumbnail load and hides the view, so a recycled row does not
            // show an earlier attachment's image; the thumbnail becomes visible again only when a
            // new image arrives.
            Glide.with(mContext).clear(mediaThumbnail);
            mediaThumbnail.setVisibility(View.GONE);

            switch (mNavigationItemAsset.getNavigationDestination()) {
                case "terminology": // Fall-through
                case "flashcards": {
                    if (baseAsset instanceof FlashcardAsset) {
                        FlashcardAsset flashcardAsset     = (FlashcardAsset) baseAsset;
                        // The reloaded flashcard, when non-null, replaces baseAsset only for the
                        // lock state below. The question text still comes from the list's own
                        // flashcard, and the click handler also reads the list item, not this
                        // copy.
                        FlashcardAsset modifiedAssetClone = AssetHelper.loadFlashcard(mContext,
                                flashcardAsset.getId(),
                                flashcardAsset.getCategoryId(),
                                false,
                                false,
                                false,
                                false);
                        if (modifiedAssetClone != null) {
                            baseAsset = modifiedAssetClone;
                        }
                        text = flashcardAsset.getQuestion();
                    }
                    break;
                }
                case "attachments": {
                    if (baseAsset instanceof AttachmentAsset) {
                        AttachmentAsset attachmentAsset = (AttachmentAsset) baseAsset;
                        String url = MediaHelper.getMediaUrl(mContext, attachmentAsset);
                        if (!TextUtils.isEmpty(url)) {
                            // Both callbacks return false, so Glide still places the drawable into
                            // the view itself. A failed load leaves the thumbnail hidden.
                            Glide.with(mContext).load(url).listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                                    mediaThumbnail.setVisibility(View.VISIBLE);
                                    return false;
                                }
                            }).into(mediaThumbnail);
                        }
                        text = attachmentAsset.getName();
                    }
                    break;
                }
                case "quizzes": {
                    if (baseAsset instanceof CategoryAsset) {
                        CategoryAsset categoryAsset = (CategoryAsset) baseAsset;
                        text = categoryAsset.getName();
                    }
                    break;
                }
            }

            // text stays null for other destinations or when the asset is not of the expected
            // class, and createBoldSpan then shows an empty string.
            setContent(text, content);
            setLockedItem(baseAsset, itemView, lockIcon);

            // Reads the asset again at the current binding position instead of capturing
            // baseAsset, so the row acts on the list's current item even after moves.
            itemView.setOnClickListener(v -> {
                Debug.v();

                BaseAsset clickedAsset = mNavigationItemAsset.getAssets().get(getBindingAdapterPosition());

                if (clickedAsset.isPurchaseOrderFree(mContext) || clickedAsset.isPurchaseOrderPremiumPurchased()) {

                    SavedSearch savedSearch = new SavedSearch(clickedAsset.getId());
                    // The saved name is the displayed plain text, already stripped of HTML, not
                    // the raw asset field.
                    savedSearch.name = content.getText().toString();

                    switch (mNavigationItemAsset.getNavigationDestination()) {
                        case "terminology": {
                            startAssetInPager(clickedAsset);
                            // This cast assumes every asset under "terminology" or "flashcards" is
                            // a FlashcardAsset; bind checks the class, but the click path does
                            // not.
                            savedSearch.categoryId = ((FlashcardAsset) clickedAsset).getCategoryId();
                            savedSearch.assetDestination = "term";
                            break;
                        }
                        case "flashcards": {
                            startAssetInPager(clickedAsset);
                            savedSearch.categoryId = ((FlashcardAsset) clickedAsset).getCategoryId();
                            savedSearch.assetDestination = "flashcard";
                            break;
                        }
                        case "attachments": {
                            MediaHelper.startMediaAttachments(mContext, (AttachmentAsset) clickedAsset, null);
                            savedSearch.assetDestination = "attachment";
                            break;
                        }
                        case "quizzes": {
                            QuizUtils.checkForQuizStart(mContext, mNavigationItemAsset, clickedAsset.getId());
                            savedSearch.categoryId = clickedAsset.getId();
                            savedSearch.assetDestination = "quiz";
                            break;
                        }
                    }

                    // Other destinations leave the saved search with only its id and name, and
                    // saveSearch may still skip it when the list did not come from a search.
                    saveSearch(savedSearch);
                }
                else {
                    // Locked assets open the upgrade screen with the locked-search source and the
                    // asset id; analytics below are sent whether or not the asset was owned.
                    FragmentFactory.showUpgradeScreen(mContext, clickedAsset, mContext.getString(R.string.property_upgrade_screen_source_locked_search), String.valueOf(clickedAsset.getId()), null);
                }

                sendAnalytics(clickedAsset);
            });
        }
    }

    /**
     * Row for category results. It casts each asset to CategoryInfo, so the list must hold only
     * CategoryInfo items under the destinations that map to CATEGORY_ITEM.
     */
    public class CategoryItemHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        TextView  category;
        TextView  status;
        ImageView lockIcon;

        public CategoryItemHolder(View itemView) {
            super(itemView);

            category = itemView.findViewById(R.id.category);
            status = itemView.findViewById(R.id.status);
            lockIcon = itemView.findViewById(R.id.lock_icon);
        }

        /**
         * Opens a new screen for the category, with its id in the extras. A category with
         * subcategories opens "topic_categories", with the category type as resource id; one with
         * none opens "topics". When a saved search is given, the first case overwrites its id with
         * the category type id. For example, a category with 3 subcategories opens
         * "topic_categories", and the saved search gets the type id, the category id and that
         * destination.
         */
        private void onClickTopicCategory(@NonNull CategoryInfo categoryInfo, @Nullable SavedSearch savedSearch) {
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.getExtraBundle().putInt("extra_search_category_id", categoryInfo.getId());

            if (categoryInfo.subcategoryInfos.size() != 0) {
                navigationItemAsset.setNavigationDestination("topic_categories");
                navigationItemAsset.setResourceId(categoryInfo.getCategoryTypeId());
                if (savedSearch != null) {
                    savedSearch.id = categoryInfo.getCategoryTypeId();
                    savedSearch.categoryId = categoryInfo.getId();
                    savedSearch.assetDestination = "topic_categories";
                }
            }
            else {
                navigationItemAsset.setNavigationDestination("topics");
                if (savedSearch != null) {
                    savedSearch.categoryId = categoryInfo.getId();
                    savedSearch.assetDestination = "topics";
                }
            }

            FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
        }

        @Override
        public void bind() {
            CategoryInfo categoryInfo     = (CategoryInfo) mNavigationItemAsset.getAssets().get(getBindingAdapterPosition());
            CategoryTypeAsset categoryType = categoryInfo.getCategoryType();
            String assetType              = mNavigationItemAsset.getNavigationDestination();

            setContent(categoryInfo.getName(), category);
            setLockedItem(categoryInfo, itemView, lockIcon);

            status.setVisibility(View.GONE);
            // The status line is hidden first because rows are recycled. It shows only for
            // "topic_categories" lists, or for "internal_all_categories" items that themselves
            // lead to topic categories, and only when a category type is present.
            if ("topic_categories".equals(assetType) || ("internal_all_categories".equals(assetType) && "topic_categories".equals(categoryInfo.getNavigationDestination()))) {
                if (categoryType != null) {
                    Spanned text = Utils.getStatusText(mContext, categoryType.getDisplayNameSingular(), categoryType.getDisplayNamePlural(), categoryInfo.unansweredPurchased, categoryInfo.unansweredTotal);
                    status.setText(text);
                    status.setVisibility(View.VISIBLE);
                }
            }

            itemView.setOnClickListener(v -> {
                Debug.v();

                // Plain "topic_categories" browsing navigates without recording anything. For
                // "internal_all_categories" the saved search is still passed to saveSearch when
                // the category does not lead to topic categories; no navigation happens then, and
                // the record keeps only id and name.
                switch (assetType) {
                    case "topic_categories": {
                        onClickTopicCategory(categoryInfo, null);
                        break;
                    }
                    case "internal_all_categories": {
                        SavedSearch savedSearch = new SavedSearch(categoryInfo.getId());
                        savedSearch.name = category.getText().toString();
                        if ("topic_categories".equals(categoryInfo.getNavigationDestination())) {
                            onClickTopicCategory(categoryInfo, savedSearch);
                        }
                        saveSearch(savedSearch);
                        break;
                    }
                }

                sendAnalytics(categoryInfo);
            });
        }
    }

    /**
     * Row for topic results. It casts each asset to TopicAsset and, in the topic click path, may
     * open a pager over every owned, pager-capable topic in the list.
     */
    public class TopicItemHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        View      bookmarkHolder;
        ImageView bookmarkImage;
        TextView  header;
        TextView  content;
        ImageView lockIcon;

        public TopicItemHolder(View itemView) {
            super(itemView);

            bookmarkImage  = itemView.findViewById(R.id.image_bookmark);
            bookmarkHolder = itemView.findViewById(R.id.image_bookmark_holder);
            header         = itemView.findViewById(R.id.header);
            content        = itemView.findViewById(R.id.content);
            lockIcon       = itemView.findViewById(R.id.lock_icon);
        }

        @Override
        public void bind() {
            final TopicAsset topicAsset = (TopicAsset) mNavigationItemAsset.getAssets().get(getBindingAdapterPosition());

            // The bookmark control appears only for topics whose type is "Standard", in any letter
            // case; other rows hide it so a recycled row cannot keep a stale bookmark.
            if ("Standard".equalsIgnoreCase(topicAsset.getTopicType())) {
                UiHelper.renderTopicBookmark(mContext, bookmarkHolder, bookmarkImage, topicAsset, mNavigationItemAsset);
            } else {
                bookmarkHolder.setVisibility(View.GONE);
            }

            setContent(topicAsset.getTitle(), content);

            // Subtopics, meaning a non-zero parent id, show their root topic's title as a header
            // when one is present; top-level topics hide the header.
            if (topicAsset.getParentId() != 0 && topicAsset.getRootTitle() != null) {
                setContent(topicAsset.getRootTitle(), header);
                header.setVisibility(View.VISIBLE);
            } else {
                header.setVisibility(View.GONE);
            }

            setLockedItem(topicAsset, itemView, lockIcon);

            itemView.setOnClickListener(v -> {
                Debug.v();

                // Navigation and the saved search both use the root topic. For example, a subtopic
                // with id 42 and root id 7 gives 7, and a top-level topic with root id 0 and id 7
                // also gives 7.
                int rootId;
                if (topicAsset.getRootId() != 0) {
                    rootId = topicAsset.getRootId();
                } else {
                    rootId = topicAsset.getId();
                }

                if (!topicAsset.isPurchaseOrderFree(mContext) && !topicAsset.isPurchaseOrderPremiumPurchased()) {
                    FragmentFactory.showUpgradeScreen(mContext, topicAsset, mContext.getString(R.string.property_upgrade_screen_source_locked_search), String.valueOf(topicAsset.getId()), null);
                } else {
                    NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                    navigationItemAsset.setNavigationDestination("topic");

                    // Bookmarks and topics without pager support open a single topic.
                    if ("bookmarks".equals(mNavigationItemAsset.getNavigationDestination()) || !topicAsset.supportsViewPager()) {
                        TopicAsset topicAssetClone = new TopicAsset(topicAsset);
                        topicAssetClone.setId(rootId);

                        if (topicAsset.getPath() != null) {
                            topicAssetClone.setSubTopicPath(topicAsset.getPath());
                        }

                        navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", topicAssetClone);
                        FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
                    } else {
                        // Collects, in list order, every owned topic that supports the pager. The
                        // tapped topic qualifies, being owned and pager-capable on this branch, so
                        // its index is found. For example, with [A locked, B, C without pager, D],
                        // tapping D gives [B, D] and index 1.
                        ArrayList<TopicAsset> assetsToAdd = new ArrayList<>();
                        for (BaseAsset baseAsset : mNavigationItemAsset.getAssets()) {
                            if (baseAsset instanceof TopicAsset) {
                                TopicAsset otherTopicAsset = (TopicAsset) baseAsset;
                                if (otherTopicAsset.isPurchaseOrderFree(mContext) || otherTopicAsset.isPurchaseOrderPremiumPurchased()) {
                                    if (otherTopicAsset.supportsViewPager()) {
                                        assetsToAdd.add(otherTopicAsset);
                                    }
                                }
                            }
                        }

                        // The progress meter is sized to the number of topics placed in the pager,
                        // and its index marks the tapped topic within that list.
                        ProgressMeterData progressMeterData = new ProgressMeterData(mContext, assetsToAdd.size(), 0, 0, 0, false, 0);
                        progressMeterData.setIndex(assetsToAdd.indexOf(topicAsset));

                        FragmentFactory.setFragment((Activity) mContext, navigationItemAsset, assetsToAdd, progressMeterData);
                    }

                    // Records the root id, the displayed title and the "topic" kind, with the
                    // topic's category and path stored alongside.
                    SavedSearch savedSearch = new SavedSearch(rootId, content.getText().toString(), "topic");
                    savedSearch.categoryId = topicAsset.getCategoryId();
                    savedSearch.extraString = topicAsset.getPath();
                    saveSearch(savedSearch);
                }

                sendAnalytics(topicAsset);
            });
        }
    }

    /**
     * These field initializers run after super(itemView) returns, so itemView is already set when
     * they call findViewById; lockIcon is looked up in the constructor body to the same effect.
     */
    public class AttachmentItemHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        View        bookmarkHolder  = itemView.findViewById(R.id.image_bookmark_holder);
        ImageView   bookmarkImage   = itemView.findViewById(R.id.image_bookmark);
        ImageView   imageView       = itemView.findViewById(R.id.image);
        ProgressBar progressBar     = itemView.findViewById(R.id.progress_bar);
        TextView    title           = itemView.findViewById(R.id.title);
        ImageView   icon            = itemView.findViewById(R.id.icon);
        TextView    iconText        = itemView.findViewById(R.id.icon_text);
        ImageView   lockIcon;

        public AttachmentItemHolder(View itemView) {
            super(itemView);

            lockIcon = itemView.findViewById(R.id.lock_icon);
        }

        @Override
        public void bind() {
            final AttachmentAsset attachmentAsset = (AttachmentAsset) mNavigationItemAsset.getAssets().get(getBindingAdapterPosition());

            // Resets the title to a normal style, so only the search phrase span from setContent
            // appears bold.
            title.setTypeface(title.getTypeface(), Typeface.NORMAL);
            setContent(attachmentAsset.getName(), title);

            // Clears any earlier request and drawable so a recycled row shows no stale image;
            // without a media URL the image stays empty. SIZE_ORIGINAL asks Glide to load the
            // image at its own dimensions.
            Glide.with(mContext).clear(imageView);
            imageView.setImageDrawable(null);

            String imageUrl = MediaHelper.getMediaUrl(mContext, attachmentAsset);
            if (!TextUtils.isEmpty(imageUrl)) {
                Glide.with(mContext).load(imageUrl).apply(new RequestOptions().override(Target.SIZE_ORIGINAL)).into(imageView);
            }

            UiHelper.renderAttachmentMetaDataListUI(mContext, attachmentAsset, progressBar, iconText, icon);
            UiHelper.renderAttachmentBookmark(mContext, bookmarkHolder, bookmarkImage, attachmentAsset, mNavigationItemAsset);

            // Unlike the other holders, locked attachments only show the lock icon; the row's
            // alpha is not changed.
            if (attachmentAsset.isPurchaseOrderFree(mContext) || attachmentAsset.isPurchaseOrderPremiumPurchased()) {
                lockIcon.setVisibility(View.GONE);
            } else {
                lockIcon.setVisibility(View.VISIBLE);
            }

            itemView.setOnClickListener(v -> {
                Debug.v();

                // An attachment without a URL ignores taps entirely. Attachment rows never record
                // a recent search or send analytics, even on the paths that open the media or the
                // upgrade screen.
                if (attachmentAsset.getUrl() == null) {
                    return;
                }

                if (!attachmentAsset.isPurchaseOrderFree(mContext) && !attachmentAsset.isPurchaseOrderPremiumPurchased()) {
                    // The upgrade screen receives no asset object here, only the locked-attachment
                    // source string and the attachment id.
                    FragmentFactory.showUpgradeScreen(mContext, null, mContext.getString(R.string.property_upgrade_screen_source_locked_attachment), String.valueOf(attachmentAsset.getId()), null);
                } else {
                    MediaHelper.startMediaAttachments(mContext, attachmentAsset, null);
                }
            });
        }
    }
}
