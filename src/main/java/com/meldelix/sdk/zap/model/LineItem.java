package com.meldelix.sdk.zap.model;

import com.meldelix.sdk.zap.expression.Expression;
import com.meldelix.sdk.zap.expression.ExpressionSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper around the json response from Zeta, capable of converting from a {@link JSONObject} and exposing its values in a strongly typed manner.
 * It contains an ad slot name, height, width, and other key attributes, along with the all ad contents of the ad slot it was requested from.
 */
public class LineItem  {

    // <editor-fold defaultstate="collapsed" desc="JSONObject interfaces.">
    public interface AdSlotJson {
        static final String NAME = "name";

        static final String HEIGHT = "height";
        static final String WIDTH = "width";

        static final String INTERSTITIAL_CLOSE_DELAY = "interstitialCloseDelay";
        static final String PRESTITIAL_LOAD_INTERVAL = "prestitialLoadInterval";

        static final String TYPE = "type";

        static final String ROTATION_INTERVAL = "rotationInterval";
        static final String ROTATION_INTERVALS = "rotationIntervals";
        static final String ROTATION_CAP = "rotationCap";
        static final String ROTATION_CAPS = "rotationCaps";

        static final String LOAD_TIMEOUT = "loadTimeout";
        static final String PROVIDER_TIMEOUT = "providerTimeout";
        static final String TOAST_DURATION = "toastDuration";

        static final String LINE_ITEMS = "lineItems";

        static final String CLICK_THROUGH_ENABLED = "clickThroughEnabled";
        static final String PRECACHE_TTL = "precacheTTL";

        static final String VALUE = "value";

        static final String W2E_PROVIDER_PAYLOAD = "w2eProviderPayload";
        static final String W2E_PROVIDER_PAYLOAD_SIGNATURE = "w2eProviderPayloadSignature";
        static final String W2E_REWARD_CLAIM = "w2eRewardClaim";
        static final String W2E_REWARD_CLAIM_SIGNATURE = "w2eRewardClaimSignature";
        static final String W2E_ACTIVITY_ID = "w2eActivityId";
        static final String W2E_REWARD = "w2eRewards";
        static final String W2E_LOCALIZATION_MAP = "w2eLocalizationMaps";
    }

    private static final class LineItemJson {
        static final String ID = "id";

        static final String IMPRESSION_ID = "impressionId";

        static final String CLIENT_TARGETING = "clientTargeting";

        static final String CREATIVES = "creatives";

        static final String LOCALIZATION_MAP = "localizationMaps";

        static final String TARGET_GAME_NAME = "targetGameName";
        static final String TARGET_GAME_ID = "targetGameId";

        static final String SERIALIZED = "serialized";
    }

    private static final class CreativeJson {
        static final String ID = "id";

        static final String TYPE = "type";

        static final String REDIRECT = "redirect";

        static final String TRACKING_URLS = "trackingURLs";

        static final String DURATION = "duration";

        static final String CONTENTS = "contents";

        static final String PROVIDER_ID = "providerId";

        static final String INTERNAL_FEATURES_ACCESS = "internalFeaturesAccess";

        static final String CLOSE_AD_ON_CLICKTHROUGH = "closeAdOnClickthrough";

        static final String AD_SLOT_OVERRIDES = "adSlotOverrides";

        static final String INCENTIVIZED = "incentivized";

        static final String LAUNCH_URL = "launchUrl";
    }

    private static interface IncentivizedRewardJson {
        static final String TYPE = "type";
        static final String VALUE = "value";
    }

    public interface W2ELocalizationMapJson {
        static final String CONGRATS_MSG = "congratsMsg";
        static final String CONFIRM_DISMISS_MSG = "confirmDismissMessage";
        static final String CONFIRM_DISMISS_RESUME_BUTTON = "confirmDismissResumeButton";
        static final String CONFIRM_DISMISS_STOP_BUTTON = "confirmDismissStopButton";
    }

    public enum AdSlotType {

        Banner("banner")
        ,   Incentivized("watch2earn")
        ,   Interstitial("interstitial")
        ,   Prestitial("prestitial")
        ,   Configuration("zacConfiguration")

        ,	XPromoNewsTab("xnewstab")
        ,	XPromoTicker("xticker")
        ,   XPromoChiclet("xchiclets")
        ;

        private final String mKey;

        /**
         * Sets the key.
         * @param key
         */
        private AdSlotType(String key) {
            mKey = key;
        }

        /**
         * Returns the key.
         * @return string key
         */
        public String getKey() {
            return mKey;
        }

        /**
         * Gets an {@link AdSlotType} enum value by key.
         * @param key The key value for the enum to return.
         * @return The {@link AdSlotType} enum corresponding to the key specified, if no match is found then null.
         */
        public static AdSlotType getByKey(String key) {
            // Matching is exact and case-sensitive against the wire keys. An unknown or null key
            // returns null because equals never matches null.
            for (AdSlotType type : values()) {
                if (type.getKey().equals(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum AdCreativeType {

        Image("IMAGE")
        ,   Video("VIDEO")
        ,   Rich("RICH")
        ,   ThirdParty("THIRDPARTY")
        ,   Configuration("ZAC_CONFIGURATION")

        ,	OfferWall("OFFERWALL")
        ;

        private String mKey;

        /**
         * Sets the key.
         * @param key
         */
        private AdCreativeType(String key) {
            mKey = key;
        }

        /**
         * Returns the key.
         * @return string key
         */
        public String getKey() {
            return mKey;
        }

        /**
         * Gets an {@link AdCreativeType} enum value by key.
         * @param key The key value to search enum keys for.
         * @return The {@link AdCreativeType} enum corresponding to the key specified, if no match is found then null.
         */
        public static AdCreativeType getByKey(String key) {
            // Exact, case-sensitive match on the upper-case wire keys. Any other string, including
            // null, returns null.
            for (AdCreativeType type : values()) {
                if (type.getKey().equals(key)) {
                    return type;
                }
            }
            return null;
        }
    }
      
    // </editor-fold>

    public static final String PROVIDER_BURSTLY = "burstly";
    public static final String PROVIDER_TRIALPAY = "trialpay";

    /**
     * Toast duration used when neither the ad slot nor an override sets one.
     */
    private static final int DEFAULT_TOAST_DURATION = 5;
    /**
     * A rotation cap of 0 applies when the server sends none.
     */
    private static final int DEFAULT_ROTATION_CAP = 0;

    /**
     * Key into the watch-to-earn localization map for the congratulations text.
     */
    private static final String W2E_CONGRATS_MESSAGE_KEY = LineItem.W2ELocalizationMapJson.CONGRATS_MSG;

    private int mLineItemId;
    private int mCreativeId;

    private String mRequestId;

    private String mSlotName;
    private String mTargetGameName;
    private long mTargetGameId;

    private int mHeight;
    private int mWidth;

    private int mRotationInterval = DEFAULT_ROTATION_CAP;
    private int mRotationCap;

    private int mCloseDelay;

    private int mPrestitialLoadInterval;

    private AdSlotType mType;

    private int mLoadTimeout;
    private int mProviderTimeout;
    private int mToastDuration;

    private AdCreativeType mCreativeType;
    
    private boolean mClickThroughEnabled;
    private int mPrecacheTTL;

    private String mImpressionId;

    private String mProviderId;

    private String mRedirectURL;
    private int mDuration;
    private boolean mRewardCreative = false;
    private boolean mIsSerializable;
    private boolean mCloseAdOnClickthrough;
    private String mLaunchUrl;

    private IncentivizedCredit mIncentivizedCredit;
    private IncentivizedReward mIncentivizedReward;
    private String mIncentivizedActivityId;
    private Map<String, String> mIncentivizedLocalizationMap;
    private JSONObject mIncentivizedLocalizationJsonObject;

    private boolean mHasAttemptedLoad;
    /**
     * Set per creative from internalFeaturesAccess and false when absent.
     */
    private boolean mInternalFeaturesAccess;

    /**
     * Filled only from the line item's own localizationMaps, separate from the watch-to-earn map.
     */
    private final Map<String, String> mLineItemLocalizationMap = new HashMap<String, String>();

    private final ArrayList<AdContent> mAdContents = new ArrayList<AdContent>();

    private final ArrayList<String> mTrackingUrls = new ArrayList<String>();

    private Expression mClientTargeting;

    /**
     * Creates a base ad slot model from a json response.
     * @param adSlotJsonObject JSON response object containing the adslot level values.
     * @param requestId ID of the request
     * @throws JSONException If the ad slot json object does not contain the typical attributes of an ad slot.
     * @see {@link LineItem.AdSlotJson}
     */
    public LineItem(JSONObject adSlotJsonObject, String requestId) throws JSONException {
        // With a null object, every field keeps its Java default (0, false, null) and
        // mRotationInterval keeps DEFAULT_ROTATION_CAP.
        if(adSlotJsonObject != null)
        {
            mRequestId = requestId;

            // Parse the basic parameters
            mSlotName = adSlotJsonObject.getString(LineItem.AdSlotJson.NAME);
            mHeight = adSlotJsonObject.getInt(LineItem.AdSlotJson.HEIGHT);
            mWidth = adSlotJsonObject.getInt(LineItem.AdSlotJson.WIDTH);
            // A value of -1 marks a setting the server did not send. Consumers are expected to
            // apply their own default in that case.
            mRotationInterval = adSlotJsonObject.optInt(LineItem.AdSlotJson.ROTATION_INTERVAL, -1);
            mPrestitialLoadInterval = adSlotJsonObject.optInt(LineItem.AdSlotJson.PRESTITIAL_LOAD_INTERVAL, -1);
            mRotationCap = adSlotJsonObject.optInt(LineItem.AdSlotJson.ROTATION_CAP, DEFAULT_ROTATION_CAP);
            // Null when the type key is missing or unknown.
            mType = LineItem.AdSlotType.getByKey(adSlotJsonObject.optString(LineItem.AdSlotJson.TYPE));
            mCloseDelay = adSlotJsonObject.optInt(LineItem.AdSlotJson.INTERSTITIAL_CLOSE_DELAY, -1);
            mLoadTimeout = adSlotJsonObject.optInt(LineItem.AdSlotJson.LOAD_TIMEOUT, -1);
            mProviderTimeout = optIntFromNestedValue(adSlotJsonObject, LineItem.AdSlotJson.PROVIDER_TIMEOUT, -1);
            mToastDuration = optIntFromNestedValue(adSlotJsonObject, LineItem.AdSlotJson.TOAST_DURATION, DEFAULT_TOAST_DURATION);
            // The fallback is the field's current value, which is false at this point in
            // construction.
            mClickThroughEnabled= optBooleanFromNestedValue(adSlotJsonObject, LineItem.AdSlotJson.CLICK_THROUGH_ENABLED, mClickThroughEnabled);
            mPrecacheTTL = optIntFromNestedValue(adSlotJsonObject, LineItem.AdSlotJson.PRECACHE_TTL, -1); // If not set then we will use the default.

        }
    }

    /**
     * For an ad slot json object containing a line item collection, parses every line item contained within.
     * @param adSlotJsonObject JSON Response object containing the adslot properties.
     * @param requestId ID of the request
     * @return A collection of every line item contained in the ad slot, specified by json response at the time of evaluation.
     * @throws JSONException If the json object does not contain the typical attributes of an ad slot.
     * @see {@link LineItem.AdSlotJson}
     */
    public static List<LineItem> getAdsWithRequestId(JSONObject adSlotJsonObject, String requestId) throws JSONException {

    	// Every line item is built from the same ad slot object, so slot-level values such as
    	// name, size and timeouts start out identical across the list. Only the line item and
    	// creative parsing below makes them differ.
    	List<LineItem> adSlots = new ArrayList<LineItem>();

        // Do the line items exist? If so, build a line item for each of them.
        JSONArray lineItems = adSlotJsonObject.optJSONArray(LineItem.AdSlotJson.LINE_ITEMS);		

        if(lineItems != null)
        {
            for(int i = 0; i < lineItems.length(); i++)
            {
                // A fresh LineItem per array entry keeps the per-item content lists, tracking URLs
                // and localization map apart. The objects in the returned list share no mutable
                // state.
                LineItem lineItem = new LineItem(adSlotJsonObject, requestId);

                JSONObject lineItemObject = lineItems.getJSONObject(i);


                // parse
                parseRewardEligibility(lineItem, lineItemObject);
                parseIncentivization(lineItem, adSlotJsonObject);
                parseLocalizationMap(lineItem, adSlotJsonObject);
                parseLineItemAndCreatives(lineItem, lineItemObject);

                // Get Items
                adSlots.add(lineItem);
            }
        }

        return adSlots;
    }


    /**
     * Parses the W2EMap and adds it to the LineItem object.
     * @param lineItem The line item being built
     * @param adSlotJsonObject The base JSON used to build the line item
     */
    private static void parseLocalizationMap(LineItem lineItem, JSONObject adSlotJsonObject) {
        // Only the first object of w2eLocalizationMaps is used. Without it, the existing map and
        // JSON object are left untouched.
        if (adSlotJsonObject.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP) != null && adSlotJsonObject.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0) != null) {
            lineItem.mIncentivizedLocalizationJsonObject = adSlotJsonObject.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0);
            lineItem.mIncentivizedLocalizationMap = lineItem.createWatchToEarnLocalizationMap();
        }
    }

    /**
     * Parses out the incentivized reward eligibility off the line item's creative.
     * @param lineItem
     * @param lineItemObject
     * @throws JSONException
     */
    private static void parseRewardEligibility(LineItem lineItem,JSONObject lineItemObject) throws JSONException {
        if (lineItemObject == null) {
            throw new JSONException("line item json is null");
        }
        // getJSONArray throws JSONException when the line item has no creatives array, so such an
        // item aborts the whole list.
        JSONArray creatives = lineItemObject.getJSONArray(LineItem.LineItemJson.CREATIVES);
        if(creatives != null && creatives.length() > 0) {
            // Only the first creative decides reward eligibility, matching
            // parseLineItemAndCreatives, which also only parses creatives[0].
            lineItem.mRewardCreative = creatives.getJSONObject(0).optBoolean(CreativeJson.INCENTIVIZED, false);
        }
    }

    /**
     * Parses the incentivized specific components of the line item.
     * @param lineItem
     * @param adSlotJsonObject
     * @throws JSONException
     */
    private static void parseIncentivization(LineItem lineItem,JSONObject adSlotJsonObject) throws JSONException {
        if (adSlotJsonObject == null) {
            throw new JSONException("json response is null");
        }

        // Incentivization specific parameters.
        if (lineItem.isIncentivized()) {
            lineItem.mIncentivizedCredit = new IncentivizedCredit(lineItem.mSlotName,
                    adSlotJsonObject.optString(LineItem.AdSlotJson.W2E_REWARD_CLAIM),	// Optional
                    adSlotJsonObject.optString(LineItem.AdSlotJson.W2E_REWARD_CLAIM_SIGNATURE),	// Optional
                    adSlotJsonObject.optString(LineItem.AdSlotJson.W2E_PROVIDER_PAYLOAD),	// Optional
                    adSlotJsonObject.optString(LineItem.AdSlotJson.W2E_PROVIDER_PAYLOAD_SIGNATURE));	// Optional
            lineItem.mIncentivizedActivityId = adSlotJsonObject.optString(LineItem.AdSlotJson.W2E_ACTIVITY_ID);	// Optional

            // Only the first reward is used.
            if(adSlotJsonObject.optJSONArray(AdSlotJson.W2E_REWARD) != null && adSlotJsonObject.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0) != null) {
                JSONObject json = adSlotJsonObject.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0);

                lineItem.mIncentivizedReward = new IncentivizedReward(json.optString(IncentivizedRewardJson.TYPE), json.optString(IncentivizedRewardJson.VALUE));
            }

            // This duplicates parseLocalizationMap for incentivized items. parseLocalizationMap
            // then runs again for every item and gives the same result.
            if (adSlotJsonObject.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP) != null && adSlotJsonObject.getJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0) != null) {
                lineItem.mIncentivizedLocalizationJsonObject = adSlotJsonObject.getJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0);
                lineItem.mIncentivizedLocalizationMap = lineItem.createWatchToEarnLocalizationMap();
            }
        }
    }

    /**
     * Parses the line item's information and creative information.
     * @param lineItem
     * @param lineItemObject
     * @throws JSONException
     */
    private static void parseLineItemAndCreatives(LineItem lineItem, JSONObject lineItemObject) throws JSONException {
        lineItem.mLineItemId = lineItemObject.getInt(LineItem.LineItemJson.ID);
        lineItem.mImpressionId = lineItemObject.getString(LineItem.LineItemJson.IMPRESSION_ID);

        // Null when the line item has no clientTargeting object, which hasClientTargeting()
        // reports as no targeting.
        lineItem.mClientTargeting = ExpressionSerializer.fromJson(lineItemObject.optJSONObject(LineItem.LineItemJson.CLIENT_TARGETING));

        lineItem.mTargetGameName = lineItemObject.optString(LineItem.LineItemJson.TARGET_GAME_NAME);
        lineItem.mTargetGameId = lineItemObject.optLong(LineItemJson.TARGET_GAME_ID);

        // Only the first object of localizationMaps is read. Its keys are added to the line item
        // map, so repeated calls would accumulate entries rather than replace them.
        if (lineItemObject.optJSONArray(LineItemJson.LOCALIZATION_MAP) != null && lineItemObject.getJSONArray(LineItemJson.LOCALIZATION_MAP).optJSONObject(0) != null) {
            JSONObject localizationObject = lineItemObject.getJSONArray(LineItemJson.LOCALIZATION_MAP).optJSONObject(0);

            Iterator<?> localizationKeys = localizationObject.keys();

            //For every item in the response, i.e length will vary
            while(localizationKeys.hasNext()) {
                String key = (String)localizationKeys.next();

                // getString throws JSONException for a key whose value is absent.
                lineItem.mLineItemLocalizationMap.put(key, localizationObject.getString(key));
            }
        }

        lineItem.mIsSerializable = lineItemObject.optBoolean(LineItem.LineItemJson.SERIALIZED, false);

        // Do the creatives exist? If so, parse the first object in the array.
        JSONArray creatives = lineItemObject.getJSONArray(LineItem.LineItemJson.CREATIVES);
        // Only the first creative is parsed. Its adSlotOverrides are applied after parseCreative
        // so they see the slot-level values from the constructor.
        if(creatives != null && creatives.length() > 0)
        {
            JSONObject creative = creatives.getJSONObject(0);
            lineItem.parseCreative(creative);

            JSONObject overrideJsonObject = creative.optJSONObject(LineItem.CreativeJson.AD_SLOT_OVERRIDES);
            lineItem.setOverridesIfPresent(overrideJsonObject);
        }

        // Lastly, set the impression ID on the incentivized credit.
        if(lineItem.mIncentivizedCredit != null)
        {
            lineItem.mIncentivizedCredit.setImpressionId(lineItem.mImpressionId);
        }
    }

    /**
     * Parses the creative object and builds an Ad Content object for each entry in its contents array.
     * @param creativeObject JSON server response containing the contents of a creative to parse.
     * @throws JSONException If the creative json object does not contain the typical attributes of a creative.
     * @see {@link LineItem.CreativeJson}
     * @see {@link AdContent}
     */
    private void parseCreative(JSONObject creativeObject) throws JSONException {
        // cannot continue without valid object
        if (creativeObject == null) {
            throw new JSONException("creative json is null");
        }

        // ID
        this.mCreativeId = creativeObject.getInt(LineItem.CreativeJson.ID);

        // Type
        String creativeType = creativeObject.getString(LineItem.CreativeJson.TYPE);
        // Null for a creative type string with no matching enum key.
        mCreativeType = LineItem.AdCreativeType.getByKey(creativeType);

        // Redirect
        this.mRedirectURL = creativeObject.optString(LineItem.CreativeJson.REDIRECT, null);

        // Duration
        this.mDuration = creativeObject.optInt(LineItem.CreativeJson.DURATION, -1);

        // Provider id
        this.mProviderId = creativeObject.optString(LineItem.CreativeJson.PROVIDER_ID);

        this.mInternalFeaturesAccess = creativeObject.optBoolean(LineItem.CreativeJson.INTERNAL_FEATURES_ACCESS, false);

        // Close ad onclick through
        this.mCloseAdOnClickthrough = creativeObject.optBoolean(LineItem.CreativeJson.CLOSE_AD_ON_CLICKTHROUGH, false);

        // Launch URL
        this.mLaunchUrl = creativeObject.optString(LineItem.CreativeJson.LAUNCH_URL);

        // Contents
        final int contentCount;
        JSONArray contents = creativeObject.optJSONArray(LineItem.CreativeJson.CONTENTS);
        // An empty or missing contents array leaves mAdContents empty, and getFirstAdContent()
        // then returns null.
        if(contents != null && (contentCount = contents.length()) > 0)
        {
            for(int i = 0; i < contentCount; i++)
            {
                // Each content entry must be a JSON object, otherwise getJSONObject throws and the
                // whole creative fails to parse.
                AdContent content = new AdContent(contents.getJSONObject(i));
                this.mAdContents.add(content);
            }
        }

        JSONArray trackingUrls = creativeObject.optJSONArray(LineItem.CreativeJson.TRACKING_URLS);

        if(trackingUrls != null)
        {
            final int urlCount = trackingUrls.length();
            for (int i = 0; i<urlCount; i+= 1) {
                this.mTrackingUrls.add(trackingUrls.getString(i));
            }
        }
    }

    @Deprecated
    public void setAdSlotType(AdSlotType type) {
        mType = type;
    }

    /**
     * Parses ad slot properties off the creative json object. While content, and id differ per creative, these attributes will not vary in a single instance of the json object.
     * @param overrideObject JSON object containing optional override values.
     * @see {@link LineItem.AdSlotJson}
     */
    public void setOverridesIfPresent(JSONObject overrideObject)
    {
        // Each override uses the current value as its default, so a key absent from the override
        // object leaves the ad slot level value unchanged.
        if(overrideObject != null)
        {
            this.mHeight = overrideObject.optInt(LineItem.AdSlotJson.HEIGHT, this.getHeight());
            this.mWidth = overrideObject.optInt(LineItem.AdSlotJson.WIDTH, this.getWidth());

            // Overrides read the plural keys rotationIntervals and rotationCaps, while the
            // constructor reads the singular rotationInterval and rotationCap.
            this.mRotationInterval = optIntFromNestedValue(overrideObject, LineItem.AdSlotJson.ROTATION_INTERVALS, this.getRotationInterval());
            this.mRotationCap = optIntFromNestedValue(overrideObject, LineItem.AdSlotJson.ROTATION_CAPS, this.getRotationCap());

            // The type is resolved again after the override. An unknown type string makes mType
            // null, which changes what isIncentivized() returns below; a slot without a type keeps none.
            this.mType = LineItem.AdSlotType.getByKey(overrideObject.optString(LineItem.AdSlotJson.TYPE, this.mType == null ? null : this.mType.getKey()));

            this.mCloseDelay = overrideObject.optInt(LineItem.AdSlotJson.INTERSTITIAL_CLOSE_DELAY, this.mCloseDelay);

            this.mLoadTimeout = overrideObject.optInt(LineItem.AdSlotJson.LOAD_TIMEOUT, this.getLoadTimeout());
            this.mProviderTimeout = optIntFromNestedValue(overrideObject, LineItem.AdSlotJson.PROVIDER_TIMEOUT, this.getProviderTimeout());
            this.mToastDuration = optIntFromNestedValue(overrideObject, LineItem.AdSlotJson.TOAST_DURATION, this.getToastDuration());
            
            this.mClickThroughEnabled = optBooleanFromNestedValue(overrideObject, LineItem.AdSlotJson.CLICK_THROUGH_ENABLED, this.isClickThroughEnabled());
            this.mPrecacheTTL = optIntFromNestedValue(overrideObject, LineItem.AdSlotJson.PRECACHE_TTL, this.getPrecacheTTL());

            // Localization at the override level replaces the map parsed from the ad slot, but
            // only when the override carries a non-empty w2eLocalizationMaps array.
            parseLocalizationMap(this, overrideObject);

            // This is checked after the type override above, so an override can switch the
            // incentivized handling on or off for this line item.
            if(this.isIncentivized())
            {
                // Incentivization specific parameters. An item that only the override makes
                // incentivized has no credit yet, and starts from empty values.
                if(this.mIncentivizedCredit == null) {
                    this.mIncentivizedCredit = new IncentivizedCredit(this.mSlotName, "", "", "", "");
                }
                this.mIncentivizedCredit = new IncentivizedCredit(this.mSlotName
                        ,      overrideObject.optString(LineItem.AdSlotJson.W2E_REWARD_CLAIM, this.getIncentivizedCredit().getRewardClaim())	// Optional
                        ,	   overrideObject.optString(LineItem.AdSlotJson.W2E_REWARD_CLAIM_SIGNATURE, this.getIncentivizedCredit().getRewardClaimSignature())	// Optional
                        ,	   overrideObject.optString(LineItem.AdSlotJson.W2E_PROVIDER_PAYLOAD, this.getIncentivizedCredit().getProviderPayload())	// Optional
                        ,      overrideObject.optString(LineItem.AdSlotJson.W2E_PROVIDER_PAYLOAD_SIGNATURE, this.getIncentivizedCredit().getProviderPayloadSignature()));	// Optional

                this.mIncentivizedActivityId = overrideObject.optString(LineItem.AdSlotJson.W2E_ACTIVITY_ID, this.getW2EActivityId());	// Optional

                // Only the first reward object is used, and a missing reward in the override keeps
                // the earlier reward.
                if(overrideObject.optJSONArray(AdSlotJson.W2E_REWARD) != null && overrideObject.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0) != null) {
                    JSONObject json = overrideObject.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0);

                    this.mIncentivizedReward = new IncentivizedReward(json.optString(IncentivizedRewardJson.TYPE), json.optString(IncentivizedRewardJson.VALUE));
                }
            }
        }
    }

    /**
     * Retreives the json objects for the given key, returns only the first object in the array.
     * @param adSlotJsonObject The adSlot object
     * @param key The key to grab the json object for.
     * @return the first object in the array.
     */
    private JSONObject getFirstTargetingObject(JSONObject adSlotJsonObject, String key) {
        JSONArray nestedArray = adSlotJsonObject.optJSONArray(key);
        // Returns null for a missing key, a non-array value or an empty array. Callers then treat
        // the key as a plain scalar.
        return nestedArray != null && nestedArray.length() > 0 ? nestedArray.optJSONObject(0) : null;
    }

    /**
     * Targeting Value Pairs come in as a nested array. For example:
     * "name": "web_rotation_interval",
     "type": [
        {
         "value": 0
        }
     ],

     * If the value is not in this nested form, we fall back to using a normal opt parse.
     * @param adSlotJsonObject The json object passed in by the server response. Typically the lineItem, or ad slot level json object.
     * @param key The key of the parameter to access
     * @param defaultValue The default value to be returned when unable to parse.
     * @return The int version of the stored value.
     */
    private int optIntFromNestedValue(JSONObject adSlotJsonObject, String key, int defaultValue) {
        // Accepts both encodings of a value. For example, {"toastDuration":[{"value":8}]} and
        // {"toastDuration":8} both give 8, and a missing key gives defaultValue. If the array is
        // present but its first object has no "value", it falls back to optInt on the key itself,
        // which does not read an array and so returns defaultValue.
        JSONObject firstNestedObject = getFirstTargetingObject(adSlotJsonObject, key);
        return firstNestedObject != null && firstNestedObject.has(AdSlotJson.VALUE) ?
                firstNestedObject.optInt(AdSlotJson.VALUE, defaultValue)
                : adSlotJsonObject.optInt(key, defaultValue);
    }

    /**
     * Targeting Value Pairs come in as a nested array. For example:
     * "name": "web_rotation_interval",
     "type": [
        {
         "value": 0
        }
     ],

     * If the value is not in this nested form, we fall back to using a normal opt parse.
     * @param adSlotJsonObject The json object passed in by the server response. Typically the lineItem, or ad slot level json object.
     * @param key The key of the parameter to access
     * @param defaultValue The default value to be returned when unable to parse.
     * @return The boolean version of the stored value.
     */
    private boolean optBooleanFromNestedValue(JSONObject adSlotJsonObject, String key, boolean defaultValue) {
        // Same two encodings as optIntFromNestedValue. {"clickThroughEnabled":[{"value":true}]}
        // and {"clickThroughEnabled":true} both give true.
        JSONObject firstNestedObject = getFirstTargetingObject(adSlotJsonObject, key);
        return firstNestedObject != null && firstNestedObject.has(AdSlotJson.VALUE) ?
                firstNestedObject.optBoolean(AdSlotJson.VALUE, defaultValue)
                : adSlotJsonObject.optBoolean(key, defaultValue);
    }

    /**
     * Retrieves the launch URL of the creative.
     * @return The launch URL of the creative.
     */
    public String getLaunchURL() {
        return mLaunchUrl;
    }
    
    public Map<String, String> getLineItemLocalizationMap() {
    		return mLineItemLocalizationMap;
    }

    /**
     * Retrieves the name of the product or feature associated with the line item.
     * @return The targeted game name of the lineItem
     */
    public String getTargetGameName() {
        return mTargetGameName;
    }

    /**
     * Retrieves the game ID the line item is targeted to.
     * @return The targeted game ID of the lineItem.
     */
    public long getTargetGameId() {
        return mTargetGameId;
    }
    /**
     * Returns the request id of the ad request.
     * @return String ID of the request.
     */
    public String getRequestId() {
        return mRequestId;
    }

    /**
     * Returns the ad slot name, used to associate the ad with its serving ad unit.
     * @return The ad slot name.
     * @see {@link LineItem.AdSlotJson#NAME}
     */
    public String getAdSlotName() {
        return mSlotName;
    }

    /**
     * Returns the height of the creative.
     * @return The height of the creative, in pixels.
     * @see {@link LineItem.AdSlotJson#HEIGHT}
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Returns the width of the creative.
     * @return The width of the creative, in pixels.
     * @see {@link LineItem.AdSlotJson#WIDTH}
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Returns the rotation interval of the creative, in seconds.
     * @return The rotation interval of the creative, in seconds.
     * @see {@link LineItem.AdSlotJson#ROTATION_INTERVAL}
     * @see {@link AdSlotType#Incentivized}
     */

    public int getRotationInterval() {
        return mRotationInterval;
    }

    /**
     * Returns the rotation cap, which is the maximum number of times the ad can roate.
     * @return The rotation cap, which is the maximum number of times the ad can roate.
     * @see {@link LineItem.AdSlotJson#ROTATION_CAP}
     * @see {@link AdSlotType#Incentivized}
     */
    public int getRotationCap() {
        return mRotationCap;
    }

    /**
     * Returns the endcap close delay of an interstitial ad, in seconds.
     * @return The endcap close delay, in seconds.
     * @see {@link LineItem.AdSlotJson#INTERSTITIAL_CLOSE_DELAY}
     * @see {@link AdSlotType#Interstitial}
     */
    public int getInterstitialCloseDelay() {
        return mCloseDelay;
    }

    /**
     * Returns the delay in seconds before pre-loading a prestitial ad.
     */
    public int getPrestitialLoadInterval() {
        return mPrestitialLoadInterval;
    }

    /**
     * Returns the timeout during which ads have to finish loading.
     * @return The allotted time to wait for a load.
     */
    public int getLoadTimeout() {
        return mLoadTimeout;
    }

    /**
     * Returns the ad slot type
     */
    public AdSlotType getAdSlotType() {
        return mType;
    }

    /**
     * Return the line item identifier.
     * @return Line item ID.
     */
    public long getLineItemId() {
        // The int ID is widened to long, so values keep their sign.
        return this.mLineItemId;
    }

    /**
     * Return the impression identifier.
     * @return Impression ID.
     */
    public String getImpressionId() {
        return this.mImpressionId;
    }

    /**
     * Return the creative identifier.
     * @return Creative ID.
     */
    public long getCreativeId() {
        return mCreativeId;
    }

    /**
     * Return the creative's type.
     * @return {@link AdCreativeType} enum associated with the creative logic.
     */
    public AdCreativeType getAdCreativeType() {
        return mCreativeType;
    }

    /**
     * Return the redirect URL of the creative.
     * @return The redirect URL of the creative.
     */
    public String getRedirectURL() {
        return mRedirectURL;
    }

    /**
     * Return the creative's duration, in seconds.
     * @return The length of the creative, in seconds.
     */
    public long getDuration() {
        return mDuration;
    }
    /**
     * Return the creative's provider id, if it exists.
     * @return The {@link AdProvider} ID of the creative associated with the line item.
     * @see {@link AdProvider}
     */
    public String getProviderId() {
        // Treats an empty provider ID the same as a missing one.
        return mProviderId != null && mProviderId.length() > 0 ? mProviderId : null;
    }

    /**
     * Return the provider's timeout, in seconds.
     * @return The aloted time, in seconds, the provider has to load before aborting.
     */
    public int getProviderTimeout() {
        return mProviderTimeout;
    }

	/**
	 * Returns the time to live (TTL) of the precached content.
	 * @return the TTL
	 */
	public int getPrecacheTTL() {
		return mPrecacheTTL;
	}

    /**
     * Returns the entire collection of ad contents in the creative.
     * @return A collection of all ad contents contained in the creative.
     * @see {@link LineItem.CreativeJson#CONTENTS}
     * @see {@link AdContent}
     */
    public List<AdContent> getAdContents() {
        return this.mAdContents;
    }

    public List<String> getTrackingUrls() {return this.mTrackingUrls; }

    /**
     * Returns whether or not the model has at least one ad content in its adContent collection.
     * @return Boolean value indicating if the model has at least one ad content in its adContent collection.
     * @see {@link com.meldelix.sdk.zap.model.LineItem.CreativeJson#CONTENTS}
     * @see {@link AdContent}
     */
    public boolean hasAdContent() {
        // The list is final and never null, so this is effectively a non-empty check.
        return this.getAdContents() != null && this.getAdContents().size() > 0;
    }

    /**
     * Returns the computed client targeting tree based of the client targeting json object.
     * @return An expression tree representing the client targeting logic of the ad.
     * @see {@link LineItem.LineItemJson#CLIENT_TARGETING}
     * @see {@link Expression}
     */
    public Expression getClientTargeting() {
        return this.mClientTargeting;
    }

    /**
     * Returns whether or not the line item has client targeting.
     * @return Boolean value indicating whether or not the item has a computed expression tree and targeting object.
     * @see {@link LineItem.LineItemJson#CLIENT_TARGETING}
     * @see {@link Expression}
     */
    public boolean hasClientTargeting() {
        return this.getClientTargeting() != null;
    }

    /**
     * Returns the line item's first ad content, if applicable.
     * @return The line item's first ad content, if the collection is not empty. If it is empty, a null object will be returned.
     * @see {@link LineItem.CreativeJson#CONTENTS}
     * @see {@link AdContent}
     */
    public AdContent getFirstAdContent() {
        return this.hasAdContent() ? this.getAdContents().get(0) : null;
    }

    /**
     * Return the incentivized reward parsed from the JSON response.
     * @return The incentivized reward from the JSON response, if present.
     * @see {@link IncentivizedReward}
     */
    public IncentivizedReward getIncentivizedReward() {
        return mIncentivizedReward;
    }

    /**
     * Returns the value from the map for a key.
     * @param key The key that corrisponds to a text value in the map.
     * @return A string for the key if it exists or null.
     */
    public String getWatchToEarnLocalizedValue(String key) {
        // Reads straight from the stored JSON object, so it reflects whichever localization object
        // was last assigned.
        return mIncentivizedLocalizationJsonObject != null ? mIncentivizedLocalizationJsonObject.optString(key, null) : null;
    }

    /**
     * Creates a map that contains all the keys for the localization map and the values that correspond to those keys.
     * @return Map that contains all the keys and the corresponding text values.
     * */
    private Map<String, String> createWatchToEarnLocalizationMap() {
        //check if the restricted JSONObject is null. If it isn't then we process the JSONObject to grab all the key/value pairs inserting them into the map we return.
        if (mIncentivizedLocalizationJsonObject == null) {
            return null;
        } else {
            //The return value of the method.
            Map<String, String> map = new HashMap<String, String>();

            //holds a list of keys.
            Iterator<?> keys = mIncentivizedLocalizationJsonObject.keys();

            //iterates the key list for the JSONObject and then inserts the key + the value for that key into the map.
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Every key comes from the object itself, so the lookup finds a value. Non-string
                // values are stored in their string form.
                String value = getWatchToEarnLocalizedValue(key);
                map.put(key, value);
            }
            return map;
        }
    }

    /**
     * Returns the map created from json that contains all the key/values for the localization map.
     * @return Map the contains all the key/values for the localization map.
     * */
    public Map<String, String> getWatchToEarnLocalizationMap() {
        return mIncentivizedLocalizationMap;
    }

    /**
     * Returns the json object associated with the incentivized localization map.
     * @return JSONObject that contains the localization map for the incentivized ad.
     */
    public JSONObject getWatchToEarnLocalizationMapJson() {
        return mIncentivizedLocalizationJsonObject;
    }

    /**
     * Return the incentivized credit parsed from the JSON response.
     * @return The incentivized credits from the JSON response, if present.
     * @see {@link IncentivizedCredit}
     */
    public IncentivizedCredit getIncentivizedCredit() {
        return mIncentivizedCredit;
    }

    /**
     * The ActivityId from a W2E JSON response.
     * @return Gets the activity ID from the nested response object.
     * @see {@link AdSlotType#Incentivized}
     */
    public String getW2EActivityId() {
        return this.mIncentivizedActivityId;
    }

    /**
     * Returns a boolean value indicating whether the ad is capable of being incentivized or not.
     * @return Flag indicating whether the ad is capable of being incentivized or not.
     * @see {@link AdSlotType#Incentivized}
     */
    public boolean isIncentivized() {
        // Either the first creative is flagged incentivized or the ad slot type is watch2earn;
        // both lead to the same handling.
        return mRewardCreative || mType == AdSlotType.Incentivized;
    }

    public int getToastDuration() {
        return mToastDuration;
    }

    /**
     * Load attempt state is kept in memory only and never comes from JSON. onAttemptedLoad and
     * resetAttemptedLoad toggle it.
     */
    public boolean hasAttemptedLoad() {
        return mHasAttemptedLoad;
    }

    public void onAttemptedLoad() {
        mHasAttemptedLoad = true;
    }

    public void resetAttemptedLoad() {
        mHasAttemptedLoad = false;
    }

    /**
     * Determines if internal features are enabled.
     * @return Flag indicating whether or not the internal features are enabled.
     */
    public boolean hasInternalFeaturesAccess() {
        return mInternalFeaturesAccess;
    }

	public boolean isClickThroughEnabled() {
		return mClickThroughEnabled;
	}
	
	/**
	 * Determines if we should close the ad on click through
	 * @return Flag indicating whether we should close the ad on click through or not.
	 */
	public boolean shouldCloseOnClickthrough() {
		return mCloseAdOnClickthrough; 
	}
	
	public boolean isSerializable() {
		return mIsSerializable;
	}

	/**
     * Returns the congrats message localized.
     * @return The congrats message.
     */
    public String getIncentivizedCongratsMsg() {
        // Uses the map rather than the JSON object, so it is null until
        // createWatchToEarnLocalizationMap has run.
        return mIncentivizedLocalizationMap == null ? null : mIncentivizedLocalizationMap.get(W2E_CONGRATS_MESSAGE_KEY);
    }

    /**
     * Identity is the creative ID, creative type and slot name. Two line items from different
     * requests with the same creative in the same slot compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LineItem other = (LineItem) obj;
        if (mCreativeId != other.mCreativeId)
            return false;

        if (mCreativeType != other.mCreativeType)
            return false;

        // Null-safe slot name comparison; two null names are equal.
        if (mSlotName == null)
        {
            if (other.mSlotName != null)
                return false;
        } else if (!mSlotName.equals(other.mSlotName))
            return false;
        return true;
    }

    /**
     * Uses the same three fields as equals, so equal items hash alike. For example, creativeId 7,
     * null type and null slot give (31*(31*(31+7)+0))+0 = 36518.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mCreativeId;
        result = prime * result + ((mCreativeType == null) ? 0 : mCreativeType.hashCode());
        result = prime * result + ((mSlotName == null) ? 0 : mSlotName.hashCode());
        return result;
    }


}
