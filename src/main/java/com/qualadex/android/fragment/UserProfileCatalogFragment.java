/*
 * Builds a profile screen for one catalog add-on and one user. The first section is titled with
 * the catalog page and holds the expiration date and a link to the add-ons screen. The second
 * opens a support email, and an optional third holds one disable-or-add item. newInstance packs
 * the assets into arguments and onCreate reads them. onResume sets the toolbar title and calls
 * updateViews, which reloads the catalog page from the database and rebuilds every section from
 * scratch. Static accessors let the anonymous callbacks read or replace the fragment's fields and
 * trigger a rebuild after a successful disable.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.App;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.ui.ProfileSection;
import com.qualadex.android.ui.ProfileSectionDefaultItem;

import java.util.HashMap;

public class UserProfileCatalogFragment extends BaseFragment {

    /**
     * Shared between newInstance and onCreate, so a key change must be made in both.
     */
    public static final String KEY_CATALOG = "key_catalog";
    public static final String KEY_USER = "key_user";

    /**
     * Replaced on every updateViews and after a successful disable. mUserAsset stays as it came
     * from the arguments.
     */
    private CatalogPageAsset mCatalogPageAsset;
    private UserAsset mUserAsset;

    public static UserProfileCatalogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                         @NonNull CatalogPageAsset catalogPageAsset,
                                                         @NonNull UserAsset userAsset) {
        // Log.
        Debug.v();

        // Create fragment.
        UserProfileCatalogFragment fragment = new UserProfileCatalogFragment();

        // Attach arguments.
        Bundle args = new Bundle();
        // This key is not read in this class.
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable(KEY_CATALOG, catalogPageAsset);
        args.putParcelable(KEY_USER, userAsset);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Extract arguments.
        Bundle args = getArguments();
        // If the arguments are missing, both fields stay null. updateViews dereferences both on
        // the first resume, so instances must come from newInstance.
        if (args != null) {
            mCatalogPageAsset = args.getParcelable(KEY_CATALOG);
            mUserAsset = args.getParcelable(KEY_USER);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        mView = inflater.inflate(R.layout.fragment_user_profile_child_add_on, container, false);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume lets the screen reflect database changes made while another
        // screen or dialog was in front.
        Debug.v();

        // Set action bar title.
        setToolbarTitle(getString(R.string.catalog_user_profile));

        // Update views.
        updateViews();
    }

    private void updateViews() {
        Debug.v();

        // Reload catalog information from the db with latest state.
        mCatalogPageAsset = AssetHelper.loadCatalogPageAsset(mContext, mCatalogPageAsset.getId(), mUserAsset.getId(), false);

        ViewGroup sections = mView.findViewById(R.id.sections);

        // Required because updateViews runs on every resume and after each disable; without
        // clearing, each run would append duplicate sections.
        sections.removeAllViews();

        // Create "Add-On" section.
        {
            ProfileSection section = new ProfileSection(mContext);

            // Set the section title.
            section.setTitle(mCatalogPageAsset.getTitle());

            // Create "Expiration Date" item.
            {
                ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(mContext);
                item.setText(getString(R.string.user_profile_add_on_expiration_date));
                // getExpirationDate may return null when there is no receipt or no positive
                // expiry, so the description can be empty.
                item.setDescription(getExpirationDate());
                // Every callback of this item only logs, so the expiration row has no action.
                item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                    @Override
                    public void onItemSelected(@NonNull ProfileSectionDefaultItem profileSectionDefaultItem) {
                        Debug.v();

                    }

                    @Override
                    public void onSwitchSelected(boolean checked) {
                        Debug.v();

                    }

                    @Override
                    public void onInfoSelected() {
                        Debug.v();

                    }
                }, false, false, false);
                section.addItem(item);
            }

            // Create "Add-Ons" item.
            {
                ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(mContext);
                item.setText(getString(R.string.user_profile_add_on_add_ons));
                item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                    @Override
                    public void onItemSelected(@NonNull ProfileSectionDefaultItem profileSectionDefaultItem) {
                        Debug.v();

                        // Open add ons screen.
                        CatalogHelper.openCatalogUpgradeScreen(mContext, getCatalogPageAsset(UserProfileCatalogFragment.this), 0);
                    }

                    @Override
                    public void onSwitchSelected(boolean checked) {
                        Debug.v();

                    }

                    @Override
                    public void onInfoSelected() {
                        Debug.v();

                    }
                }, true, true, false);
                section.addItem(item);
            }

            sections.addView(section);
        }

        // Create "Customer Support" section.
        {
            ProfileSection section = new ProfileSection(mContext);

            // Create "Customer Support" item.
            {
                ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(mContext);
                item.setText(getString(R.string.user_profile_add_on_customer_support));
                item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                    @Override
                    public void onItemSelected(@NonNull ProfileSectionDefaultItem profileSectionDefaultItem) {
                        Debug.v();

                        // Open support email.
                        Utils.SupportEmailIntentBuilder intentBuilder = new Utils.SupportEmailIntentBuilder((Activity)mContext);
                        intentBuilder.setSubject(App.getInstance(mContext).getProductName() + " - " + getCatalogPageAsset(UserProfileCatalogFragment.this).getTitle());
                        intentBuilder.startIntent();
                    }

                    @Override
                    public void onSwitchSelected(boolean checked) {
                        Debug.v();

                    }

                    @Override
                    public void onInfoSelected() {
                        Debug.v();

                    }
                }, true, true, false);
                section.addItem(item);
            }

            sections.addView(section);
        }

        // Create "Disable/Add" section.
        {
            // Check to see if we should show the "Disable" / "Add" button.
            long currentTime = System.currentTimeMillis();
            // Both flags use the same timestamp, so they are judged at one instant.
            boolean displayActionButtonAsDisableButton = CatalogHelper.displayActionButtonAsDisableButton(mCatalogPageAsset, currentTime);
            boolean displayActionButtonAsOpenButton = CatalogHelper.displayActionButtonAsOpenButton(mCatalogPageAsset, currentTime);
            Debug.v("displayActionButtonAsDisableButton: %b, displayActionButtonAsOpenButton: %b", displayActionButtonAsDisableButton, displayActionButtonAsOpenButton);
            // Three cases follow. Disable true shows a disable item. Disable false and open false
            // shows an add/enable item. Disable false and open true adds no section at all.
            if (displayActionButtonAsDisableButton || (displayActionButtonAsOpenButton == false)) {
                // Analytics - properties.
                final HashMap<String, String> sourceProperties = new HashMap<>();
                // The catalog page is both the add-on and the source in these analytics
                // properties. The map is final so the click callbacks below can capture it.
                sourceProperties.put(mContext.getString(R.string.property_add_on_id), String.valueOf(mCatalogPageAsset.getId()));
                sourceProperties.put(mContext.getString(R.string.property_add_on_name), mCatalogPageAsset.getTitle());
                sourceProperties.put(mContext.getString(R.string.property_source_id), String.valueOf(mCatalogPageAsset.getId()));
                sourceProperties.put(mContext.getString(R.string.property_source_name), mCatalogPageAsset.getTitle());
                sourceProperties.put(mContext.getString(R.string.property_source_type), mContext.getString(R.string.value_catalog_home_page));

                // Create section.
                ProfileSection section = new ProfileSection(mContext);

                // Create item.
                {
                    ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(mContext);

                    if (displayActionButtonAsDisableButton) {
                        // Button: disable
                        Debug.v("Button disable");
                        item.setText(getString(R.string.catalog_button_disable));
                        item.setCustomColor(R.color.floater_text_two);
                        item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                            @Override
                            public void onItemSelected(@NonNull ProfileSectionDefaultItem profileSectionDefaultItem) {
                                Debug.v();

                                // Display dialog to disable catalog.
                                CatalogHelper.displayDialogDisable(mContext, getCatalogPageAsset(UserProfileCatalogFragment.this), sourceProperties, success -> {
                                    Debug.v("success: %b", success);

                                    // Check if successfully.
                                    if (success) {
                                        // Update the catalog asset.
                                        setCatalogPageAsset(UserProfileCatalogFragment.this, AssetHelper.loadCatalogPageAsset(mContext, getCatalogPageAsset(UserProfileCatalogFragment.this).getId(), getUserAsset(UserProfileCatalogFragment.this).getId(), false));

                                        // Update the views.
                                        refreshViews(UserProfileCatalogFragment.this);
                                    }
                                });
                            }

                            @Override
                            public void onSwitchSelected(boolean checked) {
                                Debug.v();

                            }

                            @Override
                            public void onInfoSelected() {
                                Debug.v();

                            }
                        }, true, true, false);
                    } else {
                        // Button: add / enable
                        Debug.v("Button enable / add");
                        item.setText(getString(R.string.catalog_button_enable));
                        item.setCustomColor(R.color.primary);
                        item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                            @Override
                            public void onItemSelected(@NonNull ProfileSectionDefaultItem profileSectionDefaultItem) {
                                Debug.v();

                                // Display dialog to add catalog.
                                CatalogHelper.displayDialogAdd(mContext, getCatalogPageAsset(UserProfileCatalogFragment.this), sourceProperties);
                            }

                            @Override
                            public void onSwitchSelected(boolean checked) {
                                Debug.v();

                            }

                            @Override
                            public void onInfoSelected() {
                                Debug.v();

                            }
                        }, true, true, false);
                    }

                    section.addItem(item);
                }

                sections.addView(section);
            }
        }
    }

    /**
     * These static accessors are what the anonymous callbacks use to reach the fragment's fields
     * and rebuild method.
     */
    public static CatalogPageAsset getCatalogPageAsset(UserProfileCatalogFragment fragment) {
        return fragment.mCatalogPageAsset;
    }

    public static void setCatalogPageAsset(UserProfileCatalogFragment fragment, CatalogPageAsset catalogPageAsset) {
        fragment.mCatalogPageAsset = catalogPageAsset;
    }

    public static UserAsset getUserAsset(UserProfileCatalogFragment fragment) {
        return fragment.mUserAsset;
    }

    public static void refreshViews(UserProfileCatalogFragment fragment) {
        fragment.updateViews();
    }

    @Nullable
    private String getExpirationDate() {
        Debug.v();

        String date = null;

        // Get purchase receipt asset.
        PurchaseReceiptAsset purchaseReceiptAsset = AssetHelper.loadPurchaseReceiptCatalog(mContext, mCatalogPageAsset.getPurchaseOrderId(), false);
        Debug.v("purchaseReceiptAsset: %s", purchaseReceiptAsset);
        if ((purchaseReceiptAsset != null) && (purchaseReceiptAsset.getExpiresAt() > 0)) {
            // Set expiration date.
            date = DateUtils.formatDateTime(mContext, purchaseReceiptAsset.getExpiresAt(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        }

        return date;
    }
}
