package com.qualadex.android.model;

import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Deserializer for json web service response data, converting it to a {@link SparseIntArray}
 * map of asset IDs to their indices in the response records, to be used with Gson to create a query response.
 */
public class ResponseSearchAssetDeserializer implements JsonDeserializer<SparseIntArray> {

    // *********************************************************************************************
    // Instance Variables
    // *********************************************************************************************

    /**
     * The name of the asset to be parsed from the response data.
     */
    private final String mAssetName;

    // *********************************************************************************************
    // Constructors
    // *********************************************************************************************

    /**
     * Creates new instance of {@link ResponseSearchAssetDeserializer} that will parse assets with matching names.
     *
     * @param assetName The name of the asset to be parsed from the response data.
     */
    public ResponseSearchAssetDeserializer(@NonNull String assetName) {
        mAssetName = assetName;
    }

    // *********************************************************************************************
    // JsonDeserializer Methods
    // *********************************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public SparseIntArray deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {

        SparseIntArray attachmentsMap = new SparseIntArray();

        // Returns an empty map when the root or the named member is missing or is not an object.
        if (element != null && element.isJsonObject()) {

            element = element.getAsJsonObject().get(mAssetName);
            if (element != null && element.isJsonObject()) {
                // Expects the object to contain a "records" array in which every entry is an
                // object with an int "id". Any other shape throws at runtime.
                JsonArray jsonElements = element.getAsJsonObject().getAsJsonArray("records");

                // Maps each id to its position in the records array; for example, records
                // [{id:7},{id:3}] gives 7→0 and 3→1. If an id appears twice, the later index wins.
                for (int index = 0, size = jsonElements.size(); index < size; index++) {
                    attachmentsMap.put(jsonElements.get(index).getAsJsonObject().get("id").getAsInt(), index);
                }
            }
        }

        return attachmentsMap;
    }
}
