/*
 * Static helpers for a catalog page's action button, its click listeners and dialogs, and lookups
 * of catalog pages and purchase orders linked to several asset kinds. The button state comes only
 * from the page's purchase-enabled flag and its free and paid receipt expiry values, compared with
 * a time the caller supplies. A null expiry means there is no receipt, 0 means the receipt never
 * expires, and any other value counts only while it is strictly later than that time. The listener
 * factories capture the context, the page and an analytics map, and the dialogs track events into
 * that same map, which the caller owns and can reuse. Several paths cast the Context to Activity,
 * so callers must pass an Activity. Each query helper reads a content-resolver cursor row by row
 * into model objects and closes it afterwards.
 */
package com.qualadex.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.BaseDialogFragment;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

/**
 * Has no instance fields and every member is static, so calls share no state except the analytics
 * maps and callbacks the caller passes in.
 */
public class CatalogHelper {

    /**
     * Key under which openCatalogUpgradeScreen stores the tab index in the navigation item's extra
     * bundle; whatever reads the bundle must use this constant rather than a retyped string.
     */
    public static final String EXTRA_BUNDLE_ADD_ON_PURCHASE_TAB_INDEX = "extra_bundle_add_on_tab_index";

    /**
     * Builds a listener that ignores the clicked view and shows the add dialog. The dialog's
     * positive button casts the captured context to Activity, so that context must be an Activity.
     */
    public static View.OnClickListener createActionButtonOnClickListenerAdd(@NonNull final Context context, @NonNull final CatalogPageAsset catalogPageAsset, @NonNull final HashMap<String, String> analyticsProperties) {
        Debug.v();

        return v -> displayDialogAdd(context, catalogPageAsset, analyticsProperties);
    }

    /**
     * Builds a listener that shows the disable dialog. A null callback is allowed; the receipt is
     * still saved, but no one is told.
     */
    public static View.OnClickListener createActionButtonOnClickListenerDisable(@NonNull final Context context, @NonNull final CatalogPageAsset catalogPageAsset, @NonNull final HashMap<String, String> analyticsProperties, @Nullable final Callback callback) {
        Debug.v();

        return v -> displayDialogDisable(context, catalogPageAsset, analyticsProperties, callback);
    }

    /**
     * Builds a listener that tracks the open event and then looks up the dashboard asset keyed by
     * the catalog page id. If no asset is found, the click only records the event. The context is
     * cast to Activity for openDashboard, so passing a non-Activity context throws
     * ClassCastException when the view is clicked.
     */
    public static View.OnClickListener createActionButtonOnClickListenerOpen(@NonNull final Context context, @NonNull final CatalogPageAsset catalogPageAsset, @NonNull final HashMap<String, String> analyticsProperties) {
        Debug.v();

        return v -> {
            Debug.v();

            // The event is tracked before the lookup, so it is counted even when no dashboard
            // asset exists.
            Analytics.trackEvent(context.getString(R.string.event_opened_add_on), analyticsProperties);

            BaseAsset asset = AssetHelper.loadCatalogAppDashboardAsset(context, catalogPageAsset.getId());
            if (asset != null) {
                openDashboard((Activity) context, asset.getId());
            }
        };
    }

    /**
     * Whether the action button is shown at all
     */
    public static boolean displayActionButton(@NonNull final CatalogPageAsset catalogPageAsset) {
        // Only the purchase-enabled flag decides this; receipt timestamps are not consulted. The
        // disable check below builds on this method.
        Debug.v("purchaseEnabled: %b", catalogPageAsset.getPurchaseEnabled());

        boolean isDisplayActionButton = catalogPageAsset.getPurchaseEnabled();
        Debug.v("displayActionButton: %b", isDisplayActionButton);
        return isDisplayActionButton;
    }

    /**
     * Whether the action button is shown as the disable button
     */
    public static boolean displayActionButtonAsDisableButton(@NonNull final CatalogPageAsset catalogPageAsset, final long timeMillis) {
        // True only when purchase is enabled, the paid receipt is not active and the free receipt
        // is active. Example with timeMillis 1000: free 0 and paid null gives true; free 500 gives
        // false because it has expired; paid 0 gives false because the page counts as purchased.
        Debug.v("expiresAtFree: %s, expiresAtPaid: %s, timeNow: %s", catalogPageAsset.getPurchaseReceiptExpiresAtFree(), catalogPageAsset.getPurchaseReceiptExpiresAtPaid(), timeMillis);

        boolean isDisplayActionButton = false;

        if (displayActionButton(catalogPageAsset)) {
            if (!isCatalogPurchased(catalogPageAsset, timeMillis)) {
                // The null test must come first: the expiry is compared with null, so it is a
                // boxed value, and the "== 0" comparison unboxes it, which would throw
                // NullPointerException on null. An expiry equal to timeMillis fails the strict
                // "greater than" test and counts as expired.
                if (catalogPageAsset.getPurchaseReceiptExpiresAtFree() != null &&
                        (catalogPageAsset.getPurchaseReceiptExpiresAtFree() == 0 || catalogPageAsset.getPurchaseReceiptExpiresAtFree() > timeMillis)) {
                    isDisplayActionButton = true;
                }
            }
        }

        Debug.v("displayActionButtonAsDisableButton: %b", isDisplayActionButton);
        return isDisplayActionButton;
    }

    /**
     * Whether the action button is shown as the open button
     */
    public static boolean displayActionButtonAsOpenButton(@NonNull final CatalogPageAsset catalogPageAsset, final long timeMillis) {
        // True when either receipt is active, checked with the same null, 0 and strictly-later
        // rules. The purchase-enabled flag is not checked here. Example with time 1000: free null
        // and paid 2000 gives true; both null gives false; free 1000 and paid null gives false.
        Debug.v("expiresAtFree: %s, expiresAtPaid: %s, timeNow: %s", catalogPageAsset.getPurchaseReceiptExpiresAtFree(), catalogPageAsset.getPurchaseReceiptExpiresAtPaid(), timeMillis);

        boolean isDisplayActionButton = false;

        if ((catalogPageAsset.getPurchaseReceiptExpiresAtFree() != null &&
                (catalogPageAsset.getPurchaseReceiptExpiresAtFree() == 0 || catalogPageAsset.getPurchaseReceiptExpiresAtFree() > timeMillis)) ||
                (catalogPageAsset.getPurchaseReceiptExpiresAtPaid() != null &&
                        (catalogPageAsset.getPurchaseReceiptExpiresAtPaid() == 0 || catalogPageAsset.getPurchaseReceiptExpiresAtPaid() > timeMillis))) {
            isDisplayActionButton = true;
        }

        Debug.v("displayActionButtonAsOpenButton: %b", isDisplayActionButton);
        return isDisplayActionButton;
    }

    /**
     * Shows the activation dialog for a receipt whose purchase order is found locally. Both
     * buttons end the dialog through dismissWithResult: true only after a successful activation,
     * and false for "not yet" or a failed request. The caller's analytics map is changed in place.
     */
    public static void displayActivatePurchaseReceiptDialog(@NonNull final Context context, @NonNull final PurchaseReceiptAsset purchaseReceiptAsset, @NonNull final HashMap<String, String> analyticsProperties, @Nullable final BaseDialogFragment.OnDismissListener onDismissListener) {
        Debug.v();

        PurchaseOrderAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrder(context.getContentResolver(), purchaseReceiptAsset.getPurchaseOrderId());
        // If the receipt's purchase order cannot be loaded, nothing is tracked and no dialog is
        // shown.
        if (purchaseOrderAsset != null) {
            // These two entries are written into the caller's map, so they stay there after this
            // method returns and go with every later event tracked with the same map, including
            // those fired from the buttons below.
            analyticsProperties.put(context.getString(R.string.property_unrealized_purchase_order_id), String.valueOf(purchaseOrderAsset.getId()));
            analyticsProperties.put(context.getString(R.string.property_unrealized_purchase_order_name), purchaseOrderAsset.getName());

            Analytics.trackEvent(context.getString(R.string.event_viewed_delayed_purchase_modal), analyticsProperties);

            CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(context)
                    .setIcon(R.drawable.ic_calendar_countdown)
                    .setIconHeight(R.dimen.catalog_dialog_icon_size)
                    .setTitle(context.getString(R.string.catalog_is_it_go_time))
                    .setTitleSize(R.dimen.text_size_26)
                    .setSubTitle(context.getString(R.string.catalog_activate_add_on, purchaseOrderAsset.getDaysUntilExpiration()))
                    .setSubTitleLineHeightMultiplier(1.5f)
                    .setDisableAutoDismiss(true)
                    .setOnDismissListener(onDismissListener)
                    .setPositiveButton(context.getString(R.string.catalog_ready_to_activate), true, R.color.nav_item_4, (dialog, which) -> {
                        // This listener is given the fragment as its DialogInterface, and the cast
                        // depends on that. getDialog gives the platform Dialog whose views are
                        // changed below.
                        final CustomDialogFragment fragment = (CustomDialogFragment) dialog;
                        final Dialog dialog1 = fragment.getDialog();
                        // Making the dialog non-cancelable stops the back key and outside touches
                        // from closing it while the activation request is pending.
                        dialog1.setCancelable(false);

                        // disable buttons in dialog
                        dialog1.findViewById(R.id.button_positive).setEnabled(false);
                        // Both buttons are disabled so that neither a second activation request
                        // nor "not yet" can run while the first request is in flight.
                        dialog1.findViewById(R.id.button_neutral).setEnabled(false);

                        // show progress view in dialog
                        dialog1.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);

                        // The success path tracks the activation event and then dismisses with
                        // true. The failure path tracks no event: it dismisses with false and then
                        // shows a toast.
                        PurchaseHelper.activatePurchaseReceipt(context, purchaseReceiptAsset, new NetworkClient.Callback() {
                            @Override
                            public void success(@NonNull Response response) {
                                Analytics.trackEvent(context.getString(R.string.event_activated_delayed_purchase), analyticsProperties);

                                // activated add-on
                                fragment.dismissWithResult(true);
                            }

                            @Override
                            public void failed(@NonNull Response response) {
                                // show failed toast for user
                                fragment.dismissWithResult(false);
                                // The toast is created from the captured context, not from the
                                // dialog, so it still appears after the fragment has been
                                // dismissed.
                                Toast.makeText(context, R.string.catalog_failed_to_activate, Toast.LENGTH_LONG).show();
                            }
                        });
                    })
                    .setNeutralButton(R.string.catalog_not_yet, (dialog, which) -> {
                        // "Not yet" tracks its own event and dismisses with false. A dismiss
                        // listener therefore sees the same result here as for a failed activation;
                        // only the analytics events tell the two apart.
                        Analytics.trackEvent(context.getString(R.string.event_selected_later_on_delayed_purchase), analyticsProperties);

                        ((CustomDialogFragment) dialog).dismissWithResult(false);
                    });
            builder.create().show();
        }
    }

    /**
     * Tracks the add-selection event and then shows a dialog whose icon, title, description and
     * button texts all come from the catalog page.
     */
    public static void displayDialogAdd(@NonNull final Context context, @NonNull final CatalogPageAsset catalogPageAsset, @NonNull final HashMap<String, String> analyticsProperties) {
        Debug.v();

        Analytics.trackEvent(context.getString(R.string.event_selected_add_on), analyticsProperties);

        // A null description is replaced by an empty string before it is parsed as legacy-mode
        // HTML, so the subtitle is blank instead of Html.fromHtml receiving null.
        CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(context)
                .setIconUrl(catalogPageAsset.getAddIconUrl())
                .setIconHeight(R.dimen.catalog_card_item_icon_size)
                .setTitle(catalogPageAsset.getAddTitle())
                .setTitleSize(R.dimen.text_size_26)
                .setSubTitle(Html.fromHtml(catalogPageAsset.getAddDescription() == null ? "" : catalogPageAsset.getAddDescription(), Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(catalogPageAsset.getAddAffirmativeButtonText(), true, R.color.floater_two, (dialogInterface, i) -> {
                    Debug.v();

                    // The context is cast to Activity so the questionnaire can be started for a
                    // result. The "viewed prompt" event is tracked after that call returns, and it
                    // uses the same map as the selection event above.
                    FragmentFactory.startCatalogQuestionnaireForResults((Activity) context, catalogPageAsset, analyticsProperties);
                    Analytics.trackEvent(context.getString(R.string.event_viewed_add_on_prompt), analyticsProperties);
                })
                .setNeutralButton(catalogPageAsset.getAddNegativeButtonText(), null);
        builder.create().show();
    }

    /**
     * On confirm, ends the page's purchase receipt locally by setting its expiry to the current
     * time and saving it, then notifies the optional callback.
     */
    public static void displayDialogDisable(@NonNull final Context context, @NonNull final CatalogPageAsset catalogPageAsset, @NonNull final HashMap<String, String> analyticsProperties, @Nullable final Callback callback) {
        Debug.v();

        CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(context)
                .setIconUrl(catalogPageAsset.getRemoveIconUrl())
                .setIconHeight(R.dimen.catalog_card_item_icon_size)
                .setTitle(catalogPageAsset.getRemoveTitle())
                .setTitleSize(R.dimen.text_size_26)
                .setSubTitle(Html.fromHtml(catalogPageAsset.getRemoveDescription() == null ? "" : catalogPageAsset.getRemoveDescription(), Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(catalogPageAsset.getRemoveAffirmativeButtonText(), true, R.color.accent_two, (dialog, which) -> {
                    Debug.v();

                    // Looks up the receipt through the page's purchase order id. A null result
                    // skips the save and the callback.
                    PurchaseReceiptAsset purchaseReceiptAsset = AssetHelper.loadPurchaseReceiptCatalog(context, catalogPageAsset.getPurchaseOrderId(), true);
                    Debug.v("purchaseReceiptAsset: %s", purchaseReceiptAsset);
                    if (purchaseReceiptAsset != null) {
                        // One timestamp is used for both fields so the expiry and the creation
                        // time match exactly. Under the strict "greater than" rule used by the
                        // display checks, an expiry equal to this instant counts as expired at any
                        // later time.
                        final long timeMillis = System.currentTimeMillis();
                        purchaseReceiptAsset.setExpiresAt(timeMillis);
                        purchaseReceiptAsset.setMobileCreatedAt(timeMillis);

                        AssetHelper.saveState(context, purchaseReceiptAsset);

                        // The callback is called only when a receipt was found and saved, and
                        // always with true. If no receipt was found, it is never called.
                        if (callback != null) {
                            callback.onCompleted(true);
                        }
                    }

                    // The disable event is tracked whether or not a receipt was found and saved.
                    Analytics.trackEvent(context.getString(R.string.event_disabled_add_on), analyticsProperties);
                })
                .setNeutralButton(catalogPageAsset.getRemoveNegativeButtonText(), null);
        builder.create().show();
    }

    /**
     * Convenience overload that passes section type 0 to the three-argument lookup.
     */
    @Nullable
    public static CatalogPageAsset getCatalogPageForAssetTypePurchaseOrder(@NonNull final Context context, @NonNull final PurchaseOrderAsset purchaseOrderAsset) {
        Debug.v();

        return getCatalogPageForAssetTypePurchaseOrder(context, purchaseOrderAsset, 0);
    }

    @Nullable
    public static CatalogPageAsset getCatalogPageForAssetTypePurchaseOrder(@NonNull final Context context, @NonNull final PurchaseOrderAsset purchaseOrderAsset, final int sectionType) {
        Debug.v();

        // A child order, one whose parentId is greater than 0, resolves to its parent's catalog
        // page; any other parentId uses the order's own id. Example: parentId 42 and id 7 query
        // with 42; parentId 0 and id 7 query with 7.
        return AssetHelper.loadCatalogPageAssetByPurchaseOrder(context, purchaseOrderAsset.getParentId() > 0 ? purchaseOrderAsset.getParentId() : purchaseOrderAsset.getId(), sectionType);
    }

    /**
     * Returns the catalog pages linked to an attachment, in section sort order. The projection
     * depends on sectionType. The list is empty, never null, when the query returns no rows or a
     * null cursor.
     */
    @NonNull
    public static ArrayList<CatalogPageAsset> getCatalogPagesForAssetTypeAttachment(@NonNull final Context context, final int attachmentId, final int sectionType) {
        Debug.v();

        ArrayList<CatalogPageAsset> catalogPageAssetList = new ArrayList<>();

        // The id is passed as a string inside the content URI, with no selection arguments. Rows
        // are ordered by the sort_order column of the page-to-section join table.
        Cursor cursor = context.getContentResolver().query(
                DatabaseContract.CatalogPages.buildCatalogPagesAssetTypeAttachmentUri(String.valueOf(attachmentId)),
                CatalogPageAsset.getProjectionCatalogSection(sectionType),
                null,
                null,
                "catalog_pages_catalog_sections.sort_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CatalogPageAsset catalogPageAsset = new CatalogPageAsset(cursor);
                // The same page can come back once for each section row. contains relies on
                // CatalogPageAsset equality, so only the first occurrence is kept, and the list
                // keeps the sort position of that first row. Each check scans the list, so the
                // cost grows with the square of the row count.
                if (!catalogPageAssetList.contains(catalogPageAsset)) {
                    catalogPageAssetList.add(catalogPageAsset);
                }
            }
            // The cursor is closed once the loop has read every row.
            cursor.close();
        }

        return catalogPageAssetList;
    }

    /**
     * Same query, deduplication and ordering as the attachment variant, keyed by category id
     * through the category URI.
     */
    @NonNull
    public static ArrayList<CatalogPageAsset> getCatalogPagesForAssetTypeCategory(@NonNull final Context context, final int categoryId, final int sectionType) {
        Debug.v();

        ArrayList<CatalogPageAsset> catalogPageAssetList = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(
                DatabaseContract.CatalogPages.buildCatalogPagesAssetTypeCategoryUri(String.valueOf(categoryId)),
                CatalogPageAsset.getProjectionCatalogSection(sectionType),
                null,
                null,
                "catalog_pages_catalog_sections.sort_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CatalogPageAsset catalogPageAsset = new CatalogPageAsset(cursor);
                if (!catalogPageAssetList.contains(catalogPageAsset)) {
                    catalogPageAssetList.add(catalogPageAsset);
                }
            }
            cursor.close();
        }

        return catalogPageAssetList;
    }

    /**
     * Same pattern as the attachment variant, keyed by flashcard id.
     */
    @NonNull
    public static ArrayList<CatalogPageAsset> getCatalogPagesForAssetTypeFlashcard(@NonNull final Context context, final int flashcardId, final int sectionType) {
        Debug.v();

        ArrayList<CatalogPageAsset> catalogPageAssetList = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(
                DatabaseContract.CatalogPages.buildCatalogPagesAssetTypeFlashcardUri(String.valueOf(flashcardId)),
                CatalogPageAsset.getProjectionCatalogSection(sectionType),
                null,
                null,
                "catalog_pages_catalog_sections.sort_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CatalogPageAsset catalogPageAsset = new CatalogPageAsset(cursor);
                if (!catalogPageAssetList.contains(catalogPageAsset)) {
                    catalogPageAssetList.add(catalogPageAsset);
                }
            }
            cursor.close();
        }

        return catalogPageAssetList;
    }

    /**
     * Same pattern as the attachment variant, keyed by learning module id.
     */
    @NonNull
    public static ArrayList<CatalogPageAsset> getCatalogPagesForAssetTypeLearningModule(@NonNull final Context context, final int learningModuleId, final int sectionType) {
        Debug.v();

        ArrayList<CatalogPageAsset> catalogPageAssetList = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(
                DatabaseContract.CatalogPages.buildCatalogPagesAssetTypeLearningModuleUri(String.valueOf(learningModuleId)),
                CatalogPageAsset.getProjectionCatalogSection(sectionType),
                null,
                null,
                "catalog_pages_catalog_sections.sort_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CatalogPageAsset catalogPageAsset = new CatalogPageAsset(cursor);
                if (!catalogPageAssetList.contains(catalogPageAsset)) {
                    catalogPageAssetList.add(catalogPageAsset);
                }
            }
            cursor.close();
        }

        return catalogPageAssetList;
    }

    /**
     * Same pattern as the attachment variant, keyed by navigation item id.
     */
    @NonNull
    public static ArrayList<CatalogPageAsset> getCatalogPagesForAssetTypeNavigationItem(@NonNull final Context context, final int navigationItemId, final int sectionType) {
        Debug.v();

        ArrayList<CatalogPageAsset> catalogPageAssetList = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(
                DatabaseContract.CatalogPages.buildCatalogPagesAssetTypeNavigationItemUri(String.valueOf(navigationItemId)),
                CatalogPageAsset.getProjectionCatalogSection(sectionType),
                null,
                null,
                "catalog_pages_catalog_sections.sort_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CatalogPageAsset catalogPageAsset = new CatalogPageAsset(cursor);
                if (!catalogPageAssetList.contains(catalogPageAsset)) {
                    catalogPageAssetList.add(catalogPageAsset);
                }
            }
            cursor.close();
        }

        return catalogPageAssetList;
    }

    /**
     * Same pattern as the attachment variant, keyed by topic id.
     */
    @NonNull
    public static ArrayList<CatalogPageAsset> getCatalogPagesForAssetTypeTopic(@NonNull final Context context, final int topicId, final int sectionType) {
        Debug.v();

        ArrayList<CatalogPageAsset> catalogPageAssetList = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(
                DatabaseContract.CatalogPages.buildCatalogPagesAssetTypeTopicUri(String.valueOf(topicId)),
                CatalogPageAsset.getProjectionCatalogSection(sectionType),
                null,
                null,
                "catalog_pages_catalog_sections.sort_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CatalogPageAsset catalogPageAsset = new CatalogPageAsset(cursor);
                if (!catalogPageAssetList.contains(catalogPageAsset)) {
                    catalogPageAssetList.add(catalogPageAsset);
                }
            }
            cursor.close();
        }

        return catalogPageAssetList;
    }

    @NonNull
    public static CharSequence getCatalogSubstitutedString(@NonNull final CatalogPageAsset catalogPageAsset, @NonNull final String stringBuyText, @NonNull final String stringRemainTime) {
        Debug.v();

        // fills the {{remain_time}} and {{product_name}} placeholders
        Map<String, String> substitutionMap = new HashMap<>();
        // Keys are matched between "{{" and "}}". Example: "Buy {{product_name}} in
        // {{remain_time}}", with the title "Pro" and the remain text "3 days", becomes "Buy Pro in
        // 3 days". A placeholder with no value, such as a null title, is left unchanged unless it
        // gives a default after "|".
        substitutionMap.put("remain_time", stringRemainTime);
        substitutionMap.put("product_name", catalogPageAsset.getTitle());
        // "$" is the escape character, so "${{product_name}}" stays as the literal
        // "{{product_name}}". "|" separates a variable name from its default value.
        CharSequence displayText = new StringSubstitutor(substitutionMap, "{{", "}}", '$', "|").replace(stringBuyText);

        // Substitution happens before HTML parsing, so markup in the template or in the
        // substituted values is rendered in legacy mode.
        return Html.fromHtml(displayText.toString(), Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * True when a purchase order linked to the attachment has the given type name and user
     * classification and also appears in the available orders held by the PurchaseOrderHelper
     * instance. Collections.disjoint compares by equals, so an empty query result always gives
     * false.
     */
    public static boolean isBasePlanAssetTypeAttachment(Context context, int attachmentId, @NonNull final String purchaseOrderTypeName, @NonNull final String purchaseOrderUserClassification) {
        Debug.v("attachmentId: %d, purchaseOrderTypeName: %s, userClassificationName: %s", attachmentId, purchaseOrderTypeName, purchaseOrderUserClassification);

        ArrayList<PurchaseOrderAsset> purchaseOrderAssetList = new ArrayList<>();
        // The type name and user classification are bound as selection arguments, not concatenated
        // into the selection, so any characters in them are matched literally.
        Cursor cursor = context.getContentResolver().query(
                DatabaseContract.PurchaseOrders.buildAssetTypeAttachmentUri(String.valueOf(attachmentId)),
                PurchaseOrderAsset.PROJECTION,
                "purchase_order_types.name=? AND purchase_orders.user_classification=?",
                new String[]{purchaseOrderTypeName, purchaseOrderUserClassification},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PurchaseOrderAsset purchaseOrderAsset = new PurchaseOrderAsset(cursor);
                // No deduplication is needed here because only overlap with the available orders
                // matters; duplicate rows do not change the result.
                purchaseOrderAssetList.add(purchaseOrderAsset);
            }
            cursor.close();
        }

        return !Collections.disjoint(PurchaseOrderHelper.getInstance(context).getPurchaseData().availableOrderAssets, purchaseOrderAssetList);
    }

    /**
     * Same filter and overlap test as the attachment variant, keyed by category id.
     */
    public static boolean isBasePlanAssetTypeCategory(Context context, int categoryId, @NonNull final String purchaseOrderTypeName, @NonNull final String purchaseOrderUserClassification) {
        Debug.v("categoryId: %d, purchaseOrderTypeName: %s, userClassificationName: %s", categoryId, purchaseOrderTypeName, purchaseOrderUserClassification);

        ArrayList<PurchaseOrderAsset> purchaseOrderAssetList = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                DatabaseContract.PurchaseOrders.buildAssetTypeCategoryUri(String.valueOf(categoryId)),
                PurchaseOrderAsset.PROJECTION,
                "purchase_order_types.name=? AND purchase_orders.user_classification=?",
                new String[]{purchaseOrderTypeName, purchaseOrderUserClassification},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PurchaseOrderAsset purchaseOrderAsset = new PurchaseOrderAsset(cursor);
                purchaseOrderAssetList.add(purchaseOrderAsset);
            }
            cursor.close();
        }

        return !Collections.disjoint(PurchaseOrderHelper.getInstance(context).getPurchaseData().availableOrderAssets, purchaseOrderAssetList);
    }

    /**
     * Same filter and overlap test as the attachment variant, keyed by flashcard id.
     */
    public static boolean isBasePlanAssetTypeFlashcard(Context context, int flashcardId, @NonNull final String purchaseOrderTypeName, @NonNull final String purchaseOrderUserClassification) {
        Debug.v("flashcardId: %d, purchaseOrderTypeName: %s, userClassificationName: %s", flashcardId, purchaseOrderTypeName, purchaseOrderUserClassification);

        ArrayList<PurchaseOrderAsset> purchaseOrderAssetList = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                DatabaseContract.PurchaseOrders.buildAssetTypeFlashcardUri(String.valueOf(flashcardId)),
                PurchaseOrderAsset.PROJECTION,
                "purchase_order_types.name=? AND purchase_orders.user_classification=?",
                new String[]{purchaseOrderTypeName, purchaseOrderUserClassification},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PurchaseOrderAsset purchaseOrderAsset = new PurchaseOrderAsset(cursor);
                purchaseOrderAssetList.add(purchaseOrderAsset);
            }
            cursor.close();
        }

        return !Collections.disjoint(PurchaseOrderHelper.getInstance(context).getPurchaseData().availableOrderAssets, purchaseOrderAssetList);
    }

    /**
     * Same filter and overlap test as the attachment variant, keyed by learning module id.
     */
    public static boolean isBasePlanAssetTypeLearningModule(Context context, int learningModuleId, @NonNull final String purchaseOrderTypeName, @NonNull final String purchaseOrderUserClassification) {
        Debug.v("learningModuleId: %d, purchaseOrderTypeName: %s, userClassificationName: %s", learningModuleId, purchaseOrderTypeName, purchaseOrderUserClassification);

        ArrayList<PurchaseOrderAsset> purchaseOrderAssetList = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                DatabaseContract.PurchaseOrders.buildAssetTypeLearningModuleUri(String.valueOf(learningModuleId)),
                PurchaseOrderAsset.PROJECTION,
                "purchase_order_types.name=? AND purchase_orders.user_classification=?",
                new String[]{purchaseOrderTypeName, purchaseOrderUserClassification},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PurchaseOrderAsset purchaseOrderAsset = new PurchaseOrderAsset(cursor);
                purchaseOrderAssetList.add(purchaseOrderAsset);
            }
            cursor.close();
        }

        return !Collections.disjoint(PurchaseOrderHelper.getInstance(context).getPurchaseData().availableOrderAssets, purchaseOrderAssetList);
    }

    /**
     * Same filter and overlap test as the attachment variant, keyed by navigation item id.
     */
    public static boolean isBasePlanAssetTypeNavigationItem(Context context, int navigationItemId, @NonNull final String purchaseOrderTypeName, @NonNull final String purchaseOrderUserClassification) {
        Debug.v("navigationItemId: %d, purchaseOrderTypeName: %s, userClassificationName: %s", navigationItemId, purchaseOrderTypeName, purchaseOrderUserClassification);

        ArrayList<PurchaseOrderAsset> purchaseOrderAssetList = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                DatabaseContract.PurchaseOrders.buildAssetTypeNavigationItemUri(String.valueOf(navigationItemId)),
                PurchaseOrderAsset.PROJECTION,
                "purchase_order_types.name=? AND purchase_orders.user_classification=?",
                new String[]{purchaseOrderTypeName, purchaseOrderUserClassification},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PurchaseOrderAsset purchaseOrderAsset = new PurchaseOrderAsset(cursor);
                purchaseOrderAssetList.add(purchaseOrderAsset);
            }
            cursor.close();
        }

        return !Collections.disjoint(PurchaseOrderHelper.getInstance(context).getPurchaseData().availableOrderAssets, purchaseOrderAssetList);
    }

    /**
     * Same filter and overlap test as the attachment variant, keyed by topic id.
     */
    public static boolean isBasePlanAssetTypeTopic(Context context, int topicId, @NonNull final String purchaseOrderTypeName, @NonNull final String purchaseOrderUserClassification) {
        Debug.v("topicId: %d, purchaseOrderTypeName: %s, userClassificationName: %s", topicId, purchaseOrderTypeName, purchaseOrderUserClassification);

        ArrayList<PurchaseOrderAsset> purchaseOrderAssetList = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                DatabaseContract.PurchaseOrders.buildAssetTypeTopicUri(String.valueOf(topicId)),
                PurchaseOrderAsset.PROJECTION,
                "purchase_order_types.name=? AND purchase_orders.user_classification=?",
                new String[]{purchaseOrderTypeName, purchaseOrderUserClassification},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PurchaseOrderAsset purchaseOrderAsset = new PurchaseOrderAsset(cursor);
                purchaseOrderAssetList.add(purchaseOrderAsset);
            }
            cursor.close();
        }

        return !Collections.disjoint(PurchaseOrderHelper.getInstance(context).getPurchaseData().availableOrderAssets, purchaseOrderAssetList);
    }

    /**
     * Only the paid receipt counts here: null means not purchased, 0 means purchased with no
     * expiry, and any other value must be strictly later than timeMillis. Example: paid 1000 and
     * time 1000 gives false; paid 1001 gives true.
     */
    public static boolean isCatalogPurchased(@NonNull final CatalogPageAsset catalogPageAsset, final long timeMillis) {
        Debug.v("expiresAtFree: %s, expiresAtPaid: %s, timeNow: %s", catalogPageAsset.getPurchaseReceiptExpiresAtFree(), catalogPageAsset.getPurchaseReceiptExpiresAtPaid(), timeMillis);

        return (catalogPageAsset.getPurchaseReceiptExpiresAtPaid() != null &&
                (catalogPageAsset.getPurchaseReceiptExpiresAtPaid() == 0 || catalogPageAsset.getPurchaseReceiptExpiresAtPaid() > timeMillis));
    }

    /**
     * Builds a navigation item for the purchase-order destination of the page's purchase order and
     * shows it through FragmentFactory in the activity, cast from context. The item is returned so
     * the caller can read its destination and extras.
     */
    @NonNull
    public static NavigationItemAsset openCatalogUpgradeScreen(@NonNull final Context context, @NonNull final CatalogPageAsset catalogPageAsset, final int tabIndex) {
        Debug.v();

        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("purchase_order");
        navigationItemAsset.setResourceId(catalogPageAsset.getPurchaseOrderId());

        // The tab index and the page both travel in the item's extra bundle, so whatever reads
        // this item gets them from there.
        navigationItemAsset.getExtraBundle().putInt(EXTRA_BUNDLE_ADD_ON_PURCHASE_TAB_INDEX, tabIndex);
        // This key is a string literal, not a constant, so the code that reads the bundle must use
        // exactly the same text.
        navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", catalogPageAsset);

        FragmentFactory.setFragment((Activity) context, navigationItemAsset);

        return navigationItemAsset;
    }

    /**
     * Opens a dashboard by encoding a dashboard navigation item into a deep-link URI on an intent
     * aimed at HomeWidgetActivity. Only the URI travels with the intent; the item object itself is
     * not attached.
     */
    public static void openDashboard(@NonNull final Activity activity, final int assetId) {
        Debug.v("dashboardId: %d", assetId);

        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("dashboard");
        navigationItemAsset.setResourceId(assetId);

        Intent intent = new Intent(activity, HomeWidgetActivity.class);
        intent.setData(Utils.createDeeplinkUri(navigationItemAsset));

        FragmentFactory.startHomeActivity(activity, intent, null, null);
    }
}
