/*
 * Holds one possibility-of-passing snapshot and converts it between four forms: Gson JSON through
 * the @Expose fields, an Android Parcel, a database Cursor row, and ContentValues written to the
 * table at getDatabaseUri. Each constructor, writeToParcel and getContentValues calls into
 * BaseState first, then handles the seven numeric fields, then the segment list. Segments travel
 * as a typed list inside a Parcel but as a single JSON text column in the database. The Parcel
 * read order, the Cursor column names and the ContentValues keys must all stay in step with their
 * counterparts.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.ui.PossibilityOfPassingView;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Model representing the state of a possibility of passing calculation.
 */

@Api(path = "pop")
public class PossibilityOfPassingState extends BaseState {

    ///////////////////////////////////////////////////////////////////////////
    // Data
    ///////////////////////////////////////////////////////////////////////////

    @Expose
    private long calculated_at;
    @Expose
    private int confidence;
    @Expose
    private int next_adjustment;
    @Expose
    private int possibility_of_passing;
    @Expose
    private int questions_answered;
    @Expose
    private int questions_considered;
    @Expose
    private int total_adjustments;
    /**
     * Starts as an empty list for two reasons. The Parcel constructor can fill it in place, and a
     * Cursor without a segments column still leaves a non-null list.
     */
    @Expose
    private ArrayList<PossibilityOfPassingView.Segment> segments = new ArrayList<>();

    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////

    public static final String[] PROJECTION = new String[] {
        "possibility_of_passing.calculated_at",
        "possibility_of_passing.confidence",
        "possibility_of_passing.next_adjustment",
        "possibility_of_passing.possibility_of_passing",
        "possibility_of_passing.questions_answered",
        "possibility_of_passing.questions_considered",
        "possibility_of_passing.total_adjustments",
        "possibility_of_passing.segments"
    };

    ///////////////////////////////////////////////////////////////////////////
    // Creator
    ///////////////////////////////////////////////////////////////////////////

    public static final Parcelable.Creator<PossibilityOfPassingState> CREATOR = new Parcelable.Creator<PossibilityOfPassingState>() {
        // Required by Parcelable; rebuilds an instance through the Parcel constructor, which reads
        // BaseState's data before this class's fields.
        @Override
        public PossibilityOfPassingState createFromParcel(Parcel in) {
            return new PossibilityOfPassingState(in);
        }

        @Override
        public PossibilityOfPassingState[] newArray(int size) {
            return new PossibilityOfPassingState[size];
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public PossibilityOfPassingState() {
        super();
    }

    /**
     * Reads in exactly the order writeToParcel writes: BaseState's data, one long, six ints, then
     * the segment list. A change on one side must be mirrored on the other, or later values shift
     * and are read into the wrong fields.
     */
    public PossibilityOfPassingState(Parcel in) {
        super(in);
        calculated_at = in.readLong();
        confidence = in.readInt();
        next_adjustment = in.readInt();
        possibility_of_passing = in.readInt();
        questions_answered = in.readInt();
        questions_considered = in.readInt();
        total_adjustments = in.readInt();
        // Fills the list made by the field initializer, which has already run because initializers
        // execute as soon as super(in) returns.
        in.readTypedList(segments, PossibilityOfPassingView.Segment.CREATOR);
    }

    /**
     * Columns are looked up by bare name, and getColumnIndex returns -1 when the cursor lacks one;
     * the field then keeps its default. A cursor holding only some of these columns therefore
     * yields zeros for the rest and an empty segment list.
     */
    public PossibilityOfPassingState(Cursor cursor) {
        super(cursor);
        int index = cursor.getColumnIndex("calculated_at");
        if (index != -1) calculated_at = cursor.getLong(index);
        index = cursor.getColumnIndex("confidence");
        if (index != -1) confidence = cursor.getInt(index);
        index = cursor.getColumnIndex("next_adjustment");
        if (index != -1) next_adjustment = cursor.getInt(index);
        index = cursor.getColumnIndex("possibility_of_passing");
        if (index != -1) possibility_of_passing = cursor.getInt(index);
        index = cursor.getColumnIndex("questions_answered");
        if (index != -1) questions_answered = cursor.getInt(index);
        index = cursor.getColumnIndex("questions_considered");
        if (index != -1) questions_considered = cursor.getInt(index);
        index = cursor.getColumnIndex("total_adjustments");
        if (index != -1) total_adjustments = cursor.getInt(index);
        index = cursor.getColumnIndex("segments");
        // The column holds the JSON text written by getContentValues. The TypeToken carries the
        // generic element type so Gson builds Segment objects, and a stored "[]" gives an empty
        // list.
        if (index != -1) segments = new Gson().fromJson(cursor.getString(index), new TypeToken<ArrayList<PossibilityOfPassingView.Segment>>(){}.getType());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parcelable
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no CONTENTS_FILE_DESCRIPTOR flag is set.
        return 0;
    }

    /**
     * The super call must come first, because the Parcel constructor reads BaseState's data before
     * the fields below.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(calculated_at);
        dest.writeInt(confidence);
        dest.writeInt(next_adjustment);
        dest.writeInt(possibility_of_passing);
        dest.writeInt(questions_answered);
        dest.writeInt(questions_considered);
        dest.writeInt(total_adjustments);
        // Written last, after the one long and six ints, matching the readTypedList call that ends
        // the Parcel constructor.
        dest.writeTypedList(segments);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Getter / Setter Methods
    ///////////////////////////////////////////////////////////////////////////

    public long getCalculatedAt() {
        return calculated_at;
    }

    public int getConfidence() {
        return confidence;
    }

    public int getNextAdjustment() {
        return next_adjustment;
    }

    public int getPossibilityOfPassing() {
        return possibility_of_passing;
    }

    public int getQuestionsAnswered() {
        return questions_answered;
    }

    public int getQuestionsConsidered() {
        return questions_considered;
    }

    public int getTotalAdjustments() {
        return total_adjustments;
    }

    /**
     * Returns the stored list itself rather than a copy, so changes the caller makes alter this
     * state and its equals and hashCode results.
     */
    public ArrayList<PossibilityOfPassingView.Segment> getSegments() {
        return segments;
    }

    public void setCalculatedAt(long calculated_at) {
        this.calculated_at = calculated_at;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    public void setNextAdjustment(int next_adjustment) {
        this.next_adjustment = next_adjustment;
    }

    public void setPossibilityOfPassing(int possibility_of_passing) {
        this.possibility_of_passing = possibility_of_passing;
    }

    public void setQuestionsAnswered(int questions_answered) {
        this.questions_answered = questions_answered;
    }

    public void setQuestionsConsidered(int questions_considered) {
        this.questions_considered = questions_considered;
    }

    public void setTotalAdjustments(int total_adjustments) {
        this.total_adjustments = total_adjustments;
    }

    /**
     * Keeps the given list by reference. A null passed here is stored as is, and getContentValues
     * then writes it as the JSON text null.
     */
    public void setSegments(ArrayList<PossibilityOfPassingView.Segment> segments) {
        this.segments = segments;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Database
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public ContentValues getContentValues() {
        // Starts from BaseState's values so the row also carries the inherited columns. It then
        // adds one column per field under the same bare names the Cursor constructor looks up.
        ContentValues contentValues = super.getContentValues();
        contentValues.put("calculated_at", calculated_at);
        contentValues.put("confidence", confidence);
        contentValues.put("next_adjustment", next_adjustment);
        contentValues.put("possibility_of_passing", possibility_of_passing);
        contentValues.put("questions_answered", questions_answered);
        contentValues.put("questions_considered", questions_considered);
        contentValues.put("total_adjustments", total_adjustments);
        // Stores the whole list as one JSON array string, for example "[]" for an empty list,
        // which the Cursor constructor parses back with Gson.
        contentValues.put("segments", new Gson().toJson(segments));
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        // The content provider table this state is written to and read from.
        return DatabaseContract.PossibilityOfPassingState.CONTENT_URI;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overridden Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison, so an instance of a subclass never equals a
        // PossibilityOfPassingState, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        PossibilityOfPassingState that = (PossibilityOfPassingState) o;
        // Only this class's eight fields are compared and BaseState's fields take no part, so two
        // states that differ only in inherited data are equal. Segments are compared through the
        // list's own equals, element by element.
        return calculated_at == that.calculated_at &&
                confidence == that.confidence &&
                next_adjustment == that.next_adjustment &&
                possibility_of_passing == that.possibility_of_passing &&
                questions_answered == that.questions_answered &&
                questions_considered == that.questions_considered &&
                total_adjustments == that.total_adjustments &&
                Objects.equals(segments, that.segments);
    }

    @Override
    public int hashCode() {

        // Hashes the same eight fields equals compares, so equal objects get equal hash codes; the
        // long and ints are boxed by Objects.hash.
        return Objects.hash(calculated_at, confidence, next_adjustment, possibility_of_passing, questions_answered, questions_considered, total_adjustments, segments);
    }
}
