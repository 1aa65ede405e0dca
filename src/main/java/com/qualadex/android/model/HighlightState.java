/*
 * Represents one highlight that moves between the database, the API, Parcels and the web
 * highlighter script. The cursor constructor and getContentValues cover the stored columns; the
 * Parcel pair also carries js_error_code after them. Two static helpers convert to and from the
 * script's JSON. fromHighlighterJson uses a plain Gson, so it also reads js_error_code, while
 * toHighlighterJson keeps only @Expose fields, so the code is never sent back to the script. A new
 * highlight is filled through setHighlightable and the other setters before it is stored.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.qualadex.android.Debug;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * A highlighted passage of a highlightable asset: the text, which occurrence of it (0-based) and
 * the section (data-highlightable-id) it lies in. The web highlighter script exchanges the same
 * JSON: it returns one object from createHighlight()/removeHighlight() and gets an array of them
 * in the data-highlights attribute.
 * Names chosen: API path and table "highlight_states"; columns and JSON keys highlightable_id,
 * highlightable_type, section_id, highlight_text, occurrence, mobile_created_at, deleted; JSON
 * key js_error_code (script result only, not stored).
 */
@Api(path = "highlight_states")
public class HighlightState extends BaseState {

    //region Members
    @Expose
    private int highlightable_id;
    @Expose
    private String highlightable_type;
    @Expose
    private String section_id;
    @Expose
    private String highlight_text;
    @Expose
    private int occurrence;

    /** 0 = ok; 100 = the selection spans more than one section. */
    private int js_error_code;
    //endregion

    //region Constructor
    public HighlightState() {}
    public HighlightState(Cursor cursor) {
        super(cursor);

        int index = cursor.getColumnIndex("highlightable_id");
        if (index != -1) {
            highlightable_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("highlightable_type");
        if (index != -1) {
            highlightable_type = cursor.getString(index);
        }

        index = cursor.getColumnIndex("section_id");
        if (index != -1) {
            section_id = cursor.getString(index);
        }

        index = cursor.getColumnIndex("highlight_text");
        if (index != -1) {
            highlight_text = cursor.getString(index);
        }

        index = cursor.getColumnIndex("occurrence");
        if (index != -1) {
            // Counts matches of the same text within the section from 0, so the second match of a
            // word in a section has occurrence 1.
            occurrence = cursor.getInt(index);
        }
    }
    public HighlightState(Parcel in) {
        super(in);

        highlightable_id = in.readInt();
        highlightable_type = in.readString();
        section_id = in.readString();
        highlight_text = in.readString();
        occurrence = in.readInt();
        // Read last, matching writeToParcel, which writes js_error_code after occurrence.
        js_error_code = in.readInt();
    }
    //endregion

    //region Statics
    /**
     * Parses what the highlighter script returned through evaluateJavascript: the object itself,
     * or the object already turned into a JSON string (then quoted once more).
     *
     * @return The highlight, or null when the text holds none.
     */
    @Nullable
    public static HighlightState fromHighlighterJson(@Nullable String json) {
        try {
            // Malformed text throws here and ends in the catch below, which returns null.
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                // When the script returned a JSON string rather than an object, the first parse
                // yields only that string's text, so the text is parsed a second time to reach the
                // object.
                element = JsonParser.parseString(element.getAsString());
            }

            // Anything other than an object, such as a JSON null, a number or an array, gives null
            // rather than a highlight.
            return element.isJsonObject() ? new Gson().fromJson(element, HighlightState.class) : null;
        } catch (Exception e) {
            Debug.v("Invalid highlighter result: %s", e);
            return null;
        }
    }

    /**
     * The highlights of one section as the JSON array the highlighter script restores.
     */
    @NonNull
    public static String toHighlighterJson(@NonNull ArrayList<HighlightState> highlightStates) {
        // Only @Expose fields are written, so js_error_code is left out; an empty list gives [].
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(highlightStates);
    }
    //endregion

    //region Overridden Methods
    public static final Parcelable.Creator<HighlightState> CREATOR = new Parcelable.Creator<HighlightState>() {
        @Override
        public HighlightState createFromParcel(Parcel in) {
            return new HighlightState(in);
        }

        @Override
        public HighlightState[] newArray(int size) {
            return new HighlightState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("highlightable_id", highlightable_id);
        values.put("highlightable_type", highlightable_type);
        values.put("section_id", section_id);
        values.put("highlight_text", highlight_text);
        values.put("occurrence", occurrence);
        values.put("mobile_created_at", getMobileCreatedAt());
        values.put("deleted", isDeleted());

        return values;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.HighlightStates.CONTENT_URI;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(highlightable_id);
        dest.writeString(highlightable_type);
        dest.writeString(section_id);
        dest.writeString(highlight_text);
        dest.writeInt(occurrence);
        dest.writeInt(js_error_code);
    }
    //endregion

    //region Getters
    public String getSectionId() {
        return section_id;
    }
    public String getHighlightText() {
        return highlight_text;
    }
    public int getOccurrence() {
        return occurrence;
    }
    public int getJsErrorCode() {
        return js_error_code;
    }
    //endregion

    //region Setters
    /**
     * The asset the highlight belongs to, by id and asset type.
     */
    public void setHighlightable(@NonNull Syncable highlightable) {
        // Both values come from the same Syncable, so the id and the type always name one asset.
        highlightable_id = highlightable.getId();
        highlightable_type = highlightable.getType();
    }
    public void setSectionId(String section_id) {
        this.section_id = section_id;
    }
    public void setHighlightText(String highlight_text) {
        this.highlight_text = highlight_text;
    }
    public void setOccurrence(int occurrence) {
        this.occurrence = occurrence;
    }
    //endregion
}
