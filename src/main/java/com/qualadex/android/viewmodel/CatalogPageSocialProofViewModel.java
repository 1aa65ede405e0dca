/*
 * Fetches a catalog page's social-proof entries from a web service and returns them sorted. doWork
 * builds a GET request for the active user, with the endpoint id taken from the navigation item's
 * resource id. It runs the request synchronously, parses the body into SocialProofItem objects and
 * orders them by their order field. setNavigationItemAsset must be called first, because doWork
 * reads the item directly. An unsuccessful response or a parse failure gives an empty list.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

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

/**
 * Loads catalog page social proof
 */
public class CatalogPageSocialProofViewModel extends BaseViewModel<List<CatalogPageSocialProofViewModel.SocialProofItem>> {

    /**
     * The %1$d slot takes the resource id as an integer. It is formatted with Locale.ROOT so the
     * digits are not localized: id 42 gives "/catalog_page_social_proofs/42".
     */
    private static final String SOCIAL_PROOF_ENDPOINT = "/catalog_page_social_proofs/%1$d";

    private NavigationItemAsset mNavigationItemAsset;

    public void setNavigationItemAsset(NavigationItemAsset navigationItemAsset) {
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    public List<SocialProofItem> doWork(@NonNull Context context) {
        // Starts empty so every failure path returns an empty list rather than null.
        List<SocialProofItem> socialProofItems = new ArrayList<>(0);

        UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));

        NetworkClient.Builder builder = new NetworkClient.Builder(context)
                .setMethod(NetworkClient.Method.GET)
                .setUserAsset(userAsset)
                .setUrl("https://service.example/api/v3" + String.format(Locale.ROOT, SOCIAL_PROOF_ENDPOINT, mNavigationItemAsset.getResourceId()));

        // Blocks the calling thread until the response arrives.
        Response response = builder.buildAndRunSynchronously();
        Debug.v("response: %s", response);
        if (response.successful) {
            // Parse response to assets.
            try {
                // Get web service assets.
                socialProofItems = (List<SocialProofItem>) AssetFactory.createAssetsFromResponse(SocialProofItem.class, response.content).assets;
                // Sort data
                socialProofItems.sort(Comparator.comparingInt(o -> o.order));
            } catch (Exception e) {
                // Failures are only logged. If parsing fails, the empty list is returned. If only
                // sorting fails, the parsed list is returned unsorted.
                Debug.v(e);
            }
        }
        Debug.v("socialProofItems: %s", socialProofItems);
        return socialProofItems;
    }

    public static class SocialProofItem extends Asset implements Parcelable {

        @Expose
        public String display_name;

        @Expose
        public String value;

        /**
         * Sort key. Items come back in ascending order, so an item with order 1 precedes one with
         * order 3 whatever the response order.
         */
        @Expose
        public int order;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(display_name);
            dest.writeString(value);
            dest.writeInt(order);
        }

        public SocialProofItem(Parcel in) {
            display_name = in.readString();
            value = in.readString();
            order = in.readInt();
        }

        public static final Creator<SocialProofItem> CREATOR = new Creator<SocialProofItem>() {
            @Override
            public SocialProofItem createFromParcel(Parcel in) {
                return new SocialProofItem(in);
            }

            @Override
            public SocialProofItem[] newArray(int size) {
                return new SocialProofItem[size];
            }
        };
    }
}
