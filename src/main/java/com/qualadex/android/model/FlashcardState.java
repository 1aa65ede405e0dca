package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.qualadex.android.Debug;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

@Api(
		path = "flashcard_states"
)
public class FlashcardState extends BaseState {
    //region Constants
    public static final String BOOKMARKED_ID = "bookmarked_id";

    /**
     * Column list for flashcard_states queries. The cursor constructor reads by name, so columns
     * left out here simply keep their defaults.
     */
    public static final String[] PROJECTION = {
            "flashcard_states._id",
            "flashcard_states.flashcard_id",
            "flashcard_states.category_id",
            "flashcard_states.flashcard_status_id",
            "flashcard_states.raw_answer_data",
            "flashcard_states.time_in_seconds",
            "flashcard_states.mobile_created_at",
            "flashcard_states.last_reset_at",
            "flashcard_states.correct"
    };

    /**
     * Same as PROJECTION plus the joined bookmark ID under the bookmarked_id alias, which the
     * cursor constructor uses to set the bookmarked flag.
     */
    public static final String[] PROJECTION_BOOKMARKS = {
            "flashcard_states._id",
            "flashcard_states.flashcard_id",
            "flashcard_states.category_id",
            "flashcard_states.flashcard_status_id",
            "flashcard_states.raw_answer_data",
            "flashcard_states.time_in_seconds",
            "flashcard_states.mobile_created_at",
            "flashcard_states.last_reset_at",
            "flashcard_states.correct",
            "bookmarks._id AS bookmarked_id"
    };
    //endregion Constants


    //region Properties
    @Expose
    private int flashcard_id;

    @Expose
    private int category_id;

    @Expose
    private int flashcard_status_id;

    /**
     * Raw answer data. See individual question types for formats.
     */
    @Expose
    private String raw_answer_data;

    /**
     * This determines the time spent on a question.
     */
    @Expose
    private int time_in_seconds;

    /**
     * This determines if answered correctly or incorrectly.
     */
    @Expose
    private Boolean correct;

	/**
	 * Determines last reset time.
	 */
	@Expose
	@JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
	private long last_reset_at;

    /**
     * Starts empty rather than null, so equals and hashCode through Arrays never see null by
     * default.
     */
    @Expose
    private int[] answer_ids = new int[0];

    /**
     * Transient property indicating whether this flashcard is bookmarked.
     */
    private boolean bookmarked;
    //endregion Properties


    //region Parcelable
    public static final Parcelable.Creator<FlashcardState> CREATOR = new Parcelable.Creator<FlashcardState>() {
        @Override
        public FlashcardState createFromParcel(Parcel source) {
            return new FlashcardState(source);
        }

        @Override
        public FlashcardState[] newArray(int size) {
            return new FlashcardState[size];
        }
    };

	public FlashcardState() {
	}


	@Override
    public int describeContents() {
        return 0;
    }

    /**
     * BaseState fields are written first, followed by the flashcard-specific fields, answer IDs
     * and bookmark flag, in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(flashcard_id);
        dest.writeInt(category_id);
        dest.writeInt(flashcard_status_id);
        dest.writeString(raw_answer_data);
        dest.writeInt(time_in_seconds);
        dest.writeValue(correct);
        dest.writeLong(last_reset_at);
        dest.writeIntArray(answer_ids);
        dest.writeByte((byte) (bookmarked ? 1 : 0));
    }

    public FlashcardState(Parcel in) {
        super(in);
        flashcard_id = in.readInt();
        category_id = in.readInt();
        flashcard_status_id = in.readInt();
        raw_answer_data = in.readString();
        time_in_seconds = in.readInt();
        correct = (Boolean) in.readValue(Boolean.class.getClassLoader());
        last_reset_at = in.readLong();
        answer_ids = in.createIntArray();
        bookmarked = in.readByte() != 0;
    }
    //endregion Parcelable


    //region Equals/HashCode
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		FlashcardState that = (FlashcardState) o;
		// Leaves out BaseState fields and includes the bookmark flag, so states from different
		// queries can compare unequal even for the same row.
		return flashcard_id == that.flashcard_id &&
				category_id == that.category_id &&
				flashcard_status_id == that.flashcard_status_id &&
				time_in_seconds == that.time_in_seconds &&
				last_reset_at == that.last_reset_at &&
				bookmarked == that.bookmarked &&
				Objects.equals(raw_answer_data, that.raw_answer_data) &&
				Arrays.equals(answer_ids, that.answer_ids) &&
				Objects.equals(correct, that.correct);
	}

	@Override
    public int hashCode() {
        int result = Objects.hash(flashcard_id, category_id, flashcard_status_id, raw_answer_data, time_in_seconds, correct,
				last_reset_at, bookmarked);
        // Arrays.hashCode hashes the array contents; passing the array to Objects.hash would hash
        // its identity and break agreement with Arrays.equals in equals.
        result = 31 * result + Arrays.hashCode(answer_ids);
        return result;
    }
    //endregion Equals/HashCode


    //region Getters and Setters
    public int getFlashcardId() {
        return flashcard_id;
    }

    public void setFlashcardId(int flashcardId) {
        this.flashcard_id = flashcardId;
    }

    public int getCategoryId() {
        return category_id;
    }

    public void setCategoryId(int categoryId) {
        this.category_id = categoryId;
    }

    public int getFlashcardStatusId() {
        return flashcard_status_id;
    }

    public void setFlashcardStatusId(int flashcardStatusId) {
        this.flashcard_status_id = flashcardStatusId;
    }

    public String getRawAnswerData() {
        return raw_answer_data;
    }

    public void setRawAnswerData(String rawAnswerData) {
        this.raw_answer_data = rawAnswerData;
    }

    public int getTimeInSeconds() {
        return time_in_seconds;
    }

    public void setTimeInSeconds(int timeInSeconds) {
        this.time_in_seconds = timeInSeconds;
    }

    public long getLastResetAt() {
		return last_reset_at;
	}

	public void setLastResetAt(long lastResetAt) {
		this.last_reset_at = lastResetAt;
	}

	/**
	 * Retrieve answer data as matrix grid entry.
	 *
	 * @return A non-null matrix grid data entry.
	 */
	@NonNull
	public MatrixGridEntry getRawAnswerDataAsMatrixGridEntry() {
		MatrixGridEntry entry;

		// Gson returns null for null or empty input and throws on malformed JSON; both cases fall
		// through to an empty entry below.
		try {
			entry = new Gson().fromJson(raw_answer_data, MatrixGridEntry.class);
		} catch (Exception e){
			Debug.v("Invalid raw answer data: %s", e);
			// Could be invalid JSON.
			entry = null;
		}

		// Guarantees the @NonNull contract, so callers never need a null check.
		if (entry == null){
			// Return an empty entry if no data provided.
			entry = new MatrixGridEntry(new ArrayList<>());
		}

		return entry;
	}

	/**
	 * Retrieve answer data as ordered response entry.
	 *
	 * @return A non-null ordered response data entry.
	 */
	@NonNull
	public OrderedResponseEntry getRawAnswerDataAsOrderedResponseEntry() {
		OrderedResponseEntry entry;

		// Same parse-or-empty pattern as the matrix grid reader.
		try {
			entry = new Gson().fromJson(raw_answer_data, OrderedResponseEntry.class);
		} catch (Exception e){
			Debug.v("Invalid raw answer data: %s", e);
			// Could be invalid JSON.
			entry = null;
		}

		if (entry == null){
			// Return an empty entry if no data provided.
			entry = new OrderedResponseEntry();
		}

		return entry;
	}

	/**
	 * Retrieve answer data as hotspot entry.
	 *
	 * @return A non-null hotspot data entry.
	 */
	@NonNull
	public HotspotEntry getRawAnswerDataAsHotspotEntry() {
		HotspotEntry entry;

		// Same parse-or-empty pattern: malformed or missing data yields an empty HotspotEntry.
		try {
			entry = new Gson().fromJson(raw_answer_data, HotspotEntry.class);
		} catch (Exception e){
			Debug.v("Invalid raw answer data: %s", e);
			// Could be invalid JSON.
			entry = null;
		}

		if (entry == null){
			// Return an empty entry if no data provided.
			entry = new HotspotEntry();
		}

		return entry;
	}

    /**
     * Retrieve answer data as numeric entry.
     *
     * @return A non-null numeric data entry.
     */
    @NonNull
    public AnswerNumericEntry getRawAnswerDataAsNumericEntry() {
        AnswerNumericEntry entry;

        // Same parse-or-empty pattern: malformed or missing data yields an empty
        // AnswerNumericEntry.
        try {
            entry = new Gson().fromJson(raw_answer_data, AnswerNumericEntry.class);
        } catch (Exception e){
            Debug.v("Invalid raw answer data: %s", e);
            // Could be invalid JSON.
            entry = null;
        }

        if (entry == null){
            // Return an empty entry if no data provided.
            entry = new AnswerNumericEntry();
        }

        return entry;
    }
    //endregion getters and setters


    //region Getters and Setters (Other Properties)
    public int[] getAnswerIds() {
        return answer_ids;
    }

    /**
     * Stores the given array reference without copying; a null here makes equals and hashCode
     * treat the IDs as null.
     */
    public void setAnswerIds(int[] answerIds) {
        this.answer_ids = answerIds;
    }

    public Boolean getCorrect() {
        return correct;
    }

    public void setCorrect(Boolean correct) {
        this.correct = correct;
    }

    public boolean getBookmarked() {
        return bookmarked;
    }
    //endregion getters and setters


    //region BaseState Overrides
    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.FlashcardStates.CONTENT_URI;
    }

    /**
     * Build base ContentValues.
     *
     * @return content values.
     */
    @Override
    public ContentValues getContentValues() {
        // Starts from the BaseState values; answer IDs and bookmark flag are not stored in this
        // table.
        ContentValues values = super.getContentValues();
        values.put("flashcard_id", flashcard_id);
        values.put("category_id", category_id);
        values.put("flashcard_status_id", flashcard_status_id);
        values.put("raw_answer_data", raw_answer_data);
        values.put("time_in_seconds", time_in_seconds);
        values.put("mobile_created_at", getMobileCreatedAt());
        // A null Boolean is stored as SQL NULL, which keeps unanswered apart from incorrect.
        values.put("correct", correct);
		values.put("last_reset_at", last_reset_at);
        return values;
    }
    //endregion BaseState Overrides

    /**
     * Create a flashcard state from a cursor entry.
     *
     * @param cursor entry cursor.
     */
    public FlashcardState(Cursor cursor) {
        // Each column is optional; a column missing from the projection leaves the field at its
        // default.
        super(cursor);

        int columnIndex;

        columnIndex = cursor.getColumnIndex("flashcard_id");
        if (columnIndex != -1) {
            flashcard_id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("category_id");
        if (columnIndex != -1) {
            category_id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("flashcard_status_id");
        if (columnIndex != -1) {
            flashcard_status_id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("raw_answer_data");
        if (columnIndex != -1) {
            raw_answer_data = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("time_in_seconds");
        if (columnIndex != -1) {
            time_in_seconds = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("correct");
        if (columnIndex != -1) {
            // Stored as an integer; 1 means correct, any other number incorrect, and NULL stays
            // null for unanswered.
            correct = cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex) == 1;
        }

		columnIndex = cursor.getColumnIndex("last_reset_at");
		if (columnIndex != -1) {
			last_reset_at = cursor.getLong(columnIndex);
		}

        columnIndex = cursor.getColumnIndex(BOOKMARKED_ID);
        if (columnIndex != -1) {
            // The bookmark join yields NULL when no bookmark row exists, so a non-null ID means
            // bookmarked.
            bookmarked = !cursor.isNull(columnIndex);
        }
    }
}
