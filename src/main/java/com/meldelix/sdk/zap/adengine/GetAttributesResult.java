package com.meldelix.sdk.zap.adengine;

import com.meldelix.sdk.zap.network.SimpleHttpResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Result of an {@link com.meldelix.sdk.zap.adengine.GetAttributesCall}
 * 
 */
public class GetAttributesResult extends AdEngineResult {

    private final Map<String, String> mAttributes;

    interface GetAttributesResultKey {
        /**
         * Response JSONObject
         */
        String Attributes = "attributes";
    }
    
    public GetAttributesResult(SimpleHttpResponse response) {
        super(response);
        // Parsed once at construction; the map does not follow later changes to the data.
        mAttributes = readAttributes(getData());
    }

    public GetAttributesResult(Object data, String errorType, String errorMessage) {
        super(data, errorType, errorMessage);
        mAttributes = readAttributes(getData());
    }
    
    /**
     * Retrieves the attributes.
     * 
     * @return The {@link java.util.Map} of attributes.
     */
    public Map<String, String> getAttributes() {
        return mAttributes;
    }

    /**
     * Gets the attributes (key-value pairs) from a {@link org.json.JSONObject}.
     * Returns an empty {@link java.util.HashMap} if the given data is not a
     * {@link org.json.JSONObject}.
     * 
     * @param data
     *        The {@link java.lang.Object} to get attributes from, if available.
     *        Any type of Object is accepted; it is only read if it is a
     *        JSONObject.
     * @return A map containing any attributes (key-value pairs) found within the given
     *         {@link java.lang.Object}, if it was a {@link org.json.JSONObject}, or an
     *         empty map if not.
     */
    public static Map<String, String> readAttributes(Object data) {
        Map<String, String> attributes = new HashMap<String, String>();

        // Any non-object data, including null or an error result, yields an empty map rather than
        // an exception.
        if (data instanceof JSONObject) {
            readAttributes((JSONObject) data, attributes);
        }
        return attributes;
    }
    
    /**
     * Reads results into attributes map.
     * 
     * @param data
     *            The data {@link org.json.JSONObject} to get attributes from.
     * @param attributes
     *            The attributes {@link java.util.Map} to parse attributes json
     *            into.
     */
    protected static void readAttributes(JSONObject data, Map<String, String> attributes) {
        JSONObject attributesJson;

        // A missing or non-object "attributes" entry leaves the map untouched.
        attributesJson = data.optJSONObject(GetAttributesResultKey.Attributes);
        if (attributesJson != null) {
            Iterator<?> keys = attributesJson.keys();
            while (keys.hasNext()) {
                // Keys of a JSONObject are strings, so this cast holds.
                String key = (String) keys.next();
                // optString converts numbers and booleans to text and gives an empty string for a
                // null value, so the null check below never skips anything.
                String value = attributesJson.optString(key);
                if (null != value) {
                    attributes.put(key, value);
                }
            }
        }
    }
    
}
