/*
 * Stand-in for the AMF utility jp.develop.common.util.AmfUtil (not served). decode reads one AMF3
 * value with BlazeDS's Amf3Input and returns it as org.json values (arrays as JSONArray, objects
 * and maps as JSONObject), so that its toString() is the value as JSON.
 */
package jp.develop.common.util;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf3Input;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class AmfUtil {

    public static Object decode(InputStream in) throws IOException, ClassNotFoundException, JSONException {
        try {
            Amf3Input input = new Amf3Input(new SerializationContext());
            input.setInputStream(in);
            return toJson(input.readObject());
        } finally {
            in.close();
        }
    }

    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value != null && value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJson(Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value == null ? JSONObject.NULL : value;
    }
}
