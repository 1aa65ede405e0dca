/*
 * Runs the account screens: sign-in by email and password, Facebook token, Google sign-in, One Tap
 * credential or a one-time link token, plus sign-up, password reset and password change. Every
 * sign-in path ends in signIn, which calls UserUtils.startSession, reloads the active user, picks
 * a result code and hands the user to completeOnUserSuccess. That method offers to save a typed
 * password and then calls closeUserAccountActivity, which returns mResultCode only once the active
 * user holds an authentication token. The user action read in onCreate decides which providers are
 * set up, which menu is shown and whether the screen is tagged. Buttons in the visible account
 * fragment are disabled while a request runs and re-enabled on failure or cancel.
 */
package com.qualadex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SavePasswordRequest;
import com.google.android.gms.auth.api.identity.SavePasswordResult;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.identity.SignInPassword;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.fragment.BaseUserAccountFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Fields such as mNavigationItemAsset, mFragmentManager and mContext are not declared here and
 * come from ViewActivity; mNavigationItemAsset must already hold its extra bundle by the time
 * onCreate reads the user action from it.
 */
public class UserAccountActivity extends ViewActivity {

    /**
     * Extra-bundle key for an email that is written when this activity switches to action 100 or
     * 103, so the next screen can use the address the user already entered.
     */
    public static final String KEY_EMAIL = "key_email";
    /**
     * Extra-bundle key for the integer user action; onCreate copies it into mUserAction, and every
     * new NavigationItemAsset built here overwrites it to change screens.
     */
    public static final String KEY_USER_ACTION = "key_user_action";
    /**
     * Extra-bundle key for a message that onCreate shows once through showMessage when it is not
     * null or empty.
     */
    public static final String KEY_MESSAGE = "key_message";

    /**
     * Result codes handed to setResult when the activity finishes; 201 covers email and password
     * or One Tap password sign-in, and 202 covers native sign-up.
     */
    public static final int RESULT_USER_LOGGED_IN = 201;
    public static final int RESULT_USER_SIGNED_UP = 202;
    public static final int RESULT_USER_LOGGED_OUT = 203;
    /**
     * Chosen in signIn when a Facebook token was used and the loaded user's sign-in count is not
     * 1.
     */
    public static final int RESULT_USER_LOGGED_IN_FACEBOOK = 204;

    /**
     * 205 and 207 mark a first sign-in through Facebook or Google (sign-in count exactly 1), while
     * 204 and 206 mark later sign-ins through the same provider.
     */
    public static final int RESULT_USER_SIGNED_UP_FACEBOOK = 205;
    public static final int RESULT_USER_LOGGED_IN_GOOGLE = 206;
    public static final int RESULT_USER_SIGNED_UP_GOOGLE = 207;

    // Used to set on results.
    private int mResultCode = Activity.RESULT_CANCELED;

    // used for google login
    private GoogleSignInClient mGoogleSignInClient;

    // used for one tap
    private SignInClient mOneTapClient;

    /**
     * Launchers are registered during field initialization because AndroidX requires registration
     * before the activity is started; this one carries the Google sign-in intent and routes its
     * result to processGoogleSignInActivityResult.
     */
    private final ActivityResultLauncher<Intent> mGoogleSignInLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> processGoogleSignInActivityResult(result)
            );

    /**
     * Carries the One Tap pending intent started from setupOneTapSignIn; the returned credential
     * is read in processOneTapActivityResult.
     */
    private final ActivityResultLauncher<IntentSenderRequest> mOneTapLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                    result -> processOneTapActivityResult(result)
            );

    /**
     * Carries the save-password prompt started by completeOnUserSuccess; its result always leads
     * to closeUserAccountActivity.
     */
    private final ActivityResultLauncher<IntentSenderRequest> mSaveCredentialsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                    result -> processSaveCredentialsActivityResult(result)
            );


    // facebook login
    private final ArrayList<String> mFacebookPermissions = new ArrayList<String>() {{add("email");}};
    /**
     * Created only when setupFacebookLogin finds Facebook login enabled, so it stays null
     * otherwise and onActivityResult skips forwarding to it.
     */
    private CallbackManager mFacebookCallbackManager;
    /**
     * Set only when Facebook login is enabled; startFacebookLogin uses it to start the login flow.
     */
    private LoginManager mFacebookLoginManager;
    /**
     * Stays false for any user action that skips setupFacebookLogin in onCreate.
     */
    private boolean mFacebookLoginEnabled;

    // The current user action.
    private int mUserAction;

    /**
     * Counts failed signIn responses for the life of this activity and is never reset; from the
     * third failure on, a failure without a product-specific message shows the reset-password
     * offer instead of the raw error.
     */
    private int mFailedLoginAttempts = 0;

    /**
     * Every user action shares the same layout; fragments placed in R.id.container supply the
     * visible form.
     */
    @Override
    public int getContentView() {
        return R.layout.activity_onboarding;
    }

    /**
     * Only for user action 106 is the parent menu inflated; for every other action this override
     * adds no items, so the toolbar shows no menu.
     */
    @Override
    public void inflateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // Hides both the account and search items under action 106; each lookup is null-checked
        // because the inflated menu may lack either item.
        if (mUserAction == 106) {
            super.inflateMenu(menu, menuInflater);
            MenuItem menuItem = menu.findItem(R.id.user_account);
            if (menuItem != null) {
                menuItem.setVisible(false);
                menuItem.setEnabled(false);
            }
            menuItem = menu.findItem(R.id.action_search);
            if (menuItem != null) {
                menuItem.setVisible(false);
                menuItem.setEnabled(false);
            }
        }
    }

    /**
     * Lets callers learn whether Facebook login was configured; it is true only after
     * setupFacebookLogin found the SDK initialized with a non-empty application id.
     */
    public boolean isFacebookLoginEnabled() {
        return mFacebookLoginEnabled;
    }

    /**
     * Facebook's LoginManager reports back through the classic onActivityResult, so forwarding
     * here is what makes the FacebookCallback registered in setupFacebookLogin run.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Debug.v("requestCode: %d, resultCode: %d", requestCode, resultCode);

        if (mFacebookCallbackManager != null) {
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The order matters: mUserAction must be read before setupToolbar, the back-stack listener,
     * the provider setup and the link sign-in, because each branches on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Reference the current value for convenience.
        mUserAction = mNavigationItemAsset.getExtraBundle().getInt(KEY_USER_ACTION);

        // setupToolbar switches on mUserAction to tag the screen, so it must run after the field
        // is set.
        setupToolbar();

        // The first fragment is the bottom entry of the back stack, so the up button appears only
        // when the count exceeds one, matching the back handler below that pops only above one
        // entry.
        if (mUserAction != 106) {
            // Unless editing the profile, only show the up button when there is a fragment to go back to.
            showHomeAsUp(false);

            mFragmentManager.addOnBackStackChangedListener(() ->
                    showHomeAsUp(mFragmentManager.getBackStackEntryCount() > 1)
            );
        }

        // getString returns null when the key is absent, and TextUtils.isEmpty treats null as
        // empty, so no message is shown in that case.
        final String message = mNavigationItemAsset.getExtraBundle().getString(KEY_MESSAGE);

        if (!TextUtils.isEmpty(message)) {
            showMessage(message);
        }

        // Setup Google and Facebook login services.
        if (mUserAction == 100 ||
                mUserAction == 101 ||
                mUserAction == 105) {
            // The same web client id is given to One Tap and to Google sign-in, so both return ID
            // tokens meant for the server rather than for the Android client.
            final String webClientId = getString(R.string.default_web_client_id);
            // One Tap starts as soon as the screen is created for actions 100, 101 and 105, before
            // the user touches any button.
            setupOneTapSignIn(webClientId);
            setupGoogleLogin(webClientId);
            setupFacebookLogin();
        } else if (mUserAction == 107) {
            // Sign in with the one-time token from the opened link.
            final Uri data = getIntent().getData();
            // The link's otp query parameter is sent as the adminLoginToken argument; for example
            // a link carrying otp=abc signs in with email, password and provider tokens all null
            // and adminLoginToken "abc". A link without that parameter passes null.
            if (data != null) {
                signIn(null, null, null, null, data.getQueryParameter("otp"), false);
            }
        }

        // Handle user clicking the hardware or software back button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Both the hardware back key and the toolbar back route here when nothing else
            // consumes them.
            @Override
            public void handleOnBackPressed() {
                // With, say, two fragments stacked, back pops to the first; with one left, back
                // tries to close the activity, which may instead show the sign-up-required dialog.
                final int count = mFragmentManager.getBackStackEntryCount();
                Debug.v("count: %d", count);
                if (count > 1) {
                    // Pop fragment off the back stack.
                    mFragmentManager.popBackStackImmediate();
                } else {
                    // Close this activity.
                    closeUserAccountActivity();
                }
            }
        });
    }

    /**
     * Resets user's password.
     *
     * @param email User account email.
     */
    public void resetPassword(@NonNull final String email) {
        // Sends a reset email through UserUtils; the outcome arrives in the callback after this
        // method returns.
        Debug.v("email: %s", email);
        // Callbacks may arrive after the activity is torn down, which is why each branch checks
        // mContext before showing any UI.
        UserUtils.sendResetEmail(UserAccountActivity.this, email, new NetworkClient.Callback() {
            @Override
            public void success(final Response response) {
                Debug.v();

                // On success the dialog's OK button switches this activity to user action 100 with
                // the email prefilled, so the user can sign in after resetting.
                if (mContext != null) {
                    new CustomDialogFragment.Builder(mContext)
                            .setSubTitle(R.string.ua_message_email_has_been_sent)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                // A new NavigationItemAsset is built from the current one and
                                // given a new action and email, then FragmentFactory shows the
                                // matching screen in this activity.
                                NavigationItemAsset navigationItemAsset =
                                        new NavigationItemAsset(mContext, mNavigationItemAsset);
                                navigationItemAsset.getExtraBundle().putInt(KEY_USER_ACTION, 100);
                                navigationItemAsset.getExtraBundle().putString(KEY_EMAIL, email);
                                FragmentFactory.setFragment(UserAccountActivity.this, navigationItemAsset);
                            }).create().show();
                }
            }

            @Override
            public void failed(final Response response) {
                if (mContext != null) {
                    // On failure only a generic message is shown and the buttons are re-enabled so
                    // the user can retry.
                    showMessage(getString(R.string.ua_message_user_unable_to_reset_password));
                    enableAllButtons();
                }
            }
        });
    }

    /**
     * Runs after the parent toolbar setup; only actions 100, 101, 103 and 105 are tagged as the
     * login screen in analytics, and other actions send no screen tag here.
     */
    @Override
    public void setupToolbar() {
        super.setupToolbar();
        Debug.v();

        // Cases 100, 101, 103 and 105 fall through to the same tag; any other value leaves the
        // switch without tagging.
        switch (mUserAction) {
            case 100:
            case 101:
            case 103:
            case 105:
                Analytics.tagScreen(getString(R.string.screen_tag_user_login));
                break;
        }
    }

    /**
     * Starts the sign in process asynchronously.
     *
     * @param email                 User account email.
     * @param password              User account password.
     * @param facebookAuthToken     Optional FB authentication token.
     * @param googleAuthToken       Optional Google authentication token.
     * @param adminLoginToken       Optional Admin login proxy token that is used to login as another user.
     * @param signedIntoGoogleOneTap Whether the credentials came from Google One Tap.
     */
    public void signIn(@Nullable final String email, @Nullable final String password,
                @Nullable final String facebookAuthToken, @Nullable final String googleAuthToken,
                @Nullable final String adminLoginToken, boolean signedIntoGoogleOneTap) {
        // The caller chooses the method by which arguments are non-null; the callback then uses
        // the Facebook and Google tokens to pick the result code.
        Debug.v();

        // Setup an object to attempt login.
        final UserAsset userAsset = new UserAsset();
        // Null fields are set as they are; UserUtils.startSession receives the whole asset and
        // decides which credential to use.
        userAsset.setEmail(email);
        userAsset.setPassword(password);
        userAsset.setFacebookAuthenticationToken(facebookAuthToken);
        userAsset.setGoogleAuthenticationToken(googleAuthToken);
        userAsset.setAdminLoginToken(adminLoginToken);

        // Attempt login with provided information.
        UserUtils.startSession(UserAccountActivity.this, userAsset, new NetworkClient.Callback() {
            // On success the session's user is read back from local storage rather than from the
            // response, so an active user must have been stored by startSession.
            @Override
            public void success(final Response response) {
                Debug.v();

                if (mContext != null) {
                    // Load the user if the activity is still active.
                    final UserAsset userAsset = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
                    // If no active user loads, the success path does nothing further: no result
                    // code is set and the activity stays open.
                    Debug.v(userAsset);

                    // The result code reflects the provider: a Facebook token wins over a Google
                    // token if both were passed, and email, password or link sign-in falls to
                    // RESULT_USER_LOGGED_IN.
                    if (userAsset != null) {
                        Debug.v("Successfully started session.");
                        // Sign-in count 1 marks a first sign-in; for example a Facebook sign-in
                        // with count 1 gives 205, while count 4 gives 204. The same rule gives 207
                        // or 206 for Google.
                        if (!TextUtils.isEmpty(facebookAuthToken)) {
                            // If the user logged in using facebook.
                            setResultCode(userAsset.getSignInCount() == 1
                                    ? RESULT_USER_SIGNED_UP_FACEBOOK : RESULT_USER_LOGGED_IN_FACEBOOK);
                        } else if (!TextUtils.isEmpty(googleAuthToken)) {
                            // If the user logged in using a google auth token.
                            setResultCode(userAsset.getSignInCount() == 1
                                    ? RESULT_USER_SIGNED_UP_GOOGLE : RESULT_USER_LOGGED_IN_GOOGLE);
                        } else {
                            // Else the user logged in.
                            setResultCode(RESULT_USER_LOGGED_IN);
                        }

                        // A One Tap credential comes from the device's saved credentials, so its
                        // password is left off the loaded user; only a password the user typed
                        // reaches completeOnUserSuccess and triggers the save prompt.
                        if (!signedIntoGoogleOneTap) {
                            userAsset.setPassword(password);
                        }

                        // Complete login/signup process on success.
                        completeOnUserSuccess(userAsset);
                    }
                }
            }

            @Override
            public void failed(final Response response) {
                // The failure path runs only while mContext is set; it counts the attempt,
                // re-enables the form, logs analytics and then shows one of three dialogs.
                Debug.v("status: %d, reason: %s, failed attempts: %d", response.status, response.message, mFailedLoginAttempts);
                if (mContext != null) {

                    // Incremented before the check below, so the first and second failures give
                    // counts 1 and 2, and the third failure gives 3, which fails the
                    // less-than-three test.
                    mFailedLoginAttempts++;

                    // If the user failed to login.
                    enableAllButtons();

                    // Tag event that user failed to log in
                    HashMap<String, String> properties = new HashMap<>();
                    // The analytics reason is the server message, which may be null if the
                    // response carried none.
                    properties.put(mContext.getString(R.string.property_reason), response.message);
                    Analytics.trackEvent(mContext.getString(R.string.event_failed_to_login), properties);

                    String title = null;
                    String message = null;
                    // Status 422 looks up two product variables to use as the dialog's title and
                    // subtitle; either may be null when the variable is not defined, since null is
                    // the default passed in.
                    if (422 == response.status) {
                        title = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.sign_in_screen_login_error_popup_user_doesnt_exists_line_1), null);
                        message = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.sign_in_screen_login_error_popup_user_doesnt_exists_line_2), null);
                        title = title != null ? title : null;
                        message = message != null ? message : null;
                    }

                    CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);
                    // If either product text was found it is shown with a single acknowledgement
                    // button and the attempt count is not consulted.
                    if ((title != null) || (message != null)) {
                        builder.setTitle(title)
                                .setSubTitle(message)
                                .setPositiveButton(R.string.got_it, null);
                    } else {
                        // For the first two failures the dialog shows the server message; from the
                        // third on it offers a password reset instead.
                        if (mFailedLoginAttempts < 3) {
                            builder.setTitle(R.string.ua_message_user_unable_to_signin)
                                    .setSubTitle(response.message)
                                    .setPositiveButton(android.R.string.ok, null);
                        } else {
                            builder.setTitle(R.string.ua_incorrect_password)
                                    .setSubTitle(R.string.ua_failed_login_reset_password)
                                    .setNeutralButton(R.string.not_now, null)
                                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                        // Accepting the reset offer switches to user action 103
                                        // and carries over the email that failed, which is null
                                        // for token-only sign-ins.
                                        NavigationItemAsset navigationItemAsset =
                                                new NavigationItemAsset(mContext, mNavigationItemAsset);
                                        navigationItemAsset.getExtraBundle().putInt(
                                                KEY_USER_ACTION, 103);
                                        navigationItemAsset.getExtraBundle().putString(
                                                KEY_EMAIL, email);
                                        FragmentFactory.setFragment(UserAccountActivity.this, navigationItemAsset);
                                    });
                        }
                    }
                    // Exactly one dialog is built and shown on each failure that reaches this
                    // point.
                    builder.create().show();
                }
            }
        });
    }

    /**
     * Registers a new user asynchronously.
     *
     * @param name      User's name.
     * @param email     User's email address.
     * @param password  User's password.
     */
    public void signUp(@NonNull final String name, @NonNull final String email, @NonNull final String password) {
        // The name is stored as the first name only; the server response is not read, and the new
        // user is loaded from local storage on success.
        Debug.v();

        // Create new object from user provided information.
        final UserAsset userAsset = new UserAsset();
        // The password stays on this asset only for the request; the loaded user on success gets
        // it set again so the save prompt can use it.
        userAsset.setFirstName(name);
        userAsset.setEmail(email);
        userAsset.setPassword(password);

        // registerUser runs asynchronously; both branches check mContext because the activity may
        // have been destroyed by the time the response arrives.
        UserUtils.registerUser(UserAccountActivity.this, userAsset, new NetworkClient.Callback() {
            @Override
            public void success(final Response response) {
                if (mContext != null) {
                    // Load the user if the activity is still active.
                    final UserAsset userAsset = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
                    Debug.v(userAsset);

                    if (userAsset != null) {
                        // Native sign-up always reports RESULT_USER_SIGNED_UP, whatever sign-in
                        // count the loaded user has.
                        setResultCode(RESULT_USER_SIGNED_UP);

                        // Setting the typed password makes completeOnUserSuccess offer to save the
                        // email and password before closing.
                        userAsset.setPassword(password);

                        // Complete login/signup process on success.
                        completeOnUserSuccess(userAsset);
                    }
                }
            }

            @Override
            public void failed(final Response response) {
                // Failure logs analytics with the reason and a fixed native-method value,
                // re-enables the form, then picks between two dialogs by the message text.
                Debug.v("status: %d, error: %s", response.status, response.message);
                if (mContext != null) {
                    // Tag event that user failed to sign up.
                    HashMap<String, String> properties = new HashMap<>();
                    // The analytics reason is the server message, which may be null if the
                    // response carried none.
                    properties.put(getString(R.string.property_reason), response.message);
                    properties.put(getString(R.string.property_method), getString(R.string.value_native));
                    Analytics.trackEvent(mContext.getString(R.string.event_sign_up_fail), properties);

                    enableAllButtons();

                    CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);
                    // The server message is matched against a stored API string by substring; a
                    // null message skips the check and falls to the generic dialog.
                    if (response.message != null && response.message.contains(getString(R.string.api_user_account_email_has_already_been_taken))) {
                        // For an email already in use, OK switches to user action 100 with the
                        // email filled in, and No just dismisses the dialog.
                        builder.setSubTitle(R.string.ua_account_already_exists)
                                .setNeutralButton(android.R.string.no, null)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    NavigationItemAsset navigationItemAsset = new NavigationItemAsset(mContext, mNavigationItemAsset);
                                    navigationItemAsset.getExtraBundle().putInt(KEY_USER_ACTION, 100);
                                    navigationItemAsset.getExtraBundle().putString(KEY_EMAIL, email);
                                    FragmentFactory.setFragment(UserAccountActivity.this, navigationItemAsset);
                                });
                    } else {
                        // Any other failure shows the server message as the subtitle under a
                        // generic title.
                        builder.setTitle(R.string.ua_message_user_unable_to_register)
                                .setSubTitle(response.message)
                                .setPositiveButton(android.R.string.ok, null);
                    }
                    builder.create().show();
                }
            }
        });
    }

    /**
     * Login user using facebook auth.
     * <p/>
     * onSuccess the callback registered in setupFacebookLogin() signs the user in.
     */
    public void startFacebookLogin() {
        // Disable buttons.
        enableAllButtons(false);

        // Start the facebook login process. Will call the registered callback below.
        mFacebookLoginManager.logInWithReadPermissions(UserAccountActivity.this, mFacebookPermissions);
    }

    /**
     * Login User using Google Sign In services.
     * <p/>
     * The result is handled in processGoogleSignInActivityResult().
     */
    public void startGoogleLogin() {
        // Disable buttons.
        enableAllButtons(false);

        // The sign-in intent carries the options from setupGoogleLogin, so the returned account
        // holds an ID token for the web client id; the result arrives in
        // processGoogleSignInActivityResult.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        mGoogleSignInLauncher.launch(signInIntent);
    }

    /**
     * Updates the user's password.
     * <p/>
     * onSuccess returns to the previous screen.
     * onError shows the error message, if any.
     *
     * @param password The new password.
     */
    public void updatePassword(@NonNull final String password) {
        // The request is sent only when an active user loads locally; with no active user nothing
        // is sent and the form is left unchanged.
        Debug.v();

        // Attempt to retrieve user.
        final UserAsset userAsset = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));

        // If user was found.
        if (userAsset != null) {
            // Attempt to update password.
            UserUtils.updatePassword(UserAccountActivity.this, userAsset, password, new NetworkClient.Callback() {
                // Both branches check mContext because the response may arrive after the activity
                // is destroyed.
                @Override
                public void success(final Response response) {
                    Debug.v();

                    if (mContext != null) {
                        // After the message, a back press is dispatched, which runs the handler
                        // from onCreate: it pops the top fragment if more than one is stacked,
                        // otherwise it tries to close the activity.
                        showMessage(R.string.ua_message_password_updated);

                        // Go back to previous screen.
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                }

                @Override
                public void failed(final Response response) {
                    Debug.v(response.message);
                    if (mContext != null) {
                        // An empty or null error message shows nothing, but the buttons are still
                        // re-enabled so the user can retry.
                        if (!TextUtils.isEmpty(response.message)) {
                            showMessage(response.message);
                        }
                        enableAllButtons();
                    }
                }
            });
        }
    }

    /**
     * Configures Facebook Login service.
     */
    private void setupFacebookLogin() {
        // Facebook login counts as enabled only when the SDK is initialized and has a non-empty
        // application id; otherwise the manager and callback are never created.
        mFacebookLoginEnabled = FacebookSdk.isInitialized() && !TextUtils.isEmpty(FacebookSdk.getApplicationId());
        Debug.v("facebookLoginEnabled: %b", mFacebookLoginEnabled);

        if (mFacebookLoginEnabled) {
            // Setup the callback manager.
            mFacebookCallbackManager = CallbackManager.Factory.create();

            // Retrieve facebook manager and register a callback on login activity result.
            mFacebookLoginManager = LoginManager.getInstance();
            // The callback fires from CallbackManager.onActivityResult, which onActivityResult
            // calls with each result.
            mFacebookLoginManager.registerCallback(mFacebookCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult result) {
                            // A successful Facebook login is not the end: the access token string
                            // is passed to signIn, whose own callbacks decide success and restore
                            // the buttons on failure.
                            Debug.v("Facebook auth token received!");
                            if (mContext != null) {
                                // Attempt login with provided facebook auth token.
                                signIn(null, null, result.getAccessToken().getToken(), null, null, false);
                            }
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling only restores the buttons that startFacebookLogin
                            // disabled; no message is shown.
                            Debug.v("Facebook auth was canceled!");
                            enableAllButtons();
                        }

                        @Override
                        public void onError(@NonNull FacebookException error) {
                            Debug.v("Error authenticating with Facebook: %s", error.getMessage());

                            if (mContext != null) {
                                // The message is lowercased with Locale.US before the substring
                                // test so the match does not depend on its case or the device
                                // locale; a null message falls to the generic Facebook error.
                                if (error.getMessage() != null && error.getMessage().toLowerCase(Locale.US).contains("connection_failure")) {
                                    showMessage(getString(R.string.check_your_internet_connection));
                                } else {
                                    showMessage(getString(R.string.facebook_auth_error));
                                }
                            }

                            // Runs outside the mContext check, so the buttons are restored even
                            // when no message could be shown.
                            enableAllButtons();
                        }
                    }
            );
        }
    }

    /**
     * Requests an ID token for the server's web client id plus the email;
     * processGoogleSignInActivityResult passes that token to signIn as the Google auth token.
     */
    private void setupGoogleLogin(@NonNull String webClientId) {
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);
    }

    /**
     * Tries One Tap in two stages: first saved passwords and Google accounts already used with
     * this app, then, if that request fails, any Google account on the device.
     */
    private void setupOneTapSignIn(@NonNull String webClientId) {
        // The client is kept in a field because processOneTapActivityResult needs it to read the
        // credential out of the returned intent.
        mOneTapClient = Identity.getSignInClient(UserAccountActivity.this);

        // Request saved passwords and previously authorized Google accounts.
        BeginSignInRequest signInRequest = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(true)
                        .build())
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        // Your server's client ID, not your Android client ID.
                        .setServerClientId(webClientId)
                        // Only show accounts previously used to sign in.
                        .setFilterByAuthorizedAccounts(true)
                        .build())
                .build();


        // On success the pending intent is wrapped in an IntentSenderRequest and started through
        // mOneTapLauncher; listeners are tied to this activity so they are dropped when it stops.
        mOneTapClient.beginSignIn(signInRequest)
                .addOnSuccessListener(this, result -> {
                    IntentSenderRequest request = new IntentSenderRequest.Builder(
                            result.getPendingIntent().getIntentSender())
                            .build();
                    mOneTapLauncher.launch(request);
                })
                .addOnFailureListener(this, e -> {
                    // The fallback request drops password options and turns off the
                    // authorized-account filter, so it can only return Google ID tokens.
                    Debug.v("No saved credentials found. Attempt One Tap Sign Up.");
                    // Built inside the failure listener so the second request runs only after the
                    // first one fails, never alongside it.
                    BeginSignInRequest newSignInRequest = BeginSignInRequest.builder()
                            .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                                    .setSupported(true)
                                    // Your server's client ID, not your Android client ID.
                                    .setServerClientId(webClientId)
                                    // Signal ALL Google Accounts that user could have.
                                    .setFilterByAuthorizedAccounts(false)
                                    .build())
                            .build();

                    // A second success is handled the same way as the first, through
                    // mOneTapLauncher and processOneTapActivityResult.
                    mOneTapClient.beginSignIn(newSignInRequest)
                            .addOnSuccessListener(this, result -> {
                                IntentSenderRequest request = new IntentSenderRequest.Builder(
                                        result.getPendingIntent().getIntentSender())
                                        .build();
                                mOneTapLauncher.launch(request);
                            })
                            .addOnFailureListener(this, e1 ->
                                    // No Google Accounts found. Just continue presenting the signed-out UI.
                                    Debug.v("No Google accounts found on device."));
                });
    }

    /**
     * Shown when closing without a signed-in user: OK only dismisses so the user stays on the
     * account screens, while the exit button finishes with the current mResultCode.
     */
    private void signUpRequiredDialog() {
        Debug.v();

        new CustomDialogFragment.Builder(mContext)
                .setTitle(R.string.account_required)
                .setSubTitle(R.string.create_account_to_use_app)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.exit_app, (dialog, which) -> {
                    // mResultCode is still RESULT_CANCELED here unless an earlier sign-in set it
                    // before the token check failed.
                    setResult(mResultCode);
                    finish();
                })
                .create().show();
    }

    /**
     * Called after success, after the save prompt, and on back with one fragment; it finishes only
     * when the active user exists and carries an authentication token.
     */
    private void closeUserAccountActivity() {
        Debug.v();
        UserAsset userAsset = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        // Either a missing user or a null token counts as not signed in and shows the
        // sign-up-required dialog instead of finishing.
        if (userAsset == null || userAsset.getAuthenticationToken() == null) {
            signUpRequiredDialog();
        } else {
            setResult(mResultCode);
            finish();
        }
    }

    /**
     * Complete the signup/login process for user seamlessly.
     *
     * @param userAsset User that logged in or signed up.
     */
    private void completeOnUserSuccess(@NonNull UserAsset userAsset) {
        // The password on the asset decides the path: signUp and typed sign-ins set it, One Tap
        // and token sign-ins leave it as loaded.
        Debug.v(userAsset);

        // TextUtils.isEmpty treats null as empty, so a null password skips saving and closes right
        // away.
        if (!TextUtils.isEmpty(userAsset.getPassword())) {
            // The email serves as the saved credential's id, paired with the password the user
            // just used.
            SignInPassword signInPassword = new SignInPassword(userAsset.getEmail(), userAsset.getPassword());
            SavePasswordRequest savePasswordRequest = SavePasswordRequest.builder().setSignInPassword(signInPassword).build();

            // The save request first returns a pending intent; the prompt itself runs through
            // mSaveCredentialsLauncher, whose handler closes the activity.
            Identity.getCredentialSavingClient(this)
                    .savePassword(savePasswordRequest)
                    .addOnCompleteListener(this, task -> {
                        // A failed save request logs and closes at once, so every branch of this
                        // method ends in closeUserAccountActivity, either directly or after the
                        // prompt.
                        if (task.isSuccessful()) {
                            Debug.v("Launch save credentials request.");
                            SavePasswordResult result = task.getResult();
                            IntentSenderRequest request = new IntentSenderRequest.Builder(
                                    result.getPendingIntent().getIntentSender()).build();
                            mSaveCredentialsLauncher.launch(request);
                        } else {
                            Debug.v("Unable to save credentials %s.", task.getException());
                            closeUserAccountActivity();
                        }
                    });
        } else {
            closeUserAccountActivity();
        }
    }

    /**
     * Process result from starting Google login activity result.
     *
     * @param result Result from Google sign in activity.
     */
    private void processGoogleSignInActivityResult(ActivityResult result) {
        // Launched from startGoogleLogin; a null result or a torn-down activity skips straight to
        // re-enabling the buttons.
        Debug.v(result);
        // Only RESULT_OK and RESULT_CANCELED are handled; any other result code only logs before
        // the buttons are re-enabled.
        if (mContext != null && result != null) {
            Debug.v("Google Sign In Activity Response: %s", result.getResultCode());
            switch (result.getResultCode()) {
                case Activity.RESULT_OK:
                    try {
                        // Get account information from the returned intent.
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                        // getResult with ApiException.class throws that exception when the task
                        // failed, which sends control to the status-code switch below.
                        GoogleSignInAccount googleSignInAccount = task.getResult(ApiException.class);

                        Debug.v("Google account received");

                        // Get the scopes, user id, and idToken.
                        if (googleSignInAccount.getIdToken() != null) {
                            // Attempt to sign in user with provided information.
                            Debug.v("Google auth token valid");
                            // The email and password are null, so signIn reports Google result
                            // codes and completeOnUserSuccess skips the save prompt.
                            signIn(null, null, null, googleSignInAccount.getIdToken(), null, false);

                        } else {
                            // An account without an ID token cannot be sent to the server, so the
                            // user sees an error instead of a sign-in.
                            showMessage(R.string.google_auth_developer_error);
                        }
                    } catch (ApiException e) {
                        // Each failure code maps to one response: network errors ask the user to
                        // check the connection, a cancel stays silent, and everything else shows
                        // the generic Google error.
                        switch (e.getStatusCode()) {
                            case GoogleSignInStatusCodes.NETWORK_ERROR:
                                Debug.v("Network error during authentication with Google");
                                showMessage(R.string.check_your_internet_connection);
                                break;
                            // A user cancel shows no message; the form is still re-enabled below.
                            case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                                // Happens when the user backs out of the Google Sign in activity.
                                Debug.v("Google authentication cancelled");
                                break;
                            // SIGN_IN_FAILED shares the default branch, so it gets the same
                            // generic message as any unlisted status code.
                            case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                            default:
                                Debug.v("Google authentication error");
                                showMessage(R.string.google_auth_error);
                                break;
                        }
                    }
                    break;
                // The activity-level cancel is silent; the method ends by re-enabling the form
                // either way.
                case Activity.RESULT_CANCELED:
                    // Happens when the user backs out without completing sign in.
                    Debug.v("Google authentication cancelled or failed");
                    break;
            }
        }

        // Enable buttons.
        enableAllButtons();
    }

    /**
     * Receives the One Tap result started from setupOneTapSignIn; a credential may hold a
     * password, a Google ID token, or both.
     */
    private void processOneTapActivityResult(ActivityResult result) {
        Debug.v(result);
        // A null result, a torn-down activity or an unhandled result code only logs.
        if (mContext != null && result != null) {
            Debug.v("One Tap Activity Response: %s", result.getResultCode());
            switch (result.getResultCode()) {
                case Activity.RESULT_OK:
                    try {
                        // Reading the credential throws ApiException when the intent holds none,
                        // which leads to the status-code switch below.
                        SignInCredential credential = mOneTapClient.getSignInCredentialFromIntent(result.getData());
                        String idToken = credential.getGoogleIdToken();
                        String username = credential.getId();
                        String password = credential.getPassword();
                        Debug.v("Google One Tap Account Received");
                        // The credential id is sent as the email only when a password came back;
                        // for a Google-token credential the email is null and the ID token is
                        // used. The final true keeps the One Tap password from being offered for
                        // saving again.
                        signIn(password != null ? username : null, password, null, idToken, null, true); // Can login with google token or password.
                    } catch (ApiException e) {
                        // Status codes map like the Google sign-in handler's: network error,
                        // silent cancel, or a generic error message.
                        switch (e.getStatusCode()) {
                            case CommonStatusCodes.NETWORK_ERROR:
                                Debug.v("Network error during authentication with Google");
                                showMessage(R.string.check_your_internet_connection);
                                break;
                            case CommonStatusCodes.CANCELED:
                                Debug.v("One Tap Log In Cancelled");
                                break;
                            default:
                                Debug.v("Google authentication error");
                                showMessage(R.string.google_auth_error);
                                break;
                        }
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    // Happens when the user backs out without completing sign in.
                    Debug.v("Google authentication cancelled or failed");
                    break;
            }
        }
    }

    /**
     * Runs when the save-password prompt ends; the result code is only logged, and the activity
     * closes whether the password was saved, declined or the result is null.
     */
    private void processSaveCredentialsActivityResult(ActivityResult result) {
        Debug.v(result);
        // Any code other than RESULT_OK, including a decline, falls to the default branch.
        if (result != null) {
            Debug.v("Save Credential Activity Response: %s", result.getResultCode());
            switch (result.getResultCode()) {
                case Activity.RESULT_OK:
                    // Successfully saved password
                    Debug.v("Credentials saved.");
                    break;
                default:
                    // Save password cancelled by user.
                    Debug.v("Canceled by user");
                    break;
            }
        }
        // Called outside the null check so the user is never left waiting after the prompt.
        closeUserAccountActivity();
    }

    /**
     * The stored code takes effect only when setResult is called, in closeUserAccountActivity or
     * the exit button of the sign-up dialog.
     */
    private void setResultCode(final int resultCode) {
        mResultCode = resultCode;
    }

    /**
     * Enables all the buttons of the fragment that is currently visible.
     */
    private void enableAllButtons() {
        // Shorthand used on failure and cancel paths to restore the form after a request.
        enableAllButtons(true);
    }

    /**
     * Sets all the buttons' enabled status for the fragment that is currently visible.
     *
     * @param enabled  Whether the buttons need to be enabled or disabled.
     */
    private void enableAllButtons(boolean enabled) {
        // Looks up whatever fragment is in R.id.container at call time, so it reaches the screen
        // that is currently shown.
        Debug.v();
        Fragment fragment = mFragmentManager.findFragmentById(R.id.container);
        // Fragments that are not BaseUserAccountFragment, or an empty container, are left
        // untouched and the call does nothing.
        if (fragment instanceof BaseUserAccountFragment) {
            final BaseUserAccountFragment userFragment = (BaseUserAccountFragment) fragment;
            userFragment.enableAllButtons(enabled);
        }
    }
}
