/*
 * Each doWork call loads the primary library tags through AssetHelper and returns that list
 * unchanged as the result.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.TagAsset;

import java.util.ArrayList;

public class LibraryPrimaryTagsViewModel extends BaseViewModel<ArrayList<TagAsset>> {

    @Override
    public ArrayList<TagAsset> doWork(@NonNull Context context) {
        return AssetHelper.loadPrimaryLibraryTags(context);
    }

}
