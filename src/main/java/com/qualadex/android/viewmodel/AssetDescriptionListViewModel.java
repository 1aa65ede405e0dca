/*
 * Turns a list of asset descriptions into the matching loaded assets: for each description, doWork
 * picks a loader by its type string and passes the description's id, keeping input order.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.AssetDescription;

import java.util.ArrayList;

public class AssetDescriptionListViewModel extends BaseViewModel<ArrayList<AssetDescription>> {

    private ArrayList<AssetDescription> mAssetDescriptions;

    public void setAssetDescriptions(@NonNull ArrayList<AssetDescription> assetDescriptions) {
        mAssetDescriptions = assetDescriptions;
    }

    @Override
    public ArrayList<AssetDescription> doWork(@NonNull Context context) {
        ArrayList<AssetDescription> resultList = new ArrayList<>();
        // Input that is null because it was never set, or that is empty, yields an empty list.
        if (mAssetDescriptions != null && mAssetDescriptions.size() > 0) {
            for (AssetDescription assetDescription : mAssetDescriptions) {
                // Types other than Attachment, Deck and Topic add nothing, so the result can be
                // shorter than the input. getType() must not return null, since a switch on a null
                // String throws.
                switch (assetDescription.getType()) {
                    case "Attachment":
                        resultList.add(AssetHelper.loadAttachment(context, assetDescription.getId()));
                        break;
                    case "Deck":
                        resultList.add(AssetHelper.loadDeckAsset(context, assetDescription.getId(), true));
                        break;
                    case "Topic":
                        resultList.add(AssetHelper.loadTopicAsset(context, assetDescription.getId()));
                        break;
                }
            }
        }
        return resultList;
    }
}
