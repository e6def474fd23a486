package com.meldelix.sdk.zap.adengine;

import android.content.Context;

import com.meldelix.sdk.zap.network.SimpleHttpResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AdEngine API "setAttributes" call. Use SetAttributesCall to send
 * key-value attribute pairs to the server.
 * 
 */
public class SetAttributesCall extends AdEngineMethodCall<SetAttributesResult> {
    
    interface SetAttributesParameter {
        /**
         * Name/value pairs to set.
         */
        String Attributes = "attributes";
    }
    
    private final static String METHOD = "setAttributes";
    
    private final JSONObject mAttributes;
    
    /**
     * Instantiates a {@link SetAttributesCall} for the given context and
     * client ID. Attributes must be added later, using addAttribute(), or
     * they will not be set.
     * 
     * @param ctx
     *        the Context that initiated this {@link AdEngineMethodCall}.
     * @param appId
     *        the id of the client that this call pertains to.
     */
    public SetAttributesCall(Context ctx, int appId) {
        super(ctx, METHOD, appId);
        
        // If nothing is added, the call sends an empty attributes object.
        mAttributes = new JSONObject();
    }
    
    /**
     * Instantiates a {@link SetAttributesCall} for the given context,
     * client ID, and map of attribute key-values to set. 
     * 
     * @param ctx
     *        the Context that initiated this {@link AdEngineMethodCall}.
     * @param attributes
     *        a Map containing the attributes (key-value pairs) that will be
     *        set.
     * @param appId
     *        the id of the client that this call pertains to.
     *        
     */
    public SetAttributesCall(Context ctx, Map<String, Object> attributes, int appId) {
        super(ctx, METHOD, appId);
        
        // Copies the map's entries at construction; a null map gives an empty object.
        mAttributes = new JSONObject(attributes);
    }
    
    /**
     * Adds a new or modifies an existing attribute that will be sent to the
     * server.
     * 
     * @param attributeName
     *        the Name (key) of the attribute (key-value pair).
     * @param attributeValue
     *        an {@link java.lang.Object} representing the value of the attribute
     *        (key-value pair). A null value removes the key from this call.
     *        
     * @throws JSONException 
     *        
     */
    public void addAttribute(String attributeName, Object attributeValue) throws JSONException {
        // Replaces any value already held under the same name. A null value removes the key, and a
        // non-finite number throws JSONException.
        mAttributes.put(attributeName, attributeValue);
    }
    
    /**
     * Gets the attribute key-value pairs that this {@link SetAttributesCall}
     * will send.
     * 
     * @return the {@link org.json.JSONObject} of attributes (key-value pairs) that this
     *         call will send to the server.
     */
    public JSONObject getAttributes() {
        // Returns the live object rather than a copy, so changes made through it alter what is
        // sent.
        return mAttributes;
    }
    
    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject params = super.getParameters();
        // Added after the base parameters, so it overwrites any base entry under the same key.
        params.put(SetAttributesParameter.Attributes, mAttributes);
        return params;
    }

    @Override
    public SetAttributesResult createResult(SimpleHttpResponse response) {
        return new SetAttributesResult(response);
    }
}
