/*
 * Fills the welcome screen: a title with the product name, and a subtitle taken from a product
 * variable, falling back to a string resource and rendered as HTML. It also sets up third-party
 * login, sign-up, terms and "log in instead" controls through inherited helpers. The viewed-screen
 * event is logged in onCreate, and the views are filled in onViewCreated.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.App;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Use {@link WelcomeFragment#newInstance(NavigationItemAsset)} to create an instance of this class.
 */
public class WelcomeFragment extends BaseUserAccountFragment {
    public static WelcomeFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        // Log.
        Debug.v();

        // Create fragment.
        WelcomeFragment fragment = new WelcomeFragment();

        // Attach arguments.
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics - viewed welcome screen.
        Analytics.trackEvent(getString(R.string.event_viewed_welcome_screen));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        mView = inflater.inflate(R.layout.fragment_welcome, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Set title.
        TextView titleTextView = view.findViewById(R.id.title);
        // The product name fills the placeholder in the welcome_to_x format string.
        titleTextView.setText(getString(R.string.welcome_to_x, App.getInstance(mContext).getProductName()));

        // Set subtitle.
        TextView subtitleTextView = view.findViewById(R.id.subtitle);
        subtitleTextView.setText(getWelcomeScreenSubtitle(R.string.more_people_prep_with_mastery));

        // Setup third party login buttons.
        setupThirdPartyLoginButtons(R.string.continue_with_facebook, R.string.continue_with_google);

        // Setup action button.
        setupActionButton(R.id.sign_up);

        // Setup terms of use.
        setupTermsOfUse();

        // Configure "Log In Instead?".
        View loginButton = view.findViewById(R.id.log_in);
        TextView loginTextView = (TextView)loginButton;
        loginTextView.setText(getLogInInsteadText());
        // The fragment itself is the click listener, so taps on the log-in text are handled by the
        // inherited onClick.
        loginTextView.setOnClickListener(this);
    }

    private Spanned getWelcomeScreenSubtitle(@StringRes int stringId)
    {
        // Uses the stored welcome_screen_subtitle product variable when present, otherwise the
        // given string resource. The two-argument Html.fromHtml needs API level 24 or higher.
        String subtitle = AssetHelper.loadProductVar(mContext, getString(R.string.welcome_screen_subtitle), getString(stringId));
        return Html.fromHtml(subtitle, Html.FROM_HTML_MODE_COMPACT);
    }
}
