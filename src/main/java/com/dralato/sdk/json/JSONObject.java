/*
 * Wraps an org.json object and keeps its checked exceptions away from callers. Parsing rethrows
 * them as this package's JSONException, put rethrows them unchecked, and the getters use
 * org.json's opt methods with defaults. Values are unwrapped on the way in, so nested wrappers are
 * stored as plain org.json values and are wrapped again when read back. For parcelling, the object
 * travels as its JSON text and is parsed again on the other side.
 */
package com.dralato.sdk.json;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A JSON object whose getters give a default instead of throwing, and which can be
 * parcelled so that it can be passed between applications.
 */
public class JSONObject implements Parcelable
{
    /**
     * The same sentinel org.json uses, so a JSON null read back is == to this.
     */
    public static final Object NULL = org.json.JSONObject.NULL;

    final org.json.JSONObject json;

    public JSONObject()
    {
        json = new org.json.JSONObject();
    }

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public JSONObject(String text) throws JSONException
    {
        try
        {
            json = new org.json.JSONObject(text);
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e);
        }
    }

    JSONObject(org.json.JSONObject json)
    {
        this.json = json;
    }

    /**
     * Only the two wrapper types are unwrapped; every other value passes through as it is.
     */
    static Object unwrap(Object value)
    {
        if (value instanceof JSONObject)
            return ((JSONObject) value).json;
        if (value instanceof JSONArray)
            return ((JSONArray) value).array;
        return value;
    }

    /**
     * Returns this so puts can be chained; org.json's refusals, such as a null key or a NaN or
     * infinite number, become IllegalArgumentException.
     */
    public JSONObject put(String key, Object value)
    {
        try
        {
            json.put(key, unwrap(value));
        }
        catch (org.json.JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public boolean has(String key)
    {
        return json.has(key);
    }

    public Object remove(String key)
    {
        return json.remove(key);
    }

    public String getString(String key)
    {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue)
    {
        Object value = json.opt(key);
        // A missing key and an explicit JSON null both give the default; any other value comes
        // back as its toString text, e.g. 6 gives "6".
        return value == null || value == NULL ? defaultValue : value.toString();
    }

    public JSONObject getJSONObject(String key)
    {
        org.json.JSONObject value = json.optJSONObject(key);
        // Wraps the same nested org.json object, so puts on the result change this object too.
        return value == null ? null : new JSONObject(value);
    }

    public JSONObject getJSONObjectOrEmpty(String key)
    {
        JSONObject value = getJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    public JSONArray getJSONArrayOrEmpty(String key)
    {
        org.json.JSONArray value = json.optJSONArray(key);
        // A missing or non-array value gives a new empty array; a found array is shared, not
        // copied.
        return new JSONArray(value == null ? new org.json.JSONArray() : value);
    }

    public boolean getBoolean(String key)
    {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        // optBoolean also accepts the strings "true" and "false"; any other value gives the
        // default.
        return json.optBoolean(key, defaultValue);
    }

    public int getInt(String key)
    {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue)
    {
        // Numbers are cast, so 3.5 gives 3, and numeric strings are parsed; anything else gives
        // the default.
        return json.optInt(key, defaultValue);
    }

    public long getLong(String key)
    {
        return json.optLong(key, 0);
    }

    public double getDouble(String key)
    {
        return json.optDouble(key, 0);
    }

    @Override
    public String toString()
    {
        return json.toString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Only the JSON text is written and flags are ignored; CREATOR parses that text again.
        out.writeString(toString());
    }

    public static final Parcelable.Creator<JSONObject> CREATOR = new Parcelable.Creator<JSONObject>()
    {
        @Override
        public JSONObject createFromParcel(Parcel in)
        {
            try
            {
                return new JSONObject(in.readString());
            }
            catch (JSONException e)
            {
                // createFromParcel cannot throw a checked exception, so a parse failure is
                // rethrown unchecked.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public JSONObject[] newArray(int size)
        {
            return new JSONObject[size];
        }
    };
}
