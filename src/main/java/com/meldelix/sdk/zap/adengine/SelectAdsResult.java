package com.meldelix.sdk.zap.adengine;

import android.util.Log;

import com.meldelix.sdk.zap.model.AdSlotResult;
import com.meldelix.sdk.zap.model.LineItem;
import com.meldelix.sdk.zap.network.SimpleHttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SelectAdsResult is a custom result entity for detailed results to 
 * a SelectAdsCall.
 * 
 * 
 */
public class SelectAdsResult extends AdEngineResult {
    
    interface SelectAdsResultKey {
        /** 
         * The key for the top level Array containing the list of ad slots.
         */
        String AdSlots = "adSlots";

        /**
         * The ad slot name that was successfully targeted by the server.
         */
        String AdSlotName = "name";
        
        /**
         * The JSONArray at the top level containing the list of errorred ad slots.
         */
        String Errors = "errors";
        
        /**
         * The ad slot name that was not targeted by the server.
         */
        String ErrorAdSlotName = "adSlotName";
        
        /**
         * The number of seconds to wait before another selectAds is attempted
         * on this slot.
         */
        String ErrorBackoffSeconds = "backoffSeconds";
        
        /**
         * Error message to describe the details of the error associated with
         * this ad slot.
         */
        String ErrorDescription = "description";

        /**
         * The cause for which the ad slot was unfulfilled.
         */
        String UnfulfilledCause = "unfulfilledCause";
    }

    private static final String LOG_TAG = SelectAdsResult.class.getSimpleName();
        
    private final Map<String, AdSlotResult> mAds;
    private final String mRequestId;
    
    /**
     * Constructor.
     * 
     * @param data
     *        The data {@link org.json.JSONObject} to initialize from.
     * @param requestId The request id that was exposed to the selectAds call.
     */
    public SelectAdsResult(JSONObject data, String requestId) {
        this(data, null, null, requestId);
    }
    
    /**
     * Constructor for an error result.
     * 
     * @param errorType
     *        The type of error that occured, which may be a constant, but is
     *        not otherwise defined.
     * @param errorMessage The message associated with the error.
     * @param requestId The request id that was exposed to the selectAds call.
     */
    public SelectAdsResult(String errorType, String errorMessage, String requestId) {
        this(null, errorType, errorMessage, requestId);
    }

    /**
     * Constructor.
     * 
     * @param response
     *        The {@link com.meldelix.sdk.zap.network.SimpleHttpResponse} to initialize
     *        Detailed Results from.
     * @param requestId The request id that was exposed to the selectAds call.
     */
    public SelectAdsResult(SimpleHttpResponse response, String requestId) {
        super(response);
        mRequestId = requestId;
        mAds = readAds(getData(), requestId);
    }

    /**
     * Constructor.
     * 
     * @param data
     *        The data {@link org.json.JSONObject} to initialize Detailed Results
     *        from.
     * @param errorType
     *        The type of error that occured, which may be a constant, but is
     *        not otherwise defined.
     * @param errorMessage
     *        The result message.
     * @param requestId The request id that was exposed to the selectAds call.
     */
    protected SelectAdsResult(Object data, String errorType, String errorMessage, String requestId) {
        super(data, errorType, errorMessage);
        mRequestId = requestId;
        // The cast fails if data is neither a JSONObject nor null; null gives an empty map.
        mAds = readAds((JSONObject)data, requestId);
    }
    
    /**
     * Retrieves the Map of {@link com.meldelix.sdk.zap.model.AdSlotResult}s
     * with slotNames as the keys, identifying success or failure for a given ad slot.  
     * If successful, the {@link com.meldelix.sdk.zap.model.AdSlotResult} contains the
     * line items to be shown in that ad slot.  
     * 
     * @return The map of ads.
     */
    public Map<String, AdSlotResult> getAds() {
        return mAds;
    }
    
    /**
     * Retrieves the request id.
     * 
     * @return The request id used.
     */
    public String getRequestId() {
        return mRequestId;
    }

    /**
     * Parses the {@link java.lang.Object} passed in, inflating all ads
     * contained in its structure to a newly created {@link java.util.Map} of 
     * string slot names to ad results.
     * 
     * @param data
     *        The {@link java.lang.Object} containing ad and errors data.
     *        Any type of {@link java.lang.Object} passed. Parsing of the
     *        {@link java.lang.Object} is handled inside this method.
     * @param requestId The request id that was exposed to the selectAds call.
     * @return A {@link java.util.Map} of ad slot results, keyed by name.
     */
    public static HashMap<String, AdSlotResult> readAds(Object data, String requestId) {
        HashMap<String, AdSlotResult> ads = new HashMap<String, AdSlotResult>();

        if (data instanceof JSONObject) {
            // Ads are read before errors so that readErrors can find and annotate a slot that
            // already has ads.
            readAds((JSONObject) data, requestId, ads);
            readErrors((JSONObject) data, requestId, ads);
        }
        
        return ads;
    }

    /**
     * Reads results into adsmap.
     * 
     * @param data
     *        The data {@link org.json.JSONObject} to get ads from.
     * @param requestId The request id that was exposed to the selectAds call.
     * @param adsMap
     *        The ads {@link java.util.Map} to parse ad results into.
     */
    protected static void readAds(JSONObject data, String requestId, Map<String, AdSlotResult> adsMap) {
        JSONArray adArray = data.optJSONArray(SelectAdsResultKey.AdSlots);

        if (adArray != null) {
            for (int i = 0; i < adArray.length(); i++) {
                try {
                    JSONObject adJson = adArray.getJSONObject(i);

                    AdSlotResult ad = new AdSlotResult();
                    ad.ads = LineItem.getAdsWithRequestId(adJson, requestId);
                    // Both first and last are set only when the list has items; an empty list
                    // leaves them unset. With one item, first and last are the same line item.
                    if (!ad.ads.isEmpty()) {
                        ad.ad = ad.ads.get(0);
                        ad.lastAd = ad.ads.get(ad.ads.size() - 1);
                    }

                    // A missing name throws and skips this entry alone; the other slots are still
                    // read.
                    ad.adSlotName = adJson.getString(SelectAdsResultKey.AdSlotName);
                    // Zero means the slot may be asked for again right away, unless an error entry
                    // below sets a backoff.
                    ad.nextAvailabilityCheckTs = 0;
                    ad.requestId = requestId;
                    // If two entries share a name, the later one replaces the earlier.
                    adsMap.put(ad.adSlotName, ad);
                    
                } catch (JSONException jsonException) {
                    Log.e(LOG_TAG, "Exception parsing AdSlotResults for request " + requestId, jsonException);
                }
            }
        }
    }
    
    /**
     * Reads error results into adsmap.  Since ads and errors may be mutually 
     * exclusive or currently coexist, any slot error description will be
     * appended to the name's corresponding adSlotResult.
     * 
     * @param data
     *        The data {@link org.json.JSONObject} to get ads from.
     * @param requestId The request id that was exposed to the selectAds call.
     * @param adsMap
     *        The ads {@link java.util.Map} to parse ad results into.
     */    
    protected static void readErrors(JSONObject data, String requestId, Map<String, AdSlotResult> adsMap) {
        JSONArray adArray = data.optJSONArray(SelectAdsResultKey.Errors);

        if (adArray != null) {
            for (int i = 0; i < adArray.length(); i++) {
                try {
                    JSONObject errorJson = adArray.getJSONObject(i);                    
                    
                    AdSlotResult ad;
                    String adSlotName = errorJson.getString(SelectAdsResultKey.ErrorAdSlotName);                    
                    // An error for a slot that already has ads updates that entry, so its line
                    // items stay in place.
                    if (adsMap.containsKey(adSlotName)) {
                        // If this is present, this error isn't exclusive
                        ad = adsMap.get(adSlotName); 
                    }else {
                        ad = new AdSlotResult();
                    }
                    ad.requestId = requestId;
                    ad.adSlotName = adSlotName;
                    // The backoff is given in seconds and the stored time is in epoch
                    // milliseconds; for example, 30 seconds gives now + 30000. With no backoff
                    // value this is zero added, so the slot may be retried at once.
                    ad.nextAvailabilityCheckTs = System.currentTimeMillis() + errorJson.optLong(SelectAdsResultKey.ErrorBackoffSeconds)*1000;
                    // Missing fields become empty strings, not null.
                    ad.errorMessage = errorJson.optString(SelectAdsResultKey.ErrorDescription);
                    ad.serverUnfulfilledBitmask = errorJson.optString(SelectAdsResultKey.UnfulfilledCause);                   
                                        
                    adsMap.put(adSlotName, ad);
                    
                } catch (JSONException jsonException) {
                    Log.e(LOG_TAG, "Exception parsing AdSlotResult errors for request " + requestId, jsonException);
                }
            }
        }
    }
}
