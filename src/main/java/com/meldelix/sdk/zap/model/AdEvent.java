/*
 * Represents one ad event as a JSON field map plus a database id and an attempt count, and
 * converts it to ContentValues and back from Cursor rows. Events built in code get their type and
 * timestamp written into the fields. Events read from a Cursor restore the id, attempt count and
 * fields from a stored JSON string. Callers add fields through chained set calls, and
 * ATTEMPT_COMPARATOR orders events by the count that incrementAttemptCount raises. FailureCause
 * merges its own unfulfilled bitmask with one received from the server.
 */
package com.meldelix.sdk.zap.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdEvent extends DatabaseModel {

    public static final String LOG_TAG = AdEvent.class.getSimpleName();

    /**
     * Sorts events by ascending attempt count, so an event with 1 attempt comes before one with 3;
     * equal counts compare as 0.
     */
    public static Comparator<AdEvent> ATTEMPT_COMPARATOR = new Comparator<AdEvent>() {
        @Override
        public int compare(AdEvent lhs, AdEvent rhs) {
            return lhs.getAttemptCount() < rhs.getAttemptCount() ? -1 :
                    (lhs.getAttemptCount() == rhs.getAttemptCount() ? 0 : 1);
        }
    };
    /**
     * Null until read from a Cursor or set by setId; serializeToDb writes a null id in that case.
     */
    private Long mId;
    private int mAttempts = 0;
    private JSONObject mFields = new JSONObject();

    private static final String UNFULFILLED_BITMASK_C17 = "0000000000000000100000000000000000000000";
    private static final String UNFULFILLED_BITMASK_C18 = "0000000000000000010000000000000000000000";
    private static final String UNFULFILLED_BITMASK_C19 = "0000000000000000001000000000000000000000";
    private static final String UNFULFILLED_BITMASK_C20 = "0000000000000000000100000000000000000000";
    private static final String UNFULFILLED_BITMASK_C21 = "0000000000000000000010000000000000000000";
    private static final String UNFULFILLED_BITMASK_C22 = "0000000000000000000001000000000000000000";
    private static final String UNFULFILLED_BITMASK_C24 = "0000000000000000000000010000000000000000";
    public static final String UNFULFILLED_BITMASK_NONE = "0000000000000000000000000000000000000000";
    /**
     * Every merged bitmask is built to this length; getUnfulfilledBitmask reads server input only
     * up to this many characters.
     */
    private static final int UNFULFILLED_BITMASK_LENGTH = 40;

    public enum FailureCause {
        InvalidAd("INVALID_AD", UNFULFILLED_BITMASK_C17),
        NoAd("NO_AD", UNFULFILLED_BITMASK_NONE),
        LoadFail("CREATIVE_LOAD_FAILED", UNFULFILLED_BITMASK_C18),
        DisplayFail("DISPLAY_FAILED", UNFULFILLED_BITMASK_C19),
        Offline("OFFLINE", UNFULFILLED_BITMASK_C20),
        ContentUnsupported("CONTENT_UNSUPPORTED", UNFULFILLED_BITMASK_C21),
        SelectAdFail("SELECT_ADS_FAILED", UNFULFILLED_BITMASK_C22),
        AdAbandoned("AD_ABANDONED", UNFULFILLED_BITMASK_NONE),
        UnableToRotate("UNABLE_TO_ROTATE", UNFULFILLED_BITMASK_NONE),
        UnfilledFromServer("UNFILLED_FROM_SERVER", UNFULFILLED_BITMASK_C24);

        public final String causeString;
        private final String unfulfilledBitmask;

        FailureCause(String causeString, String unfulfilledBitmask) {
            this.causeString = causeString;
            this.unfulfilledBitmask = unfulfilledBitmask;

        }

        /**
         * ORs this cause's bitmask with the server's position by position over 40 characters: a
         * position is '1' if either string has '1' there, otherwise '0'. A shorter server string
         * counts as zeros past its end, longer input is cut at 40, and a null server string
         * returns this cause's bitmask unchanged. For example, LoadFail with a server mask whose
         * first character is '1' yields '1' at the first position and at LoadFail's own position.
         */
        public String getUnfulfilledBitmask(String bitmaskFromServer) {

            StringBuilder unfulfilledBitmaskString = new StringBuilder(UNFULFILLED_BITMASK_LENGTH);
            if (bitmaskFromServer == null) {
                unfulfilledBitmaskString.append(unfulfilledBitmask);
            } else {
                for (int i = 0; i < UNFULFILLED_BITMASK_LENGTH; i++) {
                    if (unfulfilledBitmask.length() > i && unfulfilledBitmask.charAt(i) == '1') {
                        unfulfilledBitmaskString.append('1');
                    } else if (bitmaskFromServer.length() > i && bitmaskFromServer.charAt(i) == '1') {
                        unfulfilledBitmaskString.append('1');
                    } else {
                        unfulfilledBitmaskString.append('0');
                    }
                }
            }

            return unfulfilledBitmaskString.toString();
        }
    }

    public enum DiscardCause {
        Destroyed("DESTROYED"),
        PrecacheTimeout("PRECACHE_TIMEOUT");

        public final String causeString;

        DiscardCause(String causeString) {
            this.causeString = causeString;
        }
    }


    public AdEvent(String type) {
        this(type, System.currentTimeMillis());
    }

    public AdEvent(String type, JSONObject fields) {
        this(type, System.currentTimeMillis(), fields);
    }

    public AdEvent(String type, long timestamp) {
        this(type, timestamp, null);
    }

    /**
     * Incoming fields are copied first and type and timestamp are written after, so those two keys
     * in fields are overwritten. If a value fails to copy, the JSONException skips the rest of the
     * block, leaving type and timestamp unset, and is only logged.
     */
    public AdEvent(String type, long timestamp, JSONObject fields) {

        try {
            if (fields != null) {
                copyJSON(fields, mFields);
            }

            mFields.put(Json.TYPE, type);
            mFields.put(Json.TIMESTAMP, timestamp);
        } catch (JSONException je) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + je.getLocalizedMessage());
        }
    }

    /**
     * A null stored fields string gives an empty field map; a stored string that is not valid JSON
     * makes this constructor throw.
     */
    public AdEvent(Cursor cursor) throws JSONException {
        mId = getLong(cursor, DbFields.ID);
        mAttempts = getInt(cursor, DbFields.ATTEMPTS);
        String jsonFieldsString = getString(cursor, DbFields.CUSTOM_FIELDS);
        if (jsonFieldsString != null) {
            mFields = new JSONObject(jsonFieldsString);
        } else {
            mFields = new JSONObject();
        }
    }

    /**
     * Null values are ignored, leaving any existing value for the key in place; the event is
     * returned for chaining.
     */
    public AdEvent set(String key, String value) {
        if (value != null) {
            try {
                mFields.put(key, value);
            } catch (JSONException je) {
                Log.e(LOG_TAG, "Error adding to JSON when creating event: " + je.getLocalizedMessage());
            }
        }
        return this;
    }

    public AdEvent set(String key, boolean value) {
        try {
            mFields.put(key, value);
        } catch (JSONException je) {
            Log.e(LOG_TAG, "Excption adding to JSON when creating event: " + je.getLocalizedMessage());
        }
        return this;
    }

    public AdEvent set(String key, long value) {
        try {
            mFields.put(key, value);
        } catch (JSONException je) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + je.getLocalizedMessage());
        }
        return this;
    }

    public boolean hasKey(String key) {
        return mFields.has(key);
    }

    /**
     * Missing keys read as the empty string here, and as false or 0 in the two getters below,
     * through the opt accessors.
     */
    public String getString(String key) {
        return mFields.optString(key);
    }

    public boolean getBoolean(String key) {
        return mFields.optBoolean(key);
    }

    public long getLong(String key) {
        return mFields.optLong(key);
    }

    /**
     * The returned object is a new top-level object, so adding or removing its keys does not
     * change this event's fields.
     */
    public JSONObject toJSONObject() {

        /* Returns a copy of the fields */
        JSONObject json = new JSONObject();

        try {
            copyJSON(mFields, json);
        } catch (JSONException je) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + je.getLocalizedMessage());
        }

        return json;
    }

    /**
     * The fields are stored as one JSON string under customFields, which the Cursor constructor
     * parses back.
     */
    public ContentValues serializeToDb() {
        //serialize to database

        ContentValues values = new ContentValues();
        values.put(DbFields.ID, mId);
        values.put(DbFields.ATTEMPTS, mAttempts);
        values.put(DbFields.CUSTOM_FIELDS, mFields.toString());
        return values;
    }

    @Override
    public String toString() {
        return String.valueOf(toJSONObject());
    }

    /* -----------------------------------------------------------------------------------------
    Getters and setters
    ----------------------------------------------------------------------------------------- */

    public Long getId() {
        return mId;
    }

    public AdEvent setId(long id) {
        mId = id;
        return this;
    }


    /**
     * Changes only the in-memory count, which is included in the next serializeToDb result.
     */
    public void incrementAttemptCount() {
        mAttempts++;
    }

    public int getAttemptCount() {
        return mAttempts;
    }

    /**
     * Unlike JSONObjectBuilder.copyJSON, a failing put throws and stops the copy instead of being
     * logged per key; existing keys in to are replaced.
     */
    private static void copyJSON(JSONObject from, JSONObject to) throws JSONException {
        Iterator<?> keys = from.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            to.put(key, from.get(key));
        }
    }

    /**
     * Column names used by the Cursor constructor and serializeToDb.
     */
    public interface DbFields {
        String ID = "_id";
        String ATTEMPTS = "attempts";
        String CUSTOM_FIELDS = "customFields";
        String PENDING = "pending";
    }

    public interface Json {
        String TYPE = "type";
        String TIMESTAMP = "timestamp";
        String ATTEMPTS = "attempts";
    }
}
