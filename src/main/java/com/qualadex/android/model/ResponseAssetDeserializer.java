package com.qualadex.android.model;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.qualadex.android.Debug;
import com.qualadex.android.annotation.Api;

import java.lang.reflect.Type;

/**
 * Deserializer for json web service response data, converting it to {@link ResponseData}
 * with assets, to be used with Gson to create a query response.
 */
public class ResponseAssetDeserializer implements JsonDeserializer<ResponseData> {

    // *********************************************************************************************
    // Instance Variables
    // *********************************************************************************************

    private final Gson gson;
    private final Class<? extends Asset> asset;

    // *********************************************************************************************
    // Constructors
    // *********************************************************************************************

    /**
     * Creates new instance of {@link ResponseAssetDeserializer} with the specified {@link Asset} object type.
     *
     * @param asset The type of {@link Asset}.
     */
    public ResponseAssetDeserializer(Class<? extends Asset> asset) {
        // Only fields marked @Expose are mapped. Nested types are handled by this plain Gson
        // instance, not by this deserializer.
        this.gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        this.asset = asset;
    }

    // *********************************************************************************************
    // Instance Methods
    // *********************************************************************************************

    /**
     * Parses a {@link JsonArray} of {@link Asset} objects of the type specified by this deserializer.
     *
     * @param jsonData {@link JsonObject} from json.
     * @param jsonArray {@link JsonArray} from json.
     * @param responseData {@link ResponseData} object with parsed assets and meta data.
     */
    private void parseAsJsonArray(@Nullable JsonObject jsonData, @NonNull JsonArray jsonArray, @NonNull ResponseData<Asset> responseData) {

        JsonObject jsonObject;

        // Elements that are not objects, such as numbers or nulls, are skipped without error.
        for (JsonElement jsonElement : jsonArray) {

            if (jsonElement.isJsonObject()) {

                jsonObject = jsonElement.getAsJsonObject();

                Asset asset = parseJsonObject(jsonObject);
                responseData.assets.add(asset);
            }
        }

        // totalRecords is set only when the wrapper contains meta.total_records as a primitive.
        // Otherwise it keeps its default.
        if (jsonData != null) {
            JsonElement jsonObj = jsonData.get("meta");
            if (jsonObj != null && jsonObj.isJsonObject()) {
                jsonObj = jsonObj.getAsJsonObject().get("total_records");
                if (jsonObj != null && jsonObj.isJsonPrimitive()) {
                    responseData.totalRecords = jsonObj.getAsInt();
                }
            }
        }
    }

    /**
     * Parses a {@link JsonObject} and adds it to the {@link ResponseData} object.
     *
     * @param jsonObject {@link JsonObject} to parse.
     * @param responseData {@link ResponseData} object.
     */
    private void parseAsJsonObject(@NonNull JsonObject jsonObject, @NonNull ResponseData<Asset> responseData) {

        Asset asset = parseJsonObject(jsonObject);
        responseData.assets.add(asset);
    }

    /**
     * Parses a {@link JsonObject} containing an {@link Asset}.
     *
     * @param jsonObject {@link JsonObject} from json.
     *
     * @return {@link Asset} parsed from {@link JsonObject}.
     */
    public Asset parseJsonObject(JsonObject jsonObject) {
        return this.gson.fromJson(jsonObject, this.asset);
    }

    @Override
    public ResponseData deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {

        // Uses the first path segment of @Api as a second key for the array. For example, the path
        // "purchase_order_types" gives the key "purchase_order_types".
        Api annotation = asset.getAnnotation(Api.class);
        String alternatePath = null;

        if (annotation != null) {
            alternatePath = Uri.parse(annotation.path())
                    .getPathSegments()
                    .get(0);
        }

        Debug.v("alternatePath: %s", alternatePath);

        JsonObject jsonObject;
        JsonArray jsonArray;
        JsonElement nestedArrayElement;
        boolean foundRecords;

        // Any other element, such as a null or a primitive, produces an empty ResponseData.
        ResponseData responseData = new ResponseData();

        // the json response data should always be one of three types; a json object, a json array, or a json array nested inside of a json object
        if (jsonElement.isJsonObject()) {

            jsonObject = jsonElement.getAsJsonObject();

            foundRecords = false;

            // first, check for a "records" array in case the json object has a nested array of objects
            nestedArrayElement = jsonObject.get("records");
            if (nestedArrayElement != null && nestedArrayElement.isJsonArray()) {
                foundRecords = true;
                Debug.v("found records");
                jsonArray = nestedArrayElement.getAsJsonArray();
                parseAsJsonArray(jsonObject, jsonArray, responseData);
            }

            // next, check for the alternatePath array, in case the json object has a nested array of objects
            nestedArrayElement = jsonObject.get(alternatePath);
            if (nestedArrayElement != null && nestedArrayElement.isJsonArray()) {
                Debug.v("found alternate path records");
                jsonArray = nestedArrayElement.getAsJsonArray();
                parseAsJsonArray(jsonObject, jsonArray, responseData);
            } else if (!foundRecords) {
                if (jsonObject.isJsonObject()) {
                    Debug.v("found object");
                    parseAsJsonObject(jsonObject, responseData);
                }
            }
        } else if (jsonElement.isJsonArray()) {
            jsonArray = jsonElement.getAsJsonArray();
            Debug.v("found array");
            // A top-level array has no wrapper, so totalRecords is not set.
            parseAsJsonArray(null, jsonArray, responseData);
        }

        return responseData;
    }
}
