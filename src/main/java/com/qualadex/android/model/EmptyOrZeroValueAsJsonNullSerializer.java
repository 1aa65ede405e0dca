/*
 * Gson adapter that writes zero numbers and empty text as JSON null. For example, 0 or 0.0 becomes
 * null, 12 stays 12, "" becomes null and "a" stays "a"; a Java null also becomes null. Every other
 * type goes back to the serialization context, and reading hands the element straight to the
 * context for the declared type.
 */
package com.qualadex.android.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a zero number or an empty string as JSON null, so unset ids and timestamps are sent as
 * null; any other value is written as is. Reading uses Gson's default (a field's @JsonAdapter
 * that only serializes would leave Gson unable to read the field).
 */
public class EmptyOrZeroValueAsJsonNullSerializer implements JsonSerializer<Object>, JsonDeserializer<Object> {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return context.deserialize(json, typeOfT);
    }

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null) {
            return JsonNull.INSTANCE;
        }
        if (src instanceof Number) {
            // Compared as a double, so 0, 0L, 0.0f and -0.0 all count as zero.
            return ((Number) src).doubleValue() == 0 ? JsonNull.INSTANCE : new JsonPrimitive((Number) src);
        }
        if (src instanceof CharSequence) {
            return src.toString().isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(src.toString());
        }
        return context.serialize(src, typeOfSrc);
    }
}
