package com.qualadex.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.qualadex.android.R;

/**
 * Model to represent a filter state.
 */
public class FilterState implements Parcelable {
	//region Enums
	/**
	 * Stores the possible filter states.
	 */
	public enum State {
		/**
		 * No filter.
		 */
		ALL,

		/**
		 * Colour buckets between the unfiltered ALL and the SAVED filter.
		 */
		RED,

		YELLOW,

		GREEN,

		/**
		 * Saved.
		 */
		SAVED
	}
	//endregion


	//region Properties
	/**
	 * Filter state.
	 */
	public State state;

	/**
	 * Filter selected text.
	 */
	public String selectedText;
	//endregion


	//region Constructor
	public FilterState(@NonNull Context context) {
		// New filters start unfiltered, with the label taken from the filter_unanswered string
		// resource.
		state = State.ALL;
		selectedText = context.getString(R.string.filter_unanswered);
	}
	//endregion


	//region Parcelable
	public static final Creator<FilterState> CREATOR = new Creator<FilterState>() {
		@Override
		public FilterState createFromParcel(Parcel in) {
			return new FilterState(in);
		}

		@Override
		public FilterState[] newArray(int size) {
			return new FilterState[size];
		}
	};

	private FilterState(Parcel in) {
		// The enum travels as Serializable, so renaming or removing a constant breaks reading
		// parcels written earlier.
		state = (State) in.readSerializable();
		selectedText = in.readString();
	}

	@Override
	public int describeContents() {
		// Returns no flags, as no special objects are held; Parcelable uses this value only for
		// content-description bits.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(state);
		dest.writeString(selectedText);
	}
	//endregion
}
