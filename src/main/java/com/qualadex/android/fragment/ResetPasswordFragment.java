/*
 * Lets the user request a password reset: they enter an email address, and a send button passes it
 * to the hosting UserAccountActivity. The base account fragment supplies the email input, its
 * validation state and the action button. This class binds them to its layout and keeps the button
 * disabled unless the email is valid.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.model.NavigationItemAsset;

public class ResetPasswordFragment extends BaseUserAccountFragment {
    /**
     * Public Static Methods
     */
    public static ResetPasswordFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        ResetPasswordFragment fragment = new ResetPasswordFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * BaseUserAccountFragment
     */
    @Override
    public void enableAllButtons(boolean enabled) {
        super.enableAllButtons(enabled);
        // Even when buttons are enabled, the send button stays off until the email field is in the
        // VALID state.
        setActionButtonEnabled(enabled && mEmailState == BaseUserAccountFragment.InputFieldState.VALID);
    }

    @Override
    public void onActionButtonClick() {
        // Runs the base handling first, then casts the context to UserAccountActivity, so the
        // fragment must be hosted by that activity or a ClassCastException is thrown.
        super.onActionButtonClick();
        ((UserAccountActivity) mContext).resetPassword(getFieldText(mEmailInput));
    }

    @Override
    public void onClick(View view) {
        Debug.v();

        // Clicks from any view other than the action button are ignored.
        if (view.getId() == R.id.action_button) {
            onActionButtonClick();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_reset_password, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.title)).setText(R.string.well_email_instructions);
        setupEmailInput(2);
        setupActionButton(R.id.action_button);
        mActionButton.setText(R.string.send);
    }
}
