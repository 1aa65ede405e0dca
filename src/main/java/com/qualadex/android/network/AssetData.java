package com.qualadex.android.network;

import androidx.annotation.NonNull;

import com.qualadex.android.model.Asset;

import java.util.ArrayList;
import java.util.List;

/**
 * Assets downloaded by one state request (SyncUtils.downloadStates); the list is empty when the
 * request failed.
 */
public class AssetData {

    public boolean successful;

    @NonNull
    public List<? extends Asset> assets;

    public AssetData(boolean successful, @NonNull List<? extends Asset> assets) {
        this.successful = successful;
        this.assets = assets;
    }

    public AssetData() {
        this(false, new ArrayList<Asset>());
    }
}
