/*
 * Shows a DatePicker, inflated from a layout, inside an AlertDialog whose positive button is
 * labelled with the submit string. Callers can hide the year, month or day spinner by passing its
 * name, which is resolved at runtime to a view id in the platform's "android" package. The getters
 * then return 1 for any spinner that is not visible. A requested minimum date is pulled back so
 * that it never lies later than one minute before the moment of the call.
 */
package com.qualadex.android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;
import androidx.appcompat.app.AlertDialog;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DatePickerDialog extends AlertDialog {

    /**
     * These strings are used as resource names and looked up as ids in the "android" package, so
     * each value must match the name of a spinner view inside DatePicker. SOURCE retention means
     * the StringDef only checks arguments at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({SpinnerField.YEAR, SpinnerField.MONTH, SpinnerField.DAY})
    public @interface SpinnerField {
        public static final String YEAR = "year";
        public static final String MONTH = "month";
        public static final String DAY = "day";
    }

    private final DatePicker mDatePicker;

    public DatePickerDialog(@NonNull Context context) {
        super(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_date_picker, null);
        mDatePicker = dialogView.findViewById(R.id.date_picker);
        setView(dialogView);
    }

    private boolean isSpinnerFieldVisible(@SpinnerField String spinnerField) {
        Debug.v(spinnerField);
        // A spinner counts as hidden if it is GONE or INVISIBLE, because only VISIBLE returns
        // true.
        return (mDatePicker.findViewById(getContext().getResources().getIdentifier(spinnerField, "id", "android")).getVisibility() == View.VISIBLE);
    }

    public int getDayOfMonth() {
        // If the day spinner is hidden, for example in a month-and-year picker, this returns 1
        // instead of the picker's day.
        return (isSpinnerFieldVisible(SpinnerField.DAY)) ? mDatePicker.getDayOfMonth() : 1;
    }

    public int getMonth() {
        // Returns the picker's own month value when the spinner is shown and 1 when it is hidden.
        return (isSpinnerFieldVisible(SpinnerField.MONTH)) ? mDatePicker.getMonth() : 1;
    }

    public int getYear() {
        return (isSpinnerFieldVisible(SpinnerField.YEAR)) ? mDatePicker.getYear() : 1;
    }

    public void hideSpinnerField(@SpinnerField String spinnerField) {
        Debug.v(spinnerField);
        // GONE takes the spinner out of the layout, and the matching getter then reports 1.
        mDatePicker.findViewById(getContext().getResources().getIdentifier(spinnerField, "id", "android")).setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setMaxDate(long maxDate) {
        Debug.v(maxDate);
        mDatePicker.setMaxDate(maxDate);
    }

    public void setMinDate(long minDate) {
        Debug.v(minDate);
        // The cap is one minute before now. A minDate two days ahead becomes the current time
        // minus 60000 ms, and a past minDate is passed through unchanged.
        long now = System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS;
        if (minDate > now) {
            // Ensure the set minimum date can't be in the future
            minDate = now;
        }
        mDatePicker.setMinDate(minDate);
    }

    public void setOnSubmitListener(DialogInterface.OnClickListener listener) {
        // Each call replaces the positive button's listener, and its label always comes from the
        // submit string.
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.submit), listener);
    }

    public void updateDate(int year, int month, int dayOfMonth) {
        Debug.v("year: %s; month: %s; dayOfMonth: %s", year, month, dayOfMonth);
        // The values are passed to the picker unchanged, so the month uses DatePicker's own
        // numbering.
        mDatePicker.updateDate(year, month, dayOfMonth);
    }
}
