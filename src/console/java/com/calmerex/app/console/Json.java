/*
 * Converts between JSON text and plain Java values. read parses with org.json and walks the result
 * recursively: objects become LinkedHashMaps, arrays become ArrayLists, and JSONObject.NULL
 * becomes null, while numbers, strings and booleans stay as the tokener produced them. write walks
 * Maps and Lists back into compact JSON text with no spaces.
 */
package com.calmerex.app.console;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON text to the Java values Flutter's codec gives (Map, List, Integer, Long, Double...), and back. */
final class Json {
    private Json() {
    }

    static Object read(String text) throws JSONException {
        return toJava(new JSONTokener(text).nextValue());
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            // The LinkedHashMap keeps keys in the order JSONObject's iterator yields them, which
            // need not be their order in the source text.
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes a real Java null, so values headed for the codec carry null
        // rather than the sentinel object.
        return value == JSONObject.NULL ? null : value;
    }

    static String write(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A length above 1 means something already follows the opening bracket, so a comma
                // goes first.
                if (out.length() > 1) out.append(',');
                // Keys pass through String.valueOf, so a non-string key such as 1 is written as
                // "1".
                out.append(JSONObject.quote(String.valueOf(entry.getKey()))).append(':').append(write(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                if (out.length() > 1) out.append(',');
                out.append(write(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        // Numbers and booleans print as-is, and null prints as null. Any other object prints its
        // toString unquoted.
        return String.valueOf(value);
    }
}
