/*
 * Shows a single subscription offer for one purchase order and starts its purchase. onCreate reads
 * the purchase order from the arguments, fills the analytics map, loads an optional onboarding
 * config string and then calls setupConfig. setupConfig picks a PreferredPOConfig from a chain of
 * sources and renders its mustache-templated texts with category values taken from the navigation
 * item's extra bundle. onViewCreated binds the views from that config and requests product details
 * when the billing client is ready. onPurchaseInfoReady then builds the pricing text and enables
 * the start button. setupConfig must run before onViewCreated reads the config, and the view
 * fields must be bound before setupUIWithSubscriptionDetails writes to them.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PreferredPOConfig;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.ui.ContentSmartView;
import com.samskivert.mustache.Mustache;

import java.util.HashMap;
import java.util.Map;

public class SubscriptionPreferredFragment extends BaseUpgradeFragment {

    /**
     * Keys read from the navigation item's extra bundle: the onboarding flag, a string resource id
     * that names a product variable holding config JSON, and the category name and item count used
     * as mustache values.
     */
    public static final String KEY_EXTRA_PREFERRED_PO_ONBOARDING = "key_extra_preferred_po_onboarding";
    public static final String KEY_EXTRA_PREFERRED_PO_CONFIG_RES = "key_extra_preferred_po_config_res";
    public static final String KEY_EXTRA_PREFERRED_PO_CONFIG_CATEGORY_NAME = "key_extra_preferred_po_config_category_name";
    public static final String KEY_EXTRA_PREFERRED_PO_CONFIG_CATEGORY_ITEM_COUNT = "key_extra_preferred_po_config_category_item_count";
    public static final String KEY_EXTRA_PREFERRED_PO_CONFIG = "key_extra_preferred_po_config";

    /**
     * Pattern for a per-user boolean shared preference, where %1$s takes the user id. For example,
     * id 42 gives "pref_show_preferred_po_interested_user_config_42". When the flag is set,
     * setupConfig uses the interested-user config and removes the key.
     */
    public static final String PREF_SHOW_PREFERRED_PO_INTERESTED_USER_CONFIG_USER_X = "pref_show_preferred_po_interested_user_config_%1$s";

    /**
     * Holds analytics properties for the whole screen. onCreate adds the purchase order id and
     * name, the screen type and the bundle extras. setupConfig adds the upgrade screen version,
     * and the trial branch overwrites the screen type. Every event tracked in this class sends
     * this map.
     */
    @NonNull
    private final HashMap<String, String> mAnalyticsProperties = new HashMap<>();

    private UserAsset mUserAsset;
    private PurchaseOrderAsset mPurchaseOrder;
    private PreferredPOConfig mPreferredPOConfig;

    private TextView mTitleView;
    private TextView mFooterView;
    private TextView mSubscriptionDetails;
    private Button mStartButton;
    /**
     * Raw config JSON, loaded only for the onboarding screen. When it is non-null, setupConfig
     * uses it alone, and the UI code picks the "_alt" strings, shows the terms link and hides the
     * more-options link and the billing description.
     */
    private String mAlternateConfigString;

    /**
     * Renders one template with the given values. A null template stays null, so optional fields
     * stay unset and the later null fallbacks still apply.
     */
    @Nullable
    private String compileText(@NonNull final Mustache.Compiler compiler, @NonNull final Map<String, String> context, @Nullable final String text) {
        return (text != null)
                ? compiler.compile(text).execute(context)
                : null;
    }

    /**
     * Looks up the product variable whose name is the given string resource, with null as the
     * default value, and parses the result.
     */
    @Nullable
    private PreferredPOConfig getPreferredPOConfig(@StringRes int resource) {
        final String configString = AssetHelper.loadProductVar(
                mContext,
                getString(resource),
                null
        );
        return getPreferredPOConfig(configString);
    }

    /**
     * Parses JSON into a config. Malformed JSON is logged and gives null, so the caller falls
     * through to its next source. Gson also returns null for a null string.
     */
    @Nullable
    private PreferredPOConfig getPreferredPOConfig(@Nullable final String configString) {
        try {
            return new Gson().fromJson(
                    configString,
                    PreferredPOConfig.class
            );
        } catch (JsonParseException e) {
            Debug.v("unparseable config: %s", e);
            return null;
        }
    }

    /**
     * Gives true only when the extra bundle holds the onboarding flag set to true, because
     * getBoolean defaults to false when the key is absent.
     */
    private boolean isOnboardingUpgradeScreen() {
        final Bundle bundle = mNavigationItemAsset.getExtraBundle();
        return bundle.getBoolean(KEY_EXTRA_PREFERRED_PO_ONBOARDING);
    }

    /**
     * Builds the fragment with its arguments. onCreate reads the purchase order back under
     * "args_purchase_order", so the two keys must match.
     */
    public static SubscriptionPreferredFragment newInstance(@NonNull final NavigationItemAsset navigationItemAsset,
                                                            @NonNull final PurchaseOrderAsset purchaseOrder) {
        Debug.v();

        final Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable("args_purchase_order", purchaseOrder);

        final SubscriptionPreferredFragment fragment = new SubscriptionPreferredFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Picks the config to use. With an onboarding string, only that string is tried. Otherwise it
     * tries the interested-user flag, then a resource id from the extra bundle, then the default
     * product variable. If every source gives null, it builds a basic config from the purchase
     * order type. Finally it renders the seven text fields as templates, and afterwards
     * mPreferredPOConfig is never null.
     */
    private void setupConfig() {
        Debug.v();

        // Attempt to get the config if one was supplied
        if (mAlternateConfigString != null) {
            mPreferredPOConfig = getPreferredPOConfig(mAlternateConfigString);
        } else {
            // Iterate through the different product variables until we find a config
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

            // #1 - Interested user config
            final String prefKey = (mUserAsset != null)
                    ? String.format(PREF_SHOW_PREFERRED_PO_INTERESTED_USER_CONFIG_USER_X, mUserAsset.getId())
                    : null;
            // With no loaded user there is no key, so this step is skipped. A missing preference
            // reads as false.
            final boolean interestedUser = prefKey != null && sharedPreferences.getBoolean(prefKey, false);
            if (interestedUser) {
                mPreferredPOConfig = getPreferredPOConfig(R.string.preferred_po_via_interested_user);
                // The flag is removed once read, even if the config failed to parse, so this
                // source applies once per time the flag is set.
                sharedPreferences.edit().remove(prefKey).apply();
            }

            // #2 - Any cases where the config was supplied via the extra bundle of the navigation item asset
            if (mPreferredPOConfig == null) {
                final Bundle bundle = mNavigationItemAsset.getExtraBundle();
                // getInt returns 0 when the key is absent, so 0 means no resource was supplied.
                @StringRes final int configResId = bundle.getInt(KEY_EXTRA_PREFERRED_PO_CONFIG_RES);
                if (configResId != 0) {
                    mPreferredPOConfig = getPreferredPOConfig(configResId);

                    // The contextual version property is recorded only when this source actually
                    // gave a config.
                    if (mPreferredPOConfig != null) {
                        mAnalyticsProperties.put(getString(R.string.property_upgrade_screen_version),
                                getString(R.string.value_contextual_upgrade_screen));
                    }
                }
            }

            // #3 - Default config
            if (mPreferredPOConfig == null) {
                mPreferredPOConfig = getPreferredPOConfig(R.string.preferred_po_default);
            }
        }

        // If all else fails, let's create a basic config instance to use
        if (mPreferredPOConfig == null) {
            // This fallback is also reached when the onboarding string fails to parse. A one-time
            // purchase gets "buy now risk free" and "get started" with no footer; a recurring
            // purchase gets the membership texts and the renewal footer.
            mPreferredPOConfig = new PreferredPOConfig();
            mPreferredPOConfig.buttonText = mPurchaseOrder.isOneTimeSub()
                    ? getString(R.string.buy_now_risk_free)
                    : getString(R.string.become_a_member);
            mPreferredPOConfig.titleText = mPurchaseOrder.isOneTimeSub()
                    ? getString(R.string.get_started)
                    : getString(R.string.become_a_member);
            mPreferredPOConfig.footerText = mPurchaseOrder.isOneTimeSub()
                    ? null
                    : getString(R.string.renews_automatically_cancel_anytime);
        }

        // A compiler that will be used to render the mustache-formatted strings
        final Mustache.Compiler compiler = Mustache.compiler()
                .escapeHTML(false)
                .defaultValue("");

        // A rendering context that will be used by the mustache compiler to apply mappings
        final Bundle bundle = mNavigationItemAsset.getExtraBundle();
        // The count defaults to 0 when absent, so it renders as "0", and a null category name
        // renders as "". For example, name "Cardiology" and count 120 turn "{{categoryItemCount}}
        // {{categoryName}} cards" into "120 Cardiology cards".
        final Map<String, String> context = new HashMap<String, String>() {{
            // Purchase related
            put("categoryItemCount", String.valueOf(bundle.getInt(KEY_EXTRA_PREFERRED_PO_CONFIG_CATEGORY_ITEM_COUNT)));
            put("categoryName", bundle.getString(KEY_EXTRA_PREFERRED_PO_CONFIG_CATEGORY_NAME));
        }};

        // Apply the rendering context to the preferred subscription POC and each of its fields
        mPreferredPOConfig.titleText = compileText(compiler, context, mPreferredPOConfig.titleText);
        mPreferredPOConfig.titleTextNoTrial = compileText(compiler, context, mPreferredPOConfig.titleTextNoTrial);
        mPreferredPOConfig.footerText = compileText(compiler, context, mPreferredPOConfig.footerText);
        mPreferredPOConfig.footerTextNoTrial = compileText(compiler, context, mPreferredPOConfig.footerTextNoTrial);
        mPreferredPOConfig.description = compileText(compiler, context, mPreferredPOConfig.description);
        mPreferredPOConfig.buttonText = compileText(compiler, context, mPreferredPOConfig.buttonText);
        mPreferredPOConfig.buttonTextTrial = compileText(compiler, context, mPreferredPOConfig.buttonTextTrial);

        Debug.v("mPreferredPOConfig: %s", mPreferredPOConfig);
    }

    /**
     * With a base plan phase, it picks the no-trial title and footer when there is no trial,
     * builds the pricing text, sets the button label and enables the button. Without a base plan
     * phase, the button says not available and stays disabled from onViewCreated. The title and
     * footer are set in both cases.
     */
    private void setupUIWithSubscriptionDetails(@NonNull final SubscriptionHelper.Details details) {
        Debug.v("details: %s", details);

        String titleText = mPreferredPOConfig.titleText;
        String footerText = mPreferredPOConfig.footerText;
        if (details.basePlanPricingPhase != null) {
            if (details.trialPricingPhase == null) {
                titleText = (mPreferredPOConfig.titleTextNoTrial != null)
                        ? mPreferredPOConfig.titleTextNoTrial
                        : titleText;
                footerText = (mPreferredPOConfig.footerTextNoTrial != null)
                        ? mPreferredPOConfig.footerTextNoTrial
                        : footerText;
            }
            Debug.v("footerText: %s", footerText);

            // In onboarding mode the footer also leads the details text, followed by a space, so
            // the pricing text is appended after it.
            String subscriptionDetails = "";
            if (mAlternateConfigString != null) {
                if (!TextUtils.isEmpty(footerText)) {
                    subscriptionDetails = footerText + " ";
                }
            }

            // Gives the generic label when the config has no button text. The trial branch below
            // may replace it.
            String buttonText = mPreferredPOConfig.buttonText != null
                    ? mPreferredPOConfig.buttonText
                    : mContext.getString(R.string.start_now);
            // Three cases: a trial phase, a non-renewing base plan, or a recurring base plan. The
            // trial case overwrites the screen type property set to purchase in onCreate.
            if (details.trialPricingPhase != null) {
                final String subscriptionTrialPeriodText = SubscriptionHelper.getSubscriptionTrialPeriodText(
                        mContext,
                        details,
                        mAlternateConfigString != null
                );
                subscriptionDetails += subscriptionTrialPeriodText;
                buttonText = (mPreferredPOConfig.buttonTextTrial != null)
                        ? mPreferredPOConfig.buttonTextTrial
                        : mContext.getString(R.string.start_free_now);

                mAnalyticsProperties.put(getString(R.string.property_screen_type),
                        getString(R.string.value_trial));
            } else if (SubscriptionHelper.isNonRenewingSubscription(details.basePlanPricingPhase)) {
                final String subscriptionPeriod = SubscriptionHelper.getSubscriptionPeriod(
                        mContext,
                        details.basePlanPricingPhase,
                        true
                );
                // The non-renewing price line is added only when a period text exists. Otherwise
                // the details may hold just the footer, or be empty.
                if (subscriptionPeriod != null) {
                    subscriptionDetails += getString(mAlternateConfigString != null
                                    ? R.string.non_renewing_price_alt
                                    : R.string.non_renewing_price,
                            details.basePlanPricingPhase.getFormattedPrice(),
                            subscriptionPeriod);
                }
            } else {
                final String subscriptionPeriod = SubscriptionHelper.getSubscriptionPeriod(
                        mContext,
                        details.basePlanPricingPhase,
                        false
                );
                // The formatted price is the first format argument and the period text is the
                // second, in whichever of the two strings the mode selects.
                subscriptionDetails += getString(mAlternateConfigString != null
                                ? R.string.start_your_membership_just_x_per_y_alt
                                : R.string.start_your_membership_just_x_per_y,
                        details.basePlanPricingPhase.getFormattedPrice(),
                        subscriptionPeriod);
            }

            // Legacy HTML mode renders any markup that came from the config or the string
            // resources.
            mSubscriptionDetails.setText(Html.fromHtml(subscriptionDetails, Html.FROM_HTML_MODE_LEGACY));
            mStartButton.setText(buttonText);
            mStartButton.setEnabled(true);
        } else {
            mStartButton.setText(getString(R.string.not_available));
        }

        mTitleView.setText(titleText);
        if (mFooterView != null) {
            // An empty or null footer hides the footer view, so no blank line is left.
            if (TextUtils.isEmpty(footerText)) {
                mFooterView.setVisibility(View.GONE);
            } else {
                mFooterView.setVisibility(View.VISIBLE);
                mFooterView.setText(Html.fromHtml(footerText, Html.FROM_HTML_MODE_LEGACY));
            }
        }
    }

    @Override
    public String getPurchaseOrderTypeName() {
        return "Subscription";
    }

    /**
     * The start button records "preferred" as the purchase screen, starts the purchase with the
     * currently subscribed order, and tracks the event. More options works only when the active
     * user loads: it retargets the navigation item and swaps fragments. Close and the terms link
     * track a dismissal before the base class handles the click.
     */
    @Override
    public void onClick(View v) {
        Debug.v(v.getId());

        final int id = v.getId();
        if (id == R.id.start_btn) {
            // Writes into the navigation item's own extra bundle, so the value stays on that asset
            // after this call.
            mNavigationItemAsset.getExtraBundle().putString(
                    getString(R.string.property_purchase_screen),
                    getString(R.string.value_preferred));
            onBuyButtonClick(mPurchaseOrder,
                    SubscriptionHelper.getCurrentlySubscribedPurchaseOrder(mContext)
            );
            Analytics.trackEvent(
                    getString(R.string.event_selected_start_subscription),
                    mAnalyticsProperties
            );
        } else if (id == R.id.more_options) {
            final UserAsset user = AssetHelper.loadUser(
                    mContext,
                    UserHelper.getActiveUser(mContext)
            );
            if (user != null) {
                mNavigationItemAsset.getExtraBundle().putString(
                        getString(R.string.property_purchase_screen),
                        getString(R.string.value_more_options));
                mNavigationItemAsset.setNavigationDestination(
                        FragmentFactory.getNavigationBaseUpgradeFragmentDestination(mContext, user));
                // The cast requires mContext to be an Activity here.
                FragmentFactory.setFragment((Activity) mContext, mNavigationItemAsset);

                Analytics.trackEvent(
                        getString(R.string.event_viewed_membership_options),
                        mAnalyticsProperties
                );
            }
        } else if (id == R.id.btn_close || id == R.id.nrn_btn) {
            Analytics.trackEvent(
                    getString(R.string.event_dismissed_preferred_subscription_screen),
                    mAnalyticsProperties
            );

            super.onClick(v);
        } else {
            super.onClick(v);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps run in this order because setupConfig reads mUserAsset and mAlternateConfigString,
        // so it comes last.
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            mPurchaseOrder = args.getParcelable("args_purchase_order");
            if (mPurchaseOrder != null) {
                mPurchaseOrderAssets.add(mPurchaseOrder);
                mAnalyticsProperties.put(getString(R.string.property_purchase_order_id),
                        String.valueOf(mPurchaseOrder.getId()));
                mAnalyticsProperties.put(getString(R.string.property_purchase_order_name),
                        mPurchaseOrder.getName());
            }
        }

        mAnalyticsProperties.put(getString(R.string.property_screen_type),
                getString(R.string.value_purchase));
        Utils.addBundleExtras(mNavigationItemAsset, mAnalyticsProperties);

        mUserAsset = AssetHelper.loadUser(
                mContext,
                UserHelper.getActiveUser(mContext)
        );

        final UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(mContext);
        if (UserHelper.UpgradeStatus.Status.TRIAL_ACTIVE.equals(upgradeStatus.status)) {
            // Milliseconds from now until the receipt expires. For example, an expiry one hour
            // ahead records "3600000"; an expiry already past gives a negative number.
            final long timeLeftInTrial = upgradeStatus.highestTrialActivePurchaseOrder.getPurchaseReceipt().getExpiresAt()
                    - System.currentTimeMillis();
            mAnalyticsProperties.put(getString(R.string.property_time_left_in_trial),
                    String.valueOf(timeLeftInTrial));
        }

        // Only the onboarding screen loads the alternate config, from a product variable named by
        // a string resource.
        if (isOnboardingUpgradeScreen()) {
            String key = mContext.getString(R.string.onboarding_upgrade_screen);
            mAlternateConfigString = AssetHelper.loadProductVar(
                    mContext,
                    key,
                    null
            );
        }
        Debug.v("alternateConfig: %s", mAlternateConfigString);

        setupConfig();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_subscription_preferred, container, false);
        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();
    }

    @Override
    public void onPurchaseInfoReady() {
        Debug.v();
        // Does nothing once the fragment is detached, because getString and the view fields need
        // it attached. The viewed event is tracked only after the UI is filled, using the
        // onboarding or the preferred event name.
        if (isAdded()) {
            if (mPurchaseOrder != null) {
                final SubscriptionHelper.Details details = new SubscriptionHelper.Details(
                        mPurchaseOrder.getProductDetails());
                setupUIWithSubscriptionDetails(details);

                if (isOnboardingUpgradeScreen()) {
                    Analytics.trackEvent(
                            mContext.getString(R.string.event_viewed_onboarding_upgrade_screen),
                            mAnalyticsProperties
                    );
                } else {
                    Analytics.trackEvent(
                            mContext.getString(R.string.event_viewed_preferred_subscription_screen),
                            mAnalyticsProperties
                    );
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v();

        // Close
        view.findViewById(R.id.btn_close).setOnClickListener(this);

        // Title
        mTitleView = view.findViewById(R.id.title);

        // Footer
        mFooterView = view.findViewById(R.id.recurring_billing);

        // Pricing
        mSubscriptionDetails = view.findViewById(R.id.subscription_details);

        // Image
        final ImageView imageView = view.findViewById(R.id.attachment_image);
        // An attachment id of 0 means the config has no image. The drawable and any pending Glide
        // request are cleared before loading, and nothing is loaded when no preview URL resolves.
        if (imageView != null && mPreferredPOConfig.attachmentId != 0) {
            String url = null;
            imageView.setImageDrawable(null);
            final AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(
                    mContext,
                    mPreferredPOConfig.attachmentId
            );
            if (attachmentAsset != null) {
                url = Utils.getImagePreviewUrl(
                        mContext,
                        attachmentAsset,
                        1
                );
            }

            Glide.with(mContext).clear(imageView);
            if (!TextUtils.isEmpty(url)) {
                Glide.with(mContext)
                        .load(url)
                        .into(imageView);
            }
        }

        // Description
        ContentSmartView contentView = view.findViewById(R.id.purchase_order_details);
        // The description view appears only when the rendered description is non-empty.
        if (contentView != null && !TextUtils.isEmpty(mPreferredPOConfig.description)) {
            contentView.setContent(null, mPreferredPOConfig.description);
            contentView.setVisibility(View.VISIBLE);
        }

        // CTA
        mStartButton = view.findViewById(R.id.start_btn);
        // The button stays disabled until pricing details arrive in
        // setupUIWithSubscriptionDetails.
        mStartButton.setEnabled(false);
        mStartButton.setOnClickListener(this);

        // Description
        final TextView descriptionTextView = view.findViewById(R.id.billing_description);
        if (mAlternateConfigString == null) {
            // The one-time and auto-renew notices depend on the purchase order type and are shown
            // only outside onboarding mode.
            descriptionTextView.setText(mPurchaseOrder.isOneTimeSub()
                    ? R.string.one_time_payment_subscription
                    : R.string.subscription_will_auto_renew);
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }

        // Links
        final TextView termsTextView = view.findViewById(R.id.nrn_btn);
        termsTextView.setOnClickListener(this);

        // More options
        final TextView moreOptionsTextView = view.findViewById(R.id.more_options);
        moreOptionsTextView.setOnClickListener(this);

        // Onboarding mode shows the terms link and hides more options; the standard mode does the
        // reverse.
        if (mAlternateConfigString != null) {
            moreOptionsTextView.setVisibility(View.GONE);
        } else {
            termsTextView.setVisibility(View.GONE);
        }

        // Legal
        setupLegalViews();

        // Attempt to retrieve product (purchase order) information
        if (mBillingClient.isReady()) {
            getProductInfos();
        }
    }
}
