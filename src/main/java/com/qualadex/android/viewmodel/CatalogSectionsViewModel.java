/*
 * Builds the ordered list of catalog sections for the active user's current catalog. doWork first
 * resolves the user and the catalog asset from PurchaseOrderHelper's purchase data, and returns an
 * empty list if either is missing. It then puts a generated recommended section first when
 * recommended pages exist. After it come the stored sections of that catalog, each kept only if it
 * has at least one page for the user.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CatalogSectionAsset;
import com.qualadex.android.model.UserAsset;

import java.util.ArrayList;

/**
 * Loads all catalog pages and sections
 */
public class CatalogSectionsViewModel extends BaseViewModel<ArrayList<CatalogSectionAsset>> {

    @Override
    public ArrayList<CatalogSectionAsset> doWork(@NonNull Context context) {
        ArrayList<CatalogSectionAsset> catalogSectionAssets = new ArrayList<>();

        UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        if (userAsset == null) {
            Debug.v("items: %s", catalogSectionAssets);
            return catalogSectionAssets;
        }

        // Get catalog asset
        BaseAsset catalogAsset = PurchaseOrderHelper.getInstance(context).getPurchaseData().catalogAsset;
        Debug.v("catalogAsset: %s", catalogAsset);
        if (catalogAsset == null) {
            Debug.v("items: %s", catalogSectionAssets);
            return catalogSectionAssets;
        }

        // Load recommended pages
        Debug.v("Loading recommended pages");

        // Recommended pages depend on the user as well as the catalog. They go into a new section
        // with the localized recommended title, which is added before any stored section so it
        // appears at the top.
        ArrayList<CatalogPageAsset> catalogPageAssets = AssetHelper.loadCatalogPageRecommendedAssets(context, catalogAsset.getId(), userAsset.getId());
        if (catalogPageAssets.size() > 0) {

            CatalogSectionAsset catalogSectionAsset = new CatalogSectionAsset();
            catalogSectionAsset.setTitle(context.getString(R.string.catalog_recommended_addon));
            catalogSectionAsset.setCatalogPageAssets(catalogPageAssets);

            catalogSectionAssets.add(catalogSectionAsset);
        }

        // Load rest of sections
        Debug.v("Load sections");

        ArrayList<CatalogSectionAsset> catalogSections = AssetHelper.loadCatalogSectionAssets(context, catalogAsset.getId());
        // Each stored section gets its own page list and is kept only if that list is non-empty.
        // For example, three sections with 2, 0 and 5 pages give two entries, after the
        // recommended one if present.
        for (CatalogSectionAsset catalogSectionAsset : catalogSections) {

            Debug.v("catalogSectionAsset: %s", catalogSectionAsset);

            // Load all catalog pages for section and user
            catalogPageAssets = AssetHelper.loadCatalogPageAssets(context, catalogSectionAsset.getId(), userAsset.getId());

            int size = catalogPageAssets.size();
            Debug.v("size: %d", size);
            // An empty section is dropped entirely and is not added with an empty page list.
            if (size > 0) {
                // Store catalog page assets into section
                catalogSectionAsset.setCatalogPageAssets(catalogPageAssets);

                // Add to our list
                catalogSectionAssets.add(catalogSectionAsset);
            }
        }

        Debug.v("items: %s", catalogSectionAssets);
        return catalogSectionAssets;
    }
}
