/*
 * Produces display data for one user's possibility-of-passing view. doWork resolves the active
 * user if none is set and builds Data from locally stored state, posting it at once. It then
 * uploads flashcard states, pauses, downloads fresh PossibilityOfPassingState and rebuilds Data
 * from storage, flagging whether the download succeeded. Data turns the raw state into a display
 * type, a percentage and texts. It keeps per-user terms acceptance in default shared preferences
 * and can be written to a Parcel.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.PossibilityOfPassingState;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.android.ui.PossibilityOfPassingView;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class PossibilityOfPassingViewModel extends BaseViewModel<PossibilityOfPassingViewModel.Data> {

    private UserAsset mUserAsset;

    /**
     * Builds Data only from stored state; successful is copied straight into the result. With no
     * user, only that flag is set and the other fields keep their defaults: type 0, userId 0 and
     * not locked.
     */
    @NonNull
    private Data getLocalData(@NonNull final Context context, final boolean successful) {
        Debug.v();

        final Data data = new Data();
        data.successful = successful;
        if (mUserAsset == null) {
            return data;
        }
        data.userId = mUserAsset.getId();
        data.possibilityOfPassingState = AssetHelper.loadPossibilityOfPassingState(context, mUserAsset);

        // Must run after the state is assigned; when no state is stored it returns early and type
        // stays 0.
        data.setupForUI(context);

        // A missing or zero product var, which defaults to 0, turns the lock check off. Only users
        // whose classification id equals a positive configured id can be locked.
        int premiumClassificationId = AssetHelper.loadProductVar(context,
                context.getString(R.string.tiered_subscription_classification_id), 0);

        // Tiered subscription users must own the PoP feature
        if (premiumClassificationId > 0 && mUserAsset.getClassificationId() == premiumClassificationId) {

            Debug.v("Check for PoP feature ownership");

            // locked is true when the purchased features lack this exact string.
            data.locked = !PurchaseOrderHelper.getInstance(context).getPurchaseData().purchasedFeatures
                    .contains("Possibility of Passing");
        }

        return data;
    }

    @Override
    public Data doWork(@NonNull final Context context) {
        // If user is null, retrieve active user from user default preferences...
        if (mUserAsset == null) {
            mUserAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        }

        // successful is true here because no server call has been made yet.
        Data fastBindData = getLocalData(context, true);

        // Post the local data immediately if it differs from the current value.
        if (!Objects.equals(fastBindData, getData().getValue())) {

            // Lets the UI show stored data before the slower upload, pause and download below
            // finish.
            getData().postValue(fastBindData);
        }

        // If no user could be loaded, the network steps are skipped and the local data is
        // returned.
        if (mUserAsset != null) {
            // Upload changed flashcard states, then download PossibilityOfPassingState objects from server.
            Debug.v("Uploading flashcard states");
            SyncUtils.uploadFlashcardStates(context, mUserAsset);

            // Wait briefly before downloading the updated state.
            try {
                // Pauses 500 ms between upload and download; an interrupt only cuts the pause
                // short and is otherwise ignored.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }

            Debug.v("Downloading possibility of passing state");
            // The download result only sets successful; the rebuilt Data reads whatever state is
            // stored by then.
            boolean successful = SyncUtils.downloadStates(context, mUserAsset,
                    PossibilityOfPassingState.class).successful;

            return getLocalData(context, successful);
        }

        return fastBindData;
    }

    public static class Data implements Parcelable {

        /**
         * Formatted with the user id, so user 42 gets the key
         * possibility_of_passing_terms_accepted_42 and acceptance is kept per user.
         */
        private static final String SHARED_PREFS_TERMS_ACCEPTED_USER_ID = "possibility_of_passing_terms_accepted_%1$s";

        /**
         * 0 while no state exists. setupForUI sets 1 when both the possibility and the calculation
         * time are zero, otherwise 2 if terms are not accepted and 3 if they are.
         */
        @PossibilityOfPassingView.DisplayType
        public int type = 0;
        public int percentage;
        public boolean successful;
        @Nullable
        public CharSequence title;
        @Nullable
        public String detailInfo;
        @Nullable
        public String lastUpdated;
        @Nullable
        public PossibilityOfPassingState possibilityOfPassingState;
        public int userId;

        public boolean locked;

        public Data() {
        }

        /**
         * Saves through apply(), which writes asynchronously. The flag is only read in setupForUI,
         * so type changes only when that method runs again.
         */
        public void acceptTerms(Context context, boolean value) {
            Debug.v();
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(String.format(SHARED_PREFS_TERMS_ACCEPTED_USER_ID, userId), value)
                    .apply();
        }

        public void setupForUI(@NonNull Context context) {
            Debug.v();

            if (possibilityOfPassingState == null) {
                return;
            }

            // Resets the fields so values from an earlier call do not carry over into the new
            // display type.
            type = 0;
            percentage = 0;
            title = null;
            detailInfo = null;
            lastUpdated = null;

            if (possibilityOfPassingState.getPossibilityOfPassing() == 0
                    && possibilityOfPassingState.getCalculatedAt() == 0) {
                type = 1;

                int questionsAnswered = possibilityOfPassingState.getQuestionsAnswered();
                int questionsConsidered = possibilityOfPassingState.getQuestionsConsidered();
                int nextAdjustment = possibilityOfPassingState.getNextAdjustment();
                // Example: 30 considered and 10 next adjustment gives a total of 40, and float
                // division gives (30/40)*100 = 75. A total of zero gives 0 instead of dividing by
                // zero.
                int totalQuestions = questionsConsidered + nextAdjustment;

                percentage = totalQuestions != 0
                        ? (int) (((float) questionsConsidered / (float) totalQuestions) * 100)
                        : 0;
                title = String.valueOf(nextAdjustment);
                // With 25 answered and 10 next adjustment, the detail text gets 25 and 35.
                detailInfo = context.getString(R.string.pop_answered_vs_total,
                        questionsAnswered,
                        questionsAnswered + nextAdjustment);

            } else {
                boolean termsAccepted = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean(String.format(SHARED_PREFS_TERMS_ACCEPTED_USER_ID, userId), false);
                Debug.v("termsAccepted: %b", termsAccepted);

                type = termsAccepted ? 3 : 2;

                percentage = possibilityOfPassingState.getPossibilityOfPassing();

                // The first segment whose inclusive range contains the percentage sets title and
                // detail; 60 matches a 50 to 75 segment. If none matches, both stay null.
                for (PossibilityOfPassingView.Segment segment : possibilityOfPassingState.getSegments()) {
                    Debug.v("segment: %s", segment);
                    if (percentage >= segment.start && percentage <= segment.end) {
                        title = Html.fromHtml(segment.description, Html.FROM_HTML_MODE_LEGACY);
                        detailInfo = context.getString(R.string.pop_segment_percentage_info, segment.start, segment.end);
                        break;
                    }
                }
                // calculatedAt holds seconds and is converted to milliseconds for DateUtils, then
                // shown as a numeric date with the year.
                lastUpdated = context.getString(R.string.pop_last_adjustment_date,
                        DateUtils.formatDateTime(context, TimeUnit.SECONDS.toMillis(possibilityOfPassingState.getCalculatedAt()),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE));
            }
        }

        @NonNull
        @Override
        public String toString() {
            // Serializes every field to JSON with Gson.
            return new Gson().toJson(this);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes fields in the exact order the Parcel constructor reads them: successful as a
            // byte, locked as an int.
            dest.writeByte((byte) (successful ? 1 : 0));
            dest.writeInt(this.type);
            dest.writeInt(this.percentage);
            TextUtils.writeToParcel(title, dest, flags);
            dest.writeString(this.detailInfo);
            dest.writeString(this.lastUpdated);
            dest.writeParcelable(this.possibilityOfPassingState, flags);
            dest.writeInt(this.userId);
            dest.writeInt(this.locked ? 1 : 0);
        }

        public Data(Parcel in) {
            this.successful = in.readByte() != 0;
            this.type = in.readInt();
            this.percentage = in.readInt();
            // Reads title in the TextUtils format that writeToParcel used, so it comes back as a
            // CharSequence rather than a plain String.
            this.title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            this.detailInfo = in.readString();
            this.lastUpdated = in.readString();
            // Uses the class loader of PossibilityOfPassingState to recreate the nested
            // Parcelable.
            this.possibilityOfPassingState = in.readParcelable(PossibilityOfPassingState.class.getClassLoader());
            this.userId = in.readInt();
            this.locked = in.readInt() == 1;
        }

        public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel source) {
                return new Data(source);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }
}
