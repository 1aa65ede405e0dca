/*
 * Turns a list of answers into their ids, keeping the list order, and serializes that array as
 * JSON through Gson reflection.
 */
package com.qualadex.android.model;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The order in which the user placed the answers of an ordered response question, as answer ids.
 * Stored as raw answer data; toString() writes the JSON that FlashcardState reads back with a
 * plain Gson.
 * JSON key chosen: ordered_answer_ids.
 */
public class OrderedResponseEntry {

    /**
     * Starts empty, so an instance built with the no-argument constructor still writes an empty
     * array instead of null.
     */
    private int[] ordered_answer_ids = new int[0];

    public OrderedResponseEntry() {}

    /**
     * Takes the answers in their current order.
     */
    public OrderedResponseEntry(@NonNull ArrayList<AnswerAsset> answers) {
        ordered_answer_ids = new int[answers.size()];
        for (int i = 0; i < answers.size(); i++) {
            ordered_answer_ids[i] = answers.get(i).getId();
        }
    }

    @Override
    public String toString() {
        // Gson reads every field by reflection, so the field name itself is the JSON key.
        return new Gson().toJson(this);
    }

    /**
     * Never null; JSON without the key gives an empty array.
     */
    @NonNull
    public int[] getOrderedAnswerIds() {
        return ordered_answer_ids != null ? ordered_answer_ids : new int[0];
    }
}
