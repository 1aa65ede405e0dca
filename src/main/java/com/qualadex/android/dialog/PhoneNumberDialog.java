/*
 * Collects a phone number in an AlertDialog prefilled with the current number. Every edit runs
 * validate, which tries to format the text as E.164 using the default locale's country and enables
 * the positive button only when that works. getPhone returns the same formatted string, or null
 * when the text cannot be formatted or the input is not yet created.
 */
package com.qualadex.android.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

import java.util.Locale;

public class PhoneNumberDialog extends AlertDialog {

    /**
     * May be null, and setText(null) then leaves the field empty.
     */
    private final String mCurrentNumber;
    private EditText mEditText;

    public PhoneNumberDialog(@NonNull Context context, @Nullable DialogInterface.OnClickListener onClickListener,
                             @Nullable String currentNumber) {
        super(context);

        Debug.v();

        mCurrentNumber = currentNumber;

        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_phone, null);

        setView(dialogView);

        // Without a listener no positive button is added, and enableSubmitButton then finds no
        // button and does nothing.
        if (onClickListener != null) {
            setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.submit), onClickListener);
        }
    }

    private void enableSubmitButton(boolean enable) {
        Debug.v("enable: %b", enable);

        // getButton returns null before the dialog is created or when no positive button was set.
        final View button = getButton(DialogInterface.BUTTON_POSITIVE);

        if (button != null) {
            button.setEnabled(enable);
        }
    }

    public String getPhone() {
        Debug.v();

        String phone = null;

        if (mEditText != null) {
            // The default locale's country is used to read numbers written without a country code.
            // Text that cannot be parsed yields null.
            phone = PhoneNumberUtils.formatNumberToE164(mEditText.getText().toString(), Locale.getDefault().getCountry());
        }

        Debug.v("phone: %s", phone);

        return phone;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        mEditText = findViewById(R.id.phone);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validate();
            }
        });
        // setText triggers the watcher, so the submit button starts enabled or disabled to match
        // the prefilled number.
        mEditText.setText(mCurrentNumber);
        mEditText.requestFocus();

        Window window = getWindow();

        if (window != null) {
            // Asks for the soft keyboard to be shown when the window appears, with focus already
            // on the field.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    private void validate() {
        Debug.v();
        // Submit is enabled exactly when the text formats to a non-null E.164 number.
        enableSubmitButton(getPhone() != null);
    }
}
