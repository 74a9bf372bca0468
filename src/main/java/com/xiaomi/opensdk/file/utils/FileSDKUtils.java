/*
 * Converts parsed JSON into nested HashMaps, ArrayLists and plain values, so that the reply
 * wrappers can read it without org.json types. contentKssJsonToMap and toJava call each other to
 * recurse into objects and arrays to any depth.
 */
package com.xiaomi.opensdk.file.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileSDKUtils {

    /**
     * Turns a kss reply into plain Java values: objects become maps and arrays lists, all the way
     * down. JSON null becomes null.
     */
    public static Map<String, Object> contentKssJsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // HashMap keeps no key order, so the original order of the keys is lost.
            map.put(key, toJava(json.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return contentKssJsonToMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Array order is kept, and each element is converted the same way as an object value.
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        // Strings, numbers and booleans pass through unchanged.
        return value;
    }
}
