package com.qualadex.android.model.questionnaire;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.FlashcardAsset;

import java.util.ArrayList;

/**
 * Body of POST /questionnaires in both directions: the request carries the questionnaire id, the
 * user and the response to the current question; the reply carries the next question id (0 =
 * none), the user's classification, the answers so far and the purchase orders granted. The
 * flashcard of the next question is loaded on the device and not sent.
 * JSON keys chosen: id, user_id, hlt_user_id, next_question, classification, current_state,
 * purchase_orders, successful, response.
 */
public class Question extends Asset {

    //region Members
    @Expose
    private String id;
    @Expose
    private String user_id;
    @Expose
    private int hlt_user_id;
    @Expose
    private int next_question;
    @Expose
    private String classification;
    @Expose
    private ArrayList<State> current_state;
    @Expose
    private ArrayList<Integer> purchase_orders;
    @Expose
    private boolean successful;
    @Expose
    private JsonElement response;

    private FlashcardAsset flashcardAsset;
    //endregion

    //region Constructor
    public Question() {}
    protected Question(Parcel in) {
        id = in.readString();
        user_id = in.readString();
        hlt_user_id = in.readInt();
        next_question = in.readInt();
        classification = in.readString();
        current_state = new Gson().fromJson(in.readString(), new TypeToken<ArrayList<State>>() {}.getType());
        purchase_orders = new Gson().fromJson(in.readString(), new TypeToken<ArrayList<Integer>>() {}.getType());
        successful = in.readByte() != 0;
        String responseJson = in.readString();
        response = responseJson != null ? JsonParser.parseString(responseJson) : null;
        flashcardAsset = in.readParcelable(FlashcardAsset.class.getClassLoader());
    }
    //endregion

    //region Parcelable
    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel in) {
            return new Question(in);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The answers and purchase orders travel as JSON text (null stays null).
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(user_id);
        dest.writeInt(hlt_user_id);
        dest.writeInt(next_question);
        dest.writeString(classification);
        dest.writeString(current_state != null ? new Gson().toJson(current_state) : null);
        dest.writeString(purchase_orders != null ? new Gson().toJson(purchase_orders) : null);
        dest.writeByte((byte) (successful ? 1 : 0));
        dest.writeString(response != null ? response.toString() : null);
        dest.writeParcelable(flashcardAsset, flags);
    }
    //endregion

    //region Getters
    public String getId() {
        return id;
    }
    public String getUserId() {
        return user_id;
    }
    public int getHltUserId() {
        return hlt_user_id;
    }
    public int getNextQuestion() {
        return next_question;
    }
    public String getClassification() {
        return classification;
    }
    @Nullable
    public ArrayList<State> getCurrentState() {
        return current_state;
    }
    @Nullable
    public ArrayList<Integer> getPurchaseOrders() {
        return purchase_orders;
    }
    public boolean getSuccessful() {
        return successful;
    }
    @Nullable
    public FlashcardAsset getFlashcardAsset() {
        return flashcardAsset;
    }
    //endregion

    //region Setters
    public void setId(String id) {
        this.id = id;
    }
    public void setUserId(String user_id) {
        this.user_id = user_id;
    }
    public void setHltUserId(int hlt_user_id) {
        this.hlt_user_id = hlt_user_id;
    }
    public void setNextQuestion(int next_question) {
        this.next_question = next_question;
    }
    public void setClassification(String classification) {
        this.classification = classification;
    }
    public void setCurrentState(@Nullable ArrayList<State> current_state) {
        this.current_state = current_state;
    }
    public void setPurchaseOrders(ArrayList<Integer> purchase_orders) {
        this.purchase_orders = purchase_orders;
    }
    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }
    public void setResponse(JsonElement response) {
        this.response = response;
    }
    public void setFlashcardAsset(@Nullable FlashcardAsset flashcardAsset) {
        this.flashcardAsset = flashcardAsset;
    }
    //endregion
}
