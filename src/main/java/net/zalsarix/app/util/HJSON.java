/*
 * fromJsonString parses text with org.json's JSONTokener and recursively turns JSONObject into
 * HashMap, JSONArray into ArrayList and JSONObject.NULL into null. toJSON walks Maps and Lists the
 * other way. Any other value passes through unchanged in both directions.
 */
package net.zalsarix.app.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Converts between JSON text and plain Map, List, String, number and Boolean values. */
public class HJSON {

    public static Object fromJsonString(String text) throws JSONException {
        // Empty text throws JSONException, which Backend turns into a null map.
        return fromJSON(new JSONTokener(text).nextValue());
    }

    private static Object fromJSON(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A JSON null arrives as JSONObject.NULL and is stored as a null value, so its key
                // stays in the map.
                map.put(key, fromJSON(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJSON(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** Returns a JSONObject for a Map, a JSONArray for a List. */
    public static Object toJSON(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so a key 1 becomes "1" and a null key becomes
                // "null".
                object.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJSON(item));
            }
            return array;
        }
        // null becomes JSONObject.NULL because JSONObject.put with a null value would drop the
        // key.
        return value == null ? JSONObject.NULL : value;
    }
}
