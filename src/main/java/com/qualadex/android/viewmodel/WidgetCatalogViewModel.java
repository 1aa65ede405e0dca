/*
 * Builds the ordered list of catalog pages a dashboard widget shows for the active user.
 * Recommended pages for the active purchase order's catalog come first, each tagged with the
 * recommended-addon section title. Pages named in the widget's JSON config follow, in ascending
 * order value. setDashboardWidgetAsset must be called before doWork. Without a user or a catalog,
 * the result is an empty list rather than null.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.UserAsset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class WidgetCatalogViewModel extends BaseViewModel<ArrayList<CatalogPageAsset>> {

    private DashboardWidgetAsset mDashboardWidgetAsset;

    public void setDashboardWidgetAsset(DashboardWidgetAsset dashboardWidgetAsset) {
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    @Override
    public ArrayList<CatalogPageAsset> doWork(@NonNull Context context) {
        // Create catalog page item list for adapter.
        ArrayList<CatalogPageAsset> items = new ArrayList<>();

        // Load user.
        UserAsset user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));

        if (user != null) {
            // Get catalog related to active purchase order.
            BaseAsset catalogAsset = PurchaseOrderHelper.getInstance(context).getPurchaseData().catalogAsset;
            Debug.v("catalogAsset: %s", catalogAsset);

            if (catalogAsset != null) {
                // Update catalog items list.
                // First get recommended add-ons.
                Debug.v("Loading recommended pages");
                List<CatalogPageAsset> recommendedAddons = AssetHelper.loadCatalogPageRecommendedAssets(context, catalogAsset.getId(), user.getId());

                for (CatalogPageAsset catalogPageAsset : recommendedAddons) {
                    Debug.v("recommendedCatalogPageAsset: %s", catalogPageAsset);
                    // contains uses CatalogPageAsset.equals, so a page returned twice by the
                    // recommended query is added only once.
                    if (!items.contains(catalogPageAsset)) {
                        // Add catalog page to list.
                        Debug.v("adding");
                        catalogPageAsset.setSectionTitle(context.getString(R.string.catalog_recommended_addon));
                        items.add(catalogPageAsset);
                    }
                }

                // Get additional list from config.
                Debug.v("Getting config for additional pages");
                try {
                    // The config is a JSON array of objects with catalog_page_id and order. Any
                    // parse or load failure is logged, and the recommended pages collected so far
                    // are still returned.
                    ArrayList<ConfigItem> configItems = new Gson().fromJson(mDashboardWidgetAsset.getConfig(), new TypeToken<ArrayList<ConfigItem>>() {}.getType());
                    if (configItems != null) {
                        // Sort the list by order.
                        configItems.sort(Comparator.comparingInt(o -> o.order));
                        for (ConfigItem configItem : configItems) {
                            // Load specific catalog page.
                            CatalogPageAsset catalogPageAsset = AssetHelper.loadCatalogPageAsset(context, configItem.catalog_page_id, user.getId(), false);
                            Debug.v("additionalCatalogPageAsset: %s", catalogPageAsset);

                            // Config pages get no section title here. Pages that are not found or
                            // already listed as recommended are skipped.
                            if (catalogPageAsset != null && !items.contains(catalogPageAsset)) {
                                // Add catalog page to list.
                                Debug.v("adding");
                                items.add(catalogPageAsset);
                            }
                        }
                    }
                } catch (Exception e) {
                    Debug.e(e);
                }
            }
        }
        Debug.v("items: %s", items);
        return items;
    }

    /**
     * The Gson target for one config entry. Field names must match the JSON keys exactly, or the
     * values stay 0.
     */
    public static class ConfigItem {
        public int catalog_page_id;
        public int order;

        /**
         * Gson can create instances through this private no-argument constructor.
         */
        private ConfigItem() {
            // Private constructor for GSON.
        }
    }

}
