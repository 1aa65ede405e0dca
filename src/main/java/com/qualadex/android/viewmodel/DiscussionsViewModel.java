/*
 * Fetches the user's discussions and returns a copy sorted with the most recently updated first,
 * since b is compared before a. It returns null when the helper gives no response, so callers must
 * handle null.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.DiscussionHelper;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.ResponseData;

import java.util.ArrayList;
import java.util.Collections;

public class DiscussionsViewModel extends BaseViewModel<ArrayList<DiscussionAsset>> {
    @Override
    public ArrayList<DiscussionAsset> doWork(@NonNull Context context) {
        ResponseData responseData = DiscussionHelper.loadUserDiscussions(context);
        ArrayList<DiscussionAsset> discussions = null;
        if (responseData != null) {
            discussions = new ArrayList<>(responseData.assets);
            Collections.sort(discussions, (a, b) -> Long.compare(b.getUpdatedAt(), a.getUpdatedAt()));
        }
        return discussions;
    }
}
