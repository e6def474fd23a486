package com.meldelix.sdk.zap.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A credit earned by watching an incentivized ad: the signed reward claim and provider payload
 * that the ad engine grants, with the ad slot and impression it came from.
 */
public class IncentivizedCredit {

    interface Json {
        String AD_SLOT_NAME = "adSlotName";
        String IMPRESSION_ID = "impressionId";
        String REWARD_CLAIM = "rewardClaim";
        String REWARD_CLAIM_SIGNATURE = "rewardClaimSignature";
        String PROVIDER_PAYLOAD = "providerPayload";
        String PROVIDER_PAYLOAD_SIGNATURE = "providerPayloadSignature";
    }

    private final String mAdSlotName;
    /**
     * Not final, because the constructors fill it in after chaining and setImpressionId can change
     * it later.
     */
    private String mImpressionId;
    private final String mRewardClaim;
    private final String mRewardClaimSignature;
    private final String mProviderPayload;
    private final String mProviderPayloadSignature;

    public IncentivizedCredit(String adSlotName, String rewardClaim, String rewardClaimSignature,
                              String providerPayload, String providerPayloadSignature) {
        mAdSlotName = adSlotName;
        mRewardClaim = rewardClaim;
        mRewardClaimSignature = rewardClaimSignature;
        mProviderPayload = providerPayload;
        mProviderPayloadSignature = providerPayloadSignature;
    }

    /**
     * Reads a credit written by toJsonString, for the given ad slot and impression.
     */
    public IncentivizedCredit(String creditJson, String adSlotName, String impressionId) throws JSONException {
        // The impressionId argument is assigned after the JSON is read, so it replaces any
        // impression id stored there. A non-null adSlotName likewise replaces the stored slot.
        this(new JSONObject(creditJson), adSlotName);
        mImpressionId = impressionId;
    }

    /**
     * Reads a credit written by toJsonString.
     */
    public IncentivizedCredit(String creditJson) throws JSONException {
        // Both the ad slot and the impression id come from the JSON. A missing key gives null.
        this(new JSONObject(creditJson), null);
    }

    private IncentivizedCredit(JSONObject json, String adSlotName) {
        // A non-null adSlotName wins over the JSON's. The null fallback keeps a missing key null
        // instead of "".
        this(adSlotName != null ? adSlotName : json.optString(Json.AD_SLOT_NAME, null),
                json.optString(Json.REWARD_CLAIM, null),
                json.optString(Json.REWARD_CLAIM_SIGNATURE, null),
                json.optString(Json.PROVIDER_PAYLOAD, null),
                json.optString(Json.PROVIDER_PAYLOAD_SIGNATURE, null));
        mImpressionId = json.optString(Json.IMPRESSION_ID, null);
    }

    /**
     * The inverse of the JSON constructors: feeding toJsonString back in gives an equal credit.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // put with a null value removes the key. Null fields are therefore left out, and the
            // constructors read them back as null.
            json.put(Json.AD_SLOT_NAME, mAdSlotName);
            json.put(Json.IMPRESSION_ID, mImpressionId);
            json.put(Json.REWARD_CLAIM, mRewardClaim);
            json.put(Json.REWARD_CLAIM_SIGNATURE, mRewardClaimSignature);
            json.put(Json.PROVIDER_PAYLOAD, mProviderPayload);
            json.put(Json.PROVIDER_PAYLOAD_SIGNATURE, mProviderPayloadSignature);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number
        }
        return json;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public String getImpressionId() {
        return mImpressionId;
    }

    public void setImpressionId(String impressionId) {
        mImpressionId = impressionId;
    }

    public String getRewardClaim() {
        return mRewardClaim;
    }

    public String getRewardClaimSignature() {
        return mRewardClaimSignature;
    }

    public String getProviderPayload() {
        return mProviderPayload;
    }

    public String getProviderPayloadSignature() {
        return mProviderPayloadSignature;
    }
}
