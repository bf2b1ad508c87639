package com.dralato.sdk.internal.util;

import com.dralato.sdk.json.JSONException;
import com.dralato.sdk.json.JSONObject;

/**
 * Shorthands for building and reading JSON objects.
 */
public class JS {
    /** Builds an object from alternating keys and values. */
    public static JSONObject obj(Object... keysAndValues) {
        JSONObject result = new JSONObject();
        // A trailing key without a value is dropped: obj("a", 1, "b") gives {"a":1}. Keys must be
        // Strings.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    /** Parses text as a JSON object; null if it isn't one. */
    public static JSONObject decode(String text) {
        // Null text gives null, the same as text that doesn't parse.
        if (text == null)
            return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The result of a request that failed. */
    public static JSONObject apiError(String code, String reason) {
        return obj("success", false, "code", code, "reason", reason);
    }

    /**
     * Two nulls are equal. Comparing text means equal content built in another key order can
     * compare unequal.
     */
    public static boolean jsonEqual(JSONObject a, JSONObject b) {
        if (a == null || b == null)
            return a == b;
        return a.toString().equals(b.toString());
    }
}
