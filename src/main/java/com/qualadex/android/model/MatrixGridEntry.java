/*
 * Collects each answer's id and column selections into one list, which toString turns into JSON
 * for storage.
 */
package com.qualadex.android.model;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The user's matrix grid answer: for each answer row its id and the selected state of each
 * column. Stored as raw answer data; toString() writes the JSON that FlashcardState reads back
 * with a plain Gson, and Utils restores the rows from matrix_grid_selections.
 * JSON keys chosen: matrix_grid_selections, answer_id, selections.
 */
public class MatrixGridEntry {

    public ArrayList<Selection> matrix_grid_selections = new ArrayList<>();

    /**
     * For Gson, so JSON without matrix_grid_selections still gives an empty list.
     */
    private MatrixGridEntry() {}

    /**
     * One selection per answer, in the order given, taken from each answer's matrix grid
     * selection.
     */
    public MatrixGridEntry(@NonNull ArrayList<AnswerAsset> answers) {
        // An empty answer list gives {"matrix_grid_selections":[]}. Each selection list is stored
        // exactly as getMatrixGridSelected returns it.
        for (AnswerAsset answer : answers) {
            Selection selection = new Selection();
            selection.answer_id = answer.getId();
            selection.selections = answer.getMatrixGridSelected();
            matrix_grid_selections.add(selection);
        }
    }

    @Override
    public String toString() {
        // A default Gson omits null fields, so a Selection whose selections is null is written
        // with answer_id only.
        return new Gson().toJson(this);
    }

    /**
     * One row of the grid: answer_id ties it to an AnswerAsset, and selections holds one Boolean
     * per column.
     */
    public static class Selection {
        public int answer_id;
        public ArrayList<Boolean> selections;
    }
}
