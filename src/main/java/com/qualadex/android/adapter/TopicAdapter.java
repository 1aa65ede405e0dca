/*
 * Maps a root TopicAsset to a RecyclerView list. The list has one root row, then a header row for
 * each top-level subtopic, a content row after each expanded header and, unless the navigation
 * item is marked embedded, a trailing rating row. getItemCount, getItemViewType and getTopicAsset
 * all walk the subtopic list the same way, counting one position per header and one more per
 * expanded subtopic, so the three must stay in step. Tapping a header flips that subtopic's
 * expanded flag and notifies the insert or removal of its content row. Content rows list links to
 * child topics, loading missing subtopics on a worker thread and rendering them back on the main
 * thread, and tapping a link opens the child in a new topic fragment through openTopic.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.IntegerRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.CollectionUtils;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.RatingHelper;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.AssetAssociationFlexboxLayout;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.ui.ContentWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

public class TopicAdapter extends BaseRecyclerViewAdapter {

    /**
     * Host callbacks: onSubtopicExpand fires only after a header is expanded, never on collapse,
     * and onViewReady receives the root row's bookmark and note images under the tags
     * create_bookmark and create_note after the adapter has hidden them.
     */
    public interface UiUpdate {
        /**
         * Called when the view subtopic has been expanded.
         * @param topicAsset subtopic expanded
         */
        void onSubtopicExpand(@NonNull TopicAsset topicAsset);

        /**
         * Called when the specified view is ready.
         * @param tag view tag
         * @param view view that is ready
         */
        void onViewReady(@NonNull String tag, @Nullable View view);
    }

    /**
     * Row view types; any other value gets an empty placeholder holder in onCreateViewHolder.
     */
    private static final int TYPE_TOPIC_ROOT = 1;

    private static final int TYPE_TOPIC_HEADER = 2;

    private static final int TYPE_TOPIC_CONTENT = 3;

    private static final int TYPE_TOPIC_RATING = 4;

    /* Context used for various helper methods. */
    private final Context mContext;

    /* Inflater used for inflating views. */
    private final LayoutInflater mLayoutInflater;

    /* UI update callbacks. */
    private final UiUpdate mUiUpdate;

    /* Navigation item holding the topic data. */
    private final NavigationItemAsset mNavigationItemAsset;

    /* Topic data root that holds the list of top level subtopic data. */
    private TopicAsset mTopicAsset;

    /**
     * True when the navigation item's extra bundle has key_embedded set, with a missing key
     * reading as false; embedded lists have no trailing rating row, so getItemCount starts from 1
     * instead of 2.
     */
    private final boolean mIsEmbedded;

    /**
     * Adapter to map topic data to its view.
     * @param context context used for various helper methods
     * @param navigationItemAsset navigation item used for displaying data
     * @param uiUpdate UI update callbacks
     */
    public TopicAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @NonNull UiUpdate uiUpdate) {
        Debug.v();

        mContext = context;
        mUiUpdate = uiUpdate;
        mNavigationItemAsset = navigationItemAsset;
        mLayoutInflater = LayoutInflater.from(mContext);
        mIsEmbedded = mNavigationItemAsset.getExtraBundle().getBoolean("key_embedded");
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parentViewGroup, int viewType) {
        Debug.v("viewType: %d", viewType);

        RecyclerView.ViewHolder viewHolder;

        // Each type inflates its own layout and wraps it in the matching holder, and
        // onBindViewHolder later casts the holder to ViewHolderBinder.
        switch (viewType) {
            case TYPE_TOPIC_ROOT: {
                View view = mLayoutInflater.inflate(R.layout.view_topic_root, parentViewGroup, false);
                viewHolder = new TopicRootLayout(view);
                break;
            }
            case TYPE_TOPIC_HEADER: {
                View view = mLayoutInflater.inflate(R.layout.view_topic_header, parentViewGroup, false);
                viewHolder = new TopicHeaderLayout(view);
                break;
            }
            case TYPE_TOPIC_CONTENT: {
                View view = mLayoutInflater.inflate(R.layout.view_topic_content, parentViewGroup, false);
                viewHolder = new TopicContentLayout(view);
                break;
            }
            case TYPE_TOPIC_RATING: {
                View ratingView = mLayoutInflater.inflate(R.layout.view_rating, parentViewGroup, false);
                viewHolder = new TopicRatingLayout(ratingView);
                break;
            }
            default: {
                // Unknown types get a bare View in an anonymous holder, so creation never returns
                // null.
                viewHolder = new RecyclerView.ViewHolder(new View(mContext)) {};
            }
        }

        // Each created holder is recorded in the inherited list only through a WeakReference, so
        // that list does not by itself keep recycled holders alive.
        mWeakReferenceViewHolders.add(new WeakReference<>(viewHolder));

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Binding is delegated to the holder, which looks up its data from
        // getBindingAdapterPosition() rather than from the position argument.
        Debug.v("position: %d", position);

        ((ViewHolderBinder)viewHolder).bind();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the root row.
        if (position == 0) {
            return TYPE_TOPIC_ROOT;
        }

        // Example: subtopics A, B (expanded) and C give header A at 1, header B at 2, content B at
        // 3 and header C at 4; any position past the walk, here 5, falls through to the rating
        // row.
        int currentPosition = 0;

        for (TopicAsset topicAsset : mTopicAsset.getSubTopics()) {
            // Increase position to account for topic header
            currentPosition++;

            if (currentPosition == position) {
                return TYPE_TOPIC_HEADER;
            }

            if (topicAsset.isExpanded()) {
                // Increase position to account for topic content
                currentPosition++;

                if (currentPosition == position) {
                    return TYPE_TOPIC_CONTENT;
                }
            }
        }

        // Reached only for positions past every header and content row, which getItemCount allows
        // only as the single rating row of a non-embedded list.
        return TYPE_TOPIC_RATING;
    }

    @Override
    public int getItemCount() {
        // No data yet, or updateData(null), yields an empty list; getItemViewType and
        // getTopicAsset dereference mTopicAsset, so they rely on this count of zero keeping them
        // from being called while it is null.
        if (mTopicAsset == null) {
            return 0;
        }

        // Base count is the root row plus, when not embedded, the rating row. With A, B (expanded)
        // and C, not embedded: 2 + 3 headers + 1 content row = 6.
        int itemCount = mIsEmbedded ? 1 : 2;

        for (TopicAsset topicAsset : mTopicAsset.getSubTopics()) {
            // Increase item count for header position.
            itemCount++;

            if (topicAsset.isExpanded()) {
                // Increase item count for content position.
                itemCount++;
            }
        }

        return itemCount;
    }

    /**
     * Open the specified topic data in the topic fragment.
     *
     * @param context used for various helper methods
     * @param topicAsset topic asset to open
     * @param categoryId topic category index
     * @param numberOfLevels number of levels opened for the topic
     */
    public static void openTopic(@NonNull Context context, @NonNull TopicAsset topicAsset, int categoryId, int numberOfLevels) {
        Debug.v("topic: %s", topicAsset);

        // The category id is written onto the passed asset itself before the asset is parcelled
        // into the bundle.
        topicAsset.setCategoryId(categoryId);

        // Case studies get no extra_topic_levels entry, so the opened topic reads 0 through
        // Bundle.getInt's default, while other topics record one level deeper than the caller's
        // count.
        boolean isCaseStudy = "Case Study".equals(topicAsset.getTopicType());

        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("topic");

        if (!isCaseStudy) {
            navigationItemAsset.getExtraBundle().putInt("extra_topic_levels", numberOfLevels + 1);
        }

        navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", topicAsset);

        // The context must be an Activity; any other Context fails this cast with a
        // ClassCastException.
        FragmentFactory.setFragment((Activity) context, navigationItemAsset);
    }

    /**
     * Update the topic data shown in each topic view.
     *
     * @param topicAsset root topic asset
     */
    public void updateData(@Nullable TopicAsset topicAsset) {
        Debug.v();

        // Replaces the whole root, and notifyDataSetChanged makes every row recompute its type and
        // rebind, because the count and every position may change.
        mTopicAsset = topicAsset;

        Debug.v(mTopicAsset != null ? mTopicAsset.getSubTopics().size() : "null");

        notifyDataSetChanged();
    }

    /**
     * Retrieve the topic asset shown at the specified position.
     * @param position position of the item within the adapter's data set
     * @return topic asset shown in the row
     */
    @Nullable
    private TopicAsset getTopicAsset(int position) {
        // Mirrors the walk in getItemViewType, except that the header and the content row of a
        // subtopic both map to that same subtopic, so a content row at header position + 1 shows
        // the header's data.
        if (position == 0) {
            return mTopicAsset;
        }

        int currentPosition = 0;

        for (TopicAsset topicAsset : mTopicAsset.getSubTopics()) {
            // Increase position to account for topic header
            currentPosition++;

            if (currentPosition == position) {
                return topicAsset;
            }

            if (topicAsset.isExpanded()) {
                // Increase position to account for topic content
                currentPosition++;

                if (currentPosition == position) {
                    return topicAsset;
                }
            }
        }

        // Positions past the walk, such as the rating row, have no asset, and neither does
        // RecyclerView.NO_POSITION (-1), which never matches a counted position; the holders skip
        // binding on null.
        return null;
    }

    /**
     * Expand or collapse the subtopic at the specified position.
     *
     * @param subtopicPosition subtopic position
     * @param topicAsset topic asset data
     */
    private void expandOrCollapseView(int subtopicPosition, @Nullable TopicAsset topicAsset) {
        // subtopicPosition must be the header's adapter position, because the content row always
        // sits directly after its header.
        if (topicAsset != null) {
            // The old state is read before toggling, so the notification matches the change: a
            // collapse removes the row at position + 1 and an expand inserts one there. Example:
            // with all collapsed, expanding B at 2 inserts its content at 3 and moves header C
            // from 3 to 4.
            boolean expanded = topicAsset.isExpanded();

            Debug.v("position: %d, expanded: %b", subtopicPosition, expanded);

            topicAsset.setExpanded(!expanded);

            // Update header to update toggle image.
            notifyItemChanged(subtopicPosition);

            if (expanded) {
                notifyItemRemoved(subtopicPosition + 1);
            } else {
                notifyItemInserted(subtopicPosition + 1);
                // The host is told only about expansions, after the insert has been notified.
                mUiUpdate.onSubtopicExpand(topicAsset);
            }
        }
    }

    /**
     * Picks the collapse graphic for an expanded subtopic and the expand graphic otherwise, taking
     * both from the case-study set when the topic type is Case Study.
     */
    private Drawable getTopicHeaderExpandCollapseDrawable(@NonNull Context context, @NonNull TopicAsset topicAsset) {
        int expandResource = R.drawable.topics_graphic_expand;
        int collapseResource = R.drawable.topics_graphic_collapse;

        if ("Case Study".equals(topicAsset.getTopicType())) {
            expandResource = R.drawable.topics_case_study_graphic_expand;
            collapseResource = R.drawable.topics_case_study_graphic_collapse;
        }

        return ContextCompat.getDrawable(context, topicAsset.isExpanded() ? collapseResource : expandResource);
    }

    /**
     * Case Study topics use their own open graphic, and every other type uses the default.
     */
    private Drawable getTopicLinkDrawable(@NonNull Context context, @NonNull TopicAsset topicAsset) {
        int openResource = R.drawable.topics_graphic_open;

        if ("Case Study".equals(topicAsset.getTopicType())) {
            openResource = R.drawable.topics_case_study_graphic_open;
        }

        return ContextCompat.getDrawable(context, openResource);
    }

    /**
     * Returns the resolved integer behind the font weight resource, bold for all types except Case
     * Study, which gets normal; isTopicLinkTextStyleBold splits the types the same way, so the two
     * stay consistent.
     */
    @IntegerRes
    private int getTopicLinkTextFontWeight(@NonNull TopicAsset topicAsset) {
        int fontWeightResource = R.integer.font_weight_bold;

        if ("Case Study".equals(topicAsset.getTopicType())) {
            fontWeightResource = R.integer.font_weight_normal;
        }

        return mContext.getResources().getInteger(fontWeightResource);
    }

    private boolean isTopicLinkTextStyleBold(@NonNull TopicAsset topicAsset) {
        return !"Case Study".equals(topicAsset.getTopicType());
    }

    /**
     * Shared highlight for headers whose subtopic path is non-empty and for links whose id lies on
     * the parent's subtopic path.
     */
    @ColorInt
    private int getHighlightColor() {
        return Color.parseColor("#FEF7D2");
    }

    /**
     * Holder for position 0, showing the root topic's title, content and associations, plus the
     * bookmark and note images whose visibility is left to the host.
     */
    public class TopicRootLayout extends RecyclerView.ViewHolder implements ViewHolderBinder {

        ContentSmartView titleSmartView;

        ContentSmartView contentSmartView;

        AssetAssociationFlexboxLayout associationsHolderView;

        View imageNote;

        View imageBookmark;

        View divider;

        public TopicRootLayout(View view) {
            super(view);

            titleSmartView = view.findViewById(R.id.title);
            contentSmartView = view.findViewById(R.id.content);
            imageNote = view.findViewById(R.id.image_note);
            imageBookmark = view.findViewById(R.id.image_bookmark);
            associationsHolderView = view.findViewById(R.id.associations_holder);
            divider = view.findViewById(R.id.divider);
        }

        @Override
        public void bind() {
            Debug.v();

            TopicAsset topicAsset = getTopicAsset(getBindingAdapterPosition());

            if (topicAsset != null) {
                String title = topicAsset.getTitle();
                String topicType = topicAsset.getTopicType();

                // The title shows only when it is non-empty and the root is top level (parent id
                // 0) or of type Case Study or Asset Tray; otherwise the row starts with the
                // content.
                if (!TextUtils.isEmpty(title) && (topicAsset.getParentId() == 0 || "Case Study".equals(topicType) || "Asset Tray".equals(topicType))) {
                    titleSmartView.setVisibility(View.VISIBLE);
                    titleSmartView.setContent(topicAsset, title);
                    // The accessibility description is the title with its HTML rendered to plain
                    // text.
                    titleSmartView.setContentDescription(String.valueOf(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY)));

                    if ("Reference".equals(topicType)) {
                        titleSmartView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.primary_10_transparent));
                    }

                    // In learning module destinations the title's top padding is removed, and the
                    // other three sides are kept.
                    if (NavigationDestination.isLearningModule(mNavigationItemAsset.getNavigationDestination())) {
                        titleSmartView.setPadding(titleSmartView.getPaddingLeft(), 0, titleSmartView.getPaddingRight(), titleSmartView.getPaddingBottom());
                    }
                } else {
                    titleSmartView.setVisibility(View.GONE);
                }

                String content = topicAsset.getContent();

                if (TextUtils.isEmpty(content)) {
                    contentSmartView.setVisibility(View.GONE);
                } else {
                    contentSmartView.setVisibility(View.VISIBLE);
                    contentSmartView.setContent(topicAsset, content);
                    contentSmartView.setContentDescription(String.valueOf(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)));
                }

                // Both images are hidden on every bind and then passed to the host, which may show
                // them and attach actions.
                imageBookmark.setVisibility(View.GONE);
                imageNote.setVisibility(View.GONE);

                mUiUpdate.onViewReady("create_bookmark", imageBookmark);
                mUiUpdate.onViewReady("create_note", imageNote);

                associationsHolderView.setAssociations(topicAsset.getAssetAssociables(),
                        "content",
                        topicAsset.getId(), null);

                // Asset Tray roots have no divider below them.
                divider.setVisibility(!"Asset Tray".equals(topicType) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Holder for a subtopic header row: the title, an expand or collapse graphic and a divider,
     * with a tap that toggles the content row below.
     */
    public class TopicHeaderLayout extends RecyclerView.ViewHolder implements ViewHolderBinder {

        ContentSmartView titleSmartView;

        ImageView graphic;

        View divider;

        public TopicHeaderLayout(View view) {
            super(view);

            titleSmartView = view.findViewById(R.id.title);
            // The title view is made non-clickable so that it does not keep taps for itself and
            // the row's listener handles them.
            titleSmartView.setClickable(false);
            graphic = view.findViewById(R.id.graphic);
            divider = view.findViewById(R.id.divider);
        }

        @Override
        public void bind() {
            Debug.v();

            int bindingAdapterPosition = getBindingAdapterPosition();
            TopicAsset topicAsset = getTopicAsset(bindingAdapterPosition);

            if (topicAsset != null) {
                String title = topicAsset.getTitle();

                if (TextUtils.isEmpty(title)) {
                    titleSmartView.setVisibility(View.GONE);
                } else {
                    titleSmartView.setVisibility(View.VISIBLE);
                    // Expanded headers get a bold title and collapsed ones normal weight, and the
                    // boolean passed with the weight follows the same expanded state.
                    titleSmartView.setTextFontWeight(mContext.getResources().getInteger(topicAsset.isExpanded() ? R.integer.font_weight_bold : R.integer.font_weight_normal), topicAsset.isExpanded());
                    titleSmartView.setContent(topicAsset, title);
                    titleSmartView.setContentDescription(String.valueOf(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY)));
                }

                // The divider shows only while collapsed, since an expanded header is followed
                // directly by its content row.
                divider.setVisibility(!topicAsset.isExpanded() ? View.VISIBLE : View.GONE);
                graphic.setImageDrawable(getTopicHeaderExpandCollapseDrawable(mContext, topicAsset));

                // The listener reads the current adapter position at click time, so rows inserted
                // or removed above this header since the bind are accounted for; a row on its way
                // out has no position and ignores the click.
                View.OnClickListener topicHeaderClickListener = view -> {
                    if (getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                        expandOrCollapseView(getBindingAdapterPosition(), topicAsset);
                    }
                };

                itemView.setOnClickListener(topicHeaderClickListener);

                // When the title renders as a ContentWebView, the same listener is attached to it,
                // so taps on the rendered title also toggle the subtopic.
                View titleContentView = titleSmartView.getRenderedView();

                if (titleContentView instanceof ContentWebView) {
                    titleContentView.setOnClickListener(topicHeaderClickListener);
                }

                // The row is highlighted when the subtopic path is non-empty; otherwise the
                // background is set to transparent, which also resets a recycled holder.
                itemView.setBackgroundColor(TopicAsset.getPathAsList(topicAsset.getSubTopicPath()).size() != 0 ? getHighlightColor() : Color.TRANSPARENT);
            }
        }
    }

    /**
     * Holder for an expanded subtopic's body: its content, a container of links to its child
     * topics, and its associations.
     */
    public class TopicContentLayout extends RecyclerView.ViewHolder implements ViewHolderBinder {

        ContentSmartView contentSmartView;

        ViewGroup linksContainer;

        AssetAssociationFlexboxLayout associationsHolderView;

        public TopicContentLayout(View view) {
            super(view);

            contentSmartView = view.findViewById(R.id.content);
            linksContainer = view.findViewById(R.id.links_container);
            associationsHolderView = view.findViewById(R.id.associations_holder);
        }

        @Override
        public void bind() {
            Debug.v();

            TopicAsset topicAsset = getTopicAsset(getBindingAdapterPosition());

            if (topicAsset != null) {
                String content = topicAsset.getContent();

                if (TextUtils.isEmpty(content)) {
                    contentSmartView.setVisibility(View.GONE);
                } else {
                    contentSmartView.setVisibility(View.VISIBLE);
                    contentSmartView.setContent(topicAsset, content);
                    contentSmartView.setContentDescription(String.valueOf(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)));
                }

                // The links are cleared and hidden first, so a recycled holder never shows the
                // previous subtopic's links while new ones load or when there are none.
                linksContainer.removeAllViews();
                linksContainer.setVisibility(View.GONE);

                Bundle navigationBundle = mNavigationItemAsset.getExtraBundle();
                // A missing key reads as 0, as it does for topics opened as case studies.
                int numberOfLevels = navigationBundle.getInt("extra_topic_levels");

                if (topicAsset.getSubTopics() != null) {
                    // Clearing the tag makes a loader still running for this holder's earlier
                    // request skip its render.
                    itemView.setTag(null);
                    renderLinks(mContext, TopicContentLayout.this, topicAsset, numberOfLevels);
                } else {
                    // Load the subtopics in the background; the tag lets the loader detect a recycled holder.
                    LinkRequest linkRequest = new LinkRequest(mContext, topicAsset, TopicContentLayout.this, numberOfLevels);
                    itemView.setTag(linkRequest);
                    new LinksLoader(linkRequest).start();
                }

                associationsHolderView.setAssociations(topicAsset.getAssetAssociables(),
                        "content",
                        topicAsset.getId(), null);
            }
        }
    }

    /**
     * Render the child topic links for the specified parent topic.
     *
     * @param context context used for various helper methods
     * @param topicContentLayout topic view holder
     * @param topicAsset topic data
     * @param numberOfTopicLevels number of levels for the specified topic
     */
    private void renderLinks(@Nullable Context context, @Nullable TopicContentLayout topicContentLayout,
                             @Nullable TopicAsset topicAsset, int numberOfTopicLevels) {
        Debug.v();

        // Returns without touching the container when there is nothing to show, leaving it hidden
        // as bind left it.
        if (context == null || topicContentLayout == null || topicAsset == null || CollectionUtils.isEmpty(topicAsset.getSubTopics())) {
            return;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        topicContentLayout.linksContainer.removeAllViews();
        topicContentLayout.linksContainer.setVisibility(View.VISIBLE);

        // Ids on the parent's subtopic path; links to these subtopics are highlighted.
        ArrayList<Integer> topicPath = TopicAsset.getPathAsList(topicAsset.getSubTopicPath());

        for (TopicAsset subtopicAsset : topicAsset.getSubTopics()) {
            // Each link is inflated against the container to get its layout parameters, but it is
            // added to the container only at the end of the iteration.
            View linkView = layoutInflater.inflate(R.layout.view_topic_link, topicContentLayout.linksContainer, false);

            ContentSmartView linkTitle = linkView.findViewById(R.id.link_title);
            String title = subtopicAsset.getTitle();

            if (TextUtils.isEmpty(title)) {
                linkTitle.setVisibility(View.GONE);
            } else {
                linkTitle.setVisibility(View.VISIBLE);
                linkTitle.setTextFontWeight(getTopicLinkTextFontWeight(subtopicAsset), isTopicLinkTextStyleBold(subtopicAsset));
                linkTitle.setContent(subtopicAsset, title);
                linkTitle.setContentDescription(String.valueOf(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY)));
                linkTitle.setClickable(false);
            }

            CardView linkContainer = linkView.findViewById(R.id.topic_link_card);
            linkContainer.setBackgroundColor(topicPath.contains(subtopicAsset.getId()) ? getHighlightColor() : ContextCompat.getColor(context, R.color.white));

            View.OnClickListener topicLinkClickListener;

            // A child with no content and no subtopics has nothing to open, so its card is
            // flattened, its open graphic is hidden and no listener is set. Because && stops at
            // non-empty content, getSubTopics() is read only for children without content, which
            // are the ones LinksLoader loads one level deeper.
            if (TextUtils.isEmpty(subtopicAsset.getContent()) && subtopicAsset.getSubTopics().isEmpty()) {
                linkContainer.setElevation(0f);
                linkView.findViewById(R.id.graphic).setVisibility(View.GONE);
            } else {
                // The child opens with the parent's category id and the current level count, and
                // openTopic adds one level for types other than Case Study.
                topicLinkClickListener = view -> openTopic(context, subtopicAsset, topicAsset.getCategoryId(), numberOfTopicLevels);

                View linkTitleRenderedView = linkTitle.getRenderedView();

                if (linkTitleRenderedView instanceof ContentWebView) {
                    linkTitleRenderedView.setOnClickListener(topicLinkClickListener);
                }

                ((ImageView)linkView.findViewById(R.id.graphic)).setImageDrawable(getTopicLinkDrawable(context, subtopicAsset));

                linkView.setOnClickListener(topicLinkClickListener);
            }

            topicContentLayout.linksContainer.addView(linkView);
        }
    }

    /**
     * Holder for the trailing rating row; it reads and writes the rating of the root topic, not of
     * any subtopic.
     */
    public class TopicRatingLayout extends RecyclerView.ViewHolder implements ViewHolderBinder {

        ImageView upvote;

        ImageView downvote;

        public TopicRatingLayout(@NonNull View view) {
            super(view);

            upvote = view.findViewById(R.id.upvote);
            downvote = view.findViewById(R.id.downvote);
        }

        @Override
        public void bind() {
            // The initial up and down state comes from the root's stored rating.
            RatingHelper.updateUpDownRatingUI(upvote, downvote, mTopicAsset.getRatingState().getRating());

            View.OnClickListener ratingClickListener = view -> {
                // Update ratings UI
                boolean upvoted = view.getId() == upvote.getId();
                // Which button was tapped and its selected state before the tap give the new
                // rating through RatingHelper; the buttons are updated first, then the rating is
                // saved with the root's category id and name.
                boolean selected = view.isSelected();
                Integer upDownRating = RatingHelper.getNewUpDownRating(selected, upvoted);
                RatingHelper.updateUpDownRatingUI(upvote, downvote, upDownRating);
                RatingHelper.saveUpDownRating(mContext, mTopicAsset, upDownRating, upvoted, mTopicAsset.getCategoryId(), mTopicAsset.getCategoryName());
            };

            upvote.setOnClickListener(ratingClickListener);
            downvote.setOnClickListener(ratingClickListener);
        }
    }

    /**
     * Holds what a background link load needs for rendering later. The holder's tag holds the
     * request, and LinksLoader compares the tag with its request by identity, so a rebind with a
     * new request for the same topic still makes the old load skip its render; equals and hashCode
     * compare only the topic id.
     */
    public class LinkRequest {
        Context context;

        TopicAsset topicAsset;

        TopicContentLayout topicContentLayout;

        int numberOfLevels;

        public LinkRequest(@NonNull Context context, @NonNull TopicAsset topicAsset,
                           @NonNull TopicContentLayout topicContentLayout, int numberOfLevels) {
            this.context = context;
            this.topicAsset = topicAsset;
            this.topicContentLayout = topicContentLayout;
            this.numberOfLevels = numberOfLevels;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }

            if (object == null || getClass() != object.getClass()) {
                return false;
            }

            LinkRequest linkRequest = (LinkRequest) object;

            return Integer.valueOf(topicAsset.getId()).equals(linkRequest.topicAsset.getId());
        }

        @Override
        public int hashCode() {
            return Objects.hash(topicAsset.getId());
        }
    }

    /**
     * Worker thread that fills in a topic's subtopics and posts renderLinks back to the thread
     * that created the loader.
     */
    public class LinksLoader extends Thread {

        LinkRequest linkRequest;

        Handler handler;

        public LinksLoader(@NonNull LinkRequest linkRequest) {
            this.linkRequest = linkRequest;
            // The no-argument Handler binds to the Looper of the constructing thread; the loader
            // is created during bind on the main thread, so the render is posted to the UI thread.
            this.handler = new Handler();
        }

        @Override
        public void run() {
            Debug.v();

            TopicAsset topicAsset = linkRequest.topicAsset;
            // Subtopics are loaded on this worker thread and written into the shared TopicAsset,
            // so later binds take the renderLinks path directly instead of starting another load.
            // Subtopics without content are loaded one level deeper before the list is published,
            // because renderLinks reads getSubTopics() on each subtopic to decide whether its link
            // is clickable.
            topicAsset.setSubTopics(loadNestedSubtopics(AssetHelper.loadTopicAssetSubtopics(linkRequest.context, topicAsset.getId())));

            // Only render if the view holder still belongs to this request.
            if (linkRequest == linkRequest.topicContentLayout.itemView.getTag()) {
                // The tag is checked on this worker thread before posting, and renderLinks repeats
                // its own null and empty checks when it runs on the main thread.
                handler.post(()-> renderLinks(linkRequest.context, linkRequest.topicContentLayout, linkRequest.topicAsset,
                        linkRequest.numberOfLevels));
            }
        }

        /**
         * Loads children only for entries with empty content, and only one level down; the same
         * iterable is returned so that the caller can store it directly.
         */
        private <T extends Iterable<TopicAsset>> T loadNestedSubtopics(T subtopics) {
            for (TopicAsset subtopicAsset : subtopics) {
                if (TextUtils.isEmpty(subtopicAsset.getContent())) {
                    subtopicAsset.setSubTopics(AssetHelper.loadTopicAssetSubtopics(linkRequest.context, subtopicAsset.getId()));
                }
            }

            return subtopics;
        }
    }
}
