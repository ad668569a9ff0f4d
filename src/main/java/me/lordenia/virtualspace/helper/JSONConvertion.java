/*
 * Turns a JSON object string into an Android Bundle. toBundle and toValue recurse into each other:
 * objects become nested Bundles and arrays become ArrayLists whose elements are converted the same
 * way. Text that is not a valid JSON object is logged, and an empty Bundle is returned.
 */
package me.lordenia.virtualspace.helper;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

public class JSONConvertion {

    // Nested objects become Bundles and arrays lists, so that Arguments.fromBundle gives maps and arrays.
    public static Bundle jsonStringToBundle(String jsonString) {
        try {
            return toBundle(new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
            return new Bundle();
        }
    }

    private static Bundle toBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Example: {"a":1,"b":[true,{"c":"x"}]} gives a = 1.0, and b = an ArrayList of true
            // and a Bundle holding c = "x".
            Object value = toValue(json.get(key));
            if (value instanceof Bundle) {
                bundle.putBundle(key, (Bundle) value);
            } else if (value instanceof ArrayList) {
                // A list goes in as Serializable. Its elements can include Bundles or nulls.
                bundle.putSerializable(key, (ArrayList<?>) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                // Every number, whole or not, is stored as a double, so 3 comes out as 3.0.
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else {
                // Strings land here, and so does JSON null, which toValue has turned into null, so
                // the key is kept with a null string.
                bundle.putString(key, (String) value);
            }
        }
        return bundle;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toBundle((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null, both for object values and inside lists.
        return value == JSONObject.NULL ? null : value;
    }
}
