/*
 * Sign-up screen that adds a first-name field, inflated from a ViewStub, to the email and password
 * fields inherited from BaseUserAccountFragment. Each edit to the first name recomputes its state
 * and calls enableAllButtons(true), which enables create-account only when the first name and
 * email are VALID and the password is not empty. Password validity is checked only on submit:
 * onActionButtonClick shows an error for a non-VALID password, and otherwise passes name, email
 * and password to UserAccountActivity.signUp. The title and subtitle come from
 * AssetHelper.loadProductVar and are rendered as HTML.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.model.NavigationItemAsset;

public class SignUpFragment extends BaseUserAccountFragment {

    /**
     * Bound in onViewCreated from the inflated stub. It is null until then, and getFieldText reads
     * it on submit.
     */
    private TextInputEditText mFirstNameInput;

    /**
     * Starts as EMPTY to match the empty field. The TextWatcher updates it, and both
     * enableAllButtons and the focus listener read it.
     */
    private InputFieldState mFirstNameState = InputFieldState.EMPTY;

    public SignUpFragment() {
        // Required empty public constructor.
    }

    public static SignUpFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        SignUpFragment fragment = new SignUpFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void enableAllButtons(boolean enable) {
        super.enableAllButtons(enable);

        // For example, a VALID name, a VALID email and an INVALID password still enable the
        // button. The click then reaches the password check in onActionButtonClick instead of
        // signUp.
        boolean buttonEnabled = enable && mFirstNameState == InputFieldState.VALID
                && mEmailState == InputFieldState.VALID && mPasswordState != InputFieldState.EMPTY;

        setActionButtonEnabled(buttonEnabled);
    }

    @Override
    public void onActionButtonClick() {
        // Submitting with an INVALID password sets the password error and returns without calling
        // super or signUp.
        if (mPasswordState != InputFieldState.VALID) {
            setFieldError(mPasswordInputHolder, mErrorPasswordInvalid);
        } else {
            super.onActionButtonClick();

            ((UserAccountActivity) mContext).signUp(getFieldText(mFirstNameInput),
                    getFieldText(mEmailInput), getFieldText(mPasswordInput));
        }
    }

    @Override
    public void onClick(View v) {
        Debug.v();

        int viewId = v.getId();

        // Only create-account is handled here. The log-in link and any other view fall through to
        // the base class.
        if (viewId == R.id.create_account) {
            onActionButtonClick();
        } else {
            super.onClick(v);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate.
        mView = inflater.inflate(R.layout.fragment_sign_up, container, false);

        // Return inflated view.
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TextView title = view.findViewById(R.id.title);
        TextView subtitle = view.findViewById(R.id.subtitle);

        // Each text is loaded through loadProductVar from two string resources. The result may
        // contain markup, which Html.fromHtml in compact mode turns into styled text.
        String titleText = AssetHelper.loadProductVar(mContext, getString(R.string.sign_up_title),
                getString(R.string.ready_to_tailor_your_learning));

        String subTitleText = AssetHelper.loadProductVar(mContext, getString(R.string.sign_up_screen_subtitle),
                getString(R.string.create_your_free_account_to_get_started));

        title.setText(Html.fromHtml(titleText, Html.FROM_HTML_MODE_COMPACT));
        subtitle.setText(Html.fromHtml(subTitleText, Html.FROM_HTML_MODE_COMPACT));

        ViewStub firstNameStub = view.findViewById(R.id.first_name_holder);
        // ViewStub.inflate replaces the stub in the hierarchy and can only run once per stub. The
        // cast assumes the stub's layout root is a TextInputLayout.
        final TextInputLayout firstNameHolder = (TextInputLayout) firstNameStub.inflate();

        mFirstNameInput = firstNameHolder.findViewById(R.id.first_name);
        mFirstNameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mFirstNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Check first name input.
                mFirstNameState = TextUtils.isEmpty(s) ? InputFieldState.EMPTY
                        : s.toString().matches("^[A-Za-z\\s.,'-]+$") ? InputFieldState.VALID : InputFieldState.INVALID;

                // Runs on every keystroke so the create-account button follows the new first-name
                // state at once.
                enableAllButtons(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Leaving the field empty shows the required error, leaving it invalid shows the
        // first-name error, and every other focus change only updates the focus styling.
        mFirstNameInput.setOnFocusChangeListener((v, hasFocus) -> {
            // Focus changed.
            if (!hasFocus && mFirstNameState == InputFieldState.EMPTY) {
                // Input field was left empty.
                setFieldError(firstNameHolder, mErrorFieldRequired);
            } else if (!hasFocus && mFirstNameState == InputFieldState.INVALID) {
                // Input field contained invalid input.
                setFieldError(firstNameHolder, mErrorFirstNameInvalid);
            } else {
                // Input field has focus.
                setFieldFocused(firstNameHolder, mFirstNameInput, hasFocus);
            }
        });

        setupEmailInput(EditorInfo.IME_ACTION_NEXT);
        setupPasswordInput();
        // Overrides the password hint on this screen only. It runs after setupPasswordInput has
        // configured the field.
        mPasswordInputHolder.setHint(getString(R.string.password_8_characters));
        setupActionButton(R.id.create_account);
        setupThirdPartyLoginButtons(R.string.sign_up_with_facebook, R.string.sign_up_with_google);
        setupTermsOfUse();

        TextView logInText = view.findViewById(R.id.log_in);
        // The log-in link uses this fragment as its listener, and onClick passes its id on to
        // super.onClick.
        logInText.setText(getLogInInsteadText());
        logInText.setOnClickListener(this);
    }

}
