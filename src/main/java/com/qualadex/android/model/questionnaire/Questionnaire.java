package com.qualadex.android.model.questionnaire;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.qualadex.android.model.Asset;

/**
 * A questionnaire (e.g. onboarding) from GET /questionnaires/{id}; the same JSON shape carries the
 * user's state in the reply of the questionnaire_user_states request. The question in progress,
 * the user's first name and the summary built from the answers are set on the device.
 * JSON keys chosen: id, name, welcome_html, summary_html, questionnaire_user_state.
 */
public class Questionnaire extends Asset {

    //region Members
    @Expose
    private int id;
    @Expose
    private String name;
    @Expose
    private String welcome_html;
    @Expose
    private String summary_html;
    @Expose
    private QuestionnaireUserState questionnaire_user_state;

    private String summary;
    private String userFirstName;
    private Question question;
    //endregion

    //region Constructor
    public Questionnaire() {}
    protected Questionnaire(Parcel in) {
        id = in.readInt();
        name = in.readString();
        welcome_html = in.readString();
        summary_html = in.readString();
        questionnaire_user_state = new Gson().fromJson(in.readString(), QuestionnaireUserState.class);
        summary = in.readString();
        userFirstName = in.readString();
        question = in.readParcelable(Question.class.getClassLoader());
    }
    //endregion

    //region Parcelable
    public static final Parcelable.Creator<Questionnaire> CREATOR = new Parcelable.Creator<Questionnaire>() {
        @Override
        public Questionnaire createFromParcel(Parcel in) {
            return new Questionnaire(in);
        }

        @Override
        public Questionnaire[] newArray(int size) {
            return new Questionnaire[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The user state travels as JSON text (null stays null).
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(welcome_html);
        dest.writeString(summary_html);
        dest.writeString(questionnaire_user_state != null ? new Gson().toJson(questionnaire_user_state) : null);
        dest.writeString(summary);
        dest.writeString(userFirstName);
        dest.writeParcelable(question, flags);
    }
    //endregion

    //region Getters
    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    @Nullable
    public String getWelcomeHtml() {
        return welcome_html;
    }
    @Nullable
    public String getSummaryHtml() {
        return summary_html;
    }
    public String getSummary() {
        return summary;
    }
    public String getUserFirstName() {
        return userFirstName;
    }
    public Question getQuestion() {
        return question;
    }
    @Nullable
    public QuestionnaireUserState getQuestionnaireUserState() {
        return questionnaire_user_state;
    }
    //endregion

    //region Setters
    public void setId(int id) {
        this.id = id;
    }
    public void setSummary(String summary) {
        this.summary = summary;
    }
    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }
    public void setQuestion(Question question) {
        this.question = question;
    }
    public void setQuestionnaireUserState(@Nullable QuestionnaireUserState questionnaire_user_state) {
        this.questionnaire_user_state = questionnaire_user_state;
    }
    //endregion
}
