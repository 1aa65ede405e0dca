/*
 * Checks that each kind of answer entry survives the round trip the app relies on. An entry is
 * serialized with toString into a FlashcardState's raw answer data, read back through the state's
 * typed getters, and then judged by Utils.isAnsweredCorrectly or by the entry's own check. Small
 * builders assemble the answers, flashcard and state in memory, with no database or network. Each
 * test covers one question type, including empty, null or malformed raw data, which must fall back
 * to a wrong grade or an empty entry.
 */
package com.qualadex.android.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;

import com.qualadex.android.Utils;
import com.qualadex.android.testing.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The answer entries are stored as toString() in FlashcardState.raw_answer_data (and, for numeric
 * answers, as AnswerAsset.text) and read back with a plain Gson; the grading code must then see
 * the same answer.
 */
@RunWith(AppRunner.class)
public class AnswerEntriesTest {

    /**
     * Robolectric's application, passed to the grading code that takes a Context.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Only the id is set; each test adds the fields its question type grades on.
     */
    private static AnswerAsset answer(int id) {
        AnswerAsset answer = new AnswerAsset();
        answer.setId(id);
        return answer;
    }

    /**
     * Builds a flashcard whose state carries the given raw answer data, which is where grading
     * reads the user's answer from; rawAnswerData may be empty or null to model an unanswered
     * card.
     */
    private static FlashcardAsset flashcard(String questionType, ArrayList<AnswerAsset> answers, String rawAnswerData) {
        FlashcardState state = new FlashcardState();
        state.setRawAnswerData(rawAnswerData);
        FlashcardAsset flashcard = new FlashcardAsset();
        flashcard.setQuestionType(questionType);
        flashcard.setAnswers(answers);
        flashcard.setFlashcardState(state);
        return flashcard;
    }

    /**
     * Serializes a decimal entry in its stored form, so both the correct answer text and the
     * user's answer go through the same format.
     */
    private static String numeric(String value) {
        AnswerNumericEntry entry = new AnswerNumericEntry();
        entry.setNumeric(value);
        return entry.toString();
    }

    /**
     * Like numeric but for a fraction; numerator and denominator stay strings, so 2 over 4 is
     * stored as given and not reduced.
     */
    private static String fraction(String numerator, String denominator) {
        AnswerNumericEntry entry = new AnswerNumericEntry();
        entry.setNumerator(numerator);
        entry.setDenominator(denominator);
        return entry.toString();
    }

    /**
     * Parses raw data back through the same getter the grading uses, so the decoded fields can be
     * checked directly.
     */
    private static AnswerNumericEntry read(String rawAnswerData) {
        FlashcardState state = new FlashcardState();
        state.setRawAnswerData(rawAnswerData);
        return state.getRawAnswerDataAsNumericEntry();
    }

    @Test
    public void numericEntriesAreGradedByValue() {
        AnswerAsset correct = answer(1);
        // "2.50" and "2.5" differ as strings, so the next assert passes only if the two are
        // compared as numbers.
        correct.setText(numeric("2.50"));
        ArrayList<AnswerAsset> answers = new ArrayList<>(Arrays.asList(correct));

        assertTrue(Utils.isAnsweredCorrectly(context(), flashcard("Numeric Entry", answers, numeric("2.5"))));
        assertFalse(Utils.isAnsweredCorrectly(context(), flashcard("Numeric Entry", answers, numeric("3"))));
        // The adapters store no raw answer for an entry that is not a number.
        assertFalse(read(numeric("-")).hasValidNumericEntryData());
        // An empty raw answer, which is what a non-number entry leaves, must grade as wrong rather
        // than fail to parse.
        assertFalse(Utils.isAnsweredCorrectly(context(), flashcard("Numeric Entry", answers, "")));

        correct.setText(fraction("1", "2"));
        // 1/2 against 2/4 are equal values with different parts, so fractions must be compared by
        // value; 2/3 then shows that a different value is rejected.
        assertTrue(Utils.isAnsweredCorrectly(context(), flashcard("Fractional Numeric Entry", answers, fraction("2", "4"))));
        assertFalse(Utils.isAnsweredCorrectly(context(), flashcard("Fractional Numeric Entry", answers, fraction("2", "3"))));
        // The denominator reads back as stored, 4, not reduced to 2.
        assertEquals("4", read(fraction("2", "4")).getDenominator());
        // A zero denominator never gives a valid fraction.
        assertFalse(read(fraction("1", "0")).hasValidFractionalEntryData());
    }

    @Test
    public void matrixGridSelectionsAreRestoredAndGraded() {
        ArrayList<AnswerAsset> answered = new ArrayList<>();
        ArrayList<AnswerAsset> fresh = new ArrayList<>();
        // Two rows, ids 1 and 2: row 1 selects column 0 and row 2 selects column 1, forming a
        // diagonal. answered holds the user's selections, and fresh holds the key with nothing
        // selected, as a card looks before its state is restored.
        for (int id = 1; id <= 2; id++) {
            AnswerAsset a = answer(id);
            a.setMatrixGridSelected(new ArrayList<>(Arrays.asList(id == 1, id == 2)));
            answered.add(a);

            AnswerAsset b = answer(id);
            b.setMatrixGridCorrect(new ArrayList<>(Arrays.asList(id == 1, id == 2)));
            b.setMatrixGridSelected(new ArrayList<>(Arrays.asList(false, false)));
            fresh.add(b);
        }

        // The card holds the fresh answers and keeps the user's selections only in raw data, so
        // grading fails until restoreAnswerSelectionFromState puts them back on the answers.
        FlashcardAsset flashcard = flashcard("Matrix Grid", fresh, new MatrixGridEntry(answered).toString());
        assertFalse(Utils.isAnsweredCorrectly(context(), flashcard));
        Utils.restoreAnswerSelectionFromState(flashcard);
        assertTrue(Utils.isAnsweredCorrectly(context(), flashcard));

        // No or broken raw data gives an empty entry.
        assertEquals(0, flashcard("Matrix Grid", fresh, "{").getFlashcardState().getRawAnswerDataAsMatrixGridEntry().matrix_grid_selections.size());
    }

    @Test
    public void orderedResponseKeepsTheUsersOrder() {
        AnswerAsset first = answer(7);
        first.setCorrectOrder(1);
        AnswerAsset second = answer(3);
        second.setCorrectOrder(2);
        ArrayList<AnswerAsset> userOrder = new ArrayList<>(Arrays.asList(first, second));

        // The same list serves as the answers and the stored entry, so the stored ids follow the
        // user's order, 7 then 3, not their numeric order.
        FlashcardAsset flashcard = flashcard("Ordered Response", userOrder, new OrderedResponseEntry(userOrder).toString());
        assertArrayEquals(new int[]{7, 3}, flashcard.getFlashcardState().getRawAnswerDataAsOrderedResponseEntry().getOrderedAnswerIds());
        // Ids 7 and 3 carry correct orders 1 and 2 and sit in that order, so the card grades
        // right.
        assertTrue(Utils.isAnsweredCorrectly(context(), flashcard));

        // The flashcard was built from this same list object; after the reverse the card must
        // grade wrong, while the stored raw data still lists 7 then 3.
        Collections.reverse(userOrder);
        assertFalse(Utils.isAnsweredCorrectly(context(), flashcard));
        // Null raw data must give an empty id array, not null.
        assertEquals(0, flashcard("Ordered Response", userOrder, null).getFlashcardState().getRawAnswerDataAsOrderedResponseEntry().getOrderedAnswerIds().length);
    }

    @Test
    public void hotspotIsCorrectInsideTheRectangle() {
        // The columns x1, y1, x2, y2 give HotspotAsset a rectangle from (10,20) to (100,200).
        MatrixCursor cursor = new MatrixCursor(new String[]{"x1", "y1", "x2", "y2"});
        cursor.addRow(new Object[]{10, 20, 100, 200});
        cursor.moveToFirst();
        HotspotAsset hotspot = new HotspotAsset(cursor);

        FlashcardState state = new FlashcardState();
        state.setRawAnswerData(new HotspotEntry(50, 60).toString());
        HotspotEntry entry = state.getRawAnswerDataAsHotspotEntry();
        assertEquals(50, entry.getX());
        assertEquals(60, entry.getY());
        // (50,60) lies inside both ranges; the next point, x 101, is one past the right edge x2 =
        // 100 and must miss.
        assertTrue(entry.isAnsweredCorrectly(hotspot));
        assertFalse(new HotspotEntry(101, 60).isAnsweredCorrectly(hotspot));
        // A null hotspot grades as wrong instead of throwing.
        assertFalse(entry.isAnsweredCorrectly(null));
    }
}
