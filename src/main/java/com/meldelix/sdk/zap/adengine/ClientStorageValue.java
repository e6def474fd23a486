/*
 * Holds one client-storage entry: a string value with an absolute expiry date. set replaces the
 * value and restarts its expiry, while incrBy treats the value as an integer and adds to it. If
 * the current string cannot be parsed as an int, the entry is flagged, and later increments change
 * nothing until a set clears the flag. getJSON emits the value as a nested JSON object when the
 * string parses as one, plus the expiry for local storage.
 */
package com.meldelix.sdk.zap.adengine;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class ClientStorageValue
{
    interface ClientStorageJsonKey
    {
        String Value = "value";
        String Expiry = "expiration";
    }

    // Returned by getExpiryDate when no expiry date is set.
    private static final long INVALID_EXPIRY_DATE = -1;

    ////////////////////////////////////////////////////////////////////////////
    // Inner class
    private class ClientStorageValueInt
    {
        /**
         * Caches the parsed integer so repeated increments skip reparsing the string.
         */
        int mInt;
    }

    ////////////////////////////////////////////////////////////////////////////
    private final static String LOG_TAG = ClientStorageValue.class.getSimpleName();
    private String mStringValue = null;
    private ClientStorageValueInt mIntValue = null;
    /**
     * Once true it stays true until set, so increments do nothing to a non-numeric value.
     */
    private boolean mIntCoercionError = false;
    private Date mExpiryDate = null;

    public ClientStorageValue()
    {
        super();
    }

    public ClientStorageValue(String value, long expiry)
    {
        super();
        mStringValue = value;
        // The expiry here is already an absolute time in milliseconds, as written by getJSON.
        mExpiryDate = new Date(expiry);
    }

    public void set(JSONObject setJson, int defaultExpirationInSeconds) throws JSONException
    {
        mStringValue = setJson.getString(ClientStorageJsonKey.Value);
        mIntValue = null;
        mIntCoercionError = false;
        int expiry = setJson.optInt(ClientStorageJsonKey.Expiry, defaultExpirationInSeconds);
        // The expiration is in seconds from now; 600 gives now + 600000 ms. Multiplying by 1000L
        // keeps large second counts from overflowing int.
        mExpiryDate = new Date(System.currentTimeMillis() + (expiry * 1000L));
    }

    public void incrBy(JSONObject setJson, int defaultExpirationInSeconds) throws JSONException
    {
        // getInt throws when the value is missing or not numeric, and the entry is left unchanged.
        int incrBy = setJson.getInt(ClientStorageJsonKey.Value);

        // If our value is not yet a ClientStorageValueInt and there was no earlier error, make it one
        if (!mIntCoercionError)
        {
            // On the first increment the string is parsed, e.g. "5" with incrBy 3 becomes 8 and is
            // written back as "8".
            if (mIntValue == null)
            {
                try
                {
                    // If we have a mStringValue, try to parse it at an int; otherwise assume 0
                    int value = 0;
                    // A value with no string starts from 0, so incrBy 4 on a new key gives "4".
                    if (mStringValue != null)
                    {
                        value = Integer.parseInt(mStringValue);
                    }

                    // Create a new ClientStorageValueInt, add the incrBy value, and
                    // write the String value
                    mIntValue = new ClientStorageValueInt();
                    mIntValue.mInt = value + incrBy;
                    mStringValue = Integer.toString(mIntValue.mInt);
                }
                catch (NumberFormatException e)
                {
                    Log.e(LOG_TAG, "Could not coerce client storage value into int", e);
                    // On a parse failure the string and the expiry stay as they were.
                    mIntCoercionError = true;
                }
            }
            else
            {
                // Sums beyond int range wrap around following Java int arithmetic.
                mIntValue.mInt += incrBy;
                mStringValue = Integer.toString(mIntValue.mInt);
            }
        }

        if (!mIntCoercionError)
        {
            // Apply the optional expiration override for this incrBy, falling back
            // to the given default expiration.
            int expiry = setJson.optInt(ClientStorageJsonKey.Expiry, defaultExpirationInSeconds);
            mExpiryDate = new Date(System.currentTimeMillis() + (expiry * 1000L));
        }
        else
        {
            Log.e(LOG_TAG, "Unable to IncrBy non-int value " + mStringValue);
        }
    }

    public JSONObject getJSON(boolean forLocalStorage) throws JSONException
    {
        JSONObject json = new JSONObject();
        Object rawObject = null;

        try
        {
            // A string such as "{\"a\":1}" is emitted as a nested object; text that is not a JSON
            // object, like "7", falls back to the raw string.
            rawObject = new JSONObject(mStringValue);
        }
        catch (JSONException e)
        {
        }

        rawObject = rawObject != null ? rawObject : mStringValue;

        json.put(ClientStorageJsonKey.Value, rawObject);
        if (forLocalStorage && mExpiryDate != null)
        {
            // The expiry is written as a string of milliseconds, which readStorageValues reads
            // back with getLong.
            json.put(ClientStorageJsonKey.Expiry, String.valueOf(mExpiryDate.getTime()));
        }

        return json;
    }

    public boolean shouldBePurged(Date now)
    {
        // A missing value or a missing expiry also counts as expired. before is strict, so an
        // entry whose expiry equals now is kept.
        return mStringValue == null || mExpiryDate == null || mExpiryDate.before(now);
    }

    public String getValue()
    {
        return mStringValue;
    }

    public long getExpiryDate()
    {
        // Returns -1 when no expiry is set.
        return mExpiryDate == null ? INVALID_EXPIRY_DATE : mExpiryDate.getTime();
    }
}
