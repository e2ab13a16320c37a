/*
 * Converts org.json trees into plain Java collections by mutual recursion. Objects become HashMaps
 * and arrays become ArrayLists, with nested values converted depth-first before they are stored.
 */
package com.misarel.android.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convert Util
 */
public class ConvertUtil {
    public static Map<String, Object> JSONObject2Map(JSONObject jsonObj) {
        Map<String, Object> result = new HashMap<String, Object>();

        try {
            for (Iterator<String> keyIt = jsonObj.keys(); keyIt.hasNext(); ) {
                String key = keyIt.next();
                // Scalars and JSONObject.NULL are stored unchanged; only the two container types
                // are replaced by their converted form. HashMap does not keep the key order of the
                // source object.
                Object value = jsonObj.get(key);
                if (value instanceof JSONObject) {
                    value = JSONObject2Map((JSONObject) value);
                }
                if (value instanceof JSONArray) {
                    value = JSONArray2List((JSONArray) value);
                }

                result.put(key, value);
            }
        } catch (JSONException e) {
            // On a JSONException the error is logged and the entries gathered so far are returned,
            // so callers get a partial map rather than an exception.
            Log.e(ConvertUtil.class.getName(),"parsing json error", e);
        }

        return result;
    }

    public static List<Object> JSONArray2List(JSONArray jsonArray) {
        List<Object> result = new ArrayList<Object>();

        try {
            // Index order is kept, so element i of the list is element i of the array; for example
            // [1,{"a":[2]}] becomes [1, {a=[2]}].
            for (int i = 0; i < jsonArray.length(); i++) {
                Object v = jsonArray.get(i);
                if (v instanceof JSONObject) {
                    v = JSONObject2Map((JSONObject) v);
                }

                if (v instanceof JSONArray) {
                    v = JSONArray2List((JSONArray) v);
                }
                result.add(v);
            }
        } catch (JSONException e) {
            Log.e(ConvertUtil.class.getName(),"parsing json error", e);
        }

        return result;
    }

}
