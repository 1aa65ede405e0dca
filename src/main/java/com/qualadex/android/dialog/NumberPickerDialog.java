/*
 * Lets the user pick a whole number from 1 to 999 in an AlertDialog. The positive button's label
 * and listener come from the caller. The picker is looked up only in onCreate, so getValue works
 * only once the dialog has been created, for example from inside the button listener.
 */
package com.qualadex.android.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.qualadex.android.R;

public class NumberPickerDialog extends AlertDialog {

    private final int mDefaultValue;
    /**
     * Null until onCreate, and getValue before that point fails on the null field.
     */
    private NumberPicker mNumberPicker;

    public NumberPickerDialog(@NonNull Context context, int defaultValue, @StringRes int buttonTextResourceId,
                              @NonNull DialogInterface.OnClickListener onClickListener) {
        super(context);

        mDefaultValue = defaultValue;

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_number, null);

        setView(dialogView);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(buttonTextResourceId), onClickListener);
    }

    public int getValue() {
        return mNumberPicker.getValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNumberPicker = findViewById(R.id.number);
        // With wrapping off, scrolling stops at 1 and 999 instead of going from 999 around to 1.
        mNumberPicker.setWrapSelectorWheel(false);
        // Holding a button steps the value every 150 ms.
        mNumberPicker.setOnLongPressUpdateInterval(150);
        mNumberPicker.setMinValue(1);
        mNumberPicker.setMaxValue(999);
        // Set after the range and after wrapping is turned off, so an out-of-range default is
        // clamped. For example, 0 shows 1 and 1500 shows 999.
        mNumberPicker.setValue(mDefaultValue);
    }
}
