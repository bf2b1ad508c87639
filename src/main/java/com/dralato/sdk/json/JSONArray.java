/*
 * Wraps an org.json array; create fills it, and reads give an empty object or the given default
 * when the index is out of range or holds another type.
 */
package com.dralato.sdk.json;

/**
 * A JSON array whose getters give a default instead of throwing.
 */
public class JSONArray
{
    final org.json.JSONArray array;

    JSONArray(org.json.JSONArray array)
    {
        this.array = array;
    }

    public static JSONArray create(Object... values)
    {
        org.json.JSONArray array = new org.json.JSONArray();
        for (Object value : values)
        {
            // Wrappers are unwrapped first, so nested JSONObject and JSONArray values are stored
            // as the org.json values they hold.
            array.put(JSONObject.unwrap(value));
        }
        return new JSONArray(array);
    }

    public int length()
    {
        return array.length();
    }

    public JSONObject getJSONObjectOrEmpty(int index)
    {
        org.json.JSONObject value = array.optJSONObject(index);
        // A found object is wrapped, not copied, so changes to it show up in this array.
        return value == null ? new JSONObject() : new JSONObject(value);
    }

    public double getDouble(int index, double defaultValue)
    {
        return array.optDouble(index, defaultValue);
    }
}
