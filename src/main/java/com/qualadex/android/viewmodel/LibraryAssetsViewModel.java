/*
 * Wraps a chosen primary library tag together with the secondary tags, and their assets, loaded
 * for it. The primary tag is copied into the result unchanged, and the default empty secondary
 * list is replaced by whatever the loader returns.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.TagAsset;

import java.util.ArrayList;

public class LibraryAssetsViewModel extends BaseViewModel<LibraryAssetsViewModel.Data> {
    public static class Data {
        public TagAsset primaryTagAsset;
        public ArrayList<TagAsset> secondaryTagAssets = new ArrayList<>();
    }

    private TagAsset mPrimaryTagAsset;

    public void setPrimaryTagAsset(TagAsset primaryTagAsset) {
        mPrimaryTagAsset = primaryTagAsset;
    }

    @Override
    public Data doWork(@NonNull Context context) {
        Data data = new Data();

        data.primaryTagAsset = mPrimaryTagAsset;
        data.secondaryTagAssets = AssetHelper.loadSecondaryLibraryTagsWithAssets(context, mPrimaryTagAsset);

        return data;
    }
}
