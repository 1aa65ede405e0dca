/*
 * Shows the details of one asset, either an attachment or a deck: its icon, title, description,
 * metadata, difficulty, rating buttons, content source and view count or age. The asset comes from
 * the host activity when that activity implements AssetDescriptionHostNotifications. Otherwise it
 * is the parcelable read in onCreate from the navigation item's extra bundle. updateViews runs on
 * every onResume and on indexUpdated, fills the type-specific views, then calls ratingUpdated,
 * contentSourceUpdated and assetViewsUpdated, which the host can also call on their own. Views are
 * bound in onViewCreated, so any update must come after that.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.qualadex.android.AssetDescriptionChildNotifications;
import com.qualadex.android.AssetDescriptionHostNotifications;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.RatingHelper;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.UiHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.DeckAssetListAdapter;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AssetViewAsset;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.ContentSourceAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.Rateable;
import com.qualadex.android.ui.RecyclerViewListDivider;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AssetDescriptionFragment extends BaseFragment implements AssetDescriptionChildNotifications {

    /**
     * Set in onAttach only when the attaching context implements the host interface. While null
     * the fragment runs standalone: the rating row is hidden in onViewCreated, and the no-argument
     * update callbacks change nothing.
     */
    @Nullable
    private AssetDescriptionHostNotifications mAssetDescriptionHostNotifications;
    /**
     * Parcelable read in onCreate. It is used only when there is no host, and it is null if the
     * extra bundle lacks the key.
     */
    private AssetDescription mIsolatedAssetDescription;
    private ImageView mIconView;
    private TextView mMetaData;
    private TextView mDisplayTitle;
    private TextView mDisplayDescription;
    private TextView mDifficulty;
    private TextView mDotSpacer;
    private ImageView mHeroPreviewAttachment;
    private Button mButtonOpen;
    private Button mButtonRestart;
    private View mPreviewAttachmentHolder;
    private ImageView mPreviewAttachment;
    private RecyclerView mListRecyclerView;
    private DeckAssetListAdapter mDeckAssetListAdapter;
    private View mRatingHolder;
    private ImageView mUpvote;
    private ImageView mDownvote;
    private View mContentSourceHolder;
    private ImageView mContentSourceImage;
    private TextView mContentSourceName;
    private View mAssetViewHolder;
    private TextView mAssetViews;

    /**
     * Prefers the host's current asset and falls back to the isolated one. A null result makes
     * updateViews do nothing.
     */
    @Nullable
    private AssetDescription getCurrentAsset() {
        AssetDescription assetDescription;
        if (mAssetDescriptionHostNotifications != null) {
            assetDescription = mAssetDescriptionHostNotifications.getCurrentAsset();
        } else {
            assetDescription = mIsolatedAssetDescription;
        }
        return assetDescription;
    }

    /**
     * Turns the gap between two epoch-millisecond times into a relative label by bucketing whole
     * days. For example, 20 days gives floor(20/7) = 2 weeks, 400 days gives 1 year and the "a
     * year ago" string, and 800 days gives 2 years. A creation time in the future gives a negative
     * day count and falls into "today".
     */
    private String getTimeAgoString(@NonNull Context context, final long createdAtMillis, final long currentTimeMillis) {
        Debug.v("createdAtMillis: %s, currentTimeMillis: %s", createdAtMillis, currentTimeMillis);

        // toDays truncates, so a gap of 47 hours is 1 day and reads as "yesterday". A gap of 13
        // days still reads in days, and 14 days becomes 2 weeks.
        final long daysAgo = TimeUnit.MILLISECONDS.toDays(currentTimeMillis - createdAtMillis);
        Debug.v("daysAgo: %s", daysAgo);

        String timeAgoString;
        if (daysAgo < 1) {
            // Same day

            timeAgoString = context.getString(R.string.asset_description_time_ago_today);

        } else if (daysAgo == 1) {
            // Yesterday

            timeAgoString = context.getString(R.string.asset_description_time_ago_yesterday);

        } else if (daysAgo < 14) {
            // X days ago

            timeAgoString = context.getString(R.string.asset_description_time_ago_x_days_ago, daysAgo);

        } else if (daysAgo < 365) {
            // X weeks ago

            long weeksAgo = (long)Math.floor(daysAgo / 7d);
            timeAgoString = context.getString(R.string.asset_description_time_ago_x_weeks_ago, weeksAgo);

        } else {
            // X years ago

            long yearsAgo = (long)Math.floor(daysAgo / 365d);
            if (yearsAgo == 1) {
                timeAgoString = context.getString(R.string.asset_description_time_ago_a_year_ago);
            } else {
                timeAgoString = context.getString(R.string.asset_description_time_ago_x_years_ago, yearsAgo);
            }
        }

        return timeAgoString;
    }

    /**
     * Scans the deck's cards in order and keeps only audio and video attachments as episodes. Each
     * episode counts as completed (progress of 100 or more), partial (non-null progress below 100)
     * or untouched (null progress). From these counts it picks the open/restart button state,
     * which it shows only for "Episodes" decks with at least one episode.
     */
    private void setupSeriesStateButtons(@NonNull DeckAsset deckAsset) {
        Integer firstAttachmentNotCompletedIndex = null;
        int partialCount = 0;
        final ArrayList<AttachmentAsset> seriesGroupAttachmentList = new ArrayList<>();
        int completedCount = 0;
        for (CardAsset cardAsset : deckAsset.getCards()) {
            // Cards of any other type, and attachments that are not audio or video, are skipped
            // and never become episodes.
            if ("Attachment".equals(cardAsset.getAssetType())) {
                AttachmentAsset attachmentAsset = (AttachmentAsset) cardAsset.getAsset();
                if (MediaHelper.isAttachmentMediaTypeAudioVideo(attachmentAsset)) {
                    seriesGroupAttachmentList.add(attachmentAsset);
                    Integer progress = Utils.getAttachmentStateProgress(attachmentAsset);
                    if (progress != null && progress >= 100) {
                        completedCount++;
                    } else {
                        if (firstAttachmentNotCompletedIndex == null) {
                            // This is the position within the episode list, not within the deck's
                            // cards, because the episode list is what gets opened. For example,
                            // cards [text, finished video, audio at 40%] give episodes [video,
                            // audio] and index 1.
                            firstAttachmentNotCompletedIndex = seriesGroupAttachmentList.size() - 1;
                        }
                        if (progress != null) {
                            partialCount++;
                        }
                    }
                }
            }
        }

        if (seriesGroupAttachmentList.size() > 0 && "Episodes".equals(deckAsset.getDeckType())) {
            // Untouched episodes raise neither counter, so a series whose episodes all have null
            // progress counts as not started.
            if (partialCount == 0 && completedCount == 0) {
                // Not started
                mButtonOpen.setText(R.string.start_series);
                mButtonOpen.setVisibility(View.VISIBLE);
                mButtonRestart.setVisibility(View.GONE);
            } else {
                // Every collected episode reached 100, so only restart is offered.
                if (seriesGroupAttachmentList.size() == completedCount) {
                    // Completed
                    mButtonOpen.setVisibility(View.GONE);
                    mButtonRestart.setVisibility(View.VISIBLE);
                } else {
                    // In progress
                    mButtonOpen.setText(R.string.continue_series);
                    mButtonOpen.setVisibility(View.VISIBLE);
                    mButtonRestart.setVisibility(View.VISIBLE);
                }
            }

            // When every episode is completed there is no incomplete index and this falls back to
            // the first episode.
            final int episodeIndex = firstAttachmentNotCompletedIndex != null ? firstAttachmentNotCompletedIndex : 0;

            // Each click passes its own copy of the episode list, together with the first
            // unfinished episode as the starting position.
            mButtonOpen.setOnClickListener(view -> FragmentFactory.startAssetDescriptionActivity(mContext, new ArrayList<>(seriesGroupAttachmentList), episodeIndex));
            // Restart resets every episode's state before opening the series from the first
            // episode.
            mButtonRestart.setOnClickListener(view -> {
                for (AttachmentAsset attachmentAsset : seriesGroupAttachmentList) {
                    AssetHelper.resetAttachment(mContext, attachmentAsset);
                }
                FragmentFactory.startAssetDescriptionActivity(mContext, new ArrayList<>(seriesGroupAttachmentList), 0);
            });
        } else {
            // Not series, or no episodes
            mButtonOpen.setVisibility(View.GONE);
            mButtonRestart.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the view for null or empty content. Otherwise it shows the content parsed as HTML in
     * compact mode, which also applies to plain strings such as durations.
     */
    private void setupTextView(@NonNull TextView textView, @Nullable String content) {
        Debug.v();
        if (!TextUtils.isEmpty(content)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Decks hide the whole views/age row. Other types pass their view data to the two-argument
     * overload. This reads the host's asset directly, so with no host the row keeps whatever
     * visibility it already had.
     */
    @Override
    public void assetViewsUpdated() {
        Debug.v();

        if (mAssetDescriptionHostNotifications != null) {
            final AssetDescription assetDescription = mAssetDescriptionHostNotifications.getCurrentAsset();
            if (!"Deck".equals(assetDescription.getType())) {
                final AssetViewAsset assetViewAsset = assetDescription.getAssetViewAsset();
                assetViewsUpdated(assetDescription, assetViewAsset);
            } else {
                Debug.v("Hiding both updated at and asset view count");
                mAssetViewHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the host's current asset only. With no host the content source row is left untouched.
     */
    @Override
    public void contentSourceUpdated() {
        Debug.v();
        if (mAssetDescriptionHostNotifications != null) {
            final AssetDescription assetDescription = mAssetDescriptionHostNotifications.getCurrentAsset();
            final ContentSourceAsset contentSourceAsset = assetDescription.getContentSourceAsset();
            contentSourceUpdated(contentSourceAsset);
        }
    }

    /**
     * Implementation of {@link AssetDescriptionChildNotifications#indexUpdated()}.
     */
    @Override
    public void indexUpdated() {
        Debug.v();
        updateViews();
    }

    @Override
    public void notifyFinish() {

    }

    /**
     * The host link is captured here, before onCreate and view creation, so that onViewCreated can
     * decide whether the rating row is visible.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Debug.v();

        if (context instanceof AssetDescriptionHostNotifications) {
            mAssetDescriptionHostNotifications = (AssetDescriptionHostNotifications)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        // Reads the standalone asset from the navigation item's extra bundle under
        // "key_extra_bundle_asset".
        mIsolatedAssetDescription = mNavigationItemAsset.getExtraBundle().getParcelable("key_extra_bundle_asset");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Debug.v();
        mView = inflater.inflate(R.layout.fragment_asset_description, container, false);
        return mView;
    }

    /**
     * Stores the navigation item in the fragment arguments so that it is kept when the system
     * recreates the fragment.
     */
    public static AssetDescriptionFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        AssetDescriptionFragment fragment = new AssetDescriptionFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Override of {@link BaseFragment#onResume()}.
     */
    @Override
    public void onResume() {
        // Refreshes every time the fragment returns to the foreground, so changes such as progress
        // made in an opened episode show up again.
        super.onResume();
        Debug.v();
        updateViews();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mIconView = view.findViewById(R.id.icon);
        mMetaData = view.findViewById(R.id.meta_data);
        mDisplayTitle = view.findViewById(R.id.display_title);
        mDisplayDescription = view.findViewById(R.id.display_description);
        mDifficulty = view.findViewById(R.id.difficulty);
        mDotSpacer = view.findViewById(R.id.dot_spacer);
        mHeroPreviewAttachment = view.findViewById(R.id.hero_preview_attachment);
        mButtonOpen = view.findViewById(R.id.button_open);
        mButtonRestart = view.findViewById(R.id.button_restart);
        mPreviewAttachmentHolder = view.findViewById(R.id.preview_attachment_holder);
        mPreviewAttachment = view.findViewById(R.id.preview_attachment);
        // A new adapter is made each time the view is created, and it is filled in updateViews
        // when the asset is a deck.
        mDeckAssetListAdapter = new DeckAssetListAdapter(mContext);
        mListRecyclerView = view.findViewById(R.id.recycler_view);
        mListRecyclerView.addItemDecoration(new RecyclerViewListDivider(mContext));
        mListRecyclerView.setAdapter(mDeckAssetListAdapter);
        mRatingHolder = view.findViewById(R.id.rating);
        // With no host there is nowhere to save a vote, so the rating row starts hidden.
        mRatingHolder.setVisibility(mAssetDescriptionHostNotifications != null ? View.VISIBLE : View.GONE);
        mUpvote = view.findViewById(R.id.upvote);
        mDownvote = view.findViewById(R.id.downvote);
        mContentSourceHolder = view.findViewById(R.id.content_source_holder);
        mContentSourceImage = view.findViewById(R.id.content_source_image);
        mContentSourceName = view.findViewById(R.id.content_source_name);
        mAssetViewHolder = view.findViewById(R.id.asset_view_holder);
        mAssetViews = view.findViewById(R.id.asset_views);
    }

    /**
     * Only assets that implement Rateable have a rating. For all others RatingHelper receives
     * null.
     */
    @Override
    public void ratingUpdated() {
        Debug.v();

        if (mAssetDescriptionHostNotifications != null) {
            final AssetDescription assetDescription = mAssetDescriptionHostNotifications.getCurrentAsset();
            Integer rating = null;
            if (assetDescription instanceof Rateable) {
                rating = ((Rateable)assetDescription).getRatingState().getRating();
            }
            RatingHelper.updateUpDownRatingUI(mUpvote, mDownvote, rating);
        }
    }

    /**
     * Does nothing until the fragment has a context and an asset. The switch fills the views that
     * depend on the type. Afterwards the difficulty, description, rating, content source and view
     * rows are refreshed for every asset type.
     */
    public void updateViews() {
        Debug.v();

        // Stays null for image and unrecognised attachments, which hides both the difficulty label
        // and the dot spacer.
        String difficulty = null;

        AssetDescription assetDescription = getCurrentAsset();

        Debug.v("assetDescription: %s", assetDescription);

        if (mContext != null) {
            if (assetDescription != null) {
                String type = assetDescription.getType();
                // Switching on a String throws NullPointerException on null, so getType() must
                // return a value. Types other than "Attachment" and "Deck" skip this block but
                // still get the shared updates below.
                switch (type) {
                    case "Attachment":
                        final AttachmentAsset attachmentAsset = (AttachmentAsset)assetDescription;
                        // Video is checked first, then audio, then image. The last branch clears
                        // the icon and hides the media views for any other content type.
                        if (MediaHelper.isMediaTypeVideo(attachmentAsset.getContentContentType())) {
                            Debug.v("video");
                            mIconView.setVisibility(View.VISIBLE);
                            mIconView.setImageResource(R.drawable.ic_asset_description_video);
                            mIconView.setContentDescription("video");
                            final String durationString = Utils.getAttachmentDurationString(attachmentAsset.getDuration());
                            setupTextView(mMetaData, durationString);
                            mHeroPreviewAttachment.setVisibility(View.GONE);
                            mButtonOpen.setVisibility(View.GONE);
                            mButtonRestart.setVisibility(View.GONE);
                            mPreviewAttachmentHolder.setVisibility(View.GONE);
                            difficulty = attachmentAsset.getDifficultyLowerBoundLabel();
                        } else if (MediaHelper.isMediaTypeAudio(attachmentAsset.getContentContentType())) {
                            Debug.v("audio");
                            mIconView.setVisibility(View.VISIBLE);
                            mIconView.setImageResource(R.drawable.ic_asset_description_audio);
                            mIconView.setContentDescription("audio");
                            final String durationString = Utils.getAttachmentDurationString(attachmentAsset.getDuration());
                            setupTextView(mMetaData, durationString);
                            mHeroPreviewAttachment.setVisibility(View.GONE);
                            mButtonOpen.setVisibility(View.GONE);
                            mButtonRestart.setVisibility(View.GONE);
                            mPreviewAttachmentHolder.setVisibility(View.GONE);
                            difficulty = attachmentAsset.getDifficultyLowerBoundLabel();
                        } else if (MediaHelper.isMediaTypeImage(attachmentAsset.getContentContentType())) {
                            Debug.v("image");
                            mIconView.setVisibility(View.GONE);
                            setupTextView(mMetaData, null);
                            mHeroPreviewAttachment.setVisibility(View.GONE);
                            mButtonOpen.setVisibility(View.GONE);
                            mButtonRestart.setVisibility(View.GONE);
                            if (!TextUtils.isEmpty(attachmentAsset.getDisplayAttachmentUrl())) {
                                mPreviewAttachmentHolder.setVisibility(View.VISIBLE);
                                mPreviewAttachmentHolder.setOnClickListener(view -> {
                                    Debug.v("Opening image");
                                    Utils.openAttachment(mContext, attachmentAsset, true);
                                });
                                // Clears the previous picture so that it does not show while Glide
                                // loads the new URL.
                                mPreviewAttachment.setImageResource(0);
                                Glide.with(mContext).load(attachmentAsset.getDisplayAttachmentUrl()).into(mPreviewAttachment);
                            } else {
                                mPreviewAttachmentHolder.setVisibility(View.GONE);
                            }
                        } else {
                            mIconView.setVisibility(View.GONE);
                            mIconView.setImageResource(0);
                            mIconView.setContentDescription(null);
                            mHeroPreviewAttachment.setVisibility(View.GONE);
                            mButtonOpen.setVisibility(View.GONE);
                            mButtonRestart.setVisibility(View.GONE);
                            mPreviewAttachmentHolder.setVisibility(View.GONE);
                        }
                        setupTextView(mDisplayTitle, assetDescription.getDisplayTitle());
                        if (isResumed()) {
                            TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext, "view_asset", "attachment", attachmentAsset.getId());
                        }
                        break;
                    case "Deck":
                        Debug.v("deck");
                        DeckAsset deckAsset = (DeckAsset)assetDescription;
                        setupTextView(mDisplayTitle, deckAsset.getTitle());
                        mIconView.setVisibility(View.VISIBLE);
                        mIconView.setImageResource(R.drawable.ic_asset_description_series);
                        mIconView.setContentDescription("deck");
                        // The count uses every card in the deck, not only the audio and video
                        // episodes that setupSeriesStateButtons counts.
                        final String deckTypeString = UiHelper.getDeckItemCountText(mContext, deckAsset.getDeckType(), deckAsset.getCards().size());
                        setupTextView(mMetaData, deckTypeString);
                        if (!TextUtils.isEmpty(deckAsset.getIconUrl())) {
                            mHeroPreviewAttachment.setVisibility(View.VISIBLE);
                            // Clears the old icon before the asynchronous load, for the same
                            // reason as the attachment preview.
                            mHeroPreviewAttachment.setImageResource(0);
                            Glide.with(mContext).load(deckAsset.getIconUrl()).into(mHeroPreviewAttachment);
                        } else {
                            mHeroPreviewAttachment.setVisibility(View.GONE);
                        }
                        setupSeriesStateButtons(deckAsset);
                        mPreviewAttachmentHolder.setVisibility(View.GONE);
                        difficulty = deckAsset.getDifficultyLowerBoundLabel();
                        mListRecyclerView.setVisibility(View.VISIBLE);
                        mDeckAssetListAdapter.setDeckAsset(deckAsset);
                        // Decks never show the rating row, even when a host is present.
                        mRatingHolder.setVisibility(View.GONE);
                        if (isResumed()) {
                            TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext, "view_asset", "deck", deckAsset.getId());
                        }
                        break;
                }

                setupTextView(mDifficulty, difficulty);
                // The spacer separates difficulty from neighbouring metadata, so it is shown only
                // when there is a difficulty.
                mDotSpacer.setVisibility(TextUtils.isEmpty(difficulty) ? View.GONE : View.VISIBLE);

                setupTextView(mDisplayDescription, assetDescription.getDisplayDescription());

                // One listener serves both buttons. It passes the clicked view's selected state
                // and whether the click was on upvote, and the host saves the result. Later
                // changes come back through ratingUpdated.
                View.OnClickListener upDownListener = view -> {
                    Debug.v();
                    if (mAssetDescriptionHostNotifications != null) {
                        mAssetDescriptionHostNotifications.saveRating(view.isSelected(), view.getId() == mUpvote.getId());
                    }
                };

                mUpvote.setOnClickListener(upDownListener);
                mDownvote.setOnClickListener(upDownListener);
                // These three calls run after the shared views are set. They need a host to do
                // anything, because each one reads the host's current asset.
                ratingUpdated();

                contentSourceUpdated();

                assetViewsUpdated();
            }
        }
    }

    /**
     * A null source hides the row. Otherwise a click builds an internal navigation item holding
     * the source's name and id and switches fragments through FragmentFactory, which casts the
     * context to Activity, so the fragment must be hosted by an activity.
     */
    public void contentSourceUpdated(final ContentSourceAsset contentSourceAsset) {
        if (contentSourceAsset != null) {
            mContentSourceHolder.setVisibility(View.VISIBLE);
            mContentSourceHolder.setOnClickListener(source -> {
                Debug.v();
                final NavigationItemAsset internalNavigationItemAsset = new NavigationItemAsset();
                internalNavigationItemAsset.setName(contentSourceAsset.getName());
                internalNavigationItemAsset.setNavigationDestination("internal_content_source");
                internalNavigationItemAsset.setResourceId(contentSourceAsset.getId());
                FragmentFactory.setFragment((Activity) mContext, internalNavigationItemAsset);
            });
            mContentSourceName.setText(contentSourceAsset.getName());
            // The image is cleared first, so a source without a preview URL shows a blank image
            // rather than the previous source's image.
            mContentSourceImage.setImageResource(0);
            final String contentSourceAssetImageUrl = contentSourceAsset.getPreviewAttachmentUrl();
            if (!TextUtils.isEmpty(contentSourceAssetImageUrl)) {
                Glide.with(mContext).load(contentSourceAssetImageUrl).into(mContentSourceImage);
            }
        } else {
            mContentSourceHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses among four layouts. Views and a creation time give "time ago" combined with the view
     * count. Views alone give only the count. A creation time alone gives only "time ago". Neither
     * hides the row. For example, total_views of 1 uses the singular string, while 2500 is
     * shortened by Utils.formatLongWithSuffix into the plural string.
     */
    public void assetViewsUpdated(@NonNull AssetDescription assetDescription, AssetViewAsset assetViewAsset) {
        if (assetViewAsset != null && assetViewAsset.total_views > 0) {
            Debug.v("Displaying updated at and asset views");
            mAssetViewHolder.setVisibility(View.VISIBLE);
            String assetViewCountString;
            if (assetViewAsset.total_views == 1) {
                assetViewCountString = mContext.getString(R.string.asset_description_1_view);
            } else {
                assetViewCountString = mContext.getString(R.string.asset_description_x_views, Utils.formatLongWithSuffix(assetViewAsset.total_views));
            }
            if (assetDescription.getCreatedAt() > 0) {
                // getCreatedAt is in seconds, so it is multiplied by 1000 to compare against
                // System.currentTimeMillis().
                assetViewCountString = mContext.getString(R.string.asset_description_x_ago_x_views, getTimeAgoString(mContext, assetDescription.getCreatedAt() * 1000L, System.currentTimeMillis()), assetViewCountString);
                mAssetViews.setText(assetViewCountString);
            } else {
                mAssetViews.setText(assetViewCountString);
            }
        } else {
            if (assetDescription.getCreatedAt() > 0) {
                Debug.v("Displaying updated at only");
                mAssetViewHolder.setVisibility(View.VISIBLE);
                final String assetCreatedAtString = getTimeAgoString(mContext, assetDescription.getCreatedAt() * 1000L, System.currentTimeMillis());
                mAssetViews.setText(assetCreatedAtString);
            } else {
                mAssetViewHolder.setVisibility(View.GONE);
            }
        }
    }
}
