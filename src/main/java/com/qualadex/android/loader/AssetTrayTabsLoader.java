/*
 * Loads the asset tray tabs for one grouping on a background thread, then fills each tab with the
 * topics loaded for that tab's own ID, so each returned GroupingAsset already carries its assets.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.GroupingAsset;

import java.util.ArrayList;

public class AssetTrayTabsLoader extends androidx.loader.content.AsyncTaskLoader<ArrayList<GroupingAsset>> {

	private final int mGroupingId;

	public AssetTrayTabsLoader(@NonNull Context context, int groupingId) {
		super(context);
		mGroupingId = groupingId;
	}

	@Nullable
	@Override
	public ArrayList<GroupingAsset> loadInBackground() {
		Context context = getContext();

		ArrayList<GroupingAsset> groupingAssets = AssetHelper.loadAssetTrayTabs(context, mGroupingId);

		for (GroupingAsset groupingAsset : groupingAssets) {
			groupingAsset.setAssets(AssetHelper.loadTopicsForGroupingId(context, groupingAsset.getId()));
		}

		return groupingAssets;
	}

	/**
	 * Reloads on every start, because this loader keeps no result of its own to reuse.
	 */
	@Override
	protected void onStartLoading() {
		forceLoad();
	}

}
