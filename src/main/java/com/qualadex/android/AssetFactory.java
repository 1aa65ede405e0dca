/*
 * Converts between web service JSON and asset models with Gson. createAssetsFromResponse registers
 * a ResponseAssetDeserializer bound to the requested asset class and decodes the whole text as a
 * ResponseData. createAssetFromResponse only takes the first asset of that result. Serialization
 * writes only @Expose fields.
 */
package com.qualadex.android;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.ResponseAssetDeserializer;
import com.qualadex.android.model.ResponseData;

/**
 * Builds assets from web service JSON (and JSON from assets). Only fields marked @Expose are
 * mapped, as in {@link ResponseAssetDeserializer}.
 */
public final class AssetFactory {

    private AssetFactory() { }

    /**
     * Parses one asset; the JSON may be an object, an array or a records list, of which the first
     * asset is returned. Returns null for empty JSON.
     */
    @Nullable
    public static <T extends Asset> T createAssetFromResponse(@NonNull Class<T> type, @Nullable String json) {
        ResponseData<T> responseData = createAssetsFromResponse(type, json);
        return responseData.assets.isEmpty() ? null : responseData.assets.get(0);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static <T extends Asset> ResponseData<T> createAssetsFromResponse(@NonNull Class<T> type, @Nullable String json) {
        // Null or empty text returns an empty ResponseData without building a Gson, so callers
        // always get a result with an assets list.
        if (TextUtils.isEmpty(json)) {
            return new ResponseData<>();
        }
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(ResponseData.class, new ResponseAssetDeserializer(type))
                .create();
        // The raw ResponseData.class is decoded by the registered deserializer, which produces
        // assets of the requested type. fromJson can return null, for example for the JSON literal
        // null, and that case also becomes an empty ResponseData.
        ResponseData<T> responseData = gson.fromJson(json, ResponseData.class);
        return responseData == null ? new ResponseData<>() : responseData;
    }

    @NonNull
    public static String createJsonFromAsset(@NonNull Asset asset) {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(asset);
    }
}
