/*
 * Keeps one shared map of keys to ClientStorageValue entries that ad engine responses can set or
 * increment, and saves the whole map as a single JSON string in private shared preferences. The
 * constructor loads the map from preferences, and update applies "set" commands and then "incrBy"
 * commands after dropping expired entries. Update then takes a JSON snapshot and hands the
 * preference write to a shared thread pool. Each snapshot gets a rising version number, and
 * writeStorageValues skips any snapshot older than the last one committed, so a late pool task
 * cannot replace newer data. Readers get the unexpired values as JSON, or null when none are left.
 */
package com.meldelix.sdk.zap.adengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.zap.execution.ServiceThreadPoolExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get the instance through getSharedStorage. The map is guarded by the instance monitor through
 * the synchronized methods, while preference writes use mWriteLock on their own.
 */
class AdEngineClientStorage
{
    /**
     * These names are the top-level keys of an update object, and each maps storage keys to
     * objects holding "value" and an optional "expiration".
     */
    interface ClientStorageCommand
    {
        String Set = "set";
        String IncrBy = "incrBy";
    }

    ////////////////////////////////////////////////////////////////////////////
    private final static String LOG_TAG = AdEngineClientStorage.class.getSimpleName();

    private static final String SHARED_PREFS = "adengine_clientstorage";
    private static final String SHARED_PREFS_KEY = "clientstorage_json";
    /**
     * Used for set and incrBy entries that carry no expiration of their own: 60 * 10 = 600
     * seconds.
     */
    private static final int DEFAULT_EXPIRATION_IN_SECONDS = 60 * 10; // 10 minutes by default
    /**
     * Created on the first getSharedStorage call, which is why only that call's context is used.
     */
    private static AdEngineClientStorage sStorage;
    private SharedPreferences mPrefs;
    /**
     * A separate lock lets disk writes on pool threads run without holding the instance monitor
     * that update and the readers need.
     */
    private Object mWriteLock = new Object();
    /**
     * Numbers each snapshot, and is incremented under the instance lock in update; mVersion below
     * holds the version of the last snapshot committed and is only touched under mWriteLock.
     */
    private int mNextVersion = 0;
    private int mVersion = 0;
    private Map<String, ClientStorageValue> mValues;
    /**
     * A change only affects later set and incrBy calls, because stored entries keep the absolute
     * expiry date computed when they were written.
     */
    private int mDefaultExpirationInSeconds = DEFAULT_EXPIRATION_IN_SECONDS;

    // Constructor
    AdEngineClientStorage(Context context)
    {
        super();
        mPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // Loading is synchronous on the thread that first asks for the shared storage, and it
        // yields an empty map when nothing valid is stored.
        mValues = readStorageValues();
    }

    // Singleton
    public static synchronized AdEngineClientStorage getSharedStorage(Context context)
    {
        // Once the instance exists, the context passed by later callers is ignored.
        if (sStorage == null)
        {
            sStorage = new AdEngineClientStorage(context);
        }

        return sStorage;
    }

    // Configuration
    public int getDefaultExpirationInSeconds()
    {
        return mDefaultExpirationInSeconds;
    }

    public void setDefaultExpirationInSeconds(final int defaultExpirationInSeconds)
    {
        mDefaultExpirationInSeconds = defaultExpirationInSeconds;
    }

    // Getters
    public String getValuesAsJSONString()
    {
        // The public form returns the remote shape, with each value serialized as a string and no
        // expiration, or null when empty or when building the JSON fails.
        return getValuesAsJSONString(false);
    }

    public synchronized JSONObject getValuesAsJSON() throws JSONException
    {
        return getValuesAsJSON(false);
    }

    /**
     * Returns null both when no values remain and when a JSONException occurs, so callers cannot
     * tell the two apart.
     */
    private String getValuesAsJSONString(boolean forLocalStorage)
    {
        String valuesJsonString = null;
        try
        {
            JSONObject valuesJson = getValuesAsJSON(forLocalStorage);
            if (valuesJson != null)
            {
                valuesJsonString = valuesJson.toString();
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "Unable to create JSON from AdEngineClientStorage", e);
        }

        return valuesJsonString;
    }

    /**
     * Purging first means expired entries never appear in the output. For example, with
     * forLocalStorage true a key maps to {"value":"7","expiration":"123456"}; with false it maps
     * to the string "{\"value\":\"7\"}".
     */
    private synchronized JSONObject getValuesAsJSON(boolean forLocalStorage) throws JSONException
    {
        // Drop the values that have expired
        purgeValuesIfNecessary();

        JSONObject allJson = new JSONObject();
        for (String key : mValues.keySet()) {
            ClientStorageValue storageValue = mValues.get(key);
            JSONObject clientStorageValueJson = storageValue.getJSON(forLocalStorage);

            // For local storage, just write out the JSON value
            if (forLocalStorage) {
                allJson.put(key, clientStorageValueJson);
            } else {
                // For remote calls, each value is written out as a JSON string
                allJson.put(key, clientStorageValueJson.toString());
            }
        }

        // If there are no values, return null
        if (allJson.length() == 0)
        {
            // Returning null rather than an empty object lets callers such as getContext drop the
            // key entirely.
            allJson = null;
        }

        return allJson;
    }

    // Update
    public boolean updateWithJsonString(String updates)
    {
        // A null or empty string counts as parsed and changes nothing; false is returned only when
        // the text is not a valid JSON object.
        boolean updatesParsed = true;
        if (!TextUtils.isEmpty(updates))
        {
            try
            {
                JSONObject updatesJson = new JSONObject(updates);
                update(updatesJson);
            }
            catch (JSONException e)
            {
                Log.e(LOG_TAG, "Unable to parse update string " + updates, e);
                updatesParsed = false;
            }
        }

        return updatesParsed;
    }

    /**
     * A null argument does nothing and writes nothing. Per-key JSON errors are logged and skipped,
     * so the other keys still apply, and a failed new key is never inserted because put comes
     * after set or incrBy.
     */
    public synchronized void update(final JSONObject updates)
    {
        if (updates != null)
        {
            // Purging first means an expired key is rebuilt from scratch instead of being
            // incremented. For example, an expired "3" followed by incrBy 2 becomes "2", not "5".
            purgeValuesIfNecessary();

            JSONObject sets = updates.optJSONObject(ClientStorageCommand.Set);
            JSONObject incrs = updates.optJSONObject(ClientStorageCommand.IncrBy);

            // Sets run before increments, so a key named in both ends up as the set value plus the
            // increment: set "5" and incrBy 2 gives "7".
            if (sets != null)
            {
                Iterator<?> keys = sets.keys();
                while (keys.hasNext())
                {
                    String key = (String) keys.next();

                    try
                    {
                        // If this key already exists, use it to set its value
                        if (mValues.containsKey(key))
                        {
                            ClientStorageValue storageValue = mValues.get(key);
                            storageValue.set(sets.getJSONObject(key), mDefaultExpirationInSeconds);
                        }
                        else // Otherwise create a new value and add it to mValues
                        {
                            ClientStorageValue storageValue = new ClientStorageValue();
                            storageValue.set(sets.getJSONObject(key), mDefaultExpirationInSeconds);
                            mValues.put(key, storageValue);
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.e(LOG_TAG, "Exception handling storage Set for key " + key, e);
                    }
                }
            }

            if (incrs != null)
            {
                Iterator<?> keys = incrs.keys();
                while (keys.hasNext())
                {
                    String key = (String) keys.next();

                    try
                    {
                        // If this key already exists, use it to increment its value
                        if (mValues.containsKey(key))
                        {
                            ClientStorageValue storageValue = mValues.get(key);
                            storageValue.incrBy(incrs.getJSONObject(key), mDefaultExpirationInSeconds);
                        }
                        else // Otherwise create a new value and add it to mValues
                        {
                            ClientStorageValue storageValue = new ClientStorageValue();
                            storageValue.incrBy(incrs.getJSONObject(key), mDefaultExpirationInSeconds);
                            mValues.put(key, storageValue);
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.e(LOG_TAG, "Exception handling storage IncrBy for key " + key, e);
                    }
                }
            }

            // The version and the snapshot are taken together while the lock is held, so a higher
            // version always means a later state. A write is scheduled on every non-null update,
            // even when no key changed.
            final int version = ++mNextVersion;
            // When every entry has expired the snapshot is null, and putString with null removes
            // the preference key on Android.
            final String stringValue = getValuesAsJSONString(true);
            Runnable r = new Runnable()
            {
                public void run()
                {
                    writeStorageValues(version, stringValue);
                }
            };
            ServiceThreadPoolExecutor.getSharedThreadPool().execute(r);
        }
    }

    /**
     * Keys are collected first and removed afterwards, because removing from mValues while
     * iterating its keySet would throw ConcurrentModificationException.
     */
    private synchronized void purgeValuesIfNecessary()
    {
        // Determine whose client storage values have expired
        Date now = new Date();
        List<String> purgeValues = new ArrayList<String>();
        boolean purgeNecessary = false;
        for (String key : mValues.keySet())
        {
            ClientStorageValue value = mValues.get(key);
            if (value.shouldBePurged(now))
            {
                purgeNecessary = true;
                purgeValues.add(key);
            }
        }

        // If there are any values to be purged, remove them from memory
        if (purgeNecessary)
        {
            for (String purgeKey : purgeValues)
            {
                mValues.remove(purgeKey);
            }
        }
    }

    // Storage functions
    private Map<String, ClientStorageValue> readStorageValues()
    {
        // Never returns null. A missing key, a non-string preference, unparseable JSON or a bad
        // entry all just drop data after logging.
        Map<String, ClientStorageValue> values = new HashMap<String, ClientStorageValue>();

        // Get the JSON string from sharedPreferences.
        String jsonString = null;
        if (mPrefs.contains(SHARED_PREFS_KEY))
        {
            try
            {
                // getString throws ClassCastException if the key holds a non-string preference.
                jsonString = mPrefs.getString(SHARED_PREFS_KEY, null);
            }
            catch (ClassCastException e)
            {
                Log.e(LOG_TAG, "Exception reading json", e);
            }
        }

        // If we found a JSON string, parse it into a ClientStorageValue map.
        if (jsonString != null)
        {
            JSONObject jsonObj = null;
            try
            {
                jsonObj = new JSONObject(jsonString);
            }
            catch (JSONException e)
            {
                Log.e(LOG_TAG, "Exception parsing JSON " + jsonString, e);
            }

            if (jsonObj != null)
            {
                Iterator<?> keys = jsonObj.keys();
                while (keys.hasNext())
                {
                    String key = (String) keys.next();

                    try
                    {
                        // Get the stored value's JSON
                        JSONObject valueJsonObject = jsonObj.getJSONObject(key);

                        // Only the value and expiration are read back
                        String value = valueJsonObject.getString(ClientStorageValue.ClientStorageJsonKey.Value);
                        // getJSON writes the expiration as a string of milliseconds, and getLong
                        // accepts that numeric string. getString turns a value stored as a nested
                        // object back into its text.
                        long expiration = valueJsonObject.getLong(ClientStorageValue.ClientStorageJsonKey.Expiry);

                        // Create the new ClientStorageValue
                        ClientStorageValue storageValue = new ClientStorageValue(value, expiration);
                        // Expiry is not checked here; loaded entries that are already past it are
                        // removed by the next read or update.
                        values.put(key, storageValue);
                    }
                    catch (JSONException e)
                    {
                        Log.e(LOG_TAG, "Exception reading json for stored key " + key, e);
                    }
                }
            }
        }

        return values;
    }

    /**
     * Runs on a pool thread with a snapshot taken earlier under the instance lock.
     */
    private void writeStorageValues(int version, String values)
    {
        synchronized (mWriteLock)
        {
            // For example, if snapshots 4 and 5 are queued and 5 commits first, mVersion becomes 5
            // and snapshot 4 is skipped when it runs.
            if (version > mVersion)
            {
                // Write the JSON to shared preferences
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString(SHARED_PREFS_KEY, values);
                // commit writes synchronously, which is why this runs on the pool thread rather
                // than inside update.
                editor.commit();

                // Update the version in memory
                mVersion = version;
            }
        }
    }
}
