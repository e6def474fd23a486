package com.meldelix.sdk.zap.adengine;

import android.content.Context;

import com.meldelix.sdk.zap.network.SimpleHttpResponse;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AdEngine API "getAttributes" call. Use GetAttributesCall to get the
 * currently set key-value attribute pairs from AdEngine.
 * 
 */
public class GetAttributesCall extends AdEngineMethodCall<GetAttributesResult> {
    private static final String METHOD = "getAttributes";
        
    private final JSONArray mAttributes;
    
    /**
     * Parameter keys of the getAttributes call.
     */
    interface GetAttributesParameter {
        /** 
         * JSONArray of the property names that the caller wishes to
         * retrieve values for.
         */
        String Attributes = "attributes";
    }
    
    /**
     * Instantiates a {@link GetAttributesCall} for the given context and
     * client ID.
     * 
     * @param ctx
     *        the Context that initiated this {@link AdEngineMethodCall}.
     * @param appId
     *        the id of the client that this call pertains to.
     */
    public GetAttributesCall(Context ctx, int appId) {
        super(ctx, METHOD, appId);
        
        // Starts empty; if nothing is added, the request carries an empty "attributes" array.
        mAttributes = new JSONArray();
    }
    
    /**
     * Instantiates a {@link GetAttributesCall} for the given context,
     * client ID, and single attribute name (key).
     * 
     * @param ctx
     *        the Context that initiated this {@link AdEngineMethodCall}.
     * @param attributeName
     *        the name (key) of the attribute (key-value pair) to get a value for.
     * @param appId
     *        the id of the client that this call pertains to.
     *        
     */
    public GetAttributesCall(Context ctx, String attributeName, int appId) {
        super(ctx, METHOD, appId);
        
        mAttributes = new JSONArray();
        // A null name is appended to the array as-is; duplicates are kept, so the same key may be
        // requested twice.
        mAttributes.put(attributeName);
    }
    
    /**
     * Instantiates a {@link GetAttributesCall} for the given context,
     * client ID, and attribute names (keys).
     * 
     * @param ctx
     *        the Context that initiated this {@link AdEngineMethodCall}.
     * @param attributeNames
     *        a Collection of the names (keys) of the attributes (key-value pairs) to get a value for.
     * @param appId
     *        the id of the client that this call pertains to.
     *        
     */
    public GetAttributesCall(Context ctx, Collection<String> attributeNames, int appId) {
        super(ctx, METHOD, appId);
        // The collection's elements are copied into a new array at construction, so later changes
        // to attributeNames are not seen by this call.
        mAttributes = new JSONArray(attributeNames);
    }
    
    /**
     * Adds a single attribute to this GetAttributesCall, which AdEngine will return the value for.
     * 
     * @param attributeName
     *        the Name (key) of the attribute (key-value pair) to get a value for.
     */
    public void addAttribute(String attributeName) {
        mAttributes.put(attributeName);
    }
    
    /**
     * Gets the attributes that this call is set to get (based on the
     * constructor or modified with addAttribute()); values are not
     * returned.
     * 
     * @return the names (keys) of attributes (key-value pairs) that this
     *         call will request values for.
     *         
     */
    public JSONArray getAttributes() {
        // Returns the live array rather than a copy, so changes made through it alter what
        // getParameters sends.
        return mAttributes;
    }
    
    @Override
    public JSONObject getParameters() throws JSONException {
        // The base parameters are built first and the attribute list is added on top, so a base
        // key named "attributes" would be overwritten here.
        JSONObject params = super.getParameters();
        params.put(GetAttributesParameter.Attributes, mAttributes);
        return params;
    }

    @Override
    public GetAttributesResult createResult(SimpleHttpResponse response) {
        return new GetAttributesResult(response);
    }
}
