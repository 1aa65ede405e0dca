/*
 * Fetches the social proof entries for a catalog page from the backend and returns them sorted by
 * ascending order. The request is a synchronous GET made as the active user. The page is the
 * navigation item passed in the loader arguments, and its resource ID fills the endpoint path. An
 * unsuccessful response, or a failure while parsing, leaves an empty list in place of an error.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.annotations.Expose;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CatalogPageSocialProofLoader extends AsyncTaskLoader<List<CatalogPageSocialProofLoader.SocialProofItem>> {

	/**
	 * Endpoint path template whose single argument is the navigation item's resource ID. It is
	 * formatted with Locale.US so the digits stay ASCII whatever the device locale.
	 */
	private static final String SOCIAL_PROOF_ENDPOINT = "/catalog_page_social_proofs/%1$d";

	private NavigationItemAsset mNavigationItemAsset;

	public CatalogPageSocialProofLoader(@NonNull Context context, @Nullable Bundle args) {
		super(context);

		Debug.v("args: %s", args);

		if (args != null) {
			mNavigationItemAsset = args.getParcelable("key_navigation_item_asset");
		}
	}

	@Override
	public List<SocialProofItem> loadInBackground() {
		Debug.v();

		List<SocialProofItem> socialProofItems = new ArrayList<>();
		final Context context = getContext();
		final UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
		// The blocking call runs on the loader's background thread, so the network wait does not
		// hold up the UI.
		final Response response = new NetworkClient.Builder(context)
				.setMethod(NetworkClient.Method.GET)
				.setUserAsset(userAsset)
				.setUrl("https://api.backend.example/api/v3" + String.format(Locale.US, SOCIAL_PROOF_ENDPOINT, mNavigationItemAsset.getResourceId()))
				.buildAndRunSynchronously();
		Debug.v("response: %s", response);

		// Attempt to retrieve list of social proof items
		if (response.successful) {
			try {
				socialProofItems = AssetFactory.createAssetsFromResponse(SocialProofItem.class, response.content).assets;
				// Example: orders 3, 1, 2 come back as 1, 2, 3. Items with equal order keep their
				// response order, because List.sort is stable.
				socialProofItems.sort((Comparator<SocialProofItem>) (o1, o2) -> Integer.compare(o1.order, o2.order));
			}
			catch (Exception ex) {
				// If parsing throws, the empty list built above is returned. If only the sort
				// throws, the parsed but unsorted list is returned, since it was already assigned.
				Debug.v(ex);
			}
		}

		Debug.v("socialProofItems: %s", socialProofItems);
		return socialProofItems;
	}

	public static class SocialProofItem extends Asset {

		@Expose
		public String display_name;
		@Expose
		public String value;
		@Expose
		public int order;

		public static final Parcelable.Creator<SocialProofItem> CREATOR = new Parcelable.Creator<SocialProofItem>() {
			@Override
			public SocialProofItem createFromParcel(Parcel in) {
				return new SocialProofItem(in);
			}

			@Override
			public SocialProofItem[] newArray(int size) {
				return new SocialProofItem[size];
			}
		};

		/**
		 * Reads fields in exactly the order writeToParcel writes them. Changing one without the
		 * other would mix up the values of unparcelled items.
		 */
		protected SocialProofItem(Parcel in) {
			display_name = in.readString();
			value = in.readString();
			order = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(display_name);
			dest.writeString(value);
			dest.writeInt(order);
		}

		@Override
		public int describeContents() {
			return 0;
		}

	}

}
