package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;
import java.util.Objects;

@Api(
		params = "all=true",
		path = "discussions"
)
public class DiscussionAsset extends Asset implements Rateable {
	//region Properties
	/**
	 * Unique discussion identifier.
	 */
	@Expose
	private int id;

	/**
	 * User ID of the discussion author.
	 */
	@Expose
	private int user_id;

	/**
	 * Flag determining if the discussion author is an in-house user.
	 */
	@Expose
	private boolean hlt_user;

	/**
	 * The ID of the resource being discussed.
	 */
	@Expose
	private int resource_id;

	/**
	 * The type of the resource being discussed.
	 */
	@Expose
	private String resource_type;

	/**
	 * Discussion message.
	 */
	@Expose
	private String message;

	/**
	 * Path of all parents for a given discussion.
	 */
	@Expose
	private String path;

	/**
	 * ID of the parent discussion. Can be NULL.
	 */
	@Expose
	private Integer parent_id;

	/**
	 * Cache of the number of votes this discussion has received.
	 */
	@Expose
	private int vote_count;

	/**
	 * Cache that indicates the ordering that this discussion is sorted into.
	 */
	@Expose
	private int sort_order;

	/**
	 * Author's first name.
	 */
	@Expose
	private String user_first_name;

	/**
	 * Author's last name.
	 */
	@Expose
	private String user_last_name;

	/**
	 * Flag that indicates whether or not the current user is following the discussion.
	 */
	@Expose
	private boolean following;

	/**
	 * Timestamp indicating when the discussion was created.
	 */
	@Expose
	private long created_at;

	/**
	 * Timestamp indicating when the discussion was last updated.
	 */
	@Expose
	private long updated_at;

	/**
	 * Remote URL to the profile photo for the author of the discussion.
	 */
	@Expose
	private String avatar_thumb_url;

	/**
	 * Rating details.
	 */
	@NonNull
	private RatingState ratingState = new RatingState();

	/**
	 * List of discussion replies displayed under this discussion.
	 */
	public ArrayList<DiscussionAsset> replies = new ArrayList<>();

	/**
	 * Flag that indicates whether this discussion is a top-level discussion.
	 */
	public boolean isTopLevel;

	/**
	 * Flag that indicates whether this discussion is currently expanded in the view.
	 */
	public boolean isExpanded;
	//endregion


	//region Parcelable
	public static final Parcelable.Creator<DiscussionAsset> CREATOR = new Parcelable.Creator<DiscussionAsset>() {
		@Override
		public DiscussionAsset createFromParcel(Parcel in) {
			return new DiscussionAsset(in);
		}

		@Override
		public DiscussionAsset[] newArray(int size) {
			return new DiscussionAsset[size];
		}
	};

	public DiscussionAsset() {
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match the Parcel constructor exactly, since Parcel data carries no
		// field names; adding or reordering a field on one side only shifts every later read.
		// Replies, rating state, highlight and the view flags are not written, so they come back
		// at their defaults after a round trip.
		dest.writeInt(id);
		dest.writeInt(user_id);
		dest.writeInt(hlt_user ? 1 : 0);
		dest.writeInt(resource_id);
		dest.writeString(resource_type);
		dest.writeString(message);
		dest.writeString(path);
		// Written as Serializable so a null parent ID survives the round trip; writeInt could not
		// carry null.
		dest.writeSerializable(parent_id);
		dest.writeInt(vote_count);
		dest.writeInt(sort_order);
		dest.writeString(user_first_name);
		dest.writeString(user_last_name);
		dest.writeInt(following ? 1 : 0);
		dest.writeLong(created_at);
		dest.writeLong(updated_at);
		dest.writeString(avatar_thumb_url);
	}

	/**
	 * Reads fields in the same order writeToParcel writes them. Booleans travel as ints where 1
	 * means true.
	 */
	private DiscussionAsset(Parcel in) {
		id = in.readInt();
		user_id = in.readInt();
		hlt_user = in.readInt() == 1;
		resource_id = in.readInt();
		resource_type = in.readString();
		message = in.readString();
		path = in.readString();
		// Yields null when null was written, which marks a discussion with no parent.
		parent_id = (Integer) in.readSerializable();
		vote_count = in.readInt();
		sort_order = in.readInt();
		user_first_name = in.readString();
		user_last_name = in.readString();
		following = in.readInt() == 1;
		created_at = in.readLong();
		updated_at = in.readLong();
		avatar_thumb_url = in.readString();
	}
	//endregion


	//region Equals/HashCode
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		DiscussionAsset that = (DiscussionAsset) obj;

		// Equality covers view state (isTopLevel, isExpanded, isHighlighted), rating state and the
		// whole replies tree, so two copies of the same discussion compare unequal once one is
		// expanded or rated. Keep this field set in step with hashCode.
		return id == that.id
				&& user_id == that.user_id
				&& hlt_user == that.hlt_user
				&& resource_id == that.resource_id
				&& vote_count == that.vote_count
				&& sort_order == that.sort_order
				&& created_at == that.created_at
				&& updated_at == that.updated_at
				&& isTopLevel == that.isTopLevel
				&& isExpanded == that.isExpanded
				&& following == that.following
				&& isHighlighted == that.isHighlighted
				&& Objects.equals(resource_type, that.resource_type)
				&& Objects.equals(message, that.message)
				&& Objects.equals(path, that.path)
				&& Objects.equals(parent_id, that.parent_id)
				&& Objects.equals(user_first_name, that.user_first_name)
				&& Objects.equals(user_last_name, that.user_last_name)
				&& ratingState.equals(that.ratingState)
				&& Objects.equals(replies, that.replies)
				&& Objects.equals(avatar_thumb_url, that.avatar_thumb_url);
	}

	@Override
	public int hashCode() {
		// Must hash the same fields equals compares, or hash-based collections will break.
		return Objects.hash(
				id,
				user_id,
				hlt_user,
				resource_id,
				resource_type,
				message,
				path,
				parent_id,
				vote_count,
				sort_order,
				user_first_name,
				user_last_name,
				created_at,
				updated_at,
				ratingState,
				replies,
				isTopLevel,
				isExpanded,
				following,
				isHighlighted,
				avatar_thumb_url
		);
	}
	//endregion


	//region Getters and Setters
	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return user_id;
	}

	public void setUserId(int user_id) {
		this.user_id = user_id;
	}

	public boolean isHLTUser() {
		return hlt_user;
	}

	public void setHLTUser(boolean hlt_user) {
		this.hlt_user = hlt_user;
	}

	public int getResourceId() {
		return resource_id;
	}

	public void setResourceId(int resource_id) {
		this.resource_id = resource_id;
	}

	public String getResourceType() {
		return resource_type;
	}

	public void setResourceType(String resource_type) {
		this.resource_type = resource_type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Integer getParentId() {
		return parent_id;
	}

	public void setParentId(Integer parent_id) {
		this.parent_id = parent_id;
	}

	public int getVoteCount() {
		return vote_count;
	}

	public void setVoteCount(int vote_count) {
		this.vote_count = vote_count;
	}

	public int getSortOrder() {
		return sort_order;
	}

	public void setSortOrder(int sort_order) {
		this.sort_order = sort_order;
	}

	public String getUserFirstName() {
		return user_first_name;
	}

	public void setUserFirstName(String user_first_name) {
		this.user_first_name = user_first_name;
	}

	public String getUserLastName() {
		return user_last_name;
	}

	public void setUserLastName(String user_last_name) {
		this.user_last_name = user_last_name;
	}

	public boolean isFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}

	public long getCreatedAt() {
		return created_at;
	}

	public void setCreatedAt(long created_at) {
		this.created_at = created_at;
	}

	public long getUpdatedAt() {
		return updated_at;
	}

	public void setUpdatedAt(long updated_at) {
		this.updated_at = updated_at;
	}

	public String getAvatarThumbUrl() {
		return avatar_thumb_url;
	}

	public void setAvatarThumbUrl(String avatar_thumb_url) {
		this.avatar_thumb_url = avatar_thumb_url;
	}
	//endregion


	//region Class Methods
	/**
	 * Returns a name based on the author details, if present.
	 *
	 * @return formatted name
	 */
	public String getDisplayName() {
		StringBuilder builder = new StringBuilder();

		// TextUtils.isEmpty treats null and "" alike, so either counts as not provided.
		boolean isFirstNameProvided = !TextUtils.isEmpty(user_first_name);
		boolean isLastNameProvided = !TextUtils.isEmpty(user_last_name);

		if (isFirstNameProvided) {
			builder.append(user_first_name);
		}

		// The space is added only when both parts exist, so a single name never has a stray
		// separator.
		if (isFirstNameProvided && isLastNameProvided) {
			builder.append(" ");
		}

		// Only the last initial is shown: first "Jane", last "Doe" gives "Jane D"; last only gives
		// "D"; neither gives "".
		if (isLastNameProvided) {
			builder.append(user_last_name.charAt(0));
		}

		return builder.toString();
	}
	//endregion


	//region Rateable Flag
	/**
	 * Flag set to indicate whether row is highlighted.
	 */
	private boolean isHighlighted;

	/**
	 * Rateable type string for discussions; other code may match on this exact value, so changing
	 * it could affect rating lookups.
	 */
	@Override
	public String getRateableType() {
		return "Discussion";
	}

	@NonNull
	@Override
	public RatingState getRatingState() {
		return ratingState;
	}

	@Override
	public void setRatingState(@NonNull RatingState ratingState) {
		this.ratingState = ratingState;
	}

	public boolean isHighlighted() {
		return isHighlighted;
	}

	public void setHighlighted(boolean highlighted) {
		isHighlighted = highlighted;
	}
	//endregion
}
