/*
 * Fetches a SocialProofAsset with one synchronous network request to the API base plus the path
 * declared in the asset class's Api annotation, then parses the response body into that asset.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.SocialProofAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

public class SocialProofViewModel extends BaseViewModel<SocialProofAsset> {

    @Override
    public SocialProofAsset doWork(@NonNull Context context) {
        Uri uri = Uri.parse("https://api-service.example/api/v3")
            .buildUpon()
            .appendEncodedPath(SocialProofAsset.class.getAnnotation(Api.class).path())
            .build();

        // Perform the request.
        Response response = new NetworkClient.Builder(context)
            .setUrl(uri.toString())
            .buildAndRunSynchronously();

        Debug.v("Social Proof response: %s", response);
        // Any unsuccessful response yields null, so consumers of the result must handle a missing
        // asset.
        if (response.successful) {
            return AssetFactory.createAssetFromResponse(SocialProofAsset.class, response.content);
        }

        return null;
    }
}
