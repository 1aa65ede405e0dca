/*
 * Shows a non-cancelable email prompt that posts a free-trial invitation to a web service. display
 * adds at most one instance per fragment manager by checking its tag. onCreateDialog adds a text
 * watcher that revalidates the address on each change. It also installs a positive-button handler
 * once the dialog is shown, so a tap validates the address, serializes an Invitee with Gson and
 * sends a POST. The dialog closes only when the network callback reports success, and analytics
 * events record cancel, share taps, success and error.
 */
package com.qualadex.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

public class ShareFreeTrialDialog extends DialogFragment {

    /**
     * Format keys with one positional string argument: String.format with "42" gives
     * share_free_trial_reminder_user_42_1. The _1 and _2 suffixes keep two separate keys for each
     * argument value.
     */
    public static final String SHARED_PREFS_REMINDER_USER_X_1 = "share_free_trial_reminder_user_%1$s_1";
    public static final String SHARED_PREFS_REMINDER_USER_X_2 = "share_free_trial_reminder_user_%1$s_2";

    /**
     * Uses the simple class name as the fragment tag, so a call made while an instance is still
     * attached does nothing instead of stacking a second dialog.
     */
    public static void display(@NonNull FragmentManager fragmentManager) {
        Debug.v();
        String tag = ShareFreeTrialDialog.class.getSimpleName();
        if (fragmentManager.findFragmentByTag(tag) == null) {
            new ShareFreeTrialDialog().show(fragmentManager, tag);
        }
    }

    /**
     * Matches the whole text against the platform email pattern. String.valueOf turns a null
     * Editable into the text "null", which fails the match. On failure it also sets the field's
     * inline error, so every caller updates what the user sees as a side effect.
     */
    private boolean validateEmail(@NonNull final TextInputEditText emailInput) {
        Debug.v();
        boolean isValid = Patterns.EMAIL_ADDRESS.matcher(String.valueOf(emailInput.getText())).matches();
        if (isValid) {
            return true;
        } else {
            emailInput.setError("Not a valid email");
            return false;
        }
    }

    //region Lifecycle

    @Override
    public void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        Debug.v();

        // Makes the fragment non-cancelable, so back presses and outside taps do not dismiss it;
        // only Cancel or a successful send closes it.
        setCancelable(false);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();

        // Gather dialog assets.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_share_free_trial, null);

        TextView message = view.findViewById(R.id.message);
        message.setText(R.string.share_free_trial_message_days);

        final TextInputEditText emailInput = view.findViewById(R.id.email);
        // Revalidates on every keystroke, so the inline error follows the current text.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                validateEmail(emailInput);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Validates once before the dialog is shown, so an empty field opens with the error
        // already set.
        validateEmail(emailInput);

        // Build dialog.
        builder.setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.share_free_trial_positive_button, null)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    Debug.v();
                    Analytics.trackEvent(context.getString(R.string.event_viewed_ab_share_popup_cancel));
                });

        final AlertDialog dialog = builder.create();

        // The button exists only after the dialog is shown. Replacing its click listener here
        // stops AlertDialog from dismissing automatically, so the prompt stays open after an
        // invalid entry or while the request runs.
        dialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view1 -> {
                Debug.v();

                String emailAddress = String.valueOf(emailInput.getText());
                Debug.v("emailAddress: %s", emailAddress);

                // Checks again at tap time instead of relying on the watcher; this also sets the
                // inline error when the field is invalid.
                boolean isValid = validateEmail(emailInput);
                if (isValid) {
                    Debug.v("email is valid");

                    Invitee invitee = new Invitee(new Invitee.Invite(emailAddress));
                    final String inviteJson = new Gson().toJson(invitee);

                    Debug.v("invite: %s", inviteJson);

                    // Sends the request with the asset loaded for the active user. Results arrive
                    // through the callback, and a failure leaves the dialog open so the user can
                    // try again.
                    new NetworkClient.Builder(context)
                            .setMethod(NetworkClient.Method.POST)
                            .setRequestBody(inviteJson)
                            .setUrl("https://web-service.example/api/v3/invites")
                            .setUserAsset(AssetHelper.loadUser(context, UserHelper.getActiveUser(context)))
                            .setCallback(new NetworkClient.Callback() {
                                @Override
                                public void failed(Response response) {
                                    Toast.makeText(context, R.string.share_free_trial_invitation_send_error, Toast.LENGTH_LONG).show();
                                    Analytics.trackEvent(context.getString(R.string.event_ab_share_popup_error));
                                }

                                @Override
                                public void success(Response response) {
                                    Toast.makeText(context, R.string.share_free_trial_invitation_send, Toast.LENGTH_LONG).show();
                                    Analytics.trackEvent(context.getString(R.string.event_ab_share_popup_success));
                                    // The only place the dialog is dismissed, and only after the
                                    // server accepts the invite.
                                    dialog.dismiss();
                                }
                            })
                            .buildAndExecute();
                } else {
                    Debug.v("email is not valid");
                    Toast.makeText(context, R.string.share_free_trial_invalid_email_address, Toast.LENGTH_LONG).show();
                }

                // Recorded on every tap, whether or not the address was valid.
                Analytics.trackEvent(context.getString(R.string.event_viewed_ab_share_popup_share));
            });
        });

        return dialog;

    }

    //endregion

    public static class Invitee {
        /**
         * Gson uses this field name as the top-level "invite" key of the request JSON.
         */
        public Invite invite;

        public Invitee(Invite invite) {
            this.invite = invite;
        }

        public static class Invite {
            /**
             * Gson uses these field names as JSON keys exactly as written, so renaming them
             * changes the request body.
             */
            public String invitee_email;
            public String invitee_first_name;
            public String invitee_last_name;

            public Invite(String invitee_email) {
                this.invitee_email = invitee_email;
            }
        }
    }
}
