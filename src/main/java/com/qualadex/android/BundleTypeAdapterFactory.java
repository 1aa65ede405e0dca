/*
 * Serializes an Android Bundle to a JSON object and reads one back, registered with Gson as a
 * factory. create hands out a BundleTypeAdapter only for Bundle types. write emits each key with
 * its value serialized by the same Gson instance, and read rebuilds a flat Bundle from primitive
 * values.
 */
package com.qualadex.android;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Lets Gson write a {@link Bundle} as a JSON object of its keys and values (Asset.toString());
 * no adapter for any other type. Reading gives back strings, booleans and numbers (whole numbers
 * as long); nested values are skipped.
 */
public class BundleTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null makes Gson ask its next factory, so every non-Bundle type keeps its usual
        // adapter; subclasses of Bundle also pass this check.
        if (!Bundle.class.isAssignableFrom(type.getRawType())) {
            return null;
        }
        return (TypeAdapter<T>) new BundleTypeAdapter(gson);
    }

    private static class BundleTypeAdapter extends TypeAdapter<Bundle> {
        private final Gson gson;

        BundleTypeAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void write(JsonWriter out, Bundle bundle) throws IOException {
            if (bundle == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            for (String key : bundle.keySet()) {
                out.name(key);
                Object value = bundle.get(key);
                if (value == null) {
                    out.nullValue();
                } else {
                    // The runtime class picks the adapter, so a String value is written as a JSON
                    // string and a nested Bundle comes back through this factory as a nested
                    // object.
                    gson.toJson(value, value.getClass(), out);
                }
            }
            out.endObject();
        }

        @Override
        public Bundle read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            Bundle bundle = new Bundle();
            in.beginObject();
            while (in.hasNext()) {
                String key = in.nextName();
                switch (in.peek()) {
                    case STRING:
                        bundle.putString(key, in.nextString());
                        break;
                    case BOOLEAN:
                        bundle.putBoolean(key, in.nextBoolean());
                        break;
                    case NUMBER:
                        double number = in.nextDouble();
                        // A number with no fraction and a magnitude below 2^63 is stored as a
                        // long, so 3.0 becomes 3L, while 2.5 or 1e19 stays a double.
                        if (number == Math.rint(number) && Math.abs(number) < Long.MAX_VALUE) {
                            bundle.putLong(key, (long) number);
                        } else {
                            bundle.putDouble(key, number);
                        }
                        break;
                    default:
                        // Objects, arrays and JSON nulls are dropped, so their keys are absent
                        // from the returned Bundle.
                        in.skipValue();
                        break;
                }
            }
            in.endObject();
            return bundle;
        }
    }
}
