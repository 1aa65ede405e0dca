package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Objects;

/**
 * Config of a start widget (the widget's config JSON): texts, icon, and the first questions to
 * answer. Created with AssetFactory.createAssetFromResponse from DashboardWidgetAsset.getConfig().
 */
public class WidgetStartConfig extends Asset {

    @Expose
    public String title;
    @Expose
    public String description;
    @Expose
    public String info;
    @Expose
    public String start_button_text;
    @Expose
    public int attachment_id;
    @Expose
    public int grouping_id;
    @Expose
    public int start_category_id;
    /**
     * Questions in the order they are offered; may be reordered or trimmed after parsing.
     */
    @Expose
    public Flashcard[] start_flashcards;

    /**
     * One configured question: a flashcard in a category. Equal when both ids are equal.
     */
    public static class Flashcard {
        @Expose
        public int flashcard_id;
        @Expose
        public int category_id;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Flashcard that = (Flashcard) o;
            return flashcard_id == that.flashcard_id && category_id == that.category_id;
        }

        @Override
        public int hashCode() {
            return Objects.hash(flashcard_id, category_id);
        }
    }

    public WidgetStartConfig() { }

    /**
     * Read order must match writeToParcel; the questions are written as a count and id pairs.
     */
    public WidgetStartConfig(Parcel in) {
        title = in.readString();
        description = in.readString();
        info = in.readString();
        start_button_text = in.readString();
        attachment_id = in.readInt();
        grouping_id = in.readInt();
        start_category_id = in.readInt();
        int count = in.readInt();
        if (count >= 0) {
            start_flashcards = new Flashcard[count];
            for (int i = 0; i < count; i++) {
                start_flashcards[i] = new Flashcard();
                start_flashcards[i].flashcard_id = in.readInt();
                start_flashcards[i].category_id = in.readInt();
            }
        }
    }

    public static final Parcelable.Creator<WidgetStartConfig> CREATOR = new Parcelable.Creator<WidgetStartConfig>() {
        @Override
        public WidgetStartConfig createFromParcel(Parcel source) {
            return new WidgetStartConfig(source);
        }

        @Override
        public WidgetStartConfig[] newArray(int size) {
            return new WidgetStartConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(info);
        dest.writeString(start_button_text);
        dest.writeInt(attachment_id);
        dest.writeInt(grouping_id);
        dest.writeInt(start_category_id);
        // -1 marks a null array.
        if (start_flashcards == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(start_flashcards.length);
            for (Flashcard flashcard : start_flashcards) {
                dest.writeInt(flashcard.flashcard_id);
                dest.writeInt(flashcard.category_id);
            }
        }
    }
}
