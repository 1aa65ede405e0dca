/*
 * Wraps the list of profile state entries that the API returns for the user, so Gson can fill it
 * and the whole list can pass between components as one parcelable. The list is parceled as a
 * typed list of UserProfileStateEntry and rebuilt with that class's CREATOR. No database row is
 * written for the wrapper itself.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;

/**
 * The user's profile state as the API sends it: the list of its entries. It is no row of its own;
 * each entry is stored as a UserProfileStateEntry.
 * Names chosen: API path "user_profile_states"; JSON key user_profile_state_entries.
 */
@Api(path = "user_profile_states")
public class UserProfileState extends Asset {

    @Expose
    private ArrayList<UserProfileStateEntry> user_profile_state_entries = new ArrayList<>();

    public UserProfileState() {}
    public UserProfileState(Parcel in) {
        // Fills the already created list in place, in the order writeToParcel wrote the entries.
        in.readTypedList(user_profile_state_entries, UserProfileStateEntry.CREATOR);
    }

    public static final Parcelable.Creator<UserProfileState> CREATOR = new Parcelable.Creator<UserProfileState>() {
        @Override
        public UserProfileState createFromParcel(Parcel in) {
            return new UserProfileState(in);
        }

        @Override
        public UserProfileState[] newArray(int size) {
            return new UserProfileState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeTypedList(user_profile_state_entries);
    }

    @NonNull
    public ArrayList<UserProfileStateEntry> getUserProfileStateEntries() {
        // The fallback is used only when the field has been set to null; the empty list is not
        // stored, so anything added to it is lost.
        return user_profile_state_entries != null ? user_profile_state_entries : new ArrayList<>();
    }
}
