/*
 * Lets a signed-in user set a new password. It reuses the reset-password layout with its own title
 * and button text. The action button is enabled only while buttons are enabled and the password
 * field is not empty. A click submits the password to the hosting UserAccountActivity when the
 * field is valid, and otherwise shows the invalid-password error.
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

public class UpdatePasswordFragment extends BaseUserAccountFragment {

    public static UpdatePasswordFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        UpdatePasswordFragment fragment = new UpdatePasswordFragment();
        Bundle bundle = new Bundle();

        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void enableAllButtons(boolean enabled) {
        super.enableAllButtons(enabled);
        // Even when enabled is true, the action button stays off while the password field is
        // empty.
        setActionButtonEnabled(enabled && (mPasswordState != InputFieldState.EMPTY));
    }

    @Override
    public void onActionButtonClick() {
        // Only the VALID state submits: the base handling runs first, then the activity receives
        // the field text. Any other state shows the error on the field holder. The cast assumes
        // the host is UserAccountActivity.
        if (mPasswordState == InputFieldState.VALID) {
            super.onActionButtonClick();

            ((UserAccountActivity) mContext).updatePassword(getFieldText(mPasswordInput));

        } else {
            setFieldError(mPasswordInputHolder, mErrorPasswordInvalid);
        }
    }

    @Override
    public void onClick(View view) {
        Debug.v();

        // Only the action button is handled; other clicks are not forwarded to the base class.
        if (view.getId() == R.id.action_button) {
            onActionButtonClick();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mView = inflater.inflate(R.layout.fragment_reset_password, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        setToolbarTitle(getString(R.string.change_password));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Change the title.
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.enter_new_password);

        // Fix the input fields and its styling.
        setupPasswordInput();

        // Fix some styling for the button.
        setupActionButton(R.id.action_button);
        mActionButton.setText(R.string.change_password);
    }
}
