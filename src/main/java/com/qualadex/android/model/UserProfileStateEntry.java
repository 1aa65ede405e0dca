/*
 * Holds one key-value entry of the user's profile state, which is stored as a row in the local
 * provider and exchanged with the API. The value is a string whose meaning depends on value_type.
 * Date entries are parsed and formatted through getValueAsDate, getValueAsCalenderDate,
 * getFormattedDateForApi and getFormattedDateValueForUserDisplay, while status entries are turned
 * into readable words by getFormattedStatusValueForUserDisplay. setValue is the only mutator, so
 * an edited entry goes back out through getContentValues or writeToParcel carrying its new value.
 * The cursor, parcel and content values paths all handle the base class first and must keep their
 * field order in step.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.Debug;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import org.apache.commons.text.WordUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One value of the user's profile (e.g. key "exam_date"), with the name it is shown under and the
 * classification it belongs to. Date values are kept in the API form "yyyy-MM-dd"; status values
 * are words joined by underscores (e.g. "in_progress").
 * Names chosen: API path "user_profile_state_entries", table "user_profile_state_entries";
 * columns key, value, value_type ("date" | "status"), display_name, classification_name,
 * mobile_created_at, deleted.
 */
@Api(path = "user_profile_state_entries")
public class UserProfileStateEntry extends BaseState {

    //region Constants
    private static final String VALUE_TYPE_DATE = "date";
    /**
     * Compared against value_type by isValueDate and isValueStatus; any other type, or a null one,
     * makes both checks false.
     */
    private static final String VALUE_TYPE_STATUS = "status";
    /**
     * Pattern for stored and sent dates, for example "2027-03-04"; it is used with Locale.US so
     * digits and separators don't follow the device locale.
     */
    private static final String API_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Pattern for display only; month names come from the device's default locale.
     */
    private static final String DISPLAY_DATE_FORMAT = "MMM d, yyyy";
    //endregion

    //region Members
    @Expose
    private String key;
    @Expose
    private String value;
    @Expose
    private String value_type;
    @Expose
    private String display_name;
    @Expose
    private String classification_name;
    //endregion

    //region Constructor
    public UserProfileStateEntry() {}
    public UserProfileStateEntry(Cursor cursor) {
        // Base class columns are read first; each column below is optional and stays null when the
        // projection leaves it out.
        super(cursor);

        int index = cursor.getColumnIndex("key");
        if (index != -1) {
            key = cursor.getString(index);
        }

        index = cursor.getColumnIndex("value");
        if (index != -1) {
            value = cursor.getString(index);
        }

        index = cursor.getColumnIndex("value_type");
        if (index != -1) {
            value_type = cursor.getString(index);
        }

        index = cursor.getColumnIndex("display_name");
        if (index != -1) {
            display_name = cursor.getString(index);
        }

        index = cursor.getColumnIndex("classification_name");
        if (index != -1) {
            classification_name = cursor.getString(index);
        }
    }
    public UserProfileStateEntry(Parcel in) {
        // Fields are read after the base class's part, in the exact order writeToParcel writes
        // them.
        super(in);

        key = in.readString();
        value = in.readString();
        value_type = in.readString();
        display_name = in.readString();
        classification_name = in.readString();
    }
    //endregion

    //region Overridden Methods
    public static final Parcelable.Creator<UserProfileStateEntry> CREATOR = new Parcelable.Creator<UserProfileStateEntry>() {
        @Override
        public UserProfileStateEntry createFromParcel(Parcel in) {
            return new UserProfileStateEntry(in);
        }

        @Override
        public UserProfileStateEntry[] newArray(int size) {
            return new UserProfileStateEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContentValues getContentValues() {
        // Besides this class's columns, the row also carries mobile_created_at and deleted from
        // the base class state, so every insert or update includes both.
        ContentValues values = super.getContentValues();
        values.put("key", key);
        values.put("value", value);
        values.put("value_type", value_type);
        values.put("display_name", display_name);
        values.put("classification_name", classification_name);
        values.put("mobile_created_at", getMobileCreatedAt());
        values.put("deleted", isDeleted());

        return values;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.UserProfileStateEntries.CONTENT_URI;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(key);
        dest.writeString(value);
        dest.writeString(value_type);
        dest.writeString(display_name);
        dest.writeString(classification_name);
    }
    //endregion

    //region Values
    public boolean isValueDate() {
        // Putting the constant first means a null value_type gives false instead of throwing.
        return VALUE_TYPE_DATE.equals(value_type);
    }
    public boolean isValueStatus() {
        return VALUE_TYPE_STATUS.equals(value_type);
    }

    /**
     * @return The date value, or null when it is not set or not a date.
     */
    @Nullable
    public Date getValueAsDate() {
        // Null and empty values return null without any attempt to parse.
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // The result is local midnight of the given day; for example, "2027-03-04" becomes
            // March 4, 2027 at 00:00 in the device time zone.
            return new SimpleDateFormat(API_DATE_FORMAT, Locale.US).parse(value);
        } catch (ParseException e) {
            // Text that fails to parse is logged and treated the same as an unset date.
            Debug.v("Invalid date value: %s", value);
            return null;
        }
    }

    /**
     * The date value as a calendar; today when no date is set.
     */
    @NonNull
    public Calendar getValueAsCalenderDate() {
        // Starts at the current moment and is replaced only by a parsed date, so an empty or
        // invalid value yields now, including the current time of day.
        Calendar calendar = Calendar.getInstance();
        Date date = getValueAsDate();
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    @NonNull
    public String getFormattedDateForApi(@NonNull Calendar calendar) {
        // Formats in the default time zone, so a calendar from getValueAsCalenderDate gives back
        // the same day string it was read from.
        return new SimpleDateFormat(API_DATE_FORMAT, Locale.US).format(calendar.getTime());
    }

    /**
     * E.g. "Mar 4, 2027"; empty when no date is set.
     */
    @NonNull
    public String getFormattedDateValueForUserDisplay() {
        Date date = getValueAsDate();
        // A missing or invalid date gives an empty string rather than null.
        return date == null ? "" : new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.getDefault()).format(date);
    }

    /**
     * The status words with spaces, first letter capitalized ("In progress"), or every word
     * capitalized ("In Progress") when capitalizeWords is set; empty when no status is set.
     */
    @NonNull
    public String getFormattedStatusValueForUserDisplay(@NonNull Context context, boolean capitalizeWords) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        // The first locale of the context's configuration drives both case changes.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // Lower-casing first makes the stored case irrelevant: "IN_PROGRESS" and "in_progress"
        // both give "in progress".
        String text = value.replace('_', ' ').toLowerCase(locale);
        // WordUtils.capitalize upper-cases the first letter of each whitespace-separated word;
        // otherwise only the first character is upper-cased. The value is non-empty at this point,
        // so substring(0, 1) always has a character to take.
        return capitalizeWords
                ? WordUtils.capitalize(text)
                : text.substring(0, 1).toUpperCase(locale) + text.substring(1);
    }
    //endregion

    //region Getters and Setters
    public String getKey() {
        return key;
    }
    public String getValue() {
        return value;
    }
    public String getDisplayName() {
        return display_name;
    }
    public String getClassificationName() {
        return classification_name;
    }

    public void setValue(String value) {
        // Stores the raw string; a date entry needs the API form, such as the output of
        // getFormattedDateForApi, or getValueAsDate will return null.
        this.value = value;
    }
    //endregion
}
