/*
 * Sign-in screen of the account flow, built on BaseUserAccountFragment, which supplies the email
 * and password fields, their states, the error helpers and the action button. newInstance stores
 * the navigation asset in the arguments, onCreateView inflates the layout, and onViewCreated wires
 * the inputs, the greeting, the third-party buttons and the two text links. Taps reach onClick:
 * log-in passes the typed email and password to UserAccountActivity.signIn, and forgot-password
 * opens a copy of the navigation asset tagged with a user action. The inherited field states drive
 * enableAllButtons, which gates the log-in button.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

public class SignInFragment extends BaseUserAccountFragment {

    /**
     * Assigned in onViewCreated and dereferenced by enableAllButtons, so that method must not run
     * before the view has been created.
     */
    private TextView mForgotPassword;

    /**
     * Stores the asset under the same argument key the other fragments here use; fragment
     * arguments are kept by Android when the fragment is recreated.
     */
    public static SignInFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        SignInFragment fragment = new SignInFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void enableAllButtons(boolean enable) {
        super.enableAllButtons(enable);

        // The log-in button needs enable, a VALID email and a password that is merely not EMPTY,
        // so an INVALID password state still allows a sign-in attempt. The forgot-password link
        // follows enable alone.
        boolean buttonEnabled = enable && mEmailState == InputFieldState.VALID
                && mPasswordState != InputFieldState.EMPTY;

        setActionButtonEnabled(buttonEnabled);
        mForgotPassword.setEnabled(enable);
    }

    @Override
    public void onActionButtonClick() {
        // The host context is cast to UserAccountActivity, so this fragment only works inside that
        // activity. The trailing three nulls and false are passed to signIn as given.
        super.onActionButtonClick();

        ((UserAccountActivity) mContext).signIn(getFieldText(mEmailInput),
                getFieldText(mPasswordInput), null, null, null, false);
    }

    @Override
    public void onClick(View v) {
        Debug.v();

        int viewId = v.getId();

        if (viewId == R.id.log_in) {
            onActionButtonClick();
        } else if (viewId == R.id.forgot_password) {
            // A new asset is copied from the current one so the current screen's asset is not
            // modified. Its extra bundle gets key_user_action set to 103 before it is shown with
            // setFragment.
            NavigationItemAsset forgotPasswordAsset = new NavigationItemAsset(mContext, mNavigationItemAsset);
            forgotPasswordAsset.getExtraBundle().putInt("key_user_action", 103);
            setFragment(forgotPasswordAsset);

            Analytics.trackEvent(getString(R.string.event_clicked_on_forgot_password));
        } else {
            // Any other view, including the sign-up link registered in onViewCreated, is handled
            // by the base class.
            super.onClick(v);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate.
        mView = inflater.inflate(R.layout.fragment_sign_in, container, false);

        // Return inflated view.
        return mView;
    }

    @Override
    public void onPasswordInputFocusChanged(boolean hasFocus) {
        // An error is shown only when focus leaves an empty password field. Gaining focus, or
        // leaving with text in the field, goes to the normal focus styling.
        if (!hasFocus && mPasswordState == InputFieldState.EMPTY) {
            setFieldError(mPasswordInputHolder, mErrorFieldRequired);
        } else {
            setFieldFocused(mPasswordInputHolder, mPasswordInput, hasFocus);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupEmailInput(EditorInfo.IME_ACTION_NEXT);
        setupPasswordInput();
        setupTermsOfUse();
        setupActionButton(R.id.log_in);

        // Read user.
        String welcomeBackText = getString(R.string.welcome_back);
        // The greeting starts as the generic welcome text and is replaced only if the active user
        // loads and has a first name, which is then formatted into welcome_back_x.
        UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        if (user != null) {
            // User data was loaded successfully.
            if (!TextUtils.isEmpty(user.getFirstName())) {
                // First name was set.
                welcomeBackText = getString(R.string.welcome_back_x, user.getFirstName());
            }

            // The email is prefilled only for a stored user who has an email and neither a
            // Facebook nor a Google token.
            if (!TextUtils.isEmpty(user.getEmail())) {
                // Email was found.
                if (TextUtils.isEmpty(user.getFacebookAuthenticationToken())
                        && TextUtils.isEmpty(user.getGoogleAuthenticationToken())) {
                    // User didn't signup via Facebook or Google.
                    setEmailInputValue(user.getEmail());
                }
            }
        }

        TextView title = view.findViewById(R.id.title);
        title.setText(welcomeBackText);

        setupThirdPartyLoginButtons(R.string.log_in_with_facebook, R.string.log_in_with_google);
        setupTermsOfUse();

        // Setup 'Forgot password' TextView
        mForgotPassword = view.findViewById(R.id.forgot_password);
        // Both links use this fragment as their listener, so onClick tells them apart by view id.
        mForgotPassword.setOnClickListener(this);
        TextView signUp = view.findViewById(R.id.sign_up);
        signUp.setText(getSignUpInsteadText());
        signUp.setOnClickListener(this);
    }

}
