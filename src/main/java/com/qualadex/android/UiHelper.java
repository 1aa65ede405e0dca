/*
 * Static helpers that bind content assets to list and card views. They load preview images with
 * Glide, fill metadata lines, wire bookmark toggles, show status badges, animate multiple-choice
 * answer rationales, reorder categories and open tagged assets. renderMetaData picks a renderer
 * from the card's asset type string. When a card's state is still 0, a StatesLoader thread works
 * it out and posts the result back through renderCardState to renderState. Answer rows are first
 * bound with setExpandedContentVisibility without animation, and the listener from
 * setAnswerExpandClickListener calls it again animated. Many methods reset visibility, text or
 * image before filling them, so a reused view keeps nothing from its earlier binding.
 */
package com.qualadex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.CardState;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ParentCategoryInfo;
import com.qualadex.android.model.QuizGroupingAsset;
import com.qualadex.android.model.Syncable;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.model.Taggable;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Every member is static apart from the nested StatesLoader thread, which holds its own views and
 * state.
 */
public class UiHelper {

  /**
   * Delegates to addTitleAndDescription, so the description is parsed as HTML and hidden when
   * empty.
   */
  public static void addAssetDescription(@NonNull AssetDescription assetDescription, @Nullable TextView titleTextView, @Nullable TextView descriptionTextView) {
    addTitleAndDescription(assetDescription.getDisplayTitle(), assetDescription.getDisplayDescription(), titleTextView, descriptionTextView);
  }

  /**
   * The source row is hidden and its image cleared first, so it stays hidden and empty whenever
   * the content source name is empty. A non-empty name loads the source preview, shows the name
   * and makes the row open that source when tapped.
   */
  public static void addContentSource(@NonNull final Context context, @NonNull final AssetDescription assetDescription, @NonNull View contentSourceView, @NonNull ImageView contentSourceImageView, @NonNull TextView contentSourceNameTextView) {
    contentSourceView.setVisibility(View.GONE);
    Glide.with(context).clear(contentSourceImageView);
    contentSourceImageView.setImageDrawable(null);
    if (!TextUtils.isEmpty(assetDescription.getContentSourceName())) {
      Glide.with(context).load(assetDescription.getContentSourcePreviewUrl()).into(contentSourceImageView);
      contentSourceNameTextView.setText(assetDescription.getContentSourceName());
      contentSourceView.setVisibility(View.VISIBLE);
      // Clicking builds a navigation item with the "internal_content_source" destination and the
      // source id, then hands it to FragmentFactory.
      contentSourceView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
          navigationItemAsset.setName(assetDescription.getContentSourceName());
          navigationItemAsset.setNavigationDestination("internal_content_source");
          navigationItemAsset.setResourceId(assetDescription.getContentSourceId());
          // The context is cast to Activity here, so this click path needs an Activity context.
          FragmentFactory.setFragment((Activity) context, navigationItemAsset);
        }
      });
    }
  }

  /**
   * The title is set even when null, which clears an earlier title. The description view is shown
   * only for non-empty text.
   */
  public static void addTitleAndDescription(@Nullable String title, @Nullable String description, @Nullable TextView titleTextView, @Nullable TextView descriptionTextView) {
    if (null != titleTextView) {
      titleTextView.setText(title);
    }
    if (null != descriptionTextView) {
      // Hidden first so that a null or empty description leaves the view GONE rather than showing
      // older text.
      descriptionTextView.setVisibility(View.GONE);
      if (!TextUtils.isEmpty(description)) {
        descriptionTextView.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
        descriptionTextView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Appends the asset's lower-bound difficulty label to whatever the text view already shows. An
   * empty or null label changes nothing.
   */
  private static void appendAssetDifficultyLevel(@NonNull AssetDescription assetDescription, @NonNull TextView textView) {
    final String difficultyLeve = assetDescription.getDifficultyLowerBoundLabel();
    if (!TextUtils.isEmpty(difficultyLeve)) {
      // The bullet separator is used only when text is already present. For example, a duration
      // "12:30" becomes "12:30 • " plus the label, while an empty view gets just the label.
      final String separator = TextUtils.isEmpty(textView.getText()) ? "" : " \u2022 ";
      textView.append(separator + difficultyLeve);
    }
  }

  /**
   * Chooses the placeholder from the attachment's content type: audio, video or image icons. Any
   * other type leaves the placeholder id at 0, so no placeholder is shown.
   */
  public static void displayAttachmentPreviewImage(@NonNull Context context, @NonNull ImageView imageView, @NonNull AttachmentAsset attachmentAsset, int padding, @Nullable String previewImagePath) {
    int placeholderResource = 0;
    if (MediaHelper.isMediaTypeAudio(attachmentAsset.getContentContentType())) {
      placeholderResource = R.drawable.ic_asset_description_audio;
    } else if (MediaHelper.isMediaTypeVideo(attachmentAsset.getContentContentType())) {
      placeholderResource = R.drawable.ic_asset_description_video;
    } else if (MediaHelper.isMediaTypeImage(attachmentAsset.getContentContentType())) {
      placeholderResource = R.drawable.ic_asset_description_image;
    }
    displayPreviewImage(context, imageView, attachmentAsset.getDisplayAttachmentUrl(), placeholderResource, padding, previewImagePath);
  }

  /**
   * Chooses a placeholder per card asset type, then loads the card's featured image. Types not
   * listed keep placeholder 0.
   */
  public static void displayCardPreviewImage(@NonNull Context context, @NonNull ImageView imageView, @NonNull CardAsset cardAsset, int padding, @Nullable String previewImagePath) {
    int placeholderResource = 0;
    switch (cardAsset.getAssetType()) {
      case "Attachment":
        // For "Attachment" cards, the wrapped asset must be an AttachmentAsset or this cast
        // throws.
        AttachmentAsset attachmentAsset = (AttachmentAsset) cardAsset.getAsset();
        if (MediaHelper.isMediaTypeAudio(attachmentAsset.getContentContentType())) {
          placeholderResource = R.drawable.ic_asset_description_audio;
        } else if (MediaHelper.isMediaTypeVideo(attachmentAsset.getContentContentType())) {
          placeholderResource = R.drawable.ic_asset_description_video;
        } else {
          placeholderResource = R.drawable.ic_asset_description_image;
        }
        break;
      case "Topic":
        placeholderResource = R.drawable.ic_asset_description_topic;
        break;
      case "Deck":
        placeholderResource = R.drawable.ic_asset_description_series;
        break;
      case "LearningModule":
        placeholderResource = R.drawable.ic_asset_description_lm;
        break;
      case "Grouping":
        placeholderResource = R.drawable.ic_asset_description_ics;
        break;
    }
    // The featured image URL of the card is used, not the attachment URL of the wrapped asset.
    displayPreviewImage(context, imageView, cardAsset.getFeaturedImageUrl(), placeholderResource, padding, previewImagePath);
  }

  /**
   * Decks always use the series icon as placeholder and load their display attachment URL.
   */
  public static void displayDeckPreviewImage(@NonNull Context context, @NonNull ImageView imageView, @NonNull DeckAsset deckAsset, int padding, @Nullable String previewImagePath) {
    int placeholderResource = R.drawable.ic_asset_description_series;
    displayPreviewImage(context, imageView, deckAsset.getDisplayAttachmentUrl(), placeholderResource, padding, previewImagePath);
  }

  /**
   * The padding and CENTER_INSIDE set here fit the small placeholder icon. Once the real image
   * arrives, the listener removes the padding and switches to CENTER_CROP so the picture fills the
   * view. The local image path only decides whether a placeholder is shown.
   */
  private static void displayPreviewImage(@NonNull Context context, @NonNull ImageView imageView, @NonNull String attachmentPreviewImageUrl, @DrawableRes int placeholderResourceId, int padding, @Nullable String localImagePath) {
    final String slideImageUri = Utils.getImagePathWithUrlAsDefault(context, attachmentPreviewImageUrl);

    // Set before loading so the placeholder is drawn inset. A failed load keeps this layout,
    // because only onResourceReady resets it.
    imageView.setPadding(0, padding, 0, padding);
    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    // Clear the current content before loading.
    Glide.with(context).clear(imageView);
    // SIZE_ORIGINAL loads at full source resolution. The placeholder id becomes 0 whenever a local
    // image path is given, so no icon is shown over or before that image.
    Glide.with(context).load(slideImageUri)
        .apply(new RequestOptions().override(Target.SIZE_ORIGINAL))
        .placeholder(TextUtils.isEmpty(localImagePath) ? placeholderResourceId : 0)
        .listener(new RequestListener<Drawable>() {
          @Override
          public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
            // Returning false lets Glide run its normal failure handling on the target.
            return false;
          }

          @Override
          public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
            // Removing the padding and cropping happen only on success, so the placeholder framing
            // is kept for failures.
            imageView.setPadding(0, 0, 0, 0);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Returning false still lets Glide put the drawable into the ImageView itself.
            return false;
          }
        })
        .into(imageView);
  }

  /**
   * Topics always use the topic icon as placeholder.
   */
  public static void displayTopicPreviewImage(@NonNull Context context, @NonNull ImageView imageView, @NonNull TopicAsset topicAsset, int padding, @Nullable String previewImagePath) {
    int placeholderResource = R.drawable.ic_asset_description_topic;

    displayPreviewImage(context, imageView, topicAsset.getDisplayAttachmentUrl(), placeholderResource, padding, previewImagePath);
  }

  /**
   * Public entry to the private renderState. StatesLoader calls it after working out a state in
   * the background.
   */
  public static void renderCardState(View statusHolder, ImageView statusIcon, TextView statusText, CardState cardState) {
    renderState(statusHolder, statusIcon, statusText, cardState);
  }

  /**
   * Public wrapper over setAnswerRationaleState: false collapses the rationale to one line, true
   * removes the limit.
   */
  public static void setAnswerRationaleExpanded(ContentSmartView answerRationale, boolean isExpanded) {
    setAnswerRationaleState(answerRationale, isExpanded);
  }

  /**
   * Builds "<count> <label>" with the singular label only when the count is exactly 1, so 0 and 2
   * both use the plural. For example, ("Episodes", 3) gives "3 " plus deck_type_episodes.
   */
  public static String getDeckItemCountText(@NonNull Context context, String type, int unlockedCardCount) {
    int deckTypeResourceId;
    switch (type) {
      case "Articles":
        deckTypeResourceId = unlockedCardCount == 1 ? R.string.deck_type_article : R.string.deck_type_articles;
        break;
      case "Episodes":
        deckTypeResourceId = unlockedCardCount == 1 ? R.string.deck_type_episode : R.string.deck_type_episodes;
        break;
      // "Standard" and any unrecognised deck type, including "Duration", use the generic item
      // labels.
      case "Standard":
      default:
        deckTypeResourceId = unlockedCardCount == 1 ? R.string.deck_type_item : R.string.deck_type_items;
    }

    return unlockedCardCount + " " + context.getString(deckTypeResourceId);
  }

  /**
   * Public wrapper over setAnswerStatVisibility, used when a collapse animation ends.
   */
  public static void applyAnswerStatVisibility(TextView answerStat, boolean isExpanded, boolean hasRationale) {
    setAnswerStatVisibility(answerStat, isExpanded, hasRationale);
  }


  /**
   * Splits minutes into hours and remainder and appends them after the approx prefix, with
   * singular units for a value of exactly 1. For example, 125 gives the prefix, "2" with
   * approx_hrs, a space, then "5" with approx_mins, while 60 gives "1" with approx_hr only.
   */
  private static String minutesToApproximateTimeString(Context context, int minutes) {
    String time = context.getString(R.string.approx);
    int hrs = minutes / 60;
    int min = minutes % 60;
    if (hrs > 0) {
      time += +hrs + context.getString(hrs > 1 ? R.string.approx_hrs : R.string.approx_hr);
    }
    if (min > 0) {
      if (hrs > 0) {
        time += " ";
      }
      time += min + context.getString(min > 1 ? R.string.approx_mins : R.string.approx_min);
    }
    // Zero minutes gets approx_none. Negative input makes both parts non-positive but not zero, so
    // only the prefix is returned.
    if (hrs == 0 && min == 0) {
      time += context.getString(R.string.approx_none);
    }
    return time;
  }


  /**
   * Shows the bookmark button, selects it from the attachment's current bookmark flag and makes a
   * click toggle that flag.
   */
  public static void renderAttachmentBookmark(@NonNull Context context, @NonNull View bookmarkBtn, @NonNull View bookmarkExtra, @NonNull AttachmentAsset attachmentAsset, @NonNull BaseAsset baseAsset) {
    bookmarkBtn.setVisibility(View.VISIBLE);
    bookmarkBtn.setSelected(attachmentAsset.isBookmarked());

    // The clicked view is passed on, so toggleBookmark updates the button that was tapped.
    bookmarkBtn.setOnClickListener(vv -> toggleBookmark(context, vv, attachmentAsset, baseAsset));
  }

  /**
   * Fills a card's progress bar, type icon and duration line from the attachment. The audio and
   * video branches differ only in icon and content description. Difficulty is appended last, after
   * the duration, when expanded info is requested.
   */
  public static void renderAttachmentMetaDataCardUI(@NonNull Context context, @NonNull AttachmentAsset attachmentAsset, @NonNull ProgressBar attachmentStateProgress, @NonNull TextView itemMetaData, @NonNull ImageView itemThumbnail, boolean showVideoInProgressLabel, boolean showExpandedInfo) {
    Debug.v();

    // Runs first because its in-progress result decides whether the duration gets the
    // remaining-time wording.
    boolean inProgress = renderProgressBar(attachmentAsset, attachmentStateProgress);

    final String contentType = attachmentAsset.getContentContentType();
    Debug.v("contentType: %s", contentType);

    if (MediaHelper.isMediaTypeAudio(contentType)) {
      Debug.v("audio");
      // Audio.
      itemThumbnail.setImageResource(R.drawable.ic_asset_description_audio);
      itemThumbnail.setContentDescription("audio");

      // Set the duration text.
      String attachmentDurationProgressString = Utils.getAttachmentDurationProgressString(attachmentAsset);
      // Wrapped in x_remaining only when the caller asks for it and progress is between start and
      // 100.
      if (showVideoInProgressLabel && inProgress) {
        attachmentDurationProgressString = context.getString(R.string.x_remaining, attachmentDurationProgressString);
      }
      itemMetaData.setText(attachmentDurationProgressString);
      itemMetaData.setVisibility(View.VISIBLE);
    } else if (MediaHelper.isMediaTypeVideo(contentType)) {
      Debug.v("video");
      // Video.
      itemThumbnail.setImageResource(R.drawable.ic_asset_description_video);
      itemThumbnail.setContentDescription("video");

      // Set the duration text.
      String attachmentDurationProgressString = Utils.getAttachmentDurationProgressString(attachmentAsset);
      if (showVideoInProgressLabel && inProgress) {
        attachmentDurationProgressString = context.getString(R.string.x_remaining, attachmentDurationProgressString);
      }
      itemMetaData.setText(attachmentDurationProgressString);
      itemMetaData.setVisibility(View.VISIBLE);
    } else if (MediaHelper.isMediaTypeImage(contentType)) {
      Debug.v("image");
      // Image.
      itemThumbnail.setImageResource(R.drawable.ic_asset_description_image);
      itemThumbnail.setContentDescription("image");

      // Image attachments clear the metadata text but leave its visibility as it was.
      itemMetaData.setText(null);
    } else {
      Debug.v("other generic type");
      // Other generic type.
      itemMetaData.setText(null);
      // Resource 0 clears the thumbnail for content types that are not audio, video or image.
      itemThumbnail.setImageResource(0);
      itemThumbnail.setContentDescription(null);
    }
    // Because the text was cleared for images and other types, the difficulty label is appended
    // there without a leading separator.
    if (showExpandedInfo) {
      appendAssetDifficultyLevel(attachmentAsset, itemMetaData);
    }
  }

  /**
   * List-row variant of the attachment metadata. Audio and video get a tinted play icon and a
   * duration. Images get a forward arrow with no metadata. Any other type hides both views.
   */
  public static void renderAttachmentMetaDataListUI(@NonNull Context context, @NonNull AttachmentAsset attachmentAsset, @NonNull ProgressBar attachmentStateProgress, @NonNull TextView itemMetaData, @NonNull ImageView itemThumbnail) {
    Debug.v();

    boolean inProgress = renderProgressBar(attachmentAsset, attachmentStateProgress);

    // Resets any tint left from an earlier audio or video binding, so the image arrow is drawn
    // untinted.
    itemThumbnail.setImageTintList(null);

    final String contentType = attachmentAsset.getContentContentType();
    Debug.v("contentType: %s", contentType);

    if (MediaHelper.isAttachmentMediaTypeAudioVideo(contentType)) {
      Debug.v("audio/video");
      // Audio/video.
      itemThumbnail.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primary)));
      // A filled play icon marks an attachment that is partly played.
      itemThumbnail.setImageResource(inProgress ? R.drawable.icon_play_filled : R.drawable.icon_play);
      itemThumbnail.setVisibility(View.VISIBLE);
      itemThumbnail.setContentDescription("audio/video");

      // Set the duration text.
      itemMetaData.setText(Utils.getAttachmentDurationProgressString(attachmentAsset));
      // The duration is dimmed to 0.4 unless the attachment is in progress.
      itemMetaData.setAlpha(inProgress ? 1.0f : 0.4f);
      itemMetaData.setVisibility(View.VISIBLE);
    } else if (MediaHelper.isMediaTypeImage(contentType)) {
      Debug.v("image");
      // Image.
      itemThumbnail.setImageResource(R.drawable.icon_arrow_more);
      itemThumbnail.setVisibility(View.VISIBLE);
      itemThumbnail.setContentDescription("image");

      itemMetaData.setVisibility(View.GONE);
    } else {
      Debug.v("other generic type");
      // Other generic type.
      itemMetaData.setVisibility(View.GONE);
      itemThumbnail.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the card's description only when the flag is true and hides the view otherwise. The
   * context parameter is not read.
   */
  private static void renderCategoryMetaData(Context context, CardAsset categoryAsset, TextView itemMetaData, boolean requiresExpandedInformation) {
    if (requiresExpandedInformation) {
      itemMetaData.setText(categoryAsset.getDescription());
      itemMetaData.setVisibility(View.VISIBLE);
    } else {
      itemMetaData.setVisibility(View.GONE);
    }
  }

  /**
   * Sets the deck icon or arrow, then writes the item count from getDeckItemCountText. With
   * expanded info, the difficulty and, for "Duration" decks with known minutes, an approximate
   * time are appended.
   */
  public static void renderDeckMetaData(@NonNull Context context, @NonNull DeckAsset deckAsset, @NonNull TextView itemMetaData, @NonNull ImageView arrowMore, @Nullable Integer completionMinutes, boolean requiresExpandedInformation) {
    arrowMore.setImageResource(requiresExpandedInformation ? R.drawable.ic_asset_description_series : R.drawable.icon_arrow_more);
    // Item count.
    int deckCardCount = deckAsset.getDeckCardCount();

    final String deckType = deckAsset.getDeckType();

    itemMetaData.setText(getDeckItemCountText(context, deckType, deckCardCount));

    itemMetaData.setVisibility(View.VISIBLE);
    if (requiresExpandedInformation) {
      appendAssetDifficultyLevel(deckAsset, itemMetaData);
      // For example, a "Duration" deck of 4 cards with 90 minutes shows "4 " plus the item label,
      // then any difficulty, then " - " followed by the prefix with 1 hour and 30 minutes.
      if ("Duration".equals(deckAsset.getDeckType()) && null != completionMinutes) {
        itemMetaData
            .append(" - " + minutesToApproximateTimeString(context, completionMinutes));
      }
    }
  }

  /**
   * Writes the approximate completion time, then sets the arrow to the state's own icon when
   * expanded info is on.
   */
  public static void renderICSLMMetaData(@NonNull Context context, @NonNull CardAsset cardAsset, @NonNull TextView itemMetaData, @NonNull ImageView arrowMore, boolean requiresExpandedInformation) {
    // The card's wrapped asset must be a CardState for this cast to hold.
    CardState cardState = (CardState) cardAsset.getAsset();
    Debug.v("cardState: %s", cardState);

    // A completion time of 0 or less leaves the metadata text and visibility untouched.
    if (cardState.getCompletionTime() > 0) {
      String meta = minutesToApproximateTimeString(context, cardState.getCompletionTime());
      itemMetaData.setText(meta);
      itemMetaData.setVisibility(View.VISIBLE);
    }

    arrowMore.setImageResource(requiresExpandedInformation ? cardState.getIcon() : R.drawable.icon_arrow_more);
    arrowMore.setContentDescription(cardState.getCardLabel());
  }

  /**
   * Dispatches on the card's asset type string to the matching renderers. Types not listed change
   * no views. Topic, Deck and ICS/LM rendering always ask for expanded information whatever
   * showExpandedInfo says, while categories use its inverse.
   */
  public static void renderMetaData(@NonNull Context context, @NonNull CardAsset cardAsset, @NonNull View userInteractionBlock, @NonNull TextView lockOverlayName, @NonNull ProgressBar attachmentStateProgress, @NonNull TextView itemMetaData, @Nullable TextView itemMetaDataExtra, @NonNull ImageView arrowMore, @NonNull View actionBookmark, @NonNull ImageView actionBookmarkLocked, @Nullable View statusHolder, @Nullable ImageView statusIcon, @Nullable TextView statusText, boolean showVideoInProgressLabel, boolean showExpandedInfo) {
    switch (cardAsset.getAssetType()) {
      case "Category":
        // Passing the inverse of showExpandedInfo means the category description appears only in
        // the non-expanded layout.
        renderCategoryMetaData(context, cardAsset, itemMetaData, !showExpandedInfo);
        // Hide the arrow for categories.
        arrowMore.setVisibility(View.GONE);

        final CategoryAsset category = (CategoryAsset) cardAsset.getAsset();
        // The lock icon is added when the category is neither free nor bought as premium.
        if (!category.isPurchaseOrderFree(context) && !category.isPurchaseOrderPremiumPurchased()) {
          lockOverlayName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_card, 0, 0, 0);
        }
        break;
      case "CategoryType":
        renderCategoryMetaData(context, cardAsset, itemMetaData, !showExpandedInfo);
        // Hide the arrow for category types.
        arrowMore.setVisibility(View.GONE);
        break;
      case "Topic":
        Debug.v("topic item - topic asset");
        TopicAsset topicAsset = (TopicAsset) cardAsset.getAsset();
        Debug.v("topicAsset: %s", topicAsset);

        renderTopicMetaData(context, topicAsset, itemMetaData, arrowMore, true);
        renderTopicBookmark(context, actionBookmark, actionBookmarkLocked, topicAsset, cardAsset);
        break;
      case "Deck":
        Debug.v("topics and decks - groups");
        DeckAsset deckAsset = (DeckAsset) cardAsset.getAsset();
        renderDeckMetaData(context, deckAsset, itemMetaData, arrowMore, cardAsset.getCompletionTime(), true);
        break;
      case "LearningModule":
      case "Grouping":
        // A Progress grouping is shown only by its title, with a lock unless the purchase data
        // lists the "Progress" feature.
        boolean isProgressGrouping = cardAsset.getAsset() instanceof GroupingAsset && "Progress".equalsIgnoreCase(((GroupingAsset) cardAsset.getAsset()).getGroupingType());
        if (isProgressGrouping) {
          Debug.v("Progress grouping");
          itemMetaData.setVisibility(View.GONE);
          arrowMore.setVisibility(View.GONE);

          if (!PurchaseOrderHelper.getInstance(context).getPurchaseData().purchasedFeatures.contains("Progress")) {
            lockOverlayName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_card, 0, 0, 0);
          }
        } else {
          Debug.v("ics and lm");
          renderICSLMMetaData(context, cardAsset, itemMetaData, arrowMore, true);
          // Status is rendered only when all three status views exist.
          if (null != statusHolder && null != statusIcon && null != statusText) {
            CardState cardState = (CardState) cardAsset.getAsset();
            Debug.v("cardState: %s", cardState);

            // If the state is still undetermined, the status has not been loaded yet so load it now.
            if (0 == cardState.getState()) {
              // The loader runs the lookup off the main thread and posts the result back. Its
              // constructor tags the row view with this state so late results for a reused row are
              // dropped.
              StatesLoader stateStatesLoader = new StatesLoader(context, userInteractionBlock, statusHolder, statusIcon, statusText, cardState);
              stateStatesLoader.start();
            } else {
              // Otherwise, the status has already been loaded, so render it again in case it has changed.
              renderState(statusHolder, statusIcon, statusText, cardState);
            }
          }
        }
        break;
      case "Attachment":
        Debug.v("attachment - audio video item");
        AttachmentAsset attachmentAsset = (AttachmentAsset) cardAsset.getAsset();
        // A separate extra metadata view, when given, gets the attachment line instead of the main
        // one.
        renderAttachmentMetaDataCardUI(context, attachmentAsset, attachmentStateProgress, (null != itemMetaDataExtra ? itemMetaDataExtra : itemMetaData), arrowMore, showVideoInProgressLabel, showExpandedInfo);
        // The locked bookmark view fills the unused bookmarkExtra slot of
        // renderAttachmentBookmark.
        renderAttachmentBookmark(context, actionBookmark, actionBookmarkLocked, attachmentAsset, cardAsset);
        break;
    }
  }


  /**
   * Shows the attachment's progress and reports whether it is partly done. Null progress hides the
   * bar and returns false. 100 shows a full bar and returns false. 40 shows 40 and returns true.
   */
  private static boolean renderProgressBar(@NonNull AttachmentAsset attachmentAsset, @NonNull ProgressBar attachmentStateProgress) {
    // Display the attachment state progress.
    final Integer completionProgress = Utils.getAttachmentStateProgress(attachmentAsset);
    final boolean inProgress = completionProgress != null && completionProgress < 100;

    attachmentStateProgress.setProgress(completionProgress != null ? completionProgress : 0);
    attachmentStateProgress.setVisibility(completionProgress == null ? View.GONE : View.VISIBLE);

    return inProgress;
  }


  /**
   * Shows the status container with a label only for state 4 (completed) or 2 (continue). Any
   * other state leaves the container, icon and text as they were.
   */
  private static <T extends BaseAsset> void renderState(@NonNull View container, @NonNull ImageView statusIcon, @NonNull final TextView statusText, @NonNull CardState cardState) {
    Debug.v("cardState: %s", cardState);

    // State 1 is not started, 2 is in progress and 4 is completed.
    int stateLabelResId = 0;
    switch (cardState.getState()) {
      case 4:
        stateLabelResId = R.string.completed_button;
        break;
      case 2:
        stateLabelResId = R.string.continue_button;
        break;
    }

    // A label id is set only for states 2 and 4, so this check passes only for those two values.
    if (0 != stateLabelResId && 1 != cardState.getState()) {
      container.setVisibility(View.VISIBLE);
      // The status icon appears only for completed cards. In-progress cards show just the continue
      // label.
      statusIcon.setVisibility(4 != cardState.getState() ? View.GONE : View.VISIBLE);
      statusText.setText(stateLabelResId);
    }
  }

  /**
   * Same as renderAttachmentBookmark, but reads and toggles the topic's bookmark flag.
   */
  public static void renderTopicBookmark(@NonNull Context context, @NonNull View bookmarkBtn, @NonNull View bookmarkExtra, @NonNull TopicAsset topicAsset, @NonNull BaseAsset baseAsset) {
    bookmarkBtn.setVisibility(View.VISIBLE);
    bookmarkBtn.setSelected(topicAsset.isBookmarked());

    bookmarkBtn.setOnClickListener(vv -> toggleBookmark(context, vv, topicAsset, baseAsset));
  }

  /**
   * Sets the topic icon or arrow and writes an estimated reading time. Topics with null content
   * get null text, which shows as empty. Difficulty follows when expanded info is on.
   */
  public static void renderTopicMetaData(@NonNull Context context, @NonNull TopicAsset topicAsset, @NonNull TextView itemMetaData, @NonNull ImageView arrowMore, boolean requiresExpandedInformation) {
    arrowMore.setImageResource(requiresExpandedInformation ?
        R.drawable.ic_asset_description_topic : R.drawable.icon_arrow_more);
    String timeToRead = setTopicTimeToRead(context, topicAsset);
    itemMetaData.setText(timeToRead);
    itemMetaData.setVisibility(View.VISIBLE);
    if (requiresExpandedInformation) {
      appendAssetDifficultyLevel(topicAsset, itemMetaData);
    }
  }

  /**
   * The toggle is attached only when the expand arrow is visible. The non-animated
   * setExpandedContentVisibility sets that visibility, so it must run first for this to work. The
   * same listener goes on the row, the answer text and the rationale.
   */
  public static void setAnswerExpandClickListener(@NonNull final Context context, @NonNull final MultipleChoiceAnswerHolder holder, @NonNull final AnswerAsset answer) {
    // If this question has a rationale, it can be tapped for the rationale details.
    if (holder.answerRationaleExpand.getVisibility() == View.VISIBLE) {
      final View.OnClickListener expandClickListener = v -> {
        // The flag is flipped before animating because setExpandedContentVisibility reads the new
        // value as the target.
        answer.setExpanded(!answer.isExpanded());

        setExpandedContentVisibility(context, holder, answer, true);
        // Only expanding is tracked, with the answer id and text as properties.
        if (answer.isExpanded()) {
          HashMap<String, String> properties = new HashMap<>();
          properties.put(context.getString(R.string.property_asset_id), String.valueOf(answer.getId()));
          properties.put(context.getString(R.string.property_answer_choice), answer.getText());
          Analytics.trackEvent(context.getString(R.string.event_expanded_answer_choice_rationale), properties);
        }
      };
      holder.answerHolder.setOnClickListener(expandClickListener);
      holder.answerView.setOnClickListener(expandClickListener);
      holder.answerRationaleView.setOnClickListener(expandClickListener);
    }
  }

  /**
   * Collapsed rationales are held to one line. Expanded ones have no line limit.
   */
  private static void setAnswerRationaleState(@NonNull ContentSmartView answerRationale, boolean isExpanded) {
    // Expanded.
    int maxLines = Integer.MAX_VALUE;
    if (!isExpanded) {
      // Collapsed.
      maxLines = 1;
    }
    answerRationale.setMaxLines(maxLines);
  }

  /**
   * Only ever makes the rationale visible and never hides it. It returns whether the rationale has
   * text.
   */
  private static boolean setAnswerRationaleVisibility(@NonNull ContentSmartView answerRationale) {
    if (!TextUtils.isEmpty(answerRationale.getText())) {
      answerRationale.setVisibility(View.VISIBLE);
      return true;
    }
    return false;
  }

  /**
   * A null stat view or a stat with empty text is left alone. Otherwise the stat shows when
   * expanded or when there is no rationale, and hides only for a collapsed answer that has a
   * rationale.
   */
  private static void setAnswerStatVisibility(TextView answerStat, boolean isExpanded, boolean hasRationale) {
    if (null != answerStat && !TextUtils.isEmpty(answerStat.getText())) {
      answerStat.setVisibility(isExpanded || !hasRationale ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Moves an answer row to the expanded or collapsed state stored in the answer. With animate, the
   * row height is animated by the measured change in rationale and stat height while the arrow
   * rotates. Collapsing finishes its line limit and stat hiding only when the animation ends.
   * Without animation, everything is applied at once.
   */
  public static void setExpandedContentVisibility(@NonNull Context context, @NonNull final MultipleChoiceAnswerHolder holder, @NonNull AnswerAsset answer, boolean animate) {
    final boolean isExpanded = answer.isExpanded();

    // Animate this view.
    if (animate) {
      // Get the current height.
      // NOTE: The LayoutParams is needed since the itemView begins as wrap_content.
      int start = holder.answerHolder.getHeight();
      // Pinning the layout height to the current pixel value lets the animator change it step by
      // step. The end listener restores WRAP_CONTENT.
      holder.answerHolder.getLayoutParams().height = start;

      // Measure the new rationale height.
      final int targetWidth = holder.answerRationaleView.getWidth();
      // Mode 0 is MeasureSpec.UNSPECIFIED, so the rationale and stat are measured at their full
      // natural height for the row's width.
      int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
      int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.EXACTLY);
      int sourceHeight = 0;
      // Expanding: the collapsed height is the current height. The line limit is then lifted and
      // the stat shown so the next measurement gives the expanded size.
      if (isExpanded) {
        // Since the answer rationale is currently NOT expanded, measure the current height.
        sourceHeight = holder.answerRationaleView.getHeight();
        setAnswerRationaleState(holder.answerRationaleView, true);
        setAnswerStatVisibility(holder.answerStat, true, true);
      } else {
        // Since the answer rationale is currently expanded, it must be collapsed to be measured accurately.
        setAnswerRationaleState(holder.answerRationaleView, false);
        holder.answerRationaleView.measure(widthMeasureSpec, heightMeasureSpec);
        sourceHeight = holder.answerRationaleView.getMeasuredHeight();
        // Collapsing: the one-line height is measured first, then the limit is lifted again so the
        // text stays fully visible while the row shrinks.
        setAnswerRationaleState(holder.answerRationaleView, true);
      }

      // If the rationale is visible, measure exact height change.
      int answerRationaleDiffHeight = 0;
      if (holder.answerRationaleView.getVisibility() == View.VISIBLE) {
        holder.answerRationaleView.measure(widthMeasureSpec, heightMeasureSpec);
        // In both directions this is the expanded height minus the collapsed height, a positive
        // number.
        answerRationaleDiffHeight = holder.answerRationaleView.getMeasuredHeight() - sourceHeight;
      }

      // If the stat is visible, measure exact height change.
      int answerStatDiffHeight = 0;
      if (null != holder.answerStat && holder.answerStat.getVisibility() == View.VISIBLE) {
        holder.answerStat.measure(widthMeasureSpec, heightMeasureSpec);
        ConstraintLayout.LayoutParams answerStatLayoutParams = (ConstraintLayout.LayoutParams) holder.answerStat.getLayoutParams();
        // The stat counts with its margins. It was just shown when expanding and is still visible
        // when collapsing, so its height is added or removed along with the rationale.
        answerStatDiffHeight = holder.answerStat.getMeasuredHeight() + answerStatLayoutParams.topMargin + answerStatLayoutParams.bottomMargin;
      }

      // Add stat height to answer height.
      answerRationaleDiffHeight += answerStatDiffHeight;

      // For example, a 120 px row whose rationale grows from 20 to 80 px with a 16 px stat and 4
      // px margins animates from 120 to 204. Collapsing the same row goes from 204 back to 120.
      ValueAnimator valueAnimator = ValueAnimator.ofInt(start, start + (isExpanded ? answerRationaleDiffHeight : -answerRationaleDiffHeight));
      valueAnimator.addUpdateListener(valueAnimator1 -> {
        holder.answerHolder.getLayoutParams().height = (Integer) valueAnimator1.getAnimatedValue();
        holder.answerHolder.requestLayout();
      });
      valueAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          // Update the answer rationale view to same value passed in.
          if (!isExpanded) {
            // The collapse limits are applied only now, so the text does not snap to one line
            // before the row finishes shrinking.
            setAnswerRationaleExpanded(holder.answerRationaleView, false);
            applyAnswerStatVisibility(holder.answerStat, false, true);
          }

          // Update accessibility.
          holder.answerRationaleExpand.setContentDescription(context.getString(isExpanded ?
              R.string.answer_rationale_expanded :
              R.string.answer_rationale_collapsed));


          // Returning to WRAP_CONTENT lets later content or width changes resize the row normally.
          holder.answerHolder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
          holder.answerHolder.requestLayout();
        }
      });
      // The expand arrow points up at 180 degrees when expanded and returns to 0 when collapsed,
      // matching the non-animated path.
      ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(holder.answerRationaleExpand, "rotation", isExpanded ? 180 : 0);

      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.playTogether(valueAnimator, rotationAnimator);
      // Both animators share the duration from the animation_duration integer resource and run
      // together.
      animatorSet.setDuration(context.getResources().getInteger(R.integer.animation_duration));
      animatorSet.start();
    } else {
      // Not animated, so update everything right away.
      boolean hasRationale = setAnswerRationaleVisibility(holder.answerRationaleView);
      setAnswerRationaleState(holder.answerRationaleView, isExpanded);
      setAnswerStatVisibility(holder.answerStat, isExpanded, hasRationale);
      holder.answerRationaleExpand.setRotation(isExpanded ? 180 : 0);
      holder.answerRationaleExpand.setContentDescription(context.getString(isExpanded ?
          R.string.answer_rationale_expanded :
          R.string.answer_rationale_collapsed));

      // With no rationale text the expand arrow is hidden, which also keeps
      // setAnswerExpandClickListener from attaching the toggle.
      holder.answerRationaleExpand.setVisibility(hasRationale ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Strips the HTML, counts whitespace-separated tokens and rounds up to whole minutes. Null
   * content returns null.
   */
  @Nullable
  private static String setTopicTimeToRead(@NonNull Context context, @NonNull TopicAsset topicAsset) {
    String timeToRead = null;
    if (topicAsset.getContent() != null) {
      // Estimate the reading time from the word count at 200 words per minute.
      String strippedText = Html.fromHtml(topicAsset.getContent(), Html.FROM_HTML_MODE_LEGACY).toString();
      // For example, 450 words gives 450 / 200 = 2.25, rounded up to 3. Empty content gives 0.
      int minutesToRead =
          (int) Math.ceil(new StringTokenizer(strippedText).countTokens() / 200f);
      timeToRead = context.getString(R.string.approx_x_min_read, minutesToRead);
    }
    return timeToRead;
  }

  /**
   * Reorders the list in place so free or purchased categories come first and locked ones after,
   * keeping the original order within each group. When sortedGrouped is false, ParentCategoryInfo
   * entries are left out of both groups and so are removed from the list.
   */
  public static void sortCategoryInfos(@NonNull Context context, @NonNull ArrayList<CategoryInfo> sortableCategoryInfos, boolean sortedGrouped, boolean sortedRecursive) {
    Debug.v();
    ArrayList<CategoryInfo> freeCategoryInfos = new ArrayList<>();
    ArrayList<CategoryInfo> paidCategoryInfos = new ArrayList<>();
    for (CategoryInfo categoryInfo : sortableCategoryInfos) {
      Debug.v("categoryInfo: %s", categoryInfo);
      // A ParentCategoryInfo is kept only for grouped sorting.
      boolean skip = !sortedGrouped && categoryInfo instanceof ParentCategoryInfo;
      if (!skip) {
        if (categoryInfo.isPurchaseOrderFree(context) || categoryInfo.isPurchaseOrderPremiumPurchased()) {
          freeCategoryInfos.add(categoryInfo);
        } else {
          paidCategoryInfos.add(categoryInfo);
        }

        if (sortedRecursive) {
          // Subcategories are always sorted ungrouped and one level deep, so any
          // ParentCategoryInfo in them is removed and their own children are not sorted.
          sortCategoryInfos(context, categoryInfo.subcategoryInfos, false, false);
        }
      }
    }
    // The list is refilled from the two groups, so the caller's list object is changed rather than
    // replaced.
    sortableCategoryInfos.clear();
    sortableCategoryInfos.addAll(freeCategoryInfos);
    sortableCategoryInfos.addAll(paidCategoryInfos);
  }

  /**
   * Opens a tagged asset according to its type and records a library-view analytics event with the
   * parent tag, child tag and location. Asset id, title and type are added only for Attachment,
   * Deck and Topic. Other types open nothing but are still tracked.
   */
  public static void startTaggableAsset(@NonNull Context context, @NonNull Taggable taggableAsset, @NonNull TagAsset parentTagAsset, @NonNull TagAsset childTagAsset, ArrayList<Taggable> taggableAssets, @NonNull String assetLocation) {
    Debug.v();
    // Track the asset viewed.
    HashMap<String, String> properties = new HashMap<>();
    properties.put(context.getString(R.string.property_parent_tag), parentTagAsset.getName());
    properties.put(context.getString(R.string.property_child_tag), childTagAsset.getName());
    properties.put(context.getString(R.string.property_asset_location), assetLocation);
    switch (taggableAsset.getType()) {
      case "Attachment":
        final AttachmentAsset attachmentAsset = (AttachmentAsset) taggableAsset;
        properties.put(context.getString(R.string.property_asset_id), String.valueOf(attachmentAsset.getId()));
        properties.put(context.getString(R.string.property_asset_title), attachmentAsset.getName());
        properties.put(context.getString(R.string.property_asset_type), MediaHelper.getMediaTypeText(context, attachmentAsset.getContentContentType()));

        // Only the attachments from the tagged list are passed on with the chosen one. The list
        // must be non-null for this branch.
        final ArrayList<AttachmentAsset> mediaAssets = new ArrayList<>();
        for (Taggable taggable : taggableAssets) {
          if (taggable instanceof AttachmentAsset) {
            mediaAssets.add((AttachmentAsset) taggable);
          }
        }
        MediaHelper.startMediaAttachments(context, attachmentAsset, mediaAssets);
        break;
      case "Deck":
        final DeckAsset deckAsset = (DeckAsset) taggableAsset;
        properties.put(context.getString(R.string.property_asset_id), String.valueOf(deckAsset.getId()));
        properties.put(context.getString(R.string.property_asset_title), deckAsset.getTitle());
        properties.put(context.getString(R.string.property_asset_type), deckAsset.getType());

        // The deck is wrapped in a one-item list and opened at index 0.
        FragmentFactory.startAssetDescriptionActivity(context, new ArrayList<AssetDescription>() {
          {
            add(deckAsset);
          }
        }, 0);

        break;
      case "Topic":
        final TopicAsset topicAsset = (TopicAsset) taggableAsset;
        properties.put(context.getString(R.string.property_asset_id), String.valueOf(topicAsset.getId()));
        properties.put(context.getString(R.string.property_asset_title), topicAsset.getTitle());
        properties.put(context.getString(R.string.property_asset_type), topicAsset.getType());

        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("topic");
        navigationItemAsset.setResourceId(topicAsset.getId());
        // The context must be an Activity for the topic navigation cast.
        FragmentFactory.setFragment((Activity) context, navigationItemAsset);

        break;
    }
    // Tracked after the switch, so the event is recorded once for every asset type.
    Analytics.trackEvent(context.getString(R.string.event_viewed_library_asset), properties);
  }


  /**
   * Flips the bookmark flag on attachments and topics, sets the button's selected state to the new
   * value and passes the previous value on to AssetHelper. Any other Syncable leaves the flag
   * null, so nothing happens.
   */
  private static void toggleBookmark(@NonNull Context context, @NonNull View bookmarkBtn, @NonNull Syncable bookmarkSyncable, @Nullable BaseAsset baseAsset) {
    Debug.v();
    Boolean isBookmarked = null;
    if (bookmarkSyncable instanceof AttachmentAsset) {
      AttachmentAsset currentAttachment = (AttachmentAsset) bookmarkSyncable;
      isBookmarked = currentAttachment.isBookmarked();
      currentAttachment.setBookmarked(!isBookmarked);
    } else if (bookmarkSyncable instanceof TopicAsset) {
      TopicAsset currentTopic = (TopicAsset) bookmarkSyncable;
      isBookmarked = currentTopic.isBookmarked();
      currentTopic.setBookmarked(!isBookmarked);
    }
    Debug.v("bookmarked: %s", isBookmarked);
    if (isBookmarked != null) {
      // Selected now means bookmarked: a previous false becomes selected.
      bookmarkBtn.setSelected(!isBookmarked);
      // AssetHelper receives the state from before the flip, not the new one.
      AssetHelper.updateBookmarkState(context, bookmarkSyncable, null, baseAsset, null, isBookmarked);
    }
  }

  /**
   * Background thread that works out a grouping's or learning module's state, then posts a status
   * render to the handler's thread. It renders only if the row is still tagged with the same
   * state.
   */
  public static class StatesLoader extends Thread {
    Context context;
    View itemView;
    View statusHolder;
    ImageView statusIcon;
    TextView statusText;
    CardState cardState;
    /**
     * A Handler created with no arguments uses the looper of the thread that builds the loader, so
     * the loader must be built on a looper thread such as the main thread. run then posts
     * rendering there.
     */
    Handler handler = new Handler();

    public StatesLoader(@NonNull Context context, @NonNull View itemView, @NonNull View statusHolder, @NonNull ImageView statusIcon, @NonNull TextView statusText, @NonNull CardState cardState) {
      this.context = context;
      this.itemView = itemView;
      this.statusHolder = statusHolder;
      this.statusIcon = statusIcon;
      this.statusText = statusText;
      this.cardState = cardState;

      // Tagging the row with this state lets run notice when the row has since been bound to
      // another card.
      itemView.setTag(cardState);
    }

    @Override
    public void run() {
      Debug.v();

      // The grouping branch sets no state here and leaves that to the helper it calls. A null
      // grouping type does nothing.
      if (cardState instanceof GroupingAsset) {
        GroupingAsset groupingAsset = (GroupingAsset) cardState;
        if (null != groupingAsset.getGroupingType()) {
          // "Quiz" groupings must be QuizGroupingAsset instances. "Case Study" and any other type
          // load case study info.
          switch (groupingAsset.getGroupingType()) {
            case "Quiz":
              AssetHelper.loadQuizGroupingFlashcardsWithGroupingState(context, (QuizGroupingAsset) cardState);
              break;
            case "Case Study":
            default:
              InteractiveCaseStudyHelper.loadCaseStudyInfo(context, groupingAsset);
          }
        }
      } else if (cardState instanceof LearningModuleAsset) {
        LearningModuleAsset lm = (LearningModuleAsset) cardState;
        // Reloads the module by id to get current viewed and total counts.
        LearningModuleAsset validLm = AssetHelper.loadLearningModuleAssetForCards(context, lm.getId());
        Debug.v("learningModule: %s", validLm);
        // Viewed equal to total gives 4 (completed), any other non-zero count gives 2 (in
        // progress), and null or zero viewed gives 1. For example, 5 of 5 gives 4, 2 of 5 gives 2,
        // and 0 of 5 gives 1.
        if (null != validLm && validLm.getViewedItems() != 0) {
          if (validLm.getViewedItems() == validLm.getTotalItems()) {
            lm.setState(4);
          } else {
            lm.setState(2);
          }
        } else {
          lm.setState(1);
        }
      }
      // A reused row carries a different tag, so a result for its old card is dropped instead of
      // drawn over the new one.
      if (cardState == itemView.getTag()) {
        handler.post(() -> UiHelper.renderCardState(statusHolder, statusIcon, statusText, cardState));
      }
    }
  }
}
