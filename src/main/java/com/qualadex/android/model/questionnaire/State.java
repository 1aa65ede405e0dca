package com.qualadex.android.model.questionnaire;

import android.database.Cursor;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;

/**
 * The user's answer to one questionnaire question. The API sends the response as a single value
 * or as an array of values; getResponse() gives the value itself or the JSON text of the array,
 * which is also the form stored in the "response" column.
 * JSON keys and columns chosen: question_id, response, timestamp.
 */
public class State {

    @Expose
    private int question_id;
    @Expose
    private JsonElement response;
    @Expose
    private String timestamp;

    public State(Cursor cursor) {
        int index = cursor.getColumnIndex("question_id");
        if (index != -1) {
            question_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("response");
        if (index != -1 && !cursor.isNull(index)) {
            response = new JsonPrimitive(cursor.getString(index));
        }

        index = cursor.getColumnIndex("timestamp");
        if (index != -1) {
            timestamp = cursor.getString(index);
        }
    }

    public int getQuestionId() {
        return question_id;
    }

    public String getResponse() {
        if (response == null || response.isJsonNull()) {
            return null;
        }
        return response.isJsonPrimitive() ? response.getAsString() : response.toString();
    }

    public String getTimestamp() {
        return timestamp;
    }
}
