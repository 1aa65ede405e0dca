/*
 * Drives the RecyclerView for the answered side of a flashcard. The rows, in order, are a stats
 * row, a toggle row, an optional question row, the inherited answer rows marked correct or
 * incorrect, an optional rationale card, a discussion header with its comments and replies, and a
 * last footer row. Row positions are computed on demand from mQuestionCollapsed, the inherited
 * answer count, whether any rationale text exists and mDiscussionData, so any change to those
 * inputs must be followed by the matching notify call. Discussion data arrives later through
 * updateDiscussions, and the nested holders read and change the adapter's fields directly.
 * Per-user counters in the default shared preferences limit how many times answers open expanded
 * and how many times the highlight legend is shown when its limit is tested.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.DiscussionHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.RatingHelper;
import com.qualadex.android.UiHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.BaseDialogFragment;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.dialog.FilterDialogFragment;
import com.qualadex.android.dialog.FlashcardTopicBottomSheetDialogFragment;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AnswerNumericEntry;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.model.HotspotEntry;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.RatingState;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.ui.RationaleCard;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;
import com.qualadex.android.viewmodel.DiscussionViewModel;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders the back of a flashcard.
 */
public class FlashcardBackAdapter extends FlashcardAdapter {
	/**
	 * Format key for the per-user count of limited highlight-legend displays. The user id fills
	 * %1$s, and showHighlightAnswerLegend stops showing the dialog once the stored count reaches
	 * 3.
	 */
	public static final String SHARED_PREFS_HIGHLIGHT_LEGEND_DISPLAY_COUNT_USER_X = "shared_prefs_highlight_legend_display_count_user_%1$s";
	/**
	 * Format key for how many more flashcard backs open with every answer expanded for the active
	 * user. It is read with a default of 3 and lowered by one per adapter created until it reaches
	 * 0.
	 */
	public static final String PREF_CSR_AUTO_OPEN_REMAINING_COUNT_X_USER = "pref_csr_auto_open_remaining_count_%s";

	/**
	 * Non-null only while the legend dialog exists. The dismiss listener resets it, which keeps a
	 * second tap from stacking another dialog.
	 */
	private CustomDialogFragment mCustomDialogHighlightLegend;
	/**
	 * Null until updateDiscussions supplies data. While it is null, getDiscussionItemCount returns
	 * 0 and no discussion rows exist.
	 */
	private DiscussionViewModel.DiscussionData mDiscussionData;
	private final boolean bFollowDiscussionEnabled;
	private final boolean bHideDiscussionDateEnabled;
	/**
	 * Host callbacks for adding, editing and refreshing comments, replaced together with the
	 * discussion data in updateDiscussions.
	 */
	private CommentListener mCommentListener;
	/**
	 * Starts true, so the question row at index 2 is absent and answers begin at position 2.
	 * toggleQuestion and updateFlashcard change it, and every position helper reads it.
	 */
	boolean mQuestionCollapsed = true;

	/**
	 * Before any row is bound, every answer's expanded flag is set from the remaining auto-open
	 * count, and the stored count is lowered once per adapter created. Example: with nothing
	 * stored, the default of 3 expands all answers and stores 2. After three constructions the
	 * stored 0 leaves answers collapsed and no further writes happen.
	 */
	public FlashcardBackAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @NonNull FlashcardAsset flashcardAsset, @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset, @NonNull HashMap<String, String> analyticsProperties, int station, int stationCount) {
		super(context, navigationItemAsset, flashcardMetaDataAsset, analyticsProperties, station, stationCount);

		mFlashcardAsset = flashcardAsset;
		bFollowDiscussionEnabled = DiscussionHelper.isDiscussionFollowEnabled(context);
		bHideDiscussionDateEnabled = DiscussionHelper.isHideDiscussionDateEnabled(context);
		int autoOpenCount = getCSRAutoOpenRemainingCount();
		for (AnswerAsset answer : mFlashcardAsset.getAnswers()) {
			answer.setExpanded(autoOpenCount > 0);
		}
		if (autoOpenCount > 0){
			// The key is formatted with the active user, so each user keeps an independent
			// counter. apply writes the new value without blocking.
			PreferenceManager.getDefaultSharedPreferences(mContext).edit()
					.putInt(String.format(PREF_CSR_AUTO_OPEN_REMAINING_COUNT_X_USER, UserHelper.getActiveUser(mContext)), --autoOpenCount)
					.apply();
		}
	}

	/**
	 * Hides the stats block when there is no metadata or when p is not above zero; the negated
	 * comparison also hides it when p is NaN. Otherwise it shows how many times the question was
	 * answered, grouped for the default locale, and the share answered correctly as a whole
	 * percent.
	 */
	private void bindQuestionStats(QuestionStatsHolder holder) {
		Debug.v();

		if (mFlashcardMetaDataAsset == null || !(mFlashcardMetaDataAsset.p > 0.0f)) {
			holder.stats_holder.setVisibility(View.GONE);
		} else {
			holder.stats_holder.setVisibility(View.VISIBLE);

			Object[] times_answered_args = {
					NumberFormat.getNumberInstance().format(mFlashcardMetaDataAsset.num_answered)
			};
			String times_answered_string = mContext.getString(R.string.question_info_times_answered_x, times_answered_args);
			holder.times_answered_value.setText(times_answered_string);

			// Worked example: 7 correct out of 9 gives 700 / 9 = 77.78, which rounds to 78. A zero
			// answer count yields 0 instead of dividing by zero.
			int correct_percent = (mFlashcardMetaDataAsset.num_answered > 0) ?
					Math.round((mFlashcardMetaDataAsset.num_answered_correctly * 100.0f) / mFlashcardMetaDataAsset.num_answered) :
					0;
			String correct_answer_string = mContext.getString(R.string.question_info_correct_answer_x, correct_percent);
			holder.correct_answer_value.setText(correct_answer_string);
		}
	}

	/**
	 * Fills the three rationale cards and hides each one whose text is empty. It then rebuilds the
	 * additional-content list and wires the five-star rating and the improve link. Matrix Grid
	 * questions pass true as the extra argument to the explanation card.
	 */
	private void bindRationaleView(RationaleHolder rationaleHolder) {
		Debug.v();
		rationaleHolder.keyTakeaway.setContent(mFlashcardAsset, mFlashcardAsset.getKeyTakeaway(), mCategoryAsset);
		rationaleHolder.keyTakeaway.setVisibility(TextUtils.isEmpty(mFlashcardAsset.getKeyTakeaway()) ? View.GONE : View.VISIBLE);
		rationaleHolder.examTip.setContent(mFlashcardAsset, mFlashcardAsset.getExamTip(), mCategoryAsset);
		rationaleHolder.examTip.setVisibility(TextUtils.isEmpty(mFlashcardAsset.getExamTip()) ? View.GONE : View.VISIBLE);
		rationaleHolder.explanation
				.setContent(mFlashcardAsset, mFlashcardAsset.getRationale(), mCategoryAsset,
						"Matrix Grid".equals(mFlashcardAsset.getQuestionType()));
		rationaleHolder.explanation.setVisibility(TextUtils.isEmpty(mFlashcardAsset.getRationale()) ? View.GONE : View.VISIBLE);

		ArrayList<AssetAssociable> assetAssociables = mFlashcardAsset.getAssetAssociables();

		// Sorts the list returned by getAssetAssociables in place by association order, so the
		// inline rows and the list handed to See all follow that order.
		assetAssociables.sort(Comparator.comparingInt(AssetAssociable::getAssetAssociationOrder));

		ArrayList<AssetDescription> assetDescriptions = new ArrayList<>();
		for (AssetAssociable assetAssociable : assetAssociables) {
			// Only descriptions in the rationale context become rows, and only when their display
			// type is null or button_after, compared ignoring case.
			if ((assetAssociable instanceof AssetDescription) && "rationale".equalsIgnoreCase(assetAssociable.getAssetAssociationAssetAContext()) && StringUtils.equalsAnyIgnoreCase(assetAssociable.getAssetAssociationDisplayType(), null, "button_after")) {
				assetDescriptions.add((AssetDescription) assetAssociable);
			}
		}

		if (assetDescriptions.size() > 0) {
			// Removes every child but the first. This clears rows added by an earlier bind of this
			// recycled holder so they are not duplicated; the new rows are added after the first
			// child, which stays.
			rationaleHolder.additionalContent.removeViews(1, rationaleHolder.additionalContent.getChildCount() - 1);
			rationaleHolder.additionalContent.setVisibility(View.VISIBLE);
			// At most three rows are shown inline. For example, five matching descriptions give
			// three rows, a count of 5 and a visible See all.
			int displayCount = Math.min(3, assetDescriptions.size());
			int pos = 0;
			for (AssetDescription attachmentAssetDescription : assetDescriptions.subList(0, displayCount)) {
				View itemHolder = mLayoutInflater.inflate(R.layout.additional_content_item_holder, rationaleHolder.additionalContent, false);
				TextView title = itemHolder.findViewById(R.id.asset_title);
				TextView duration = itemHolder.findViewById(R.id.asset_duration);
				View imageCard = itemHolder.findViewById(R.id.asset_image_card);
				ImageView imageView = itemHolder.findViewById(R.id.asset_image);

				String imageUrl = Utils.getImagePathWithUrlAsDefault(mContext, attachmentAssetDescription.getDisplayAttachmentUrl());
				if (TextUtils.isEmpty(imageUrl)) {
					imageCard.setVisibility(View.GONE);
				} else {
					imageCard.setVisibility(View.VISIBLE);
				}

				// Clearing first cancels any request still loading into this view from an earlier
				// bind, so a late image cannot land in the new row.
				Glide.with(mContext).clear(imageView);
				Glide.with(mContext)
						.load(imageUrl)
						.listener(new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
								// A failed load hides the image card. Returning false leaves
								// Glide's own failure handling in place.
								imageCard.setVisibility(View.GONE);
								return false;
							}

							@Override
							public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
								return false;
							}
						})
						.into(imageView);

				String titleString = attachmentAssetDescription.getDisplayTitle();
				HashMap<String, String> eventProperties = new HashMap<>();
				eventProperties.put(mContext.getString(R.string.property_asset_id), String.valueOf(attachmentAssetDescription.getId()));
				eventProperties.put(mContext.getString(R.string.property_asset_type), attachmentAssetDescription.getType());
				eventProperties.put(mContext.getString(R.string.property_source_id), String.valueOf(mFlashcardAsset.getId()));
				eventProperties.put(mContext.getString(R.string.property_source_type), mContext.getString(R.string.value_practice_question));
				// Each case sets the fallback title and the click action. A type other than
				// Attachment or Topic keeps the display title and gets no click listener.
				switch (attachmentAssetDescription.getType()) {
					case "Attachment": {
						if (TextUtils.isEmpty(titleString)) {
							titleString = ((AttachmentAsset) attachmentAssetDescription).getName();
						}

						AttachmentAsset attachment = (AttachmentAsset) attachmentAssetDescription;

						// Duration text appears only for audio or video attachments.
						if (MediaHelper.isAttachmentMediaTypeAudioVideo(attachment.getContentContentType())) {
							duration.setText(Utils.getAttachmentDurationString(attachment.getDuration()));
							duration.setVisibility(View.VISIBLE);
						}

						itemHolder.setOnClickListener(view -> {
							Utils.openAttachment(mContext, (AttachmentAsset) attachmentAssetDescription, false);
							Analytics.trackEvent(mContext.getString(R.string.event_viewed_attachment), eventProperties);
						});
						break;
					}
					case "Topic": {
						if (TextUtils.isEmpty(titleString)) {
							titleString = ((TopicAsset) attachmentAssetDescription).getTitle();
						}
						// A topic with no image card showing falls back to the topic icon, which
						// is made visible here.
						if (imageCard.getVisibility() == View.GONE) {
							imageCard.setVisibility(View.VISIBLE);
							imageView.setImageResource(R.drawable.ic_topic_asset);
						}

						itemHolder.setOnClickListener(view -> {
							NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
							navigationItemAsset.setResourceId(attachmentAssetDescription.getId());
							// Marks the topic as embedded for the bottom sheet that opens it.
							navigationItemAsset.getExtraBundle().putBoolean("key_embedded", true);
							FlashcardTopicBottomSheetDialogFragment.newInstance(navigationItemAsset).show((FragmentActivity) mContext);
							Analytics.trackEvent(mContext.getString(R.string.event_viewed_topic), eventProperties);
						});
						break;
					}
				}
				title.setText(titleString);

				// The pre-increment inserts rows at indices 1, 2 and 3, right after the first
				// child that stays, in sorted order. The content description records that index.
				rationaleHolder.additionalContent.addView(itemHolder, ++pos);
				itemHolder.setContentDescription("Position: "+pos);
			}

			// Shows the total number of matching descriptions, not the number of inline rows.
			rationaleHolder.contentCount.setText(String.valueOf(assetDescriptions.size()));

			if (assetDescriptions.size() > 3) {
				rationaleHolder.seeAll.setVisibility(View.VISIBLE);
				rationaleHolder.seeAll.setOnClickListener(view -> {
					NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
					navigationItemAsset.setNavigationDestination("internal_asset_description_list");
					// See all receives the full filtered list, including the rows beyond the first
					// three.
					navigationItemAsset.getExtraBundle().putParcelableArrayList("key_asset_descriptions_list", assetDescriptions);
					FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
				});
			} else {
				rationaleHolder.seeAll.setVisibility(View.GONE);
			}
		} else {
			rationaleHolder.additionalContent.setVisibility(View.GONE);
		}

		// The listener is attached before the stored rating is applied, so setRating below runs it
		// with fromUser false: the improve link and the description update, but nothing is saved.
		// Only changes made by the user, where b is true, call saveFiveStarRating.
		rationaleHolder.ratingBar.setOnRatingBarChangeListener((ratingBar, v, b) -> {
			// Ratings of two stars or less, including zero, show the improve link.
			rationaleHolder.improve.setVisibility(v > 2.0f ? View.GONE : View.VISIBLE);
			rationaleHolder.ratingBar.setContentDescription(String.valueOf((int) v));
			if (b) {
				RatingHelper.saveFiveStarRating(mContext, mFlashcardAsset, (int) v, mFlashcardAsset.getCategoryId(), mCategoryAsset.getName());
			}
		});

		RatingState ratingState = mFlashcardAsset.getRatingState();
		Integer rating = ratingState.getRating();
		// A null rating leaves the bar at whatever value it already holds.
		if (rating != null) {
			rationaleHolder.ratingBar.setRating(rating);
		}

		// Opens a support email whose body carries the question id, the question text and the
		// rationale.
		rationaleHolder.improve.setOnClickListener(v -> new Utils.SupportEmailIntentBuilder((Activity) mContext)
				.setBody(mContext.getString(R.string.how_can_we_improve_this_question, mFlashcardAsset.getId(), mFlashcardAsset.getQuestion(), mFlashcardAsset.getRationale()))
				.startIntent());
	}
	/**
	 * Shows whether the card was answered correctly and the label for the next toggle action.
	 * While collapsed, the original bottom padding is kept. When the question row follows, the
	 * bottom padding drops to 0 so the toggle row sits against it.
	 */
	private void bindToggleItem(ToggleQuestionViewHolder toggleQuestionHolder) {
		boolean correct = Utils.isAnsweredCorrectly(mContext, mFlashcardAsset);

		toggleQuestionHolder.statusIconView.setImageResource(correct ? R.drawable.ic_radio_correct : R.drawable.ic_radio_incorrect);
		toggleQuestionHolder.statusTextView.setText(correct ? R.string.correct : R.string.incorrect);
		toggleQuestionHolder.toggleTextView.setText(mContext.getString(mQuestionCollapsed ? R.string.view_question : R.string.hide_question));
		toggleQuestionHolder.itemView.setPadding(
				toggleQuestionHolder.itemView.getPaddingLeft(),
				toggleQuestionHolder.itemView.getPaddingTop(),
				toggleQuestionHolder.itemView.getPaddingRight(),
				mQuestionCollapsed ? toggleQuestionHolder.initialBottomPadding : 0
		);
	}

	/**
	 * Answer percentages need metadata; without it the stat text is left as it is.
	 */
	private void checkForMetaData(@NonNull TextView answerStat, @NonNull AnswerAsset answer) {
		if (mFlashcardMetaDataAsset != null) {
			setupAnswerStat(answerStat, answer);
		}
	}

	/**
	 * Defaults to 3 when nothing is stored for the active user.
	 */
	private int getCSRAutoOpenRemainingCount() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(String.format(PREF_CSR_AUTO_OPEN_REMAINING_COUNT_X_USER, UserHelper.getActiveUser(mContext)), 3);
	}
	/**
	 * Sits right after the rationale row, or takes its slot when no rationale row exists. Example:
	 * collapsed question, four answers and a rationale give 2 + 4 + 1 = 7.
	 */
	private int getDiscussionHeaderItemPosition() {
		return getRationaleItemPosition() + (hasRationaleView() ? 1 : 0);
	}

	/**
	 * Maps an adapter position to a comment or reply. It walks the top-level comments in order,
	 * counting each one and, when it is expanded, the replies right after it; it returns null past
	 * the end. Example: comment A is expanded with two replies, then comment B. Relative positions
	 * 0, 1, 2 and 3 give A, A's first reply, A's second reply and B. For position 2, count is 1
	 * after A, and 1 + 2 = 3 exceeds 2, so replies.get(2 - 1) is returned.
	 */
	private DiscussionAsset getDiscussionItem(int itemPosition, int positionOffset) {
		int relativeItemPosition = itemPosition - positionOffset;

		int count = 0;
		for (DiscussionAsset discussionAsset : mDiscussionData.getDiscussionAssets()) {
			if (count == relativeItemPosition) {
				return discussionAsset;
			}
			count++;
			if (discussionAsset.isExpanded) {
				int newTotal = count + discussionAsset.replies.size();
				if (newTotal > relativeItemPosition) {
					return discussionAsset.replies.get(relativeItemPosition - count);
				} else {
					count = newTotal;
				}
			}
		}

		return null;
	}

	/**
	 * Zero with no data, only the header row while collapsed, and the header plus the visible
	 * comments while expanded. getVisibleCommentsCount decides how many comment rows that is.
	 */
	private int getDiscussionItemCount() {
		return mDiscussionData != null
				? (mDiscussionData.isExpanded()
				? (1 + mDiscussionData.getVisibleCommentsCount())
				: 1
		)
				: 0;
	}

	/**
	 * The first comment row, one past the header.
	 */
	private int getDiscussionItemOffset() {
		return (getDiscussionHeaderItemPosition() + 1);
	}

	/**
	 * Right after the last answer row. This is also the slot the discussion header takes when no
	 * rationale row exists.
	 */
	private int getRationaleItemPosition() {
		return getAnswersItemOffset() + getAnswersItemCount();
	}

	@Override
	public int getAnswersItemOffset() {
		return (mQuestionCollapsed ? 0 : 1) + 2; // 2 = question stat holder + toggle holder
	}

	/**
	 * Walks the comments the same way getDiscussionItem does, matching by id against top-level
	 * comments and, for expanded ones, their replies. It returns the adapter position, or -1 when
	 * there is no data or no match. Replies of collapsed comments are not searched, so a hidden
	 * reply also gives -1.
	 */
	public int getDiscussionPosition(DiscussionAsset discussionAsset) {
		if(mDiscussionData != null){
			int currentPosition = getDiscussionItemOffset();

			for (DiscussionAsset item : mDiscussionData.getDiscussionAssets()) {
				if (item.getId() == discussionAsset.getId()) {
					return currentPosition;
				}
				currentPosition++;

				if (item.isExpanded) {
					for (DiscussionAsset reply: item.replies) {
						if (reply.getId() == discussionAsset.getId()) {
							return currentPosition;
						}
						currentPosition++;
					}
				}
			}
		}
		return -1;
	}

	@Override
	public int getItemCount() {
		// Adds the question row if it is open, the stats and toggle rows, the answers, the
		// optional rationale, the discussion rows and the trailing footer. Example: collapsed,
		// four answers, a rationale and an expanded discussion with three visible comments give 0
		// + 2 + 4 + 1 + 4 + 1 = 12, putting the footer at 11.
		return (mQuestionCollapsed ? 0 : 1) + 2 + getAnswersItemCount() + (hasRationaleView() ? 1 : 0) + getDiscussionItemCount() + 1;
	}
	@Override
	public int getItemViewType(int position) {
		// Checks the fixed rows first, then the question at 2, the rationale, and the discussion
		// header and items. Every other position, such as the answer rows and the last row, is
		// resolved by the superclass.
		int itemViewType;
		switch (position) {
			case 0:
				itemViewType = TYPE_QUESTION_STATS;
				break;
			case 1:
				itemViewType = TYPE_TOGGLE_QUESTION;
				break;
			default:
				if (!mQuestionCollapsed && position == 2) {
					itemViewType = TYPE_QUESTION;
				} else if (hasRationaleView() && position == getRationaleItemPosition()) {
					itemViewType = TYPE_RATIONALE;
				} else if (getDiscussionItemCount() != 0) {
					if (position == getDiscussionHeaderItemPosition()) {
						itemViewType = TYPE_DISCUSSION_HEADER;
					} else if (position >= getDiscussionItemOffset() && position < getItemCount() - 1) {
						itemViewType = TYPE_DISCUSSION_ITEM;
					} else {
						itemViewType = super.getItemViewType(position);
					}
				} else {
					itemViewType = super.getItemViewType(position);
				}
				break;
		}
		return itemViewType;
	}

	private boolean hasRationaleView() {
		return !TextUtils.isEmpty(mFlashcardAsset.getRationale()) || !TextUtils.isEmpty(mFlashcardAsset.getKeyTakeaway()) || !TextUtils.isEmpty(mFlashcardAsset.getExamTip());
	}

	/**
	 * Dispatches on the holder's type. Discussion holders bind themselves through ViewHolderBinder
	 * by reading adapter state, and the footer is bound with the current discussion data, which
	 * may be null.
	 */
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		switch (holder.getItemViewType()) {
			case TYPE_QUESTION_STATS:
				bindQuestionStats((QuestionStatsHolder) holder);
				break;
			case TYPE_TOGGLE_QUESTION:
				bindToggleItem((ToggleQuestionViewHolder) holder);
				break;
			case TYPE_RATIONALE:
				bindRationaleView((RationaleHolder) holder);
				break;
			case TYPE_DISCUSSION_HEADER:
				((ViewHolderBinder) holder).bind();
				break;
			case TYPE_DISCUSSION_ITEM:
				((ViewHolderBinder) holder).bind();
				break;
			case TYPE_FOOTER:
				((FlashcardFooterHolder) holder).bind(mDiscussionData);
				break;
			default:
				super.onBindViewHolder(holder, position);
				break;
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Creates this adapter's own row types. Any other type, including the question row and the
		// footer, is created by the superclass.
		RecyclerView.ViewHolder holder = null;

		switch (viewType) {
			case TYPE_QUESTION_STATS:
				holder = new QuestionStatsHolder(mLayoutInflater.inflate(R.layout.flashcard_question_stats, parent, false));
				break;
			case TYPE_TOGGLE_QUESTION:
				holder = new ToggleQuestionViewHolder(mLayoutInflater.inflate(R.layout.toggle_view_item, parent, false));
				break;
			case TYPE_RATIONALE:
				holder = new RationaleHolder(mLayoutInflater.inflate(R.layout.flashcard_rationale, parent, false));
				break;
			case TYPE_DISCUSSION_HEADER:
				holder = new DiscussionHeaderHolder(mLayoutInflater.inflate(R.layout.discussion_header, parent, false));
				break;
			case TYPE_DISCUSSION_ITEM:
				holder = new DiscussionItemHolder(mLayoutInflater.inflate(R.layout.discussion_item, parent, false));
				break;
			default:
				holder = super.onCreateViewHolder(parent, viewType);
				break;
		}

		return holder;
	}

	@Override
	public int getQuestionIndex() {
		return 2; // 2 = question stat holder + toggle holder
	}

	/**
	 * Replaces the question content with HTML that Utils builds from the flashcard and its
	 * answers.
	 */
	private void renderClozeQuestion(@NonNull QuestionHolder questionHolder) {
		String html = Utils.createClozeDropdownAnswers(mContext, mFlashcardAsset, false);
		questionHolder.question.setContent(mFlashcardAsset, html);
	}

	/**
	 * Renders the highlight question HTML and shows the legend button. A tap opens the legend with
	 * test_limit false, so the per-user display count is neither checked nor raised.
	 */
	private void renderHighlightQuestion(@NonNull QuestionHolder holder) {
		Debug.v();

		String html = Utils.createHighlightQuestion(mFlashcardAsset, false);
		holder.question.setContent(mFlashcardAsset, html);

		holder.highlight_answer_legend.setVisibility(View.VISIBLE);
		holder.highlight_answer_legend.setOnClickListener(v -> showHighlightAnswerLegend(mContext, false));
	}

	@Override
	public boolean hasSelectableAnswers() {
		return false;
	}

	/**
	 * Looks up the answer's percentage by id in the metadata; an answer with no stat entry shows
	 * 0. Callers must make sure mFlashcardMetaDataAsset is non-null.
	 */
	private void setupAnswerStat(@NonNull TextView answerStat, @NonNull AnswerAsset answer) {
		int answerPercentage = 0;
		for (FlashcardMetaDataAsset.AnswerStat answerStatAsset : mFlashcardMetaDataAsset.answer_stats) {
			if (answerStatAsset.answer_id == answer.getId()) {
				answerPercentage = answerStatAsset.percentage;
				break;
			}
		}

		answerStat.setText(mContext.getString(R.string.selected_percent, answerPercentage));
	}

	/**
	 * Clears the extra drawable state first, so a recycled view does not keep the correct state
	 * from an earlier answer. It then copies the selection into the activated and selected states
	 * and adds state_correct for correct answers. Descriptions read Correct, Incorrect for a wrong
	 * selection, or Unselected.
	 */
	private void setupAnswerStatusViewState(@NonNull ImageView answerStatusView, boolean selected, boolean correct) {
		answerStatusView.setImageState(null, false);
		answerStatusView.setActivated(selected);
		answerStatusView.setSelected(selected);

		if (correct) {
			answerStatusView.setImageState(new int[]{R.attr.state_correct}, true);
			answerStatusView.setContentDescription("Correct");
		} else {
			if (selected) {
				answerStatusView.setContentDescription("Incorrect");
			} else {
				answerStatusView.setContentDescription("Unselected");
			}
		}
	}

	private void setupMultipleChoiceAnswerRationale(@NonNull MultipleChoiceAnswerHolder answerHolder, @NonNull AnswerAsset answer) {
		if (!TextUtils.isEmpty(answer.getRawRationale())) {
			answerHolder.answerRationaleView.setContent(answer, answer.getRawRationale());
		}
	}

	@Override
	public void renderBowtieAnswerRow(@NonNull View answerHolder, @NonNull ImageView imageView, @Nullable AnswerAsset answer, @NonNull View.OnClickListener onClickListener, boolean showStatus) {
		if (answer != null) {
			answerHolder.setOnClickListener(null);
			answerHolder.setClickable(false);

			if (showStatus) {
				imageView.setVisibility(View.VISIBLE);
				setupAnswerStatusViewState(imageView, answer.isSelected(), answer.getCorrect());
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void renderDragAndDropAnswerRow(@NonNull View answerHolder, @NonNull ImageView imageView, @NonNull AnswerAsset answer, @NonNull View.OnClickListener onClickListener) {
		answerHolder.setOnClickListener(null);
		answerHolder.setClickable(false);
		imageView.setVisibility(View.VISIBLE);
		setupAnswerStatusViewState(imageView, answer.isSelected(), answer.getCorrect());
	}

	@Override
	public void renderFractionNumericEntryAnswer(@NonNull FractionNumericEntryAnswerHolder holder) {
		Debug.v();

		boolean correct = Utils.isAnsweredCorrectly(mContext, mFlashcardAsset);

		holder.userAnswerLabel.setText(mContext.getString(R.string.your_answer));
		holder.userAnswerStatus.setImageResource(correct ? R.drawable.ic_radio_correct : R.drawable.ic_radio_incorrect);
		holder.userAnswerStatus.setContentDescription(mContext.getString(correct ? R.string.correct : R.string.incorrect));

		// Despite its name, this holds a resolved color value, as setTextColor expects, while the
		// background uses a color resource id.
		int textColorResId = ContextCompat.getColor(mContext, R.color.text_primary);
		int backgroundColorResId = correct ? R.color.accent_four : R.color.accent_two;
		holder.userAnswerNumerator.setTextColor(textColorResId);
		holder.userAnswerNumerator.setBackgroundResource(backgroundColorResId);
		holder.userAnswerNumerator.setEnabled(false);
		holder.userAnswerDenominator.setTextColor(textColorResId);
		holder.userAnswerDenominator.setBackgroundResource(backgroundColorResId);
		holder.userAnswerDenominator.setEnabled(false);

		if (!correct) {
			holder.correctAnswerHolder.setVisibility(View.VISIBLE);
			holder.correctAnswerLabel.setText(mContext.getString(R.string.correct_answer));
			holder.correctAnswerStatus.setImageResource(R.drawable.ic_radio_correct);

			// The correct fraction comes from the first answer, so this branch requires at least
			// one answer.
			AnswerAsset correctAnswerAsset = mFlashcardAsset.getAnswers().get(0);
			AnswerNumericEntry correctAnswerAsNumericEntry = correctAnswerAsset.getAnswerAsNumericEntry();
			holder.correctAnswerNumerator.setText(correctAnswerAsNumericEntry.getNumerator());
			holder.correctAnswerDenominator.setText(correctAnswerAsNumericEntry.getDenominator());
		}
	}

	@Override
	public void renderMatrixGridTableOption(@NonNull MatrixGridAnswerTableHolder.MatrixGridAnswerTableAdapter.CheckboxHolder checkboxHolder, AnswerAsset answerAsset, int position) {
		boolean correct = answerAsset.getMatrixGridCorrect().get(position);
		boolean selected = answerAsset.getMatrixGridSelected().get(position);

		setupAnswerStatusViewState(checkboxHolder.checkbox, selected, correct);
	}

	@Override
	public void renderMultipleChoiceAnswers(@NonNull MultipleChoiceAnswerHolder answerHolder, @NonNull AnswerAsset answer, int position, int answerCount) {
		Debug.v();

		// Answer
		answerHolder.answerView.setTextFontWeight(mContext.getResources().getInteger(R.integer.font_weight_semi_bold), true);

		answerHolder.answerHide.setVisibility(View.GONE);
		answerHolder.answerHolder.setActivated(true);
		setupAnswerStatusViewState(answerHolder.answerStatusView, answer.isSelected(), answer.getCorrect());

		// Rationale
		setupMultipleChoiceAnswerRationale(answerHolder, answer);

		// Answer Stats
		checkForMetaData(answerHolder.answerStat, answer);

		UiHelper.setExpandedContentVisibility(mContext, answerHolder, answer, false);
		UiHelper.setAnswerExpandClickListener(mContext, answerHolder, answer);
	}

	@Override
	public void renderNumericEntryAnswer(@NonNull NumericEntryAnswerHolder holder, AnswerNumericEntry userNumericAnswer) {
		Debug.v();

		boolean correct = Utils.isAnsweredCorrectly(mContext, mFlashcardAsset);

		holder.userAnswerLabel.setText(mContext.getString(R.string.your_answer));
		holder.userAnswerStatus.setImageResource(correct ? R.drawable.ic_radio_correct : R.drawable.ic_radio_incorrect);
		holder.userAnswerStatus.setContentDescription(mContext.getString(correct ? R.string.correct : R.string.incorrect));

		int textColorResId = ContextCompat.getColor(mContext, R.color.text_primary);
		int backgroundColorResId = correct ? R.color.accent_four : R.color.accent_two;
		holder.userAnswer.setTextColor(textColorResId);
		holder.userAnswer.setBackgroundResource(backgroundColorResId);
		holder.userAnswer.setEnabled(false);

		if (!correct) {
			holder.correctAnswerHolder.setVisibility(View.VISIBLE);
			holder.correctAnswerLabel.setText(mContext.getString(R.string.correct_answer));
			holder.correctAnswerStatus.setImageResource(R.drawable.ic_radio_correct);

			if(userNumericAnswer != null){
				holder.correctAnswer.setText(userNumericAnswer.getNumeric());
				holder.correctAnswerUnit.setText(userNumericAnswer.getUnit());
			}
		}
	}

	@Override
	public void renderOrderedResponseAnswers(@NonNull ImageView answerStatusView, int position, int offset) {
		// The position minus the offset is the answer's displayed index. The answer counts as
		// correct when its rank in the list sorted by getCorrectOrder equals that index.
		int answerIndex = position - offset;
		AnswerAsset answer = mFlashcardAsset.getAnswers().get(answerIndex);
		int correctIndex;
		// Sorting a copy keeps the flashcard's own answer order intact. Example: answers A, B and
		// C with correct orders 2, 1 and 3 sort to B, A, C. A at index 0 has rank 1, so it is
		// marked incorrect, while C at index 2 ranks 2 and is marked correct.
		ArrayList<AnswerAsset> answers = new ArrayList<>(mFlashcardAsset.getAnswers());
		answers.sort(Comparator.comparingInt(AnswerAsset::getCorrectOrder));
		correctIndex = answers.indexOf(answer);
		boolean correct = (correctIndex == answerIndex);

		answerStatusView.setImageResource(correct ? R.drawable.ic_radio_correct : R.drawable.ic_radio_incorrect);
		answerStatusView.setContentDescription(correct ? "Correct" : "Incorrect");
	}

	@Override
	public void renderQuestion(@NonNull QuestionHolder questionHolder) {
		super.renderQuestion(questionHolder);

		switch (mFlashcardAsset.getQuestionType()) {
			case "Cloze / Dropdown":
				renderClozeQuestion(questionHolder);
				break;
			case "Highlight":
				renderHighlightQuestion(questionHolder);
				break;
			default:
				questionHolder.question.setContent(mFlashcardAsset, mFlashcardAsset.getQuestion());
				break;
		}
		questionHolder.questionContainer.setContentDescription(mFlashcardAsset.getQuestion());
	}

	@Override
	public void setupHotspotImageView(@NonNull HotSpotHolder holder, @NonNull HotspotAsset hotspotAsset) {
		Debug.v();

		FlashcardState flashcardState = mFlashcardAsset.getFlashcardState();

		if (flashcardState != null) {
			HotspotEntry userHotspotEntry = flashcardState.getRawAnswerDataAsHotspotEntry();
			Debug.v("hotspot: %s", userHotspotEntry);

			boolean correct = userHotspotEntry.isAnsweredCorrectly(hotspotAsset);
			Debug.v("correct: %b", correct);

			Context context = mContext;
			Resources resources = context.getResources();

			int targetSizePx = resources.getDimensionPixelSize(R.dimen.target_size);

			float scale = holder.hotspotImage.getWidth() / (float) hotspotAsset.getWidth();
			Debug.v("Scale: %s", scale);

			holder.hotspotTarget.setVisibility(View.VISIBLE);
			holder.hotspotTarget.setX((userHotspotEntry.getX() * scale) - (targetSizePx / 2f));
			holder.hotspotTarget.setY((userHotspotEntry.getY() * scale) - (targetSizePx / 2f));
			holder.hotspotTarget.setImageResource(correct ? R.drawable.ic_target_correct : R.drawable.ic_target_incorrect);
			holder.hotspotTarget.setContentDescription((userHotspotEntry.getX()*scale)+","+ (userHotspotEntry.getY()*scale));
			if (!correct) {
				holder.hotspotTargetCorrect.setVisibility(View.VISIBLE);
				// The correct marker is centered on the middle of the hotspot rectangle, x1 + (x2
				// - x1) / 2 and likewise for y, scaled like the user's point.
				holder.hotspotTargetCorrect.setX(((hotspotAsset.getX1() + ((hotspotAsset.getX2() - hotspotAsset.getX1()) / 2.0f)) * scale) - (targetSizePx / 2f));
				holder.hotspotTargetCorrect.setY(((hotspotAsset.getY1() + ((hotspotAsset.getY2() - hotspotAsset.getY1()) / 2.0f)) * scale) - (targetSizePx / 2f));
				holder.hotspotTargetCorrect.setContentDescription((hotspotAsset.getX1() + ((hotspotAsset.getX2() - hotspotAsset.getX1()) / 2))*scale+","+(hotspotAsset.getY1() + ((hotspotAsset.getY2() - hotspotAsset.getY1()) / 2))*scale);
			}
		}
	}

	/**
	 * Shows the legend dialog only when none is open. With test_limit true, the per-user count is
	 * read, the dialog appears only while that count is below 3, and each showing adds one. With
	 * false, the count stays 0, so the dialog appears whenever none is open and nothing is stored.
	 */
	public void showHighlightAnswerLegend(@NonNull Context context, boolean test_limit) {
		Debug.v("autoDisplay: %b", test_limit);

		if (mCustomDialogHighlightLegend == null) {
			int userId = UserHelper.getActiveUser(context);

			int count = 0;
			if (test_limit) {
				count = PreferenceManager.getDefaultSharedPreferences(context).getInt(String.format(Locale.getDefault(), SHARED_PREFS_HIGHLIGHT_LEGEND_DISPLAY_COUNT_USER_X, userId), 0);
			}
			Debug.v("count: %d", count);

			if (count < 3) {
				mCustomDialogHighlightLegend = new CustomDialogFragment.Builder(context)
						.setTitle(R.string.highlight_answer_legend)
						.setSubTitle(String.format(Locale.getDefault(),
								"<span class=\"highlight-checkmark-correct\"></span><span style=\"line-height: 2.5;\" class=\"highlight-selected-correct\">%1$s</span><br/>" +
										"<span class=\"highlight-checkmark-incorrect\"></span><span style=\"line-height: 2.5;\" class=\"highlight-selected-incorrect\">%2$s</span><br/>" +
										"<span class=\"highlight-checkmark-correct\"></span><span style=\"line-height: 2.5;\" class=\"highlight-non-selected-correct\">%3$s</span>",
								context.getString(R.string.highlight_legend_correct_choice_selected),
								context.getString(R.string.highlight_legend_incorrect_choice_selected),
								context.getString(R.string.highlight_legend_correct_choice_not_selected)
						))
						.setOnDismissListener(value -> mCustomDialogHighlightLegend = null)
						.create();
				mCustomDialogHighlightLegend.show();

				if (test_limit) {
					PreferenceManager.getDefaultSharedPreferences(context).edit()
							.putInt(String.format(Locale.getDefault(), SHARED_PREFS_HIGHLIGHT_LEGEND_DISPLAY_COUNT_USER_X, userId), ++count)
							.apply();
				}

				// Tracked on every showing, whether limited or not.
				Analytics.trackEvent(context.getString(R.string.event_viewed_answer_legend), mAnalyticsProperties);
			}
		}
	}

	@Override
	public void updateBowtieColumnData(@NonNull ArrayList<AnswerAsset> data, @NonNull ArrayList<AnswerAsset> answers, int columnCount, boolean selected) {
		data.clear();

		for (AnswerAsset answer : answers) {
			if (selected ? answer.isSelected() : answer.getCorrect()) {
				data.add(answer);
				if (data.size() == columnCount) {
					break;
				}
			}
		}
	}

	/**
	 * Captures the header position and the old row count before swapping in the new data, then
	 * sends changed, inserted or removed ranges based on the difference. Example: a collapsed
	 * header (1 row) replaced by expanded data with four visible comments (5 rows) rebinds
	 * position h and inserts four rows at h + 1. The header position depends only on the question,
	 * the answers and the rationale, so it is the same before and after the swap.
	 */
	public void updateDiscussions(@Nullable DiscussionViewModel.DiscussionData discussionData, @Nullable CommentListener commentListener) {
		int itemPosition = getDiscussionHeaderItemPosition();
		int oldItemCount = getDiscussionItemCount();

		mDiscussionData = discussionData;
		mCommentListener = commentListener;

		int newItemCount = getDiscussionItemCount();
		int itemCountDiff = newItemCount - oldItemCount;

		if (itemCountDiff > 0) {
			// If we added more items, bind the ones that already existed.
			notifyItemRangeChanged(itemPosition, oldItemCount);
			// Add remaining new items.
			notifyItemRangeInserted(itemPosition + oldItemCount, itemCountDiff);
		} else if (itemCountDiff < 0) {
			// If we removed items, bind the remaining ones.
			notifyItemRangeChanged(itemPosition, newItemCount);
			// Remove any items that no longer exist.
			notifyItemRangeRemoved(itemPosition + newItemCount, -itemCountDiff);
		} else {
			// If we didn't add or remove any items, just rebind the ones that already existed.
			notifyItemRangeChanged(itemPosition, oldItemCount);
		}

		// The footer is bound with mDiscussionData, so it is rebound as well.
		notifyItemChanged(getItemCount() - 1);
	}

	@Override
	public void updateFlashcard(@NonNull FlashcardAsset flashcardAsset) {
		switch (flashcardAsset.getQuestionType()) {
			case "Highlight":
			case "Cloze / Dropdown":
				mQuestionCollapsed = false;
				break;
		}

		super.updateFlashcard(flashcardAsset);
	}

	@Override
	public void updateFlashcardStats(@NonNull RecyclerView recyclerView, @NonNull FlashcardMetaDataAsset flashcardMetaDataAsset) {
		Debug.v();

		super.updateFlashcardStats(recyclerView, flashcardMetaDataAsset);

		int answersItemOffset = getAnswersItemOffset();
		int answersItemCount = getAnswersItemCount();

		for (int i = 0; i < answersItemCount; i++) {
			int viewType = answersItemOffset + i;
			// The variable named viewType holds an adapter position. Rows that are not on screen
			// return null and are skipped; they pick up their stats when next bound through
			// checkForMetaData.
			RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(viewType);
			if (holder instanceof MultipleChoiceAnswerHolder) {
				MultipleChoiceAnswerHolder answerHolder = (MultipleChoiceAnswerHolder) holder;
				// Answer i sits at adapter position answersItemOffset + i, so the answer list and
				// the rows line up one to one.
				AnswerAsset answer = mFlashcardAsset.getAnswers().get(i);

				setupAnswerStat(answerHolder.answerStat, answer);
				UiHelper.setExpandedContentVisibility(mContext, answerHolder, answer, false);
			}
		}
	}
	/**
	 * Header row showing the comment count and the expand arrow and, while expanded, the
	 * add-comment and sort controls.
	 */
	public class DiscussionHeaderHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
		private final TextView commentCount;
		private final TextView addComment;
		private final View sortContainer;
		private final TextView filterName;

		public DiscussionHeaderHolder(@NonNull View itemView) {
			super(itemView);
			commentCount = itemView.findViewById(R.id.comment_count);
			addComment = itemView.findViewById(R.id.add_comment);
			sortContainer = itemView.findViewById(R.id.sort_container);
			filterName = itemView.findViewById(R.id.filter_name);
		}

		@Override
		public void bind() {
			// Counts top-level comments only; replies are not included.
			int totalComments = mDiscussionData.getDiscussionAssets().size();

			commentCount.setText(mContext.getString(totalComments == 1 ? R.string.x_comment : R.string.x_comments, totalComments));
			commentCount.setCompoundDrawablesRelativeWithIntrinsicBounds(
					0,
					0,
					(mDiscussionData.isExpanded() ? R.drawable.icon_arrow_drop_up : R.drawable.icon_arrow_drop_down),
					0
			);
			// Expanding or collapsing inserts or removes the visible comment rows below the
			// header, with the count read before the flag flips. The row just past that range,
			// which is the footer in both cases, is then rebound, and so is the header, to update
			// its arrow and controls.
			commentCount.setOnClickListener(v -> {
				int headerItemPosition = getBindingAdapterPosition();
				int visibleCommentsCount = mDiscussionData.getVisibleCommentsCount();

				mDiscussionData.setExpanded(!mDiscussionData.isExpanded());

				if (mDiscussionData.isExpanded()) {
					notifyItemRangeInserted(headerItemPosition + 1, visibleCommentsCount);
					notifyItemChanged(headerItemPosition + visibleCommentsCount + 1);
				} else {
					notifyItemRangeRemoved(headerItemPosition + 1, visibleCommentsCount);
					notifyItemChanged(headerItemPosition + 1);
				}

				notifyItemChanged(headerItemPosition);

				String eventName = mContext.getString(R.string.event_hide_show_comments);
				Analytics.trackEvent(eventName, Utils.getFlashcardEventProperties(mContext, mFlashcardAsset));
			});

			addComment.setVisibility(mDiscussionData.isExpanded() ? View.VISIBLE : View.GONE);
			addComment.setOnClickListener(v -> {
				// Passes a new DiscussionAsset that names only this flashcard as its resource,
				// with isUpdate false and the tapped view.
				DiscussionAsset dummyComment = new DiscussionAsset();
				dummyComment.setResourceType("flashcard");
				dummyComment.setResourceId(mFlashcardAsset.getId());
				FlashcardBackAdapter.this.mCommentListener.onRequestAddComment(dummyComment, false, v);
			});

			filterName.setText(mDiscussionData.getSelectedSortType());
			sortContainer.setVisibility(mDiscussionData.isExpanded() ? View.VISIBLE : View.GONE);
			// Opens the sort dialog with the current option preselected. Choosing a string option
			// re-sorts the data and rebinds the visible comment rows below the header.
			sortContainer.setOnClickListener(v -> {
				BaseDialogFragment dialogFragment = FilterDialogFragment.newInstance(
						new ArrayList<>(DiscussionViewModel.DiscussionData.getSortOptions()),
						DiscussionViewModel.DiscussionData.getSortOptions().indexOf(mDiscussionData.getSelectedSortType())
				);
				dialogFragment.setOnDismissListener(selectedOption -> {
					if (selectedOption instanceof String) {
						mDiscussionData.setSelectedSortType((String) selectedOption);
						mDiscussionData.sort();
						notifyItemRangeChanged(getBindingAdapterPosition() + 1, mDiscussionData.getVisibleCommentsCount());
						filterName.setText(mDiscussionData.getSelectedSortType());
					}
				});
				dialogFragment.show((FragmentActivity) mContext);
			});
		}
	}

	/**
	 * Row for one comment or reply; bind finds which one from the holder's adapter position. Each
	 * holder owns a single-thread executor that loads rating state off the main thread.
	 */
	public class DiscussionItemHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
		private final View userIconCard;
		private final ImageView userIcon;
		private final TextView name;
		private final ImageView moreOptions;
		private final TextView message;
		private final TextView reply;
		private final TextView follow;
		private final TextView time;
		private final TextView voteCount;
		private final View upvote;
		private final View downvote;
		private final TextView numReplies;
		private final View userBg;
		private final View dividerLine;
		private final ExecutorService executor;

		public DiscussionItemHolder(@NonNull View itemView) {
			super(itemView);
			userIconCard = itemView.findViewById(R.id.user_icon_card);
			userIcon = itemView.findViewById(R.id.user_icon);
			name = itemView.findViewById(R.id.name);
			moreOptions = itemView.findViewById(R.id.more_options);
			message = itemView.findViewById(R.id.message);
			reply = itemView.findViewById(R.id.reply);
			follow = itemView.findViewById(R.id.follow);
			time = itemView.findViewById(R.id.time);
			voteCount = itemView.findViewById(R.id.vote_count);
			upvote = itemView.findViewById(R.id.upvote);
			downvote = itemView.findViewById(R.id.downvote);
			numReplies= itemView.findViewById(R.id.number_replies);
			userBg = itemView.findViewById(R.id.user_bg);
			dividerLine = itemView.findViewById(R.id.sub_level_divider_line);
			executor = Executors.newSingleThreadExecutor();
		}

		/**
		 * A vote's contribution to the displayed count: no rating adds 0, a rating of 1 adds 1,
		 * and any other rating subtracts 1.
		 */
		private Integer getRatingImpact(@Nullable Integer rating) {
			return rating == null
					? 0
					: (rating == 1 ? 1 : -1);
		}

		/**
		 * Replies show the divider and drop the reply, follow and reply-count controls. Listeners
		 * and text are cleared because the holder may have shown a top-level comment before.
		 */
		private void renderReply() {
			dividerLine.setVisibility(View.VISIBLE);

			reply.setVisibility(View.GONE);
			reply.setOnClickListener(null);

			follow.setVisibility(View.GONE);
			follow.setOnClickListener(null);

			numReplies.setVisibility(View.GONE);
			numReplies.setText(null);
		}

		/**
		 * Top-level comments get a reply action, an optional follow toggle, and a show or hide
		 * replies control with the reply count.
		 */
		private void renderTopLevelComment(@NonNull DiscussionAsset discussionAsset) {
			dividerLine.setVisibility(View.GONE);

			reply.setVisibility(View.VISIBLE);
			reply.setOnClickListener(v -> mCommentListener.onRequestAddComment(discussionAsset, false, null));

			if (bFollowDiscussionEnabled) {
				setFollowText(discussionAsset);

				follow.setVisibility(View.VISIBLE);
				follow.setOnClickListener(v -> {
					// Disabled while the request runs so repeat taps are ignored; both callbacks
					// enable it again.
					follow.setEnabled(false);

					DiscussionHelper.followDiscussion(mContext, discussionAsset, new NetworkClient.Callback() {
						@Override
						public void failed(Response value) {
							DiscussionHelper.errorResponse(mContext, value);
							follow.setEnabled(true);
						}

						@Override
						public void success(Response value) {
							// Only on success is the local following flag flipped and the label
							// and analytics updated.
							if (mContext != null) {
								discussionAsset.setFollowing(!discussionAsset.isFollowing());
								setFollowText(discussionAsset);
								HashMap<String, String> properties = Utils.getFlashcardEventProperties(mContext, mFlashcardAsset);
								properties.put(mContext.getString(R.string.property_discussion_id), String.valueOf(discussionAsset.getId()));
								Analytics.trackEvent(mContext.getString(discussionAsset.isFollowing() ? R.string.event_followed_discussion_comment : R.string.event_unfollowed_discussion_comment), properties);
							}

							follow.setEnabled(true);
						}
					});
				});
			} else {
				follow.setVisibility(View.GONE);
				follow.setOnClickListener(null);
			}

			int replyCount = discussionAsset.replies.size();
			if (replyCount > 0) {
				if (discussionAsset.isExpanded) {
					numReplies.setText(mContext.getString(R.string.hide_replies_x, replyCount));
					numReplies.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_up, 0);
				} else {
					numReplies.setText(mContext.getString(R.string.show_replies_x, replyCount));
					numReplies.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_down, 0);
				}
				numReplies.setVisibility(View.VISIBLE);
				// Uses the position at tap time, since rows above may have moved since this row
				// was bound.
				numReplies.setOnClickListener(v -> toggleDiscussion(mContext, discussionAsset, getBindingAdapterPosition()));
			} else {
				numReplies.setVisibility(View.GONE);
				numReplies.setText(null);
				numReplies.setOnClickListener(null);
			}
		}

		/**
		 * Subtracts the old vote's impact from the count and saves the new rating. updateRatingUI
		 * then re-reads the rating state and adds the new impact while that state is unsynced.
		 * Example: a count of 10 with a stored rating of 1 drops to 9, and if the rating then read
		 * is a downvote and unsynced, it becomes 8.
		 */
		private void saveRating(@NonNull DiscussionAsset discussionAsset, boolean selected, boolean upvote) {
			Debug.v("Save rating to discussion id %d", discussionAsset.getId());

			// Take back the impact of the previous vote before saving the new one.
			Integer oldUpDownRating = discussionAsset.getRatingState().getRating();
			Integer oldVoteImpact = getRatingImpact(oldUpDownRating);
			discussionAsset.setVoteCount(discussionAsset.getVoteCount() - oldVoteImpact);

			// The category name is looked up only for a nonzero category id and stays null
			// otherwise.
			String categoryName = null;
			if (mFlashcardAsset.getCategoryId() != 0) {
				CategoryAsset categoryAsset = AssetHelper.loadCategory(mContext, mFlashcardAsset.getCategoryId(), false, false);
				if (categoryAsset != null) {
					categoryName = categoryAsset.getName();
				}
			}

			// selected is the tapped button's state before the tap, and RatingHelper combines it
			// with the direction to get the new rating.
			Integer newUpDownRating = RatingHelper.getNewUpDownRating(selected, upvote);
			RatingHelper.saveUpDownRating(mContext, discussionAsset, newUpDownRating, upvote, mFlashcardAsset.getCategoryId(), categoryName);

			updateRatingUI(discussionAsset, true);
		}

		private void setFollowText(@NonNull DiscussionAsset discussionAsset) {
			follow.setText(discussionAsset.isFollowing() ? R.string.unfollow : R.string.follow);
		}

		/**
		 * Shows the owner's menu group for the active user's own comments and the peer group
		 * otherwise. Edit asks the listener for an update, and delete calls the server and
		 * requests a refresh on success. Report opens a support email with the comment and the app
		 * and device details.
		 */
		private void showMoreOptionsMenu(@NonNull View view, @NonNull DiscussionAsset discussionAsset) {
			PopupMenu popupMenu = new PopupMenu(mContext, view);
			Menu menu = popupMenu.getMenu();
			MenuInflater menuInflater = popupMenu.getMenuInflater();
			menuInflater.inflate(R.menu.menu_discussions_more_options, menu);
			menu.setGroupVisible(discussionAsset.getUserId() == UserHelper.getActiveUser(mContext) ? R.id.user_comment_options : R.id.peer_options, true);
			popupMenu.setOnMenuItemClickListener(menuItem -> {
				int itemId = menuItem.getItemId();
				if (itemId == R.id.edit) {
					FlashcardBackAdapter.this.mCommentListener.onRequestAddComment(discussionAsset, true, null);
				} else if (itemId == R.id.delete) {
					DiscussionHelper.deleteComment(mContext, discussionAsset, new NetworkClient.Callback() {
						@Override
						public void failed(Response response) {
							DiscussionHelper.errorResponse(mContext, response);
						}

						@Override
						public void success(Response response) {
							Toast.makeText(mContext, R.string.comment_deleted, Toast.LENGTH_SHORT).show();
							mCommentListener.onRequestDataRefresh();
						}
					});
				} else if (itemId == R.id.report) {
					String body = String.format(
							Locale.getDefault(),
							"<p>%s</p><p>\"%s\"</p><p>%s</p><br><br>%s",
							AssetHelper.loadProductVar(
									mContext,
									mContext.getString(R.string.comment_reported_message),
									mContext.getString(R.string.report_comment)),
							discussionAsset.getMessage(),
							mContext.getString(R.string.include_additional_info),
							Utils.getAppAndDeviceInfo(mContext)
					);

					new Utils.SupportEmailIntentBuilder((Activity) mContext)
							.setSubject(mContext.getString(R.string.comment_reported, App.getInstance(mContext).getProductName(), discussionAsset.getId()))
							.setBody(body)
							.startIntent();

					HashMap<String, String> properties = Utils.getFlashcardEventProperties(mContext, mFlashcardAsset);
					properties.put(mContext.getString(R.string.property_discussion_id), String.valueOf(discussionAsset.getId()));

					Analytics.trackEvent(mContext.getString(R.string.event_report_user_comment), properties);
				} else {
					// Unrecognized items return false so the menu treats them as unhandled.
					return false;
				}

				return true;
			});
			popupMenu.show();
		}

		/**
		 * Flips the comment's expanded flag before notifying, so the walk in getDiscussionItem
		 * already includes or skips its replies when the new rows bind. The replies occupy the
		 * rows directly below the comment, so that range is inserted or removed, and the comment
		 * row is then rebound to switch its label and chevron. Example: a comment at 8 with two
		 * replies inserts positions 9 and 10.
		 */
		private void toggleDiscussion(@NonNull Context context, @NonNull DiscussionAsset discussionAsset, int itemPosition) {
			Debug.v("position: %d, isTopLevel: %b, isExpanded: %b", itemPosition, discussionAsset.isTopLevel, discussionAsset.isExpanded);

			discussionAsset.isExpanded = !discussionAsset.isExpanded;

			int insertRemoveRangeStartPosition = itemPosition + 1;
			int insertRemoveRangeCount = discussionAsset.replies.size();
			if (discussionAsset.isExpanded) {
				Debug.v("Inserting items");
				notifyItemRangeInserted(insertRemoveRangeStartPosition, insertRemoveRangeCount);
				Analytics.trackEvent(context.getString(R.string.event_viewed_replies), Utils.getFlashcardEventProperties(context, mFlashcardAsset));
			} else {
				Debug.v("Removing items");
				notifyItemRangeRemoved(insertRemoveRangeStartPosition, insertRemoveRangeCount);
			}
			notifyItemChanged(itemPosition);
		}

		/**
		 * Refreshes the vote buttons and the count. With applyVoteImpact true and an unsynced
		 * state, the current rating's impact is added to the count first. Plain rebinds pass false
		 * so the same vote is not added again.
		 */
		private void updateRatingUI(@NonNull DiscussionAsset discussionAsset, boolean applyVoteImpact) {
			RatingState ratingState = discussionAsset.getRatingState();
			Integer upDownRating = ratingState.getRating();
			if (applyVoteImpact && !ratingState.isSynced()) {
				Integer voteImpact = getRatingImpact(upDownRating);
				discussionAsset.setVoteCount(discussionAsset.getVoteCount() + voteImpact);
			}

			RatingHelper.updateUpDownRatingUI(upvote, downvote, upDownRating);
			voteCount.setText(String.valueOf(discussionAsset.getVoteCount()));
		}

		@Override
		public void bind() {
			int position = getBindingAdapterPosition();
			DiscussionAsset discussionAsset = getDiscussionItem(position, getDiscussionItemOffset());

			if (discussionAsset != null) {
				// The id tag lets RatingStateLoader check that this holder still shows the same
				// comment when its result arrives.
				itemView.setTag(discussionAsset.getId());
				itemView.setBackgroundColor(ContextCompat.getColor(mContext, discussionAsset.isHighlighted()
						? R.color.mastery_highlight_yellow
						: R.color.background_default));

				// Resetting to the default picture and clearing any pending Glide request keeps a
				// recycled row from showing another user's avatar.
				userIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.profile_picture));
				Glide.with(mContext).clear(userIcon);
				String avatarThumbUrl = discussionAsset.getAvatarThumbUrl();
				if (!TextUtils.isEmpty(avatarThumbUrl)) {
					Glide.with(mContext)
							.load(avatarThumbUrl)
							.placeholder(R.drawable.profile_picture)
							.into(userIcon);
				}

				if (discussionAsset.getUserId() == UserHelper.getActiveUser(mContext)) {
					// Current user will have profile picture launcher.
					Debug.v("current user comment");
					userIconCard.setOnClickListener(v -> {
						Debug.v();
						NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
						navigationItemAsset.setNavigationDestination("user_account");
						FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
						Analytics.trackEvent(mContext.getString(R.string.event_selected_discussion_profile_picture));
					});
				}

				userBg.setVisibility(discussionAsset.getUserId() == UserHelper.getActiveUser(mContext) ? View.VISIBLE : View.GONE);
				name.setText(discussionAsset.getDisplayName());
				// Messages from HLT users are rendered as compact HTML; all others are shown as
				// plain text.
				message.setText(discussionAsset.isHLTUser() ? Html.fromHtml(discussionAsset.getMessage(), Html.FROM_HTML_MODE_COMPACT) : discussionAsset.getMessage());
				moreOptions.setOnClickListener(v -> showMoreOptionsMenu(v, discussionAsset));

				if (bHideDiscussionDateEnabled) {
					time.setVisibility(View.GONE);
				} else {
					String timeAgo = Utils.getTimeRelativeToNow(mContext, discussionAsset.getCreatedAt());
					time.setText(timeAgo);
					time.setVisibility(View.VISIBLE);
				}

				// One listener serves both buttons. The view's id tells upvote from downvote, and
				// its selected state is the vote before the tap.
				View.OnClickListener upvoteDownVoteListener = v -> saveRating(discussionAsset, v.isSelected(), v.getId() == upvote.getId());
				upvote.setOnClickListener(upvoteDownVoteListener);
				downvote.setOnClickListener(upvoteDownVoteListener);

				RatingState ratingState = discussionAsset.getRatingState();
				// A rateable id of 0 means the rating state has not been loaded yet, so it is
				// fetched in the background. Otherwise it is shown without adding its impact
				// again.
				if (ratingState.getRateableId() == 0) {
					executor.submit(new RatingStateLoader(mContext, discussionAsset));
				} else {
					updateRatingUI(discussionAsset, false);
				}

				if (discussionAsset.isTopLevel) {
					renderTopLevelComment(discussionAsset);
				} else {
					renderReply();
				}
			}
		}

		/**
		 * Loads a comment's up/down rating state on the holder's executor and posts the result to
		 * the main thread.
		 */
		public class RatingStateLoader implements Runnable {
			Context context;
			DiscussionAsset discussionAsset;
			/**
			 * Bound to the main looper so the UI update runs on the main thread, whichever thread
			 * calls run.
			 */
			Handler handler = new Handler(mContext.getMainLooper());

			public RatingStateLoader(@NonNull Context context, @NonNull DiscussionAsset discussionAsset) {
				this.context = context;
				this.discussionAsset = discussionAsset;
			}

			@Override
			public void run() {
				ContentResolver contentResolver = context.getContentResolver();
				RatingState ratingState = AssetHelper.loadRatingStateForAssetId(contentResolver, discussionAsset, "updown");
				handler.post(() -> {
					// Make sure we are showing the expected discussion asset.
					if (discussionAsset.getId() == (int) itemView.getTag()) {
						discussionAsset.setRatingState(ratingState);
						updateRatingUI(discussionAsset, true);
					}
				});
			}
		}
	}

	/**
	 * Holder for the stats row; the stats block starts hidden until bindQuestionStats decides.
	 */
	public static class QuestionStatsHolder extends RecyclerView.ViewHolder {
		ViewGroup stats_holder;
		TextView times_answered_value;
		TextView correct_answer_value;
		View question_status;

		public QuestionStatsHolder(View view) {
			super(view);

			question_status = view.findViewById(R.id.question_status);
			stats_holder = view.findViewById(R.id.stats_holder);
			stats_holder.setVisibility(View.GONE);
			times_answered_value = view.findViewById(R.id.times_answered_value);
			correct_answer_value = view.findViewById(R.id.correct_answer_value);
		}
	}

	/**
	 * Holder for the rationale card, with its three text cards, the additional-content list and
	 * its controls, and the five-star rating.
	 */
	public static class RationaleHolder extends RecyclerView.ViewHolder {
		RationaleCard keyTakeaway;
		RationaleCard examTip;
		RationaleCard explanation;
		LinearLayout additionalContent;
		TextView contentCount;
		TextView seeAll;
		RatingBar ratingBar;
		View improve;

		public RationaleHolder(@NonNull View itemView) {
			super(itemView);
			keyTakeaway = itemView.findViewById(R.id.key_takeaway);
			examTip = itemView.findViewById(R.id.exam_tip);
			explanation = itemView.findViewById(R.id.explanation);
			additionalContent = itemView.findViewById(R.id.additional_content);
			contentCount = itemView.findViewById(R.id.content_count);
			seeAll = itemView.findViewById(R.id.see_all);
			ratingBar = itemView.findViewById(R.id.rating);
			improve = itemView.findViewById(R.id.improve);
		}
	}
	/**
	 * Holder for the show or hide question row; a tap anywhere on it toggles the question.
	 */
	public class ToggleQuestionViewHolder extends RecyclerView.ViewHolder {
		ImageView statusIconView;
		TextView statusTextView;
		TextView toggleTextView;
		int initialBottomPadding = 0;
		public ToggleQuestionViewHolder(@NonNull View itemView) {
			super(itemView);
			itemView.setOnClickListener(v -> toggleQuestion());

			statusIconView = itemView.findViewById(R.id.status_icon);
			statusTextView = itemView.findViewById(R.id.status_text);
			toggleTextView = itemView.findViewById(R.id.toggle_text);
			// Saved so bindToggleItem can restore it after setting the padding to zero.
			initialBottomPadding = itemView.getPaddingBottom();
		}
	}
	/**
	 * Flips mQuestionCollapsed before notifying, so getItemCount already reflects the change. It
	 * then removes or inserts the question row at index 2, which shifts every row below by one.
	 * The toggle row at index 1 is rebound last to update its label and padding.
	 */
	private void toggleQuestion(){
		Debug.v();
		mQuestionCollapsed = !mQuestionCollapsed;
		if (mQuestionCollapsed) {
			Debug.v("Removing question and status");
			notifyItemRemoved(getQuestionIndex());
			Analytics.trackEvent(mContext.getString(R.string.event_tapped_hide_question), mAnalyticsProperties);
		} else {
			Debug.v("Inserting question and status");
			notifyItemInserted(getQuestionIndex());
			Analytics.trackEvent(mContext.getString(R.string.event_tapped_show_question), mAnalyticsProperties);
		}
		notifyItemChanged(getQuestionIndex() - 1);
	}

	/**
	 * Implemented by the host. It opens the comment editor, with isUpdate true for edits and an
	 * optional anchor view, and reloads discussion data after a deletion.
	 */
	public interface CommentListener {
		void onRequestAddComment(@NonNull DiscussionAsset discussionAsset, boolean isUpdate, @Nullable View view);
		void onRequestDataRefresh();
	}
}
