/*
 * Tracks a card session as one status id per card, plus the page index and counts carried in from
 * earlier. The color counts are worked out on each request by scanning the array. That scan skips
 * cards that still hold the status they started with, so a card that was never marked is never
 * counted as green, yellow or red. The flashcard status ids are copied from FlashcardStatus at
 * construction and travel with the parcel, so a restored instance can count without a Context. The
 * parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.qualadex.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * Progress of a card session: the page shown, the status of each card and the counts of cards
 * marked before the session (completed*). Every card starts with the given status; the green,
 * yellow and red counts are the cards marked with a different status during the session.
 */
public class ProgressMeterData implements Parcelable {

    //region Members
    private int index;
    /**
     * One slot per card, by position in the session; the length is fixed when the object is built.
     */
    private final int[] statuses;
    private final int initialStatusId;
    private final int completedGreen;
    private final int completedYellow;
    private final int completedRed;
    private final boolean completedAll;

    // Flashcard status IDs at the time of creation.
    private final int unansweredId;
    private final int greenId;
    private final int yellowId;
    private final int redId;
    //endregion

    //region Constructor
    public ProgressMeterData(@NonNull Context context, int total, int completedGreen, int completedYellow,
                             int completedRed, boolean completedAll, int statusId) {
        // A negative total is clamped to zero, which gives an empty session rather than an
        // exception from allocating the array.
        this.statuses = new int[Math.max(total, 0)];
        Arrays.fill(statuses, statusId);
        this.initialStatusId = statusId;
        this.completedGreen = completedGreen;
        this.completedYellow = completedYellow;
        this.completedRed = completedRed;
        this.completedAll = completedAll;

        FlashcardStatus flashcardStatus = FlashcardStatus.getInstance(context);
        this.unansweredId = flashcardStatus.unanswered;
        this.greenId = flashcardStatus.green;
        this.yellowId = flashcardStatus.yellow;
        this.redId = flashcardStatus.red;
    }
    protected ProgressMeterData(Parcel in) {
        index = in.readInt();
        statuses = in.createIntArray();
        initialStatusId = in.readInt();
        completedGreen = in.readInt();
        completedYellow = in.readInt();
        completedRed = in.readInt();
        completedAll = in.readByte() != 0;
        unansweredId = in.readInt();
        greenId = in.readInt();
        yellowId = in.readInt();
        redId = in.readInt();
    }
    //endregion

    //region Parcelable
    public static final Creator<ProgressMeterData> CREATOR = new Creator<ProgressMeterData>() {
        @Override
        public ProgressMeterData createFromParcel(Parcel in) {
            return new ProgressMeterData(in);
        }

        @Override
        public ProgressMeterData[] newArray(int size) {
            return new ProgressMeterData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeIntArray(statuses);
        dest.writeInt(initialStatusId);
        dest.writeInt(completedGreen);
        dest.writeInt(completedYellow);
        dest.writeInt(completedRed);
        dest.writeByte((byte) (completedAll ? 1 : 0));
        dest.writeInt(unansweredId);
        dest.writeInt(greenId);
        dest.writeInt(yellowId);
        dest.writeInt(redId);
    }
    //endregion

    //region Status
    /**
     * Marks the card at the index with a flashcard status ID; an index outside the session is
     * ignored.
     */
    public void setStatus(@NonNull Context context, int index, int statusId) {
        if (index >= 0 && index < statuses.length) {
            // Marking the same card twice keeps only the last status, so the counts never double
            // up.
            statuses[index] = statusId;
        }
    }

    /**
     * Counts the cards that hold the given status, but only when it differs from the starting
     * status. For example, five cards start unanswered, two are marked green and one red: getGreen
     * gives 2 and getRed gives 1. Asking for the starting status itself always gives 0.
     */
    private int countMarked(int statusId) {
        int count = 0;
        for (int status : statuses) {
            if (status == statusId && status != initialStatusId) {
                count++;
            }
        }
        return count;
    }

    public int getGreen() {
        return countMarked(greenId);
    }
    public int getYellow() {
        return countMarked(yellowId);
    }
    public int getRed() {
        return countMarked(redId);
    }

    /**
     * The cards of the session whose status is unanswered.
     */
    public int getUnanswered() {
        // Unlike the color counts, this does not skip the starting status, so if the session
        // started unanswered every untouched card is counted.
        int count = 0;
        for (int status : statuses) {
            if (status == unansweredId) {
                count++;
            }
        }
        return count;
    }
    //endregion

    //region Getters and Setters
    public int getIndex() {
        return index;
    }
    public int getCompletedGreen() {
        return completedGreen;
    }
    public int getCompletedYellow() {
        return completedYellow;
    }
    public int getCompletedRed() {
        return completedRed;
    }
    public boolean isCompletedAll() {
        return completedAll;
    }

    /**
     * Not range-checked against the number of cards.
     */
    public void setIndex(int index) {
        this.index = index;
    }
    //endregion
}
