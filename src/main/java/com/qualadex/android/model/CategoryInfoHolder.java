/*
 * Carries a list of CategoryInfo entries plus totals summed or chosen across them, such as
 * unanswered, correct, flag and purchased counts, quiz totals, overall time and the longest
 * streak. The values are public fields filled by callers, and nothing here computes them from the
 * list. Parceling writes the list and then each total in a fixed order, and the Parcel constructor
 * reads them back in that same order.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CategoryInfoHolder extends Asset {

    public final static Parcelable.Creator<CategoryInfoHolder> CREATOR = new Parcelable.Creator<CategoryInfoHolder>() {
        @Override
        public CategoryInfoHolder createFromParcel(Parcel in) {
            return new CategoryInfoHolder(in);
        }

        @Override
        public CategoryInfoHolder[] newArray(int size) {
            return new CategoryInfoHolder[size];
        }
    };

    /**
     * Each entry is parceled through CategoryInfo.CREATOR and so carries its own nested
     * subcategories.
     */
    public ArrayList<CategoryInfo> categoryInfoList = new ArrayList<>();

    public int allUnansweredTotal = 0;
    public int allIncorrectTotal = 0;
    public int allCorrectTotal = 0;

    public int allRedTotal = 0;
    public int allYellowTotal = 0;
    public int allGreenTotal = 0;
    public int allSavedTotal = 0;

    public int allUnansweredPurchased = 0;
    public int allRedPurchased = 0;
    public int allYellowPurchased = 0;
    public int allGreenPurchased = 0;
    public int allSavedPurchased = 0;

    /**
     * allTime and allLongestStreak have no initializer and start at the Java default of 0.
     */
    public long allTime;

    public int quizTotal = 0;
    public int quizCompleted = 0;
    public int allLongestStreak;


    public CategoryInfoHolder() {
    }

    /**
     * Asset's state is not read here, matching writeToParcel, which does not call super. allTime
     * is read after quizCompleted, not where it is declared, because that is where writeToParcel
     * puts it.
     */
    public CategoryInfoHolder(Parcel in) {
        ArrayList<CategoryInfo> categoryInfos = new ArrayList<>();
        in.readTypedList(categoryInfos, CategoryInfo.CREATOR);
        categoryInfoList.addAll(categoryInfos);

        allUnansweredTotal = in.readInt();
        allIncorrectTotal = in.readInt();
        allCorrectTotal = in.readInt();

        allRedTotal = in.readInt();
        allYellowTotal = in.readInt();
        allGreenTotal = in.readInt();
        allSavedTotal = in.readInt();

        allUnansweredPurchased = in.readInt();
        allRedPurchased = in.readInt();
        allYellowPurchased = in.readInt();
        allGreenPurchased = in.readInt();
        allSavedPurchased = in.readInt();

        quizTotal = in.readInt();
        quizCompleted = in.readInt();

        allTime = in.readLong();
        
        allLongestStreak = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is the Parcel format: list, the three answer totals, the four flag totals,
     * the five purchased totals, the two quiz counts, allTime and then allLongestStreak. Any
     * change has to be mirrored in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(categoryInfoList);

        dest.writeInt(allUnansweredTotal);
        dest.writeInt(allIncorrectTotal);
        dest.writeInt(allCorrectTotal);

        dest.writeInt(allRedTotal);
        dest.writeInt(allYellowTotal);
        dest.writeInt(allGreenTotal);
        dest.writeInt(allSavedTotal);

        dest.writeInt(allUnansweredPurchased);
        dest.writeInt(allRedPurchased);
        dest.writeInt(allYellowPurchased);
        dest.writeInt(allGreenPurchased);
        dest.writeInt(allSavedPurchased);

        dest.writeInt(quizTotal);
        dest.writeInt(quizCompleted);

        dest.writeLong(allTime);

        dest.writeInt(allLongestStreak);
    }

}
