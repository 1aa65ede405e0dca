/*
 * Builds and rebuilds a scrollable user profile screen. Each call to updateViews reloads the
 * active user, works out the upgrade status, empties the sections container and adds a
 * ProfileSection view per topic: account, photo, share, study goal, catalog, discussion, plan,
 * tester-only A/B and receipt lists, journey, support, settings and legal. A rebuild is started by
 * onResume, by content changes under the user and profile-state URIs, by the sync-completed local
 * broadcast, by catalog data from the view model and by a finished avatar request. Avatar upload
 * and delete run a blocking PUT on a single-thread executor and post their screen updates back
 * through mHandler. The observer and the receiver are registered in onResume and removed in
 * onPause.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.apptimize.Apptimize;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.qualadex.android.ApptimizeHelper;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.DiscussionHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.HapticFeedbackHelper;
import com.qualadex.android.R;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.dialog.DatePickerDialog;
import com.qualadex.android.dialog.LoadingDialogFragment;
import com.qualadex.android.dialog.PhoneNumberDialog;
import com.qualadex.android.dialog.ShareFreeTrialDialog;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CatalogSectionAsset;
import com.qualadex.android.model.ClassificationAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserProfileConfigurationAsset;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.model.user.BaseSerializer;
import com.qualadex.android.model.user.UserPhone;
import com.qualadex.android.network.AssetData;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.android.ui.ProfileSection;
import com.qualadex.android.ui.ProfileSectionCustomViewItem;
import com.qualadex.android.ui.ProfileSectionDefaultItem;
import com.qualadex.android.viewmodel.CatalogSectionsViewModel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.text.WordUtils;

/**
 * Uses mContext, mView, mHandler, mFragmentManager and mNavigationItemAsset, which are not
 * declared here and so come from BaseFragment. Every section builder reads mUserAsset, and the
 * plan, share and tester builders also read mUpgradeStatus, so they may only run inside
 * updateViews after both have been set.
 */
public class UserProfileFragment extends BaseFragment {

    /**
     * Set from SyncUtils.isSyncRunning in onCreate, set to true by syncProgress and cleared by
     * syncContentCompleted. createSettingsSection reads it, so a rebuild during a sync keeps the
     * spinner on the sync row.
     */
    private boolean bIsSyncing;
    /**
     * Registered in onCreate. updateImage launches it with a pick intent, and the result goes to
     * processImageCaptureResults.
     */
    private ActivityResultLauncher<Intent> mActivityResultLauncher;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so sync-completed
     * broadcasts only reach a resumed fragment.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Stays null until the catalog view model delivers data. While it is null,
     * createCatalogSection returns null and no catalog section is shown.
     */
    private ArrayList<CatalogSectionAsset> mCatalogSectionAssets;
    private CatalogSectionsViewModel mCatalogSectionsViewModel;
    /**
     * Reassigned from storage at the start of every updateViews. processApiResponse may also
     * replace it from the executor thread.
     */
    private UserAsset mUserAsset;
    /**
     * Recomputed in each updateViews. The manage-subscription click handler reads it at click
     * time, not at build time.
     */
    private UserHelper.UpgradeStatus mUpgradeStatus;
    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the
     * fragment, so onChange and the rebuild it starts run on that thread.
     */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Debug.v("User data changed (selfChange: %b, uri: %s)", selfChange, uri);

            // Any change under the two registered URIs rebuilds the whole screen, including
            // changes this fragment makes itself through saveState or saveUser.
            updateViews();
        }
    };

    /**
     * Constructor
     */
    public UserProfileFragment() {
    }

    /**
     * Add unique section items
     */
    private boolean addUniqueSectionItems(@NonNull final ProfileSection profileSection, @NonNull final ArrayList<UserProfileStateEntry> userProfileStateEntries, @NonNull final ArrayList<String> keys, boolean bAddNotification) {
        // Walks the entries in order and adds one journey item for each key that is not yet in
        // keys. Because keys is shared across all sections built in
        // createJourneySectionDatesAndStatuses, the first section to show a key keeps it. Returns
        // true when at least one item was added, and the caller uses that to drop empty sections.
        boolean itemsAdded = false;

        for (final UserProfileStateEntry userProfileStateEntry : userProfileStateEntries) {
            final String key = userProfileStateEntry.getKey();

            // Entries with a null key are skipped, as are keys already shown. Example: entries
            // with keys a, b, a add items for a and b only.
            if (key == null || keys.contains(key)) {
                // Continue
                continue;
            }

            final ProfileSectionDefaultItem item = createJourneyItem(userProfileStateEntry, bAddNotification);
            profileSection.addItem(item);
            // The key is recorded only after its item is added, and that is what makes a later
            // duplicate be skipped.
            keys.add(key);
            itemsAdded = true;
        }

        return itemsAdded;
    }

    /**
     * Change password
     */
    private void changePassword() {
        Debug.v();

        Analytics.trackEvent(getString(R.string.event_change_password));

        // Both callbacks check that mContext is still set and that its activity is not finishing,
        // because the response can arrive after the user has left the screen. The checks cast
        // mContext to Activity, so the fragment must be hosted by an activity context.
        final NetworkClient.Callback callback = new NetworkClient.Callback() {
            @Override
            public void failed(final Response response) {
                Debug.v(response.status);

                if (mContext != null && !((Activity) mContext).isFinishing()) {
                    // A failure that has an empty message shows nothing to the user.
                    if (!TextUtils.isEmpty(response.message)) {
                        Snackbar.make(mView, response.message, Snackbar.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void success(final Response response) {
                Debug.v();

                if (mContext != null && !((Activity) mContext).isFinishing()) {

                    // On success it navigates to the user_account destination and passes
                    // key_user_action in the navigation item's extra bundle, which the target
                    // screen reads.
                    final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                    navigationItemAsset.setNavigationDestination("user_account");
                    navigationItemAsset.getExtraBundle().putInt("key_user_action", 104);
                    setFragment(navigationItemAsset);
                }
            }
        };

        // The request runs inside UserUtils, and its outcome arrives only through the callback
        // above.
        UserUtils.changePassword(mContext, mUserAsset, callback);
    }

    /**
     * Create A/B testing section
     */
    @NonNull
    private View createABTestingSection() {
        Debug.v();

        final ProfileSection profileSection = new ProfileSection(mContext);
        profileSection.setTitle(getString(R.string.user_profile_ab_testing));

        // The map is keyed by variant id, and each value is a property map from which
        // experimentName and variantName are read. When the map is null the section keeps only its
        // title and gets no clear-all row.
        final Map<Long, Map<String, Object>> variants = Apptimize.getVariants();

        if (variants != null) {
            for (Map.Entry<Long, Map<String, Object>> item : variants.entrySet()) {
                final Map<String, Object> variant = item.getValue();
                final Long key = item.getKey();
                // Computed once per variant and captured by the dialog title and both toasts.
                final String string = getString(R.string.ab_testing_test_entry, variant.get("experimentName"), variant.get("variantName"));

                final ProfileSectionDefaultItem profileSectionDefaultItem = new ProfileSectionDefaultItem(mContext);
                profileSectionDefaultItem.setText(string);
                profileSectionDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                    @Override
                    public void onInfoSelected() {
                        Debug.v();
                    }

                    @Override
                    public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                        Debug.v();

                        final CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);
                        builder.setTitle(string);
                        // Forcing and clearing both use the map key of this variant.
                        builder.setPositiveButton(R.string.ab_testing_button_force, (dialog, which) -> {

                            Debug.v("Force test");

                            Apptimize.forceVariant(key);

                            Toast.makeText(mContext, getString(R.string.ab_testing_test_done_force, string), Toast.LENGTH_SHORT).show();
                        });
                        builder.setNegativeButton(R.string.ab_testing_button_clear, (dialog, which) -> {

                            Debug.v("Clear test");

                            Apptimize.clearForcedVariant(key);

                            Toast.makeText(mContext, getString(R.string.ab_testing_test_done_clear, string), Toast.LENGTH_SHORT).show();
                        });
                        builder.create().show();
                    }

                    @Override
                    public void onSwitchSelected(boolean bSelected) {
                        Debug.v();
                    }
                }, true, true, false);
                profileSection.addItem(profileSectionDefaultItem);
            }

            // The clear-all row comes after the per-variant rows. It is added whenever the map is
            // non-null, even when the map is empty.
            final ProfileSectionDefaultItem profileSectionDefaultItem = new ProfileSectionDefaultItem(mContext);
            profileSectionDefaultItem.setText(getString(R.string.ab_testing_button_clear_all));
            profileSectionDefaultItem.setCustomColor(R.color.floater_text_two);
            profileSectionDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onInfoSelected() {
                    Debug.v();
                }

                @Override
                public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                    Debug.v();

                    Apptimize.clearAllForcedVariants();

                    Toast.makeText(mContext, getString(R.string.ab_testing_test_done_clear_all), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSwitchSelected(boolean bSelected) {
                    Debug.v();
                }
            }, true, true, false);
            profileSection.addItem(profileSectionDefaultItem);
        }

        return profileSection;
    }

    /**
     * Create account section with the user's name, email, password and (if enabled) phone number items
     */
    @NonNull
    private View createAccountSection() {
        Debug.v();

        final ProfileSection profileSection = new ProfileSection(mContext);
        profileSection.setTitle(getString(R.string.user_profile_account));

        // Username
        final String firstName = mUserAsset.getFirstName();

        // A blank first name leaves out the row entirely instead of showing an empty one.
        if (!TextUtils.isEmpty(firstName)) {
            // Show first name only if there has something
            final ProfileSectionDefaultItem usernameDefaultItem = new ProfileSectionDefaultItem(mContext);
            usernameDefaultItem.setText(firstName);
            profileSection.addItem(usernameDefaultItem);
        }

        // User's email
        final ProfileSectionDefaultItem emailDefaultItem = new ProfileSectionDefaultItem(mContext);
        // The email row is tinted. Only its info action does anything, opening an explanatory
        // dialog; selecting the row does nothing.
        emailDefaultItem.setText(mUserAsset.getEmail());
        emailDefaultItem.setCustomColor(R.color.text_tertiary_70_transparent);
        emailDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                Debug.v();

                final CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);
                builder.setTitle(R.string.user_profile_account_email_dialog_title);
                builder.setSubTitle(R.string.user_profile_account_email_dialog_message);
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                builder.create().show();
            }

            @Override
            public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                Debug.v();
            }

            @Override
            public void onSwitchSelected(boolean bSelected) {
                Debug.v();
            }
        }, false, false, true);
        profileSection.addItem(emailDefaultItem);

        // User's password
        final ProfileSectionDefaultItem passwordDefaultItem = new ProfileSectionDefaultItem(mContext);
        passwordDefaultItem.setText(getString(R.string.user_profile_password));
        passwordDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                Debug.v();
            }

            @Override
            public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                Debug.v();

                changePassword();
            }

            @Override
            public void onSwitchSelected(boolean bSelected) {
                Debug.v();
            }
        }, true, true, false);
        profileSection.addItem(passwordDefaultItem);

        // Phone number is only shown when enabled by the product var
        final boolean showPhoneNumber = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.show_phone_number), false);

        Debug.v("showPhoneNumber: %b", showPhoneNumber);

        // Show phone number
        if (showPhoneNumber) {
            final ProfileSectionDefaultItem phoneNumberDefaultItem = new ProfileSectionDefaultItem(mContext);
            // An empty phone number gives an empty substitution. Otherwise the number is formatted
            // using the device locale's country code.
            final String phoneText = getString(R.string.user_profile_phone, TextUtils.isEmpty(mUserAsset.getPhone()) ? "" : PhoneNumberUtils.formatNumber(mUserAsset.getPhone(), Locale.getDefault().getCountry()));
            phoneNumberDefaultItem.setText(phoneText);
            phoneNumberDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onInfoSelected() {
                    Debug.v();

                    final CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);
                    builder.setTitle(R.string.user_profile_account_phone_dialog_title);
                    builder.setSubTitle(R.string.user_profile_account_phone_dialog_message);
                    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                    builder.create().show();
                }

                @Override
                public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                    Debug.v();

                    // Opens the phone number dialog. The saved value reaches this row through the
                    // next rebuild.
                    updatePhoneNumber();
                }

                @Override
                public void onSwitchSelected(boolean bSelected) {
                    Debug.v();
                }
            }, true, false, true);
            profileSection.addItem(phoneNumberDefaultItem);
        }

        return profileSection;
    }

    /**
     * Create catalog section
     */
    @Nullable
    private View createCatalogSection() {
        Debug.v();

        ProfileSection profileSection = null;

        // Returns null until catalog data has arrived.
        if (mCatalogSectionAssets != null) {
            profileSection = new ProfileSection(mContext);

            profileSection.setTitle(getString(R.string.catalog_user_profile));
            profileSection.setContentDescription(getString(R.string.catalog_user_profile));

            final ArrayList<CatalogPageAsset> catalogPageAssetsUnlocked = new ArrayList<>();
            // Sampled once so that every page is compared against the same instant.
            final long time = System.currentTimeMillis();

            for (final CatalogSectionAsset catalogSectionAsset : mCatalogSectionAssets) {
                final ArrayList<CatalogPageAsset> catalogPageAssets = catalogSectionAsset.getCatalogPageAssets();

                for (final CatalogPageAsset catalogPageAsset : catalogPageAssets) {
                    Debug.v("sectionId: %d catalogPageId: %d, purchaseEnabled: %b, paid: %s, free: %s, title: %s", catalogSectionAsset.getId(), catalogPageAsset.getId(), catalogPageAsset.getPurchaseEnabled(), catalogPageAsset.getPurchaseReceiptExpiresAtPaid(), catalogPageAsset.getPurchaseReceiptExpiresAtFree(), catalogPageAsset.getTitle());

                    // Skips a page already collected (by CatalogPageAsset equality), a page whose
                    // purchase is disabled, or a page with no paid expiry whose free expiry is
                    // null or a nonzero time at or before now. Example: paid null and free equal
                    // to time minus 1000 is skipped; free equal to 0 is kept; any non-null paid
                    // expiry is kept.
                    if (catalogPageAssetsUnlocked.contains(catalogPageAsset) || !catalogPageAsset.getPurchaseEnabled() || (catalogPageAsset.getPurchaseReceiptExpiresAtPaid() == null && (catalogPageAsset.getPurchaseReceiptExpiresAtFree() == null || catalogPageAsset.getPurchaseReceiptExpiresAtFree() != 0 && catalogPageAsset.getPurchaseReceiptExpiresAtFree() <= time))) {
                        continue;
                    }

                    catalogPageAssetsUnlocked.add(catalogPageAsset);
                }
            }

            // Each unlocked page becomes a row that opens that page's catalog screen for the
            // current user.
            for (final CatalogPageAsset catalogPageAsset : catalogPageAssetsUnlocked) {
                final ProfileSectionDefaultItem profileSectionDefaultItem = new ProfileSectionDefaultItem(mContext);
                profileSectionDefaultItem.setText(catalogPageAsset.getTitle());
                profileSectionDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                    @Override
                    public void onInfoSelected() {
                        Debug.v();
                    }

                    @Override
                    public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                        Debug.v();

                        final String tag = UserProfileCatalogFragment.class.getSimpleName();
                        // Replaces the container content and pushes onto the back stack under the
                        // class's simple name. commitAllowingStateLoss lets the transaction go
                        // through even after the state has been saved.
                        mFragmentManager.beginTransaction().replace(R.id.container, UserProfileCatalogFragment.newInstance(mNavigationItemAsset, catalogPageAsset, mUserAsset), tag).addToBackStack(tag).commitAllowingStateLoss();
                    }

                    @Override
                    public void onSwitchSelected(boolean bSelected) {
                        Debug.v();
                    }
                }, true, true, false);
                profileSection.addItem(profileSectionDefaultItem);
            }

            // With no unlocked pages the method returns null, so updateViews adds nothing.
            if (!profileSection.hasItems()) {
                profileSection = null;
            }
        }

        return profileSection;
    }

    /**
     * Create customer success section
     */
    private ProfileSection createCustomerSuccessSection() {
        final ProfileSection profileSection = new ProfileSection(mContext);
        profileSection.setTitle(getString(R.string.user_profile_customer_success));

        final ProfileSectionDefaultItem contactUsDefaultItem = new ProfileSectionDefaultItem(mContext);
        contactUsDefaultItem.setText(getString(R.string.contact_us));
        contactUsDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
            }

            @Override
            public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                Debug.v("Open support email");

                // Casts mContext to Activity, so the host must be an activity.
                final Activity activity = (Activity) mContext;

                new Utils.SupportEmailIntentBuilder(activity).startIntent();
            }

            @Override
            public void onSwitchSelected(boolean bSelected) {
                Debug.v();
            }
        }, true, true, false);
        profileSection.addItem(contactUsDefaultItem);

        // Read when the section is built, not when the row is tapped. A built-in fallback URL is
        // used when the product var is absent.
        final String helpUrl = AssetHelper.loadProductVar(
                mContext,
                mContext.getString(R.string.faq_support_url),
                "http://support.example/support"
        );

        final ProfileSectionDefaultItem helpDefaultItem = new ProfileSectionDefaultItem(mContext);
        helpDefaultItem.setText(getString(R.string.faq));
        helpDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
            }

            @Override
            public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {

                Debug.v("Open external link to Help page");

                // The third argument labels the profile screen as the source of the opened page.
                Utils.openUrlInCustomTabs(
                        mContext,
                        helpUrl,
                        getString(R.string.value_profile)
                );
            }

            @Override
            public void onSwitchSelected(boolean bSelected) {
                Debug.v();
            }
        }, true, true, false);
        profileSection.addItem(helpDefaultItem);

        return profileSection;
    }

    /**
     * Create discussion section
     */
    @NonNull
    private View createDiscussionSection() {
        Debug.v("discussions section");

        // Has no title and a single row.
        final ProfileSection profileSection = new ProfileSection(mContext);

        final ProfileSectionDefaultItem profileSectionDefaultItem = new ProfileSectionDefaultItem(mContext);
        profileSectionDefaultItem.setText(getString(R.string.discussions));
        profileSectionDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
            }

            @Override
            public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {

                // Navigates through FragmentFactory to the discussions destination instead of
                // using this fragment's own manager.
                final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setNavigationDestination("discussions");
                FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
            }

            @Override
            public void onSwitchSelected(boolean bSelected) {
                Debug.v();
            }
        }, true, true, false);
        profileSection.addItem(profileSectionDefaultItem);

        return profileSection;
    }

    /**
     * Create journey item
     */
    private ProfileSectionDefaultItem createJourneyItem(@NonNull final UserProfileStateEntry userProfileStateEntry, boolean bAddNotification) {
        Debug.v("currentClassification: %b, userProfileStateEntry: %s", bAddNotification, userProfileStateEntry);

        final ProfileSectionDefaultItem journeyDefaultItem = new ProfileSectionDefaultItem(mContext);
        String displayName = userProfileStateEntry.getDisplayName();
        Debug.v("displayName: %s", displayName);
        // When there is no display name the label comes from the key, with underscores turned into
        // spaces and each word capitalized. Example: exam_date becomes Exam Date. A null key
        // leaves the label null.
        if (TextUtils.isEmpty(displayName)) {
            String key = userProfileStateEntry.getKey();
            Debug.v("key: %s", key);
            displayName = key;
            if (key != null) {
                key = key.replaceAll("_", " ");
                displayName = WordUtils.capitalize(key);
            }
        }

        journeyDefaultItem.setText(displayName);

        // Date entries show the formatted date and can only be edited when bAddNotification is
        // true, which is the case for current-classification entries. Status entries show a
        // formatted status and have no action. Any other entry shows only its label.
        if (userProfileStateEntry.isValueDate()) {
            Debug.v("Value is date");

            journeyDefaultItem.setDescription(userProfileStateEntry.getFormattedDateValueForUserDisplay());

            if (bAddNotification) {
                journeyDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                    @Override
                    public void onInfoSelected() {
                        Debug.v();
                    }

                    @Override
                    public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                        Debug.v();

                        final DatePickerDialog dialog = new DatePickerDialog(mContext);
                        // Loads the picker with the stored date. Calendar.MONTH is zero-based, and
                        // Calendar.DATE is the day of the month.
                        final Calendar calendar = userProfileStateEntry.getValueAsCalenderDate();
                        dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                        dialog.setOnSubmitListener((dialog1, whichButton) -> {
                            Debug.v();

                            // Starts from the current time and overrides only year, month and day,
                            // so the time of day is now. getFormattedDateForApi then turns this
                            // into the stored string.
                            final Calendar updatedCalender = Calendar.getInstance();
                            updatedCalender.set(dialog.getYear(), dialog.getMonth(), dialog.getDayOfMonth());

                            final String apiDate = userProfileStateEntry.getFormattedDateForApi(updatedCalender);

                            Debug.v("apiDate: %s", apiDate);

                            // The in-memory entry is changed, marked unsynced and saved locally
                            // before the upload is queued, so the local copy holds the new date
                            // even if the upload has not yet run.
                            userProfileStateEntry.setValue(apiDate);
                            userProfileStateEntry.setSynced(false);

                            AssetHelper.saveState(mContext, userProfileStateEntry);
                            SyncUtils.uploadUserProfileStates(mContext);

                            final HashMap<String, String> properties = new HashMap<>();
                            properties.put(getString(R.string.property_date), apiDate);
                            // The date type is sent in camel-case form, converted from the
                            // underscore-separated key.
                            properties.put(getString(R.string.property_date_type), Utils.convertToCamelcase(userProfileStateEntry.getKey(), '_'));
                            Analytics.trackEvent(getString(R.string.event_updated_journey_date), properties);
                        });
                        dialog.show();
                    }

                    @Override
                    public void onSwitchSelected(boolean bSelected) {
                        Debug.v();
                    }
                }, true, false, false);
            }
        } else if (userProfileStateEntry.isValueStatus()) {
            Debug.v("Value is status");

            journeyDefaultItem.setDescription(userProfileStateEntry.getFormattedStatusValueForUserDisplay(mContext, false));
        }

        return journeyDefaultItem;
    }

    /**
     * Create journey section classification
     */
    @Nullable
    private View createJourneySectionClassification() {
        // Returns null when the user has no classification asset. The dates section then adds the
        // journey title itself.
        ProfileSection profileSection = null;

        final ClassificationAsset classificationAsset = AssetHelper.loadClassification(mContext, mUserAsset);

        Debug.v("classificationAsset: %s", classificationAsset);

        if (classificationAsset != null) {
            profileSection = new ProfileSection(mContext);
            profileSection.setTitle(getString(R.string.user_profile_journey));

            final ProfileSectionDefaultItem profileSectionDefaultItem = new ProfileSectionDefaultItem(mContext);

            String displayName = classificationAsset.getDisplayName();

            if (TextUtils.isEmpty(displayName)) {
                // Falls back to the name with underscores turned into spaces and each word
                // capitalized. The name is assumed to be non-null here.
                displayName = WordUtils.capitalize(classificationAsset.getName().replaceAll("_", " "));
            }

            profileSectionDefaultItem.setText(displayName);
            // An info-only row: the info action explains the journey, and selecting the row does
            // nothing.
            profileSectionDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onInfoSelected() {
                    Debug.v();

                    final CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);
                    builder.setTitle(R.string.user_profile_journey_dialog_title);
                    builder.setSubTitle(R.string.user_profile_journey_dialog_message);
                    builder.setNegativeButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                    builder.create().show();
                }

                @Override
                public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                }

                @Override
                public void onSwitchSelected(boolean bSelected) {
                    Debug.v();
                }
            }, false, false, true);
            profileSection.addItem(profileSectionDefaultItem);
        }

        return profileSection;
    }

    /**
     * Create journey section dates and statuses
     */
    @NonNull
    private ArrayList<View> createJourneySectionDatesAndStatuses(@Nullable final View classificationView) {
        Debug.v();

        // One section is returned for each classification group that ends up adding at least one
        // new item.
        final ArrayList<View> sectionViews = new ArrayList<>();

        final String currentClassification = mUserAsset.getClassification();
        Debug.v("classification: %s", currentClassification);

        final ArrayList<UserProfileStateEntry> userProfileStateEntries = AssetHelper.loadUserProfileStateEntries(mContext);

        // LinkedHashMap keeps insertion order. The current classification is put first, so its
        // section comes first, followed by the others in the order they first appear.
        final Map<String, ArrayList<UserProfileStateEntry>> groupMap = new LinkedHashMap<>();
        final ArrayList<UserProfileStateEntry> listCurrent = new ArrayList<>();
        groupMap.put(currentClassification, listCurrent);

        // Group the items
        for (final UserProfileStateEntry userProfileStateEntry : userProfileStateEntries) {
            Debug.v("userProfileStateEntry: %s", userProfileStateEntry);

            // Entries of the current classification are kept even when their value is empty, so
            // they can be filled in. Entries of other classifications are kept only when they have
            // a value.
            if (Objects.equals(currentClassification, userProfileStateEntry.getClassificationName())) {
                listCurrent.add(userProfileStateEntry);

                // Continue
                continue;
            }

            if (TextUtils.isEmpty(userProfileStateEntry.getValue())) {
                // Continue
                continue;
            }

            // Groups the remaining entries by classification name. An entry with a null name is
            // grouped under the null key.
            final ArrayList<UserProfileStateEntry> list = groupMap.computeIfAbsent(userProfileStateEntry.getClassificationName(), k -> new ArrayList<>());
            list.add(userProfileStateEntry);
        }

        // Seeded with study_goal so that entry never appears here, because the study goal section
        // covers it. The same list is shared across all groups, so a key shows only once, in the
        // earliest group.
        final ArrayList<String> keys = new ArrayList<>();
        keys.add("study_goal");

        for (Map.Entry<String, ArrayList<UserProfileStateEntry>> item : groupMap.entrySet()) {
            final ArrayList<UserProfileStateEntry> classificationEntries = item.getValue();

            final String classificationName = item.getKey();
            final ProfileSection profileSection = new ProfileSection(mContext);
            profileSection.setContentDescription(classificationName);

            // Current classification
            final boolean currentClassificationVar = Objects.equals(currentClassification, classificationName);

            // The journey title is set here only when no classification section above has already
            // shown it.
            if (currentClassificationVar && classificationView == null) {
                profileSection.setTitle(getString(R.string.user_profile_journey));
            }

            final boolean itemsAdded = addUniqueSectionItems(profileSection, classificationEntries, keys, currentClassificationVar);

            if (itemsAdded) {
                sectionViews.add(profileSection);
            }
        }

        return sectionViews;
    }

    /**
     * Create legal section
     */
    @NonNull
    private View createLegalSection() {

        // Both rows open fixed legal links in custom tabs, with the profile screen as the source.
        // Their info and switch actions do nothing.
        final ProfileSection profileSection = new ProfileSection(mContext);
        profileSection.setTitle(getString(R.string.user_profile_legal));

        // Terms and Conditions
        final ProfileSectionDefaultItem termsDefaultItem = new ProfileSectionDefaultItem(mContext);
        termsDefaultItem.setText(getString(R.string.terms_and_conditions));
        termsDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
            }

            @Override
            public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {

                Utils.openUrlInCustomTabs(
                        mContext,
                        "https://legal.example/eula",
                        mContext.getString(R.string.value_profile)
                );
            }

            @Override
            public void onSwitchSelected(boolean bSelected) {
            }
        }, true, true, false);
        profileSection.addItem(termsDefaultItem);

        // Privacy Policy
        final ProfileSectionDefaultItem privacyPolicyDefaultItem = new ProfileSectionDefaultItem(mContext);
        privacyPolicyDefaultItem.setText(getString(R.string.privacy_policy));
        privacyPolicyDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
            }

            @Override
            public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {

                Utils.openUrlInCustomTabs(
                        mContext,
                        "https://legal.example/privacy",
                        mContext.getString(R.string.value_profile)
                );
            }

            @Override
            public void onSwitchSelected(boolean bSelected) {
            }
        }, true, true, false);
        profileSection.addItem(privacyPolicyDefaultItem);

        return profileSection;
    }

    /**
     * Create manage subscription item notification
     */
    private ProfileSectionDefaultItem.ItemNotification createManageSubscriptionItemNotification() {
        // Reads mUpgradeStatus when the row is tapped. createPlanSection attaches this handler
        // only after it has checked that highestNonTrialExpiresAtPurchaseOrder is non-null.
        return new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
            }

            @Override
            public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                final PurchaseOrderAsset purchaseOrderAsset = mUpgradeStatus.highestNonTrialExpiresAtPurchaseOrder;
                // The Google product id of that order selects which subscription the management
                // screen opens.
                final String productId = purchaseOrderAsset.getGoogleProductId();
                SubscriptionHelper.openManageSubscriptionScreen(
                        mContext,
                        productId
                );
            }

            @Override
            public void onSwitchSelected(boolean bSelected) {
            }
        };
    }

    /**
     * Create plan section
     */
    @Nullable
    private View createPlanSection() {
        Debug.v();

        // These values are filled in by the switch below and then turned into rows in a fixed
        // order: member since, expiry, title, change plan and description.
        String memberSinceString = null;
        String expiresAtString = null;
        String titleString = null;
        String descriptionString = null;
        ProfileSectionDefaultItem.ItemNotification itemNotification = null;
        ProfileSectionDefaultItem.ItemNotification changePlanNotification = null;
        final ProfileSection profileSection = new ProfileSection(mContext);

        // Starts from the app-wide purchase order type.
        String purchaseOrderType = App.getInstance(mContext).getPurchaseOrderTypeName();

        Debug.v("purchaseOrderType: %s", purchaseOrderType);

        // Use original purchase order type?
        if ((mUpgradeStatus.highestNonTrialActivePurchaseOrder != null) && !mUpgradeStatus.highestNonTrialActivePurchaseOrder.isFree()) {
            purchaseOrderType = mUpgradeStatus.highestNonTrialActivePurchaseOrder.getPurchaseOrderTypeName();

            Debug.v("original purchaseOrderType: %s", purchaseOrderType);
        }

        if (purchaseOrderType != null) {
            // Only Subscription and Tiered Pricing produce content. Any other type, or a null
            // type, leaves every value null, so the section is empty and the method returns null.
            switch (purchaseOrderType) {
                case "Subscription":
                    Debug.v();

                    // When there is no expiring non-trial order, or it is free, the row offers
                    // membership unless the hide_profile_upgrade product var is set.
                    if ((mUpgradeStatus.highestNonTrialExpiresAtPurchaseOrder == null) || mUpgradeStatus.highestNonTrialExpiresAtPurchaseOrder.isFree()) {
                        Debug.v("start membership");

                        final boolean hideProfileUpgrade = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.hide_profile_upgrade), false);

                        Debug.v("hideProfileUpgrade: %b", hideProfileUpgrade);

                        // Start membership
                        if (!hideProfileUpgrade) {
                            descriptionString = getString(R.string.user_profile_become_a_member);
                            itemNotification = createUpgradeScreenItemNotification();
                        }
                    } else {
                        Debug.v("subscribed");

                        // The receipt of the highest expiring non-trial order. Without one, no
                        // manage or expiry rows are built, although the member-since row can still
                        // appear.
                        final PurchaseReceiptAsset purchaseReceiptAsset = mUpgradeStatus.highestNonTrialExpiresAtPurchaseOrder.getPurchaseReceipt();

                        // Member stuff
                        if (purchaseReceiptAsset != null) {
                            final boolean hideManageSubscription = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.hide_profile_manage_subscription), false);

                            Debug.v("hideProfileManageSubscription: %b", hideManageSubscription);

                            // Manage subscription
                            if (!hideManageSubscription) {
                                // Is google play subscription
                                final String platform = purchaseReceiptAsset.getPlatform();

                                Debug.v("platform: %s", platform);

                                // Android receipts get both a manage row and a change-plan row.
                                // Web app receipts get a manage row only when a management URL is
                                // configured. Other platforms get no action row.
                                if (getString(R.string.api_purchase_receipt_platform_android).equalsIgnoreCase(platform)) {
                                    descriptionString = getString(R.string.user_profile_manage_subscription);
                                    itemNotification = createManageSubscriptionItemNotification();
                                    changePlanNotification = createUpgradeScreenItemNotification();
                                } else {
                                    if (getString(R.string.api_purchase_receipt_platform_web_app).equalsIgnoreCase(platform)) {
                                        itemNotification = createWebManageSubscriptionItemNotification();

                                        if (itemNotification != null) {
                                            descriptionString = getString(R.string.user_profile_manage_subscription);
                                        }
                                    }
                                }

                                // The expiry line is shown for every platform, provided manage
                                // subscription is not hidden.
                                expiresAtString = SubscriptionHelper.getExpiresAtString(mContext, purchaseReceiptAsset);
                            }
                        }

                        // Member since comes from the receipt of the first purchase order. The
                        // flags FORMAT_SHOW_YEAR and FORMAT_NO_MONTH_DAY reduce the date to its
                        // year.
                        if (mUpgradeStatus.firstPurchaseOrder != null && mUpgradeStatus.firstPurchaseOrder.getPurchaseReceipt() != null) {
                            final boolean hideMemberSince = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.hide_profile_member_since), false);

                            Debug.v("hideMemberSince: %b", hideMemberSince);

                            if (!hideMemberSince) {
                                memberSinceString = mContext.getString(R.string.user_profile_member_since_x, DateUtils.formatDateTime(mContext, mUpgradeStatus.firstPurchaseOrder.getPurchaseReceipt().getPurchasedAt(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
                            }
                        }
                    }

                    break;
                case "Tiered Pricing":
                    Debug.v();

                    // The title is the active non-trial order's name. It is replaced by the trial
                    // wording when a trial order is also active.
                    if (mUpgradeStatus.highestNonTrialActivePurchaseOrder != null) {
                        titleString = mUpgradeStatus.highestNonTrialActivePurchaseOrder.getName();

                        if (mUpgradeStatus.highestTrialActivePurchaseOrder != null) {
                            titleString = getString(R.string.x_trial, mUpgradeStatus.highestTrialActivePurchaseOrder.getName());
                        }
                    }

                    // Link to upgrade
                    if (UserHelper.UpgradeStatus.Status.UPGRADE_AVAILABLE.equals(mUpgradeStatus.status)) {
                        descriptionString = getString(R.string.user_profile_unlock);
                        itemNotification = createUpgradeScreenItemNotification();
                    }

                    break;
            }
        }

        if (memberSinceString != null) {
            ProfileSectionDefaultItem profileSectionTitleDefaultItem = new ProfileSectionDefaultItem(mContext);
            profileSectionTitleDefaultItem.setText(memberSinceString);
            profileSectionTitleDefaultItem.setCustomColor(R.color.text_tertiary_70_transparent);
            profileSection.addItem(profileSectionTitleDefaultItem);
        }

        if (expiresAtString != null) {
            final ProfileSectionDefaultItem expiresAtDefaultItem = new ProfileSectionDefaultItem(mContext);
            expiresAtDefaultItem.setText(expiresAtString);
            expiresAtDefaultItem.setCustomColor(R.color.text_tertiary_70_transparent);
            profileSection.addItem(expiresAtDefaultItem);
        }

        if (titleString != null) {
            final ProfileSectionDefaultItem titleDefaultItem = new ProfileSectionDefaultItem(mContext);
            titleDefaultItem.setText(titleString);
            titleDefaultItem.setCustomColor(R.color.text_tertiary_70_transparent);
            profileSection.addItem(titleDefaultItem);
        }

        if (changePlanNotification != null) {
            final ProfileSectionDefaultItem changePlanDefaultItem = new ProfileSectionDefaultItem(mContext);
            changePlanDefaultItem.setText(getString(R.string.user_profile_change_plan));
            changePlanDefaultItem.setNotification(changePlanNotification, true, true, false);
            profileSection.addItem(changePlanDefaultItem);
        }

        // Each branch sets descriptionString only together with a non-null itemNotification, so
        // this row always has an action.
        if (descriptionString != null) {
            final ProfileSectionDefaultItem descriptionDefaultItem = new ProfileSectionDefaultItem(mContext);
            descriptionDefaultItem.setText(descriptionString);
            descriptionDefaultItem.setNotification(itemNotification, true, true, false);
            profileSection.addItem(descriptionDefaultItem);
        }

        // Returns null when no row was added, so updateViews skips the section.
        return profileSection.hasItems() ? profileSection : null;
    }

    /**
     * Create profile picture section
     */
    private View createProfilePictureSection() {
        Debug.v();

        final ProfileSection profileSection = new ProfileSection(mContext);
        profileSection.setTitle(getString(R.string.user_profile_your_photo));

        // The custom layout is set first, so the findViewById calls below look inside it.
        final ProfileSectionCustomViewItem profileSectionCustomViewItem = new ProfileSectionCustomViewItem(mContext);
        profileSectionCustomViewItem.setCustomLayout(R.layout.user_profile_picture);

        final ImageView imageImageView = profileSectionCustomViewItem.findViewById(R.id.profile_picture);
        // Shows the default drawable first, so an empty avatar URL leaves it in place.
        imageImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.profile_picture));

        // Delete
        final TextView deleteTextView = profileSectionCustomViewItem.findViewById(R.id.action_delete);
        deleteTextView.setOnClickListener(view -> {
            Debug.v();

            deleteImage();

            Analytics.trackEvent(mContext.getString(R.string.event_selected_delete_profile_picture));
        });

        // Update
        final TextView updateTextView = profileSectionCustomViewItem.findViewById(R.id.action_update);
        updateTextView.setOnClickListener(view -> {
            Debug.v();

            updateImage();

            Analytics.trackEvent(mContext.getString(R.string.event_selected_update_profile_picture));
        });

        final String imageUrl = mUserAsset.getAvatarThumbUrl();
        // Clears any earlier Glide request on this view before a new one starts, because rebuilds
        // can reuse the same image.
        Glide.with(mContext).clear(imageImageView);

        if (!TextUtils.isEmpty(imageUrl)) {
            // The placeholder stays visible while the thumbnail loads.
            Glide.with(mContext).load(imageUrl).placeholder(R.drawable.profile_picture).into(imageImageView);
        }

        profileSection.addItem(profileSectionCustomViewItem);

        return profileSection;
    }

    /**
     * Create create settings section
     */
    @NonNull
    private View createSettingsSection() {
        Debug.v();

        final ProfileSection profileSection = new ProfileSection(mContext);
        profileSection.setTitle(getString(R.string.user_profile_settings));

        // Sync progress
        final ProfileSectionDefaultItem progressDefaultItem = new ProfileSectionDefaultItem(mContext);
        // A product var can override the label. The string resource is used when it is absent.
        progressDefaultItem.setText(AssetHelper.loadProductVar(mContext, getString(R.string.profile_progress_title), getString(R.string.user_profile_sync_progress)));
        // Restores the spinner on every rebuild while a sync is running.
        progressDefaultItem.setProgressbar(bIsSyncing);
        progressDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                Debug.v();
            }

            @Override
            public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                Debug.v();

                syncProgress(profileSectionDefaultItem);
            }

            @Override
            public void onSwitchSelected(boolean bSelected) {
                Debug.v();
            }
        }, true, true, false);
        profileSection.addItem(progressDefaultItem);

        // Resettable progress
        boolean resettableProgress = AssetHelper.loadProductVar(mContext, getString(R.string.resettable_progress), true);

        Debug.v("resettableProgress: %b", resettableProgress);

        if (resettableProgress) {
            // Reset progress
            final ProfileSectionDefaultItem resetProgressDefaultItem = new ProfileSectionDefaultItem(mContext);
            resetProgressDefaultItem.setText(getString(R.string.user_profile_reset_progress));
            resetProgressDefaultItem.setCustomColor(R.color.floater_text_two);
            resetProgressDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onInfoSelected() {
                    Debug.v();
                }

                @Override
                public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                    Debug.v();

                    resetProgress(profileSectionDefaultItem);
                }

                @Override
                public void onSwitchSelected(boolean bSelected) {
                    Debug.v();
                }
            }, true, true, false);
            profileSection.addItem(resetProgressDefaultItem);
        }

        // Haptic setting
        final ProfileSectionDefaultItem hapticSettingDefaultItem = new ProfileSectionDefaultItem(mContext);

        hapticSettingDefaultItem.setText(getString(R.string.user_profile_haptic_feedback));
        // The switch starts from the stored haptic setting. Toggling it writes the setting and
        // tracks the new value.
        hapticSettingDefaultItem.setSwitchState(HapticFeedbackHelper.isHapticFeedbackSettingsEnabled(mContext));
        hapticSettingDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                Debug.v();
            }

            @Override
            public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                Debug.v();
            }

            @Override
            public void onSwitchSelected(boolean bSelected) {

                Debug.v("selected: %b", bSelected);

                // Enable/disable haptic feedback
                HapticFeedbackHelper.setHapticFeedbackSettings(mContext, bSelected);

                // Analytics
                final HashMap<String, String> properties = new HashMap<>();
                properties.put(getString(R.string.property_value), Boolean.toString(bSelected));
                Analytics.trackEvent(getString(R.string.event_haptic_feedback_settings), properties);
            }
        }, false, false, false, true);
        profileSection.addItem(hapticSettingDefaultItem);

        // Delete account
        final ProfileSectionDefaultItem deleteAccountDefaultItem = new ProfileSectionDefaultItem(mContext);
        deleteAccountDefaultItem.setText(getString(R.string.user_profile_delete_account));
        deleteAccountDefaultItem.setCustomColor(R.color.floater_text_two);
        deleteAccountDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                Debug.v();
            }

            @Override
            public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                Debug.v();

                // This map is shared by the dialog and the network callbacks. Each trackEvent call
                // sends whatever the map holds at that moment, and the callbacks add status and
                // reason to it.
                final HashMap<String, String> properties = new HashMap<>();
                properties.put(mContext.getString(R.string.property_id), String.valueOf(mUserAsset.getId()));
                properties.put(mContext.getString(R.string.property_email), mUserAsset.getEmail());

                CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);
                builder.setTitle(R.string.user_profile_delete_account_dialog_title);
                builder.setSubTitle(R.string.user_profile_delete_account_dialog_description);
                builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                    Debug.v();

                    UserUtils.deleteAccount(mContext, mUserAsset, new NetworkClient.Callback() {
                        @Override
                        public void failed(Response response) {
                            Debug.v("User account delete error: %s", response);
                            Toast.makeText(mContext, mContext.getString(R.string.ua_account_deleted_failed), Toast.LENGTH_LONG).show();

                            properties.put(mContext.getString(R.string.property_status), mContext.getString(R.string.value_error));
                            properties.put(mContext.getString(R.string.property_reason), response.status + ":" + response.message);
                            Analytics.trackEvent(mContext.getString(R.string.event_delete_user_account), properties);
                        }

                        @Override
                        public void success(Response response) {
                            Debug.v("User account delete success: %s", response);
                            Toast.makeText(mContext, mContext.getString(R.string.ua_account_deleted_success), Toast.LENGTH_LONG).show();

                            properties.put(mContext.getString(R.string.property_status), mContext.getString(R.string.value_success));
                            Analytics.trackEvent(mContext.getString(R.string.event_delete_user_account), properties);

                            // On success the stored user is reset and the app restarts.
                            UserUtils.resetUserAndRestartApp(mContext, mUserAsset);
                        }
                    });

                    // Tracked as soon as the delete request has been started, not when it
                    // finishes.
                    Analytics.trackEvent(mContext.getString(R.string.event_confirmed_delete_account), properties);
                });
                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    Debug.v();
                    dialog.dismiss();
                });
                builder.create().show();

                Analytics.trackEvent(mContext.getString(R.string.event_selected_delete_account), properties);
            }

            @Override
            public void onSwitchSelected(boolean bSelected) {
                Debug.v();
            }
        }, true, true, false);
        profileSection.addItem(deleteAccountDefaultItem);

        return profileSection;
    }

    /**
     * Create share
     */
    private View createShare() {
        Debug.v();

        final ProfileSection profileSection = new ProfileSection(mContext);
        profileSection.setTitle(getString(R.string.share_free_trial_profile_header));

        final ProfileSectionDefaultItem profileSectionDefaultItem = new ProfileSectionDefaultItem(mContext);
        profileSectionDefaultItem.setText(getString(R.string.share_free_trial_profile_item));
        profileSectionDefaultItem.setCustomColor(R.color.primary);
        profileSectionDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                Debug.v();
            }

            @Override
            public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                Debug.v();

                // Shown through the fragment manager. The popup event is tracked right after.
                ShareFreeTrialDialog.display(mFragmentManager);

                //Analytics
                Analytics.trackEvent(getString(R.string.event_viewed_ab_share_popup_from_profile_screen));
            }

            @Override
            public void onSwitchSelected(boolean bSelected) {
                Debug.v();
            }
        }, true, true, false);
        profileSection.addItem(profileSectionDefaultItem);

        return profileSection;
    }

    /**
     * Create study goal section
     */
    @Nullable
    private View createStudyGoalSection() {
        Debug.v();

        ProfileSection profileSection = null;

        // Returns null when there is no study goal configuration, and updateViews then adds
        // nothing.
        final UserProfileConfigurationAsset configurationAsset = StudyGoalHelper.getStudyGoalConfig(mContext);

        if (configurationAsset != null) {
            profileSection = new ProfileSection(mContext);

            final ProfileSectionDefaultItem profileSectionDefaultItem = new ProfileSectionDefaultItem(mContext);
            profileSectionDefaultItem.setText(configurationAsset.getDisplayName());
            profileSectionDefaultItem.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onInfoSelected() {
                    Debug.v();
                }

                @Override
                public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
                    Debug.v();

                    final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                    // Navigates to the internal study goal destination through FragmentFactory.
                    navigationItemAsset.setNavigationDestination("internal_study_goal");
                    FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);

                    Analytics.trackEvent(getString(R.string.event_viewed_edit_study_goal_from_profile));
                }

                @Override
                public void onSwitchSelected(boolean bSelected) {
                    Debug.v();
                }
            }, true, true, false);
            profileSection.addItem(profileSectionDefaultItem);
        }

        return profileSection;
    }

    /**
     * Create upgrade screen item notification
     */
    private ProfileSectionDefaultItem.ItemNotification createUpgradeScreenItemNotification() {
        // Used by the plan section for the start-membership, change-plan and unlock rows. Each
        // opens the upgrade screen with the profile screen as its source.
        return new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
            }

            @Override
            public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {

                // Upgrade
                FragmentFactory.showUpgradeScreen(
                        mContext,
                        getString(R.string.property_upgrade_screen_source_profile_screen),
                        null
                );
            }

            @Override
            public void onSwitchSelected(boolean bSelected) {
            }
        };
    }

    /**
     * Create upgrade status section
     */
    @NonNull
    private View createUpgradeStatusSection() {
        Debug.v();

        final ProfileSection profileSection = new ProfileSection(mContext);
        // A tester-only diagnostic list: the upgrade status name first, then one row per purchase
        // receipt.
        profileSection.setTitle(getString(R.string.user_profile_purchase_receipts));

        // Status
        final ProfileSectionDefaultItem profileSectionDefaultItemStatus = new ProfileSectionDefaultItem(mContext);
        profileSectionDefaultItemStatus.setText(String.valueOf(mUpgradeStatus.status));
        profileSection.addItem(profileSectionDefaultItemStatus);

        // Purchase receipts
        final ArrayList<PurchaseReceiptAsset> purchaseReceiptAssets = AssetHelper.loadPurchaseReceipts(mContext.getContentResolver(), mUserAsset, false);

        for (final PurchaseReceiptAsset purchaseReceiptAsset : purchaseReceiptAssets) {
            final ProfileSectionDefaultItem profileSectionDefaultItemReceipt = new ProfileSectionDefaultItem(mContext);

            // Get the purchase order
            final PurchaseOrderAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrder(mContext.getContentResolver(), purchaseReceiptAsset.getPurchaseOrderId());

            // Shows the order name and id separated by two colons, or NULL when the order cannot
            // be loaded.
            profileSectionDefaultItemReceipt.setText(purchaseOrderAsset != null ? purchaseOrderAsset.getName() + " :: " + purchaseOrderAsset.getId() : "NULL");
            // An expiry of 0 is shown as NULL. Other values are epoch milliseconds formatted with
            // the pattern, where ZZ prints the offset with a colon.
            profileSectionDefaultItemReceipt.setDescription("Expires :: " + (purchaseReceiptAsset.getExpiresAt() == 0 ? "NULL" : DateFormatUtils.format(purchaseReceiptAsset.getExpiresAt(), "yyyy-MM-dd'T'HH:mm:ssZZ")));
            profileSection.addItem(profileSectionDefaultItemReceipt);
        }

        return profileSection;
    }

    /**
     * Create web manage subscription item notification
     */
    private ProfileSectionDefaultItem.ItemNotification createWebManageSubscriptionItemNotification() {
        // Returns null when no management URL is configured. createPlanSection then leaves out the
        // manage row.
        final String manageSubscriptionUrl = AssetHelper.loadProductVar(mContext, getString(R.string.manage_subscription_url), null);

        if (manageSubscriptionUrl != null) {
            return new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onInfoSelected() {
                }

                @Override
                public void onItemSelected(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {

                    // Open url
                    Utils.openUrlInCustomTabs(
                            mContext,
                            manageSubscriptionUrl,
                            mContext.getString(R.string.value_profile)
                    );
                }

                @Override
                public void onSwitchSelected(boolean bSelected) {
                }
            };
        }

        return null;
    }

    /**
     * Delete image
     */
    private void deleteImage() {
        Debug.v();

        // The delete action sits on the negative button. The neutral cancel button has no
        // listener, so it only closes the dialog.
        final CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);
        builder.setIcon(R.drawable.ic_icon_delete_picture);
        builder.setIconHeight(R.dimen.user_profile_delete_icon_size);
        builder.setTitle(R.string.delete_photo_title);
        builder.setSubTitle(R.string.delete_photo_subtitle);
        builder.setNegativeButton(R.string.delete, (dialog, which) -> {
            Debug.v();

            processDeleteImage();
        });
        builder.setNeutralButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Process API result
     */
    private void processApiResponse(@NonNull final Response response) {
        // Called on the executor thread from the avatar tasks, so the download below blocks that
        // thread and not the main thread.
        Debug.v("response: %s", response);

        if (response.successful) {
            // Download the user asset and then update the views
            AssetData assetData = SyncUtils.downloadStates(mContext, mUserAsset, UserAsset.class);
            // The user asset is used only when the download succeeded and returned at least one
            // asset, and a null first asset is ignored. updateViews reloads mUserAsset from
            // storage at its start anyway.
            if (assetData.successful && assetData.assets.size() > 0) {
                UserAsset userAsset = (UserAsset) assetData.assets.get(0);
                if (userAsset != null) {
                    mUserAsset = userAsset;
                }
            }
        }

        // Update views
        mHandler.post(() -> {
            if (response.successful) {
                updateViews();
            } else {
                // Show error
                showProfilePictureError();
            }
        });
    }

    /**
     * Process delete image
     */
    private void processDeleteImage() {
        Debug.v();

        Debug.v("Displaying waiting dialog");

        // The loading dialog is shown before the background work starts and is cancelled when it
        // ends.
        final LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(getString(R.string.processing_image_delete));
        loadingDialogFragment.show(mContext);

        // Each request gets a new single-thread executor, which the task shuts down itself as its
        // last step.
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            Debug.v();

            // Sends a zero-length avatar through the same multipart PUT that uploads use.
            final byte[] imageArray = new byte[0];
            final Response response = updateImageApi(imageArray);

            processApiResponse(response);

            Analytics.trackEvent(mContext.getString(R.string.event_profile_picture_deleted));

            Debug.v("Canceling waiting dialog");

            loadingDialogFragment.cancel();
            executorService.shutdown();
        });
    }

    /**
     * Process image capture results
     */
    private void processImageCaptureResults(@NonNull ActivityResult result) {
        Debug.v("result: %s", result);

        // A cancelled pick returns silently, with no error shown.
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            return;
        }

        // Any other result code that is not OK, or a result with no data, shows the error toast.
        if (Activity.RESULT_OK != result.getResultCode() || result.getData() == null) {
            // Show error
            showProfilePictureError();

            return;
        }

        Debug.v("Displaying waiting dialog");

        final LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(getString(R.string.processing_image_update));
        loadingDialogFragment.show(mContext);

        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            Debug.v();

            try {
                // The content URI of the picked image. The data intent was checked for null above.
                @SuppressWarnings("ConstantConditions") final Uri selectedImage = result.getData().getData();

                final Bitmap selectedBitmap;

                // API 28 and later decode through ImageDecoder. Older versions use the deprecated
                // MediaStore call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    selectedBitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(mContext.getContentResolver(), selectedImage));
                } else {
                    //noinspection deprecation
                    selectedBitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), selectedImage);
                }

                Debug.v("selectedBitmap: %s", selectedBitmap);

                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect. The whole bitmap is
                // encoded into memory before the upload.
                selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                final byte[] imageArray = stream.toByteArray();

                Debug.v("Uploading image to server");

                final Response response = updateImageApi(imageArray);
                processApiResponse(response);

                Analytics.trackEvent(mContext.getString(R.string.event_profile_picture_updated));
            } catch (Exception e) {
                Debug.v("Error: %s", e);

                // Show error
                mHandler.post(UserProfileFragment.this::showProfilePictureError);
            }

            Debug.v("Canceling waiting dialog");

            loadingDialogFragment.cancel();
            executorService.shutdown();
        });
    }

    /**
     * Reset progress
     */
    private void resetProgress(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
        Debug.v();

        CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);
        builder.setSubTitle(R.string.reset_confirm);
        // On confirmation the row shows a spinner and UserUtils clears the progress for this user,
        // with mView available to it.
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            Debug.v();

            profileSectionDefaultItem.setProgressbar(true);

            UserUtils.clearProgress(mContext, mView, mUserAsset);
        });
        builder.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Setup app info section
     */
    private void setupAppInfoSection() {
        Debug.v();

        final TextView versionTextView = mView.findViewById(R.id.version);
        // The version text is a fixed string literal, not read from the package.
        versionTextView.setText(String.format(getString(R.string.version), "9.02.6676"));

        final TextView contentTextView = mView.findViewById(R.id.content);

        // updated_at is in seconds and is multiplied by 1000 to get milliseconds. Example: 1000
        // becomes 1,000,000. The sync history item is used without a null check.
        final long timeStamp = AssetHelper.loadSyncHistoryItem(mContext.getContentResolver(), AppAsset.class).updated_at * 1000L;

        contentTextView.setText(getString(R.string.content, DateUtils.formatDateTime(mContext, timeStamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)));
    }

    /**
     * Setup sign out section
     */
    private void setupSignOutSection() {
        Debug.v();

        final TextView signOutTextView = mView.findViewById(R.id.signout);
        // ORing in the underline flag keeps the paint flags already set. Running this on every
        // rebuild just sets the same listener again.
        signOutTextView.setPaintFlags(signOutTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        signOutTextView.setOnClickListener(v -> signOut());
    }

    /**
     * Show profile picture error
     */
    private void showProfilePictureError() {
        Debug.v();

        Toast.makeText(mContext, mContext.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
    }

    /**
     * Sign out
     */
    private void signOut() {
        Debug.v();

        final CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);
        builder.setSubTitle(R.string.ua_sign_out_message);
        // Logging out happens only after the user confirms. Cancel simply closes the dialog.
        builder.setPositiveButton(R.string.ua_signout, (dialog, which) -> UserUtils.logout(mContext));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * On sync content completed
     */
    private void syncContentCompleted() {
        Debug.v();

        // Called from the sync-completed broadcast. It clears the flag before rebuilding, so the
        // rebuilt sync row has no spinner.
        bIsSyncing = false;

        // Update views
        updateViews();
    }

    /**
     * Sync progress
     */
    private void syncProgress(@NonNull final ProfileSectionDefaultItem profileSectionDefaultItem) {
        Debug.v();

        // When offline only a snackbar is shown. The tap is tracked in both cases.
        if (!Utils.isNetworkAvailable(mContext)) {
            Snackbar.make(mView, getString(R.string.offline_message), Snackbar.LENGTH_LONG).show();
        } else {
            Debug.v();

            bIsSyncing = true;

            profileSectionDefaultItem.setProgressbar(true);

            // Upload user states but do content sync at the callback
            SyncUtils.uploadStates(mContext, mUserAsset, true, synchronised -> {
                Debug.v("Staring content sync");

                SyncUtils.syncContent();
            });
        }

        Analytics.trackEvent(getString(R.string.event_tapped_on_sync_button));
    }

    /**
     * Update catalog sections asset data
     */
    private void updateCatalogSectionsData(final ArrayList<CatalogSectionAsset> catalogSectionAssets) {
        // Called by the view model observer. It stores the data and rebuilds; updateViews returns
        // early if the view does not exist yet.
        mCatalogSectionAssets = catalogSectionAssets;

        updateViews();
    }

    /**
     * Update image
     */
    private void updateImage() {
        Debug.v();

        // Picks from external image storage. The result is sent to processImageCaptureResults
        // through the launcher.
        mActivityResultLauncher.launch(new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        ));
    }

    /**
     * Update image
     */
    private Response updateImageApi(@NonNull final byte[] imageArray) {
        // Blocks until the response arrives, so it must run off the main thread, as the executor
        // tasks do.
        final NetworkClient.Builder builder = new NetworkClient.Builder(mContext);

        builder.setMethod(NetworkClient.Method.PUT);
        // A multipart body with the field avatar, the file name avatar.png and an image/png part
        // type.
        builder.setRequestBody(imageArray, mContext.getString(R.string.api_header_content_type_form_data), "avatar", "avatar.png", "image/png");

        // The endpoint path comes from the Api annotation on UserAsset and is appended to the
        // fixed base URL.
        final Api userAssetApiAnnotation = UserAsset.class.getAnnotation(Api.class);
        final String userAssetApiPath = userAssetApiAnnotation.path();
        final String url = "https://api.example/api/v3/" + userAssetApiPath;

        builder.setUrl(url).setUserAsset(mUserAsset);

        return builder.buildAndRunSynchronously();
    }

    /**
     * Update phone number
     */
    private void updatePhoneNumber() {
        Debug.v();

        final DialogInterface.OnClickListener saveClickListener = (dialog, which) -> {
            Debug.v();

            // The listener is invoked by PhoneNumberDialog, so the cast back to that type gives
            // access to the entered number.
            final String phone = ((PhoneNumberDialog) dialog).getPhone();

            Debug.v("phone: %s", phone);

            // Only a non-null number that differs from the stored one is sent.
            if (phone != null && !Objects.equals(mUserAsset.getPhone(), phone)) {
                Debug.v("phone is updated");

                BaseSerializer userPhone = new UserPhone(phone);

                Debug.v("userPhone: %s", userPhone.toString());

                final NetworkClient.Builder builder = new NetworkClient.Builder(mContext);
                builder.setMethod(NetworkClient.Method.PUT);
                // The request body is the string form of the UserPhone serializer.
                builder.setRequestBody(userPhone.toString());

                final Api DAOApiAnnotation = UserAsset.class.getAnnotation(Api.class);
                final String apiPath = DAOApiAnnotation.path();
                final String url = "https://api.example/api/v3/" + apiPath;

                builder.setUserAsset(mUserAsset).setUrl(url);

                // The request runs without a callback. The local copy below is changed and saved
                // right after the request starts, without waiting for its result.
                builder.buildAndExecute();

                // Save phone number for user
                mUserAsset.setPhone(phone);
                AssetHelper.saveUser(mContext, mUserAsset);
            }
        };

        PhoneNumberDialog phoneNumberDialog = new PhoneNumberDialog(mContext, saveClickListener, mUserAsset.getPhone());
        phoneNumberDialog.show();
    }

    /**
     * Create new instance
     */
    public static UserProfileFragment newInstance(@NonNull final NavigationItemAsset navigationItemAsset) {
        Debug.v();

        final UserProfileFragment userProfileFragment = new UserProfileFragment();

        // The navigation item is passed in the arguments bundle under key_navigation_item_asset.
        final Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        userProfileFragment.setArguments(args);

        return userProfileFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        // Check if sync is running
        bIsSyncing = SyncUtils.isSyncRunning();

        Debug.v("isSyncing: %b", bIsSyncing);

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Debug.v("Broadcast received: %s", intent);

                final String action = intent.getAction();

                // Only the sync-completed action is acted on. Other actions are logged and
                // ignored.
                if ("com.qualadex.agnpcertification.SYNC_CONTENT_COMPLETED".equals(action)) {
                    Debug.v();

                    syncContentCompleted();
                }
            }
        };

        // Set data
        mCatalogSectionsViewModel = new ViewModelProvider(this).get(CatalogSectionsViewModel.class);
        mCatalogSectionsViewModel.getData().observe(this, catalogSectionAssets -> UserProfileFragment.this.updateCatalogSectionsData(catalogSectionAssets));
        mCatalogSectionsViewModel.loadData(mContext);

        // Image capture
        mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::processImageCaptureResults);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Layout
        mView = inflater.inflate(R.layout.fragment_user_profile, container, false);

        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Debug.v();
    }

    @Override
    public void onPause() {
        super.onPause();

        Debug.v();

        // Removing the observer and the receiver here stops rebuilds while paused. onResume
        // rebuilds anyway to catch up.
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);

        if (mBroadcastReceiver != null) {
            Debug.v("Unregistering receiver");

            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Debug.v();

        // Set title
        setToolbarTitle(getString(R.string.user_profile));

        // Both registrations include descendant URIs, so changes to single rows also trigger a
        // rebuild.
        mContext.getContentResolver().registerContentObserver(DatabaseContract.UserProfileStateEntries.CONTENT_URI, true, mContentObserver);
        mContext.getContentResolver().registerContentObserver(DatabaseContract.User.CONTENT_URI, true, mContentObserver);

        if (mBroadcastReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.qualadex.agnpcertification.SYNC_CONTENT_COMPLETED");

            Debug.v("Registering receiver");

            LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, intentFilter);
        }

        // Update views
        updateViews();
    }

    /**
     * Update views
     */
    public void updateViews() {
        Debug.v();

        // Make sure we can do the work required for this method
        // user asset is loaded for safety
        mUserAsset = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));

        // Returns early when the view is not inflated yet, for example when catalog data arrives
        // first, or when no user is stored.
        if (mContext == null || mView == null || mUserAsset == null) {
            return;
        }

        // Upgrade status
        mUpgradeStatus = UserHelper.getUpgradeStatus(mContext);

        Debug.v("upgradeStatus: %s", mUpgradeStatus);

        // Sign out section
        setupSignOutSection();

        // Section views
        final ViewGroup sectionsContainer = mView.findViewById(R.id.sections);
        // Emptied and then refilled. The order of the addView calls below is the order on screen.
        sectionsContainer.removeAllViews();

        // Account section
        sectionsContainer.addView(createAccountSection());

        // The user-specific check gates the photo section, while the app-level check further down
        // gates the discussion section.
        final boolean isDiscussionEnabled = DiscussionHelper.isDiscussionEnabled(mContext, mUserAsset);

        // Profile picture section
        if (isDiscussionEnabled) {
            sectionsContainer.addView(createProfilePictureSection());
        }

        // Share free trial section
        if (ApptimizeHelper.enableShareFreeTrial(mContext) && UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE.equals(mUpgradeStatus.status) && !UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP.equals(mUpgradeStatus.status)) {
            sectionsContainer.addView(createShare());
        }

        // Study goal section
        final View studyGoalSectionView = createStudyGoalSection();

        if (studyGoalSectionView != null) {
            sectionsContainer.addView(studyGoalSectionView);
        }

        // Catalog section
        final View catalogSectionView = createCatalogSection();

        if (catalogSectionView != null) {
            sectionsContainer.addView(catalogSectionView);
        }

        // Discussion section
        if (DiscussionHelper.isDiscussionEnabled(mContext)) {
            sectionsContainer.addView(createDiscussionSection());
        }

        // Plan section
        final View planSectionView = createPlanSection();

        if (planSectionView != null) {
            sectionsContainer.addView(planSectionView);
        }

        // AB testing section
        if (mUserAsset.isTester()) {
            sectionsContainer.addView(createABTestingSection());
        }

        // Upgrade status section
        if (mUserAsset.isTester()) {
            sectionsContainer.addView(createUpgradeStatusSection());
        }

        // Journey section
        if (!TextUtils.isEmpty(mUserAsset.getClassification())) {
            // Current classification
            final View classificationView = createJourneySectionClassification();

            if (classificationView != null) {
                sectionsContainer.addView(classificationView);
            }

            // Journey
            for (final View view : createJourneySectionDatesAndStatuses(classificationView)) {
                sectionsContainer.addView(view);
            }
        }

        // Customer success section
        final View customerSuccessView = createCustomerSuccessSection();
        sectionsContainer.addView(customerSuccessView);

        // Settings section
        sectionsContainer.addView(createSettingsSection());

        // Legal section
        sectionsContainer.addView(createLegalSection());

        // App info section
        setupAppInfoSection();
    }
}
