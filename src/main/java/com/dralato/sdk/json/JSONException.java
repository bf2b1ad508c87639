package com.dralato.sdk.json;

/**
 * Thrown when text can't be read as JSON.
 */
public class JSONException extends Exception
{
    public JSONException(Throwable cause)
    {
        // Keeps the cause's message so the parse error text shows.
        super(cause.getMessage(), cause);
    }
}
