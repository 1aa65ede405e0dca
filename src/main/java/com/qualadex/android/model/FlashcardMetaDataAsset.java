/*
 * Holds answer statistics for a flashcard fetched from the flashcard_meta_data path: how often it
 * was answered, how often correctly, a float p, and per-answer percentage records that Gson reads
 * from the JSON key records. Instances move between components through a Parcel, so writeToParcel
 * and the Parcel constructor must keep the same field order. The nested AnswerStat list is written
 * as a typed list and rebuilt with AnswerStat.CREATOR.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;
import java.util.Objects;

@Api(
		path = "flashcard_meta_data"
)
public class FlashcardMetaDataAsset extends Asset {
	//region Parcelable


	public static final Creator<FlashcardMetaDataAsset> CREATOR = new Creator<FlashcardMetaDataAsset>() {
		@Override
		public FlashcardMetaDataAsset createFromParcel(Parcel in) {
			return new FlashcardMetaDataAsset(in);
		}

		@Override
		public FlashcardMetaDataAsset[] newArray(int size) {
			return new FlashcardMetaDataAsset[size];
		}
	};

	public FlashcardMetaDataAsset() {
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is num_answered, num_answered_correctly, answer_stats, p; the Parcel
		// constructor reads in exactly this order, so moving one line on either side shifts every
		// later value.
		dest.writeInt(num_answered);
		dest.writeInt(num_answered_correctly);
		// writeTypedList writes the element count and then each AnswerStat through its own
		// writeToParcel.
		dest.writeTypedList(answer_stats);
		dest.writeFloat(p);
	}

	public FlashcardMetaDataAsset(Parcel in) {
		num_answered = in.readInt();
		num_answered_correctly = in.readInt();
		// Replaces the default empty list with a new list rebuilt from the parcel through
		// AnswerStat.CREATOR.
		answer_stats = in.createTypedArrayList(FlashcardMetaDataAsset.AnswerStat.CREATOR);
		p = in.readFloat();
	}
	// endregion Parcelable


	// region Equals/HashCode
	@Override
	public int hashCode() {
		// Hashes the same four fields that are parcelled; the answer_stats list hash is built from
		// each AnswerStat hashCode.
		return Objects.hash(
				num_answered,
				num_answered_correctly,
				answer_stats,
				p
		);
	}
	// endregion Equals/HashCode


	//region Properties
	/**
	 * Number of times flashcard was answered.
	 */
	@Expose
	public int num_answered;

	/**
	 * Number of times flashcard was answered correctly.
	 */
	@Expose
	public int num_answered_correctly;

	/**
	 * Percent chance of answering correctly.
	 */
	@Expose
	public float p;

	/**
	 * Percentage of times each answer was chosen.
	 */
	@Expose
	@SerializedName("records")
	public ArrayList<AnswerStat> answer_stats = new ArrayList<>();

	// endregion Properties


	public static class AnswerStat implements Parcelable {
		//region Properties
		@Expose
		public int percentage;

		@Expose
		public int answer_id;
		//endregion Properties


		//region Equals/HashCode
		@Override
		public int hashCode() {
			return Objects.hash(
					percentage,
					answer_id
			);
		}
		//endregion Equals/HashCode

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(@NonNull Parcel dest, int flags) {
			// percentage is written before answer_id, matching the read order in
			// AnswerStat(Parcel).
			dest.writeInt(percentage);
			dest.writeInt(answer_id);
		}

		public AnswerStat() {
		}

		public AnswerStat(Parcel in) {
			percentage = in.readInt();
			answer_id = in.readInt();
		}

		public static final Creator<AnswerStat> CREATOR = new Creator<AnswerStat>() {
			@Override
			public AnswerStat createFromParcel(Parcel source) {
				return new AnswerStat(source);
			}

			@Override
			public AnswerStat[] newArray(int size) {
				return new AnswerStat[size];
			}
		};
	}
}
