package com.meldelix.sdk.zap.adengine;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.zap.json.JSONObjectBuilder;
import com.meldelix.sdk.zap.model.IncentivizedCredit;
import com.meldelix.sdk.zap.network.SimpleHttpResponse;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AdEngine API "selectAds" call. Use SelectAdsCall to select ads
 * for the given ad slots.
 * 
 * 
 */
public class SelectAdsCall extends AdEngineMethodCall<SelectAdsResult> {
    
    public interface SelectAdsContextParameter {
        /**
         * Serialized context string of the current ad user.
         */
        String Serialized = "serialized";
        
        /**
         * The user agent string of the device.
         */
        String UserAgent = "device.userAgent";

        /**
         * List of applications which are currently installed for this user. 
         */
        String InstalledApps = "user.gamelist";
        
        String MadConfigurationVersion = "madConfiguration.version";
                
        /**
         * Whether rewarded ads are enabled for the app client.
         */  
        String RewardEnabled = "appClient.rewardEnabled";

        String BurstlyVersion = "client.burstlyVersion";

        /**
         * The maximum number of line items to be included in an ad slot.
         */
        String MaxWaterfallLineItems = "client.maxWaterfallLineItems";        
     }
    
    interface SelectAdsParameter {
        /**
         * {@link org.json.JSONArray} of slot names that ads will be selected for. 
         * 
         */
        String AdSlotNames = "adSlotNames";
        
        /**
         * Pending incentivized credits, keyed by ad slot name, each holding
         * an array of impression ids.
         */
        String IncentivizedGrantPending = "incentivized.grantPending";

        /**
         * The request id is the UUID that identifies a SelectAdsCall and is
         * passed on to the selected line items.
         */
        String RequestId = "requestId";
    }
    
    private static final String METHOD = "selectAds";
    
    private final JSONArray mSlotNames;

    private final String mRequestId;
    
    /**
     * Instantiates a {@link SelectAdsCall}, specifying the slot name to select
     * ads for. It also generates a new random request id. 
     * 
     * @param ctx
     *        the Context that initiated this {@link AdEngineMethodCall}.
     * @param slotName
     *        the name of the slot to select ads for.
     * @param appId
     *        the id of the client that this call pertains to.
     *        
     */
    public SelectAdsCall(Context ctx, String slotName, int appId) {
        // Each call built without an explicit request id gets a fresh random UUID.
        this(ctx, slotName, UUID.randomUUID().toString(), appId);
    }
    
    /**
     * Instantiates a {@link SelectAdsCall}, specifying the slot names to select
     * ads for. It also generates a new random request id. 
     * 
     * @param ctx
     *        the Context that initiated this {@link AdEngineMethodCall}.
     * @param slotNames
     *        {@link java.util.List} of slot names to select ads for.
     * @param appId
     *        the id of the client that this call pertains to.
     *        
     */
    public SelectAdsCall(Context ctx, List<String> slotNames, int appId) {
        this(ctx, slotNames, UUID.randomUUID().toString(), appId);
    }
    
    /**
     * Instantiates a {@link SelectAdsCall}, specifying the slot name to select
     * ads for and a custom request id.
     * 
     * @param ctx
     *        the Context that initiated this {@link AdEngineMethodCall}.
     * @param slotName
     *        the name of the slot to select ads for.
     * @param requestId
     *        unique string that describes the selectAds request.
     * @param appId
     *        the id of the client that this call pertains to.
     *        
     */
    public SelectAdsCall(Context ctx, String slotName, String requestId, int appId) {
        super(ctx, METHOD, appId);
        
        mSlotNames = new JSONArray();
        mSlotNames.put(slotName);

        mRequestId = requestId;
    }
    
    /**
     * Instantiates a {@link SelectAdsCall}, specifying the slot names to select
     * ads for and a custom request id.
     * 
     * @param ctx
     *        the Context that initiated this {@link AdEngineMethodCall}.
     * @param slotNames
     *        list of slot names to select ads for.
     * @param requestId
     *        unique string that describes the selectAds request.
     * @param appId
     *        the id of the client that this call pertains to.
     */
    public SelectAdsCall(Context ctx, List<String> slotNames, String requestId, int appId) {
        super(ctx, METHOD, appId);
        
        // Copies the names at construction; a null element is stored as JSON null and never
        // matches a credit's slot.
        mSlotNames = new JSONArray(slotNames);

        mRequestId = requestId;
    }
    
    /**
     * Gets the request id of this SelectAdsCall.
     * 
     * @return the unique id associated with this call.
     */
    public String getRequestId() {
        return mRequestId;
    }

    @Override
    protected JSONObject getContext() throws JSONException {
        JSONObject context = super.getContext();
        
        // Add request id into context.
        context.put(SelectAdsParameter.RequestId, mRequestId);

        // Add all incentivizedGrantPending into context.
        context.put(SelectAdsParameter.IncentivizedGrantPending, getPendingCredits());

        return context;
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject params = super.getParameters();
        params.put(SelectAdsParameter.AdSlotNames, mSlotNames);
        
        return params;
    }
    
    @Override
    public SelectAdsResult createResult(SimpleHttpResponse response) {
        return new SelectAdsResult(response, mRequestId);
    }
    
    JSONObject getPendingCredits() {
        // Without slot names no credit can match, so the shared storage is not even loaded.
        if (mSlotNames == null || mSlotNames.length() == 0) {
            return null;
        }

        List<IncentivizedCredit> allCredits = PendingCreditStorage.getSharedStorage(mApplicationContext).getPendingCredits();
        if (allCredits == null || allCredits.size() == 0) {
            return null;
        }
        JSONObjectBuilder jsonBuilder = new JSONObjectBuilder();
        for(IncentivizedCredit singleCredit : allCredits) {
            // Credits with no slot or no impression id cannot be placed under a slot key, so they
            // are skipped.
            if(TextUtils.isEmpty(singleCredit.getAdSlotName())
                    || TextUtils.isEmpty(singleCredit.getImpressionId())) {
                continue;
            }
            boolean found = false;
            // Only credits for slots in this request are sent. Given slots [a] and credits a:i1,
            // a:i2, b:i3, the result is {"a":["i1","i2"]}.
            for(int slotIndex = 0; slotIndex < mSlotNames.length(); slotIndex++) {
                String slotName = mSlotNames.optString(slotIndex);
                if(singleCredit.getAdSlotName().equals(slotName)) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                continue;
            }

            // The first credit for a slot creates its array; later ones append to it, so duplicate
            // impression ids are kept.
            JSONArray impressionArray = jsonBuilder.getJSONObject().optJSONArray(singleCredit.getAdSlotName());
            if(impressionArray == null) {
                impressionArray = new JSONArray();
                jsonBuilder.put(singleCredit.getAdSlotName(), impressionArray);
            }
            impressionArray.put(singleCredit.getImpressionId());
        }

        // Returns null instead of an empty object, so the caller leaves the key out.
        if (jsonBuilder.getJSONObject().length() > 0) {
            return jsonBuilder.getJSONObject();
        }
        return null;
    }
}
