/*
 * Builds the category tree offered by the custom quiz builder. The source destination and resource
 * ID in the navigation item's extra bundle choose the category types: one type for "custom_quiz",
 * and every type in a grouping for "custom_quiz_grouping". If no types are found, it falls back to
 * the types behind all "flashcard_categories" and "flashcards" navigation items and loads them
 * together. Otherwise each type is loaded and sorted on its own, and the results are appended in
 * type order. The result is kept so that restarting the loader does not reload.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class CustomQuizBuilderLoader extends AsyncTaskLoader<ArrayList<CategoryInfo>> {

	private NavigationItemAsset mNavigationItemAsset;
	/**
	 * Last loaded result. It is non-null after the first completed load, which makes
	 * onStartLoading skip any later load.
	 */
	private ArrayList<CategoryInfo> mCategoryInfos;

	public CustomQuizBuilderLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
		super(context);

		mNavigationItemAsset = navigationItemAsset;
	}

	/**
	 * Loads the top-level categories for the given types and attaches their direct children as
	 * subcategoryInfos, one level deep only. It then sorts the top-level list using the current
	 * purchase data.
	 */
	private ArrayList<CategoryInfo> loadCategoryTypes(@NonNull Context context, @Nullable HashSet<Integer> categoryTypeIds) {
		Debug.v();

		// Top-level categories have parent ID "0".
		ArrayList<CategoryInfo> categoryTypeInfos = new ArrayList<>(AssetHelper.loadCategories(context.getContentResolver(), categoryTypeIds, "0", null, null, null, false, false, false));

		Debug.v("parentCategoryAssets: %s", categoryTypeInfos.size());

		for (CategoryInfo categoryInfo : categoryTypeInfos) {
			categoryInfo.subcategoryInfos.addAll(AssetHelper.loadCategories(context.getContentResolver(), categoryTypeIds, String.valueOf(categoryInfo.getId()), null, null, null, false, false, false));
			Debug.v("childCategoryAssets: %s", categoryInfo.subcategoryInfos.size());
		}

		final PurchaseOrderHelper.Data purchaseOrderData = PurchaseOrderHelper.getInstance(context).getPurchaseData();
		PurchaseOrderHelper.sortCategoryInfos(categoryTypeInfos, purchaseOrderData, false, true);

		return categoryTypeInfos;
	}

	@Override
	protected void onStartLoading() {
		if (mCategoryInfos == null) {
			forceLoad();
		}
	}

	@Override
	public ArrayList<CategoryInfo> loadInBackground() {
		Debug.v();

		final String sourceNavigationDestination = mNavigationItemAsset.getExtraBundle().getString("key_bundle_extra_custom_quiz_source_navigation_destination");
		final int sourceResourceId = mNavigationItemAsset.getExtraBundle().getInt("key_bundle_extra_custom_quiz_source_resource_id");
		Debug.v("sourceNavigationDestination: %s, sourceResourceId: %d", sourceNavigationDestination, sourceResourceId);

		final Context context = getContext();
		final ArrayList<CategoryInfo> categoryInfos = new ArrayList<>();
		// A LinkedHashSet drops duplicate IDs and keeps insertion order, so the per-type loop
		// below appends types in the order they were added.
		HashSet<Integer> categoryTypeIds = new LinkedHashSet<>();
		switch (sourceNavigationDestination) {
			case "custom_quiz": {
				// A zero or negative ID adds nothing, which leads to the load-everything fallback
				// below.
				if (sourceResourceId > 0) {
					categoryTypeIds.add(sourceResourceId);
				}
				break;
			}
			case "custom_quiz_grouping": {
				// Handle the grouping.
				List<CategoryTypeAsset> categoryTypeAssets = AssetHelper.loadGroupingCategoryTypeAssets(context, sourceResourceId);
				for (CategoryTypeAsset categoryTypeAsset : categoryTypeAssets) {
					categoryTypeIds.add(categoryTypeAsset.getId());
				}
				break;
			}
		}

		Debug.v("categoryTypeIds: %s", categoryTypeIds);

		// If there are no matching category_type IDs, load everything.
		if (categoryTypeIds.size() == 0) {
			// Load the category_type IDs.
			List<NavigationItemAsset> navigationItemAssets = AssetHelper.loadNavigationItems(context, new String[] {
					"flashcard_categories",
					"flashcards"
			});
			for (NavigationItemAsset navigationItemAsset : navigationItemAssets) {
				categoryTypeIds.add(navigationItemAsset.getResourceId());
			}

			// Load all category_types.
			categoryInfos.addAll(loadCategoryTypes(context, categoryTypeIds));
		}
		else {
			// Load each category_type separately.
			for (int categoryTypeId : categoryTypeIds) {
				// A one-element set per type keeps each type's categories sorted among themselves
				// rather than mixed with other types. For example, types added as 5 then 3 yield
				// all of type 5's sorted categories, then all of type 3's.
				categoryInfos.addAll(loadCategoryTypes(context, new HashSet<Integer>() {{
					add(categoryTypeId);
				}}));
			}
		}

		mCategoryInfos = categoryInfos;
		return categoryInfos;
	}

}
