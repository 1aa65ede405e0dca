/*
 * Fetches one asset view from the network for the id and type set through setAssetIdAndType. It
 * returns the parsed AssetViewAsset, or null when the request does not succeed.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.AssetViewAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

public class AssetViewViewModel extends BaseViewModel<AssetViewAsset> {

    private int mAssetId;
    private String mAssetType;

    public void setAssetIdAndType(int assetId, String assetType) {
        mAssetId = assetId;
        mAssetType = assetType;
    }

    @Override
    public AssetViewAsset doWork(@NonNull Context context) {
        Debug.v("assetId: %d, assetType: %s", mAssetId, mAssetType);

        // The path comes from the @Api annotation on AssetViewAsset, which must be present or
        // getAnnotation returns null. For example, id 42 and type "Deck" give asset_id=42 and
        // asset_type=deck, and a null type sends an empty asset_type.
        final Uri.Builder uriBuilder = Uri.parse("https://api.example/api/v3").buildUpon()
                .appendEncodedPath(AssetViewAsset.class.getAnnotation(Api.class).path())
                .appendQueryParameter("asset_id", String.valueOf(mAssetId))
                .appendQueryParameter("asset_type", (mAssetType != null ? mAssetType.toLowerCase() : ""));

        final NetworkClient.Builder builder = new NetworkClient.Builder(context)
                .setUrl(uriBuilder.toString());
        Response response = builder.buildAndRunSynchronously();
        Debug.v("response: %s", response);

        AssetViewAsset assetViewAsset = null;
        // Content is parsed only on success; a failed response gives null.
        if (response.successful) {
            assetViewAsset = AssetFactory.createAssetFromResponse(AssetViewAsset.class, response.content);
        }

        Debug.v("assetViewAsset: %s", assetViewAsset);

        return assetViewAsset;
    }
}
