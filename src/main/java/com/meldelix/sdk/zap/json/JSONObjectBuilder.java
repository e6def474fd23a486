/*
 * Accumulates values into one JSONObject through put overloads that log and swallow any
 * JSONException instead of throwing, so a failed put just leaves that key unset. The same object
 * is returned by getJSONObject and rendered by toString. copyTo and copyFrom merge it with another
 * object through the static copyJSON, which overwrites matching keys in the target.
 */
package com.meldelix.sdk.zap.json;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectBuilder {

    private static final String LOG_TAG = JSONObjectBuilder.class.getSimpleName();

    /**
     * Created once and never replaced, so a reference taken from getJSONObject keeps seeing later
     * puts and copyFrom merges.
     */
    private final JSONObject mJSONObject = new JSONObject();

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    public void put(String key, boolean value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException je) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, je);
        }
    }

    public void put(String key, int value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException je) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, je);
        }
    }

    /**
     * The float is widened to double by JSONObject.put; a NaN or infinite value is rejected there
     * and only logged.
     */
    public void put(String key, float value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException je) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, je);

        }
    }

    public void put(String key, long value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException je) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, je);
        }
    }

    public void put(String key, String value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException je) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, je);
        }
    }

    public void put(String key, JSONObject value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException je) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, je);
        }
    }

    public void put(String key, JSONArray value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException je) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, je);
        }
    }

    public void copyTo(JSONObject object) {
        copyJSON(mJSONObject, object);
    }

    public void copyFrom(JSONObject object) {
        copyJSON(object, mJSONObject);
    }

    @Override
    public String toString() {
        return mJSONObject.toString();
    }

    /**
     * Copies every top-level key of from into to, replacing any value already stored under the
     * same key in to; a null argument or an empty source leaves to unchanged. A key whose put
     * fails is logged and skipped while the loop goes on with the remaining keys.
     */
    public static void copyJSON(JSONObject from, JSONObject to) {
        if (to == null || from == null || from.length() == 0) {
            return;
        }

        Iterator<?> keys = from.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = from.opt(key);
            try {
                to.put(key, value);
            } catch (JSONException je) {
                Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, je);
            }
        }
    }

}
