/*
 * Backs sign-up and log-in screens: subclasses call the setup methods once the view exists to
 * inflate the email and password stubs and to wire the action button, social buttons and terms
 * text, and clicks all route through onClick. Each input's TextWatcher recomputes that field's
 * InputFieldState on every edit. When focus leaves a field, its focus handler reads that state to
 * show either the required error or the invalid error; otherwise it clears the error and shows the
 * keyboard. onActionButtonClick hides the keyboard and disables the social buttons, and the next
 * edit to either input re-enables them.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.CustomClickableSpan;

/**
 * Holds the views and the per-field validation state; the setup methods assign the view fields, so
 * each stays null until its setup call has run.
 */
public abstract class BaseUserAccountFragment extends BaseFragment {

    /**
     * Validation result for one input: EMPTY when there is no text, INVALID when there is text
     * that fails the field's check, VALID otherwise.
     */
    public enum InputFieldState {
        EMPTY,
        INVALID,
        VALID
    }

    /**
     * Action Button
     */
    Button mActionButton;

    /**
     * Facebook Button
     */
    View mFacebookButton;

    /**
     * Google Button
     */
    View mGoogleButton;

    /**
     * Email Input Holder
     */
    TextInputLayout mEmailInputHolder;

    /**
     * Email Input
     */
    TextInputEditText mEmailInput;

    /**
     * Email Input State
     */
    InputFieldState mEmailState = InputFieldState.EMPTY;

    /**
     * Password Input Holder
     */
    TextInputLayout mPasswordInputHolder;

    /**
     * Password Input
     */
    TextInputEditText mPasswordInput;

    /**
     * Password Input State
     */
    InputFieldState mPasswordState = InputFieldState.EMPTY;

    /**
     * Field Is Required Error
     */
    String mErrorFieldRequired;

    /**
     * Invalid First Name Error
     */
    String mErrorFirstNameInvalid;

    /**
     * Invalid Email Error
     */
    String mErrorEmailInvalid;

    /**
     * Invalid Password Error
     */
    String mErrorPasswordInvalid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Error messages are resolved once here, which needs the fragment attached; both inputs
        // share the required message.
        mErrorFieldRequired = getString(R.string.ua_required);
        mErrorFirstNameInvalid = getString(R.string.ua_invalid_characters_found);
        mErrorEmailInvalid = getString(R.string.ua_sorry_email_invalid);
        mErrorPasswordInvalid = getString(R.string.ua_must_be_at_least_8_characters);
    }

    @Override
    public void onClick(View view) {
        Debug.v();

        final int id = view.getId();

        // The two social branches cast the context to UserAccountActivity, so the host must be
        // that activity. The sign_up and log_in branches build a new asset from
        // mNavigationItemAsset, store 101 or 100 respectively under key_user_action in its extras
        // and navigate with it.
        if (id == R.id.facebook_button) {
            ((UserAccountActivity) mContext).startFacebookLogin();
        } else if (id == R.id.google_button) {
            ((UserAccountActivity) mContext).startGoogleLogin();
        } else if (id == R.id.sign_up) {
            Analytics.trackEvent(getString(R.string.event_tapped_sign_up_from_welcome));

            final NavigationItemAsset navigationItemAsset = new NavigationItemAsset(mContext, mNavigationItemAsset);
            final Bundle extraBundle = navigationItemAsset.getExtraBundle();
            extraBundle.putInt("key_user_action", 101);

            setFragment(navigationItemAsset);
        } else if (id == R.id.log_in) {
            Analytics.trackEvent(getString(R.string.event_tapped_i_have_account_from_welcome));

            final NavigationItemAsset navigationItemAsset = new NavigationItemAsset(mContext, mNavigationItemAsset);
            final Bundle extraBundle = navigationItemAsset.getExtraBundle();
            extraBundle.putInt("key_user_action", 100);

            setFragment(navigationItemAsset);
        }
    }

    /**
     * Toggles only the social buttons and skips any that were never set up; the action button is
     * controlled separately through setActionButtonEnabled.
     */
    public void enableAllButtons(final boolean enable) {
        if (mFacebookButton != null) {
            mFacebookButton.setEnabled(enable);
        }

        if (mGoogleButton != null) {
            mGoogleButton.setEnabled(enable);
        }
    }

    public String getFieldText(@NonNull TextInputEditText textEdition) {
        // A null Editable is treated as an empty string.
        final Editable editable = textEdition.getText();
        final String text = editable != null ? editable.toString() : "";

        if (textEdition.equals(mEmailInput)) {
            return text.toLowerCase(Locale.ROOT).trim();
        }

        return text;
    }

    public CharSequence getLogInInsteadText() {
        // The HTML string is parsed, the whole result is tinted blue from index 0 to its end, and
        // it is appended after the plain prefix string.
        final SpannableString spannableString = new SpannableString(Html.fromHtml(getString(R.string.log_in_bold), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST));
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.mastery_blue_500)), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(getString(R.string.already_have_an_account), spannableString);
    }

    public CharSequence getSignUpInsteadText() {
        // Built the same way as getLogInInsteadText, using the sign-up strings.
        final SpannableString spannableString = new SpannableString(Html.fromHtml(getString(R.string.sign_up_bold), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST));
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.mastery_blue_500)), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(getString(R.string.dont_have_an_account), spannableString);
    }

    public void onActionButtonClick() {
        Utils.hideKeyboard(mContext, mActionButton);
        // The social buttons stay disabled until the next edit to either input, whose TextWatcher
        // calls enableAllButtons(true).
        enableAllButtons(false);
    }

    public void onEmailInputFocusChanged(boolean hasFocus) {
        // Leaving the field empty shows the required error and leaving it invalid shows the email
        // error; gaining focus, or leaving with a VALID address, clears the error, and gaining
        // focus also shows the keyboard.
        if (!hasFocus && mEmailState == InputFieldState.EMPTY) {
            setFieldError(mEmailInputHolder, mErrorFieldRequired);
        } else if (!hasFocus && mEmailState == InputFieldState.INVALID) {
            setFieldError(mEmailInputHolder, mErrorEmailInvalid);
        } else {
            setFieldFocused(mEmailInputHolder, mEmailInput, hasFocus);
        }
    }

    public void onPasswordInputFocusChanged(boolean hasFocus) {
        // Same rules as the email field, with the password message for INVALID.
        if (!hasFocus && mPasswordState == InputFieldState.EMPTY) {
            setFieldError(mPasswordInputHolder, mErrorFieldRequired);
        } else if (!hasFocus && mPasswordState == InputFieldState.INVALID) {
            setFieldError(mPasswordInputHolder, mErrorPasswordInvalid);
        } else {
            setFieldFocused(mPasswordInputHolder, mPasswordInput, hasFocus);
        }
    }

    public void setActionButtonEnabled(final boolean enable) {
        if (mActionButton != null) {
            mActionButton.setEnabled(enable);
        }
    }

    public void setEmailInputValue(@NonNull String email) {
        // The text is set in a Runnable posted to the input's queue rather than at once; when it
        // runs, the TextWatcher recomputes mEmailState.
        mEmailInput.post(() -> mEmailInput.setText(email));
    }

    public void setFieldError(@NonNull TextInputLayout textInputLayout, @NonNull String errorMessage) {
        textInputLayout.setError(errorMessage);
    }

    public void setFieldFocused(@NonNull TextInputLayout textInputLayout, @NonNull TextInputEditText textEdition, boolean hasFocus) {
        // Clears any error before showing the keyboard, so returning to a field hides its message
        // while the user edits.
        textInputLayout.setError(null);
        if (hasFocus) {
            Utils.showKeyboard(mContext, textEdition);
        }
    }

    public void setupActionButton(@IdRes int buttonIdResource) {
        // Needs mView to be set already; the button is marked selected and sends its clicks to
        // this fragment's onClick.
        mActionButton = mView.findViewById(buttonIdResource);
        mActionButton.setSelected(true);
        mActionButton.setOnClickListener(this);
    }

    public void setupEmailInput(final int imeOptions) {
        // A ViewStub can only be inflated once, so this setup runs once per created view; the
        // email field is then looked up inside the inflated layout.
        final ViewStub emailViewStub = mView.findViewById(R.id.email_holder);
        mEmailInputHolder = (TextInputLayout) emailViewStub.inflate();
        mEmailInput = mEmailInputHolder.findViewById(R.id.email);

        mEmailInput.setImeOptions(imeOptions);
        mEmailInput.setOnFocusChangeListener((v, hasFocus) -> onEmailInputFocusChanged(hasFocus));
        mEmailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                mEmailState = TextUtils.isEmpty(text) ? InputFieldState.EMPTY : Patterns.EMAIL_ADDRESS.matcher(text).matches() ? InputFieldState.VALID : InputFieldState.INVALID;
                enableAllButtons(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A prefilled address may arrive in the navigation extras under key_email; a null or empty
        // value leaves the field blank.
        final String email = mNavigationItemAsset.getExtraBundle().getString("key_email");

        if (!TextUtils.isEmpty(email)) {
            setEmailInputValue(email);
        }
    }

    public void setupPasswordInput() {
        final ViewStub passwordViewStub = mView.findViewById(R.id.password_holder);
        mPasswordInputHolder = (TextInputLayout) passwordViewStub.inflate();
        mPasswordInput = mPasswordInputHolder.findViewById(R.id.password);

        // Pressing GO on the keyboard is caught by the editor listener below, which calls
        // onActionButtonClick.
        mPasswordInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        mPasswordInput.setOnFocusChangeListener((v, hasFocus) -> onPasswordInputFocusChanged(hasFocus));
        mPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                final InputFieldState previousState = mPasswordState;
                // Length alone decides the state: 7 characters is INVALID, while 8 or more is
                // VALID.
                mPasswordState = TextUtils.isEmpty(text) ? InputFieldState.EMPTY : text.length() < 8 ? InputFieldState.INVALID : InputFieldState.VALID;

                // Clear the error once the password becomes valid
                if (mPasswordState == InputFieldState.VALID && previousState != mPasswordState) {
                    // The field's current focus is passed, so the keyboard is shown only if the
                    // field still has it. The previousState check runs this once per transition
                    // into VALID, so typing "12345678" clears the error at the eighth character.
                    setFieldFocused(mPasswordInputHolder, mPasswordInput, mPasswordInput.hasFocus());
                }

                enableAllButtons(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mPasswordInput.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true marks GO as handled; any other action returns false and falls through
            // to default handling.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                onActionButtonClick();
                return true;
            }

            return false;
        });
    }

    public void setupTermsOfUse() {
        Debug.v();

        final String termsAndConditions = getString(R.string.terms_and_conditions);
        final String privacyPolicy = getString(R.string.privacy_policy);
        // The sentence is built from four strings, and each link is then found by searching for
        // its own text, so both link strings must appear in the assembled sentence.
        final String termsOfUse = getString(R.string.by_continuing_you_agree_to_the) + termsAndConditions + getString(R.string.and) + privacyPolicy;

        // Create text span
        final SpannableString spannableString = new SpannableString(termsOfUse);
        final CustomClickableSpan termsClickableSpan = new CustomClickableSpan(mContext, R.color.mastery_blue_500, view -> Utils.openUrlInCustomTabs(mContext, "https://company.example/eula", mContext.getString(R.string.value_user_account)));
        int startIndex = termsOfUse.indexOf(termsAndConditions);
        // The span starts at the first occurrence of the term and ends at that start plus its
        // length; a term found at index 30 with 20 characters covers 30 to 50.
        spannableString.setSpan(termsClickableSpan, startIndex, termsAndConditions.length() + startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final CustomClickableSpan policyClickableSpan = new CustomClickableSpan(mContext, R.color.mastery_blue_500, view -> Utils.openUrlInCustomTabs(mContext, "https://company.example/privacy", mContext.getString(R.string.value_user_account)));
        startIndex = termsOfUse.indexOf(privacyPolicy);
        spannableString.setSpan(policyClickableSpan, startIndex, privacyPolicy.length() + startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Create text view
        final TextView textView = mView.findViewById(R.id.terms_of_use);
        // LinkMovementMethod is what lets taps on the clickable spans reach their handlers.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString);
    }

    public void setupThirdPartyLoginButtons(@StringRes int facebookTextResourceId, @StringRes int googleTextResourceId) {
        Debug.v();

        // The Facebook button is looked up and made visible only when the activity reports it
        // enabled, so otherwise mFacebookButton stays null and enableAllButtons skips it. The
        // Google button is always wired, but its visibility is left to the layout.
        if (((UserAccountActivity) mContext).isFacebookLoginEnabled()) {
            // Facebook Button
            mFacebookButton = mView.findViewById(R.id.facebook_button);
            mFacebookButton.setVisibility(View.VISIBLE);
            mFacebookButton.setOnClickListener(this);

            // Text is applied only when the view is a Button, so a non-Button view keeps the
            // content its layout gives it.
            if (mFacebookButton instanceof Button) {
                ((Button) mFacebookButton).setText(facebookTextResourceId);
            }
        }

        // Google Button
        mGoogleButton = mView.findViewById(R.id.google_button);
        mGoogleButton.setOnClickListener(this);

        if (mGoogleButton instanceof Button) {
            ((Button) mGoogleButton).setText(googleTextResourceId);
        }
    }

}
