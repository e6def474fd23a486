/*
 * Turns one ad's JSON description into an AdContent whose fields are read once in the constructor
 * and then exposed through getters. Missing keys fall back to JSONObject defaults (0 or the empty
 * string), and the three enum lookups map unknown strings to a fallback constant instead of
 * failing. The payload type is parsed before the payload itself because processPayload reads it to
 * decide whether to add an https scheme. For the cross-promotion class the payload is also parsed
 * as JSON to fill the auto-roll and badging values.
 */
package com.meldelix.sdk.zap.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AdContent {
    //Enums ---------------------------------------------------------------------------------------

    public interface Json {
        String ID = "id";
        String CONTENT_TYPE = "type";
        String HEIGHT = "height";
        String WIDTH = "width";
        String SUBTYPE = "subtype";
        String PAYLOAD = "payload";
        String PAYLOAD_TYPE = "payloadType";
        String PAYLOAD_BASE_URL = "payloadBaseUrl";
        String BITRATE = "bitrate";
        String PUB_ID = "publisherId";
        String ZONE_ID = "zoneId";
        String TEXT = "text";
        String SUBTEXT = "subtext";
        String CLASS = "class";
        String VIDEO_PROGRESS_TYPE = "videoProgressType";
        String VENDOR_INTEGRATION_CODE = "w2eVendorIntegrationCode";
        String THIRD_PARTY_USER_ID = "thirdPartyUserId";
    }

    /**
     * Keys inside the payload JSON of an XPROMO_NEWSTAB ad, not in the top-level ad JSON.
     */
    private interface XPromoJson {
        String AUTO_ROLL = "autoRoll";
        String BADGING = "badging";
    }

    public enum PayloadType {
        HTML("HTML"),
        URL("URL");

        private final String mJsonValue;

        PayloadType(String jsonValue) {
            mJsonValue = jsonValue;
        }

        public String getJsonValue() {
            return mJsonValue;
        }

        /**
         * Matches case-insensitively, so "html" yields HTML; anything else, including the empty
         * string from a missing key, yields URL.
         */
        public static PayloadType getPayloadTypeForJsonValue(String jsonValue) {
            PayloadType[] payloadTypes = PayloadType.values();
            for (PayloadType payloadType : payloadTypes) {
                if (payloadType.mJsonValue != null && payloadType.mJsonValue.equalsIgnoreCase(
                        jsonValue)) {
                    return payloadType;
                }
            }

            return URL;
        }
    }

    public enum ContentClass {
        CONTENT("content"),
        BRANDED_ASSET("brandedAsset"),
        THIRDPARTY("thirdParty"),
        UNSUPPORTED("unsupported"),
        XPROMO_NEWSTAB("xnewstab"),
        PROMPT("prompt");

        private final String mJsonValue;

        ContentClass(String jsonValue) {
            mJsonValue = jsonValue;
        }

        public String getJsonValue() {
            return mJsonValue;
        }

        /**
         * Case-insensitive match on the JSON value, so "THIRDPARTY" yields THIRDPARTY; a missing
         * or unknown class yields UNSUPPORTED, so the result is never null.
         */
        public static ContentClass getContentClassForJsonValue(String jsonValue) {
            ContentClass[] contentTypes = ContentClass.values();
            for (ContentClass contentType : contentTypes) {
                if (contentType.mJsonValue.equalsIgnoreCase(jsonValue)) {
                    return contentType;
                }
            }

            return UNSUPPORTED;
        }
    }

    public enum ProgressType {
        TIMER("TIMER"),
        POWER_BAR("powerBar"),
        NONE("none");

        private final String mJsonValue;

        ProgressType(String jsonValue) {
            mJsonValue = jsonValue;
        }

        public String getJsonValue() {
            return mJsonValue;
        }

        /**
         * Case-insensitive, so "powerbar" yields POWER_BAR; a missing or unrecognised value yields
         * NONE.
         */
        public static ProgressType getProgressTypeForJsonValue(String jsonValue) {
            ProgressType[] types = ProgressType.values();
            for (ProgressType type : types) {
                if (type.mJsonValue.equalsIgnoreCase(jsonValue)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    //Data ----------------------------------------------------------------------------------------
    private int mAutoRoll;

    /**
     * Together with mAutoRoll, assigned only in the XPROMO_NEWSTAB branch of the constructor;
     * other ads keep 0 and false.
     */
    private boolean mBadging;

    private final long mId;

    private final int mHeight;
    private final int mWidth;
    private final String mSubType;

    private final String mPayload;
    private final PayloadType mPayloadType;
    private final String mPayloadBaseUrl;

    private final String mPubId;
    private final String mZoneId;
    private final int mBitrate;
    private final String mOfferText;
    private final ProgressType mVideoProgressType;
    private final String mOfferSubText;
    private final ContentClass mContentClass;
    private final String mVic;
    private final String m3pUserId;

    /**
     * Prepended by processPayload to scheme-relative URL payloads.
     */
    private static final String HTTPS_MODIFIER = "https:";

    //Constructors --------------------------------------------------------------------------------
    public AdContent(JSONObject json) throws JSONException {
        // A null argument is reported as a JSONException, the same exception type a malformed
        // cross-promotion payload raises later in the constructor.
        if (json == null) {
            throw new JSONException("json is null");
        }

        mId = json.optLong(Json.ID);
        mHeight = json.optInt(Json.HEIGHT);
        mWidth = json.optInt(Json.WIDTH);
        mSubType = json.optString(Json.SUBTYPE);
        // Must come before the processPayload call below, since processPayload reads mPayloadType
        // through getPayloadType and would otherwise see null.
        mPayloadType = PayloadType.getPayloadTypeForJsonValue(
                json.optString(Json.PAYLOAD_TYPE));
        mPayload = processPayload(json.optString(Json.PAYLOAD));
        // Unlike the other strings, a missing base URL stays null rather than becoming an empty
        // string.
        mPayloadBaseUrl = json.optString(Json.PAYLOAD_BASE_URL, null);
        mBitrate = json.optInt(Json.BITRATE);

        mPubId = json.optString(Json.PUB_ID);
        mZoneId = json.optString(Json.ZONE_ID);
        mOfferText = json.optString(Json.TEXT);
        mOfferSubText = json.optString(Json.SUBTEXT);
        mVideoProgressType = ProgressType.getProgressTypeForJsonValue(
                json.optString(Json.VIDEO_PROGRESS_TYPE));
        mContentClass = ContentClass.getContentClassForJsonValue(json.optString(Json.CLASS));

        mVic = json.optString(Json.VENDOR_INTEGRATION_CODE);
        m3pUserId = json.optString(Json.THIRD_PARTY_USER_ID);

        if (mContentClass != null && mContentClass == ContentClass.XPROMO_NEWSTAB) {
            // The payload string is parsed as JSON here, so a payload that is not a valid JSON
            // object makes the constructor throw JSONException.
            JSONObject payloadJson = new JSONObject(json.optString(Json.PAYLOAD));
            if (payloadJson != null) {
                mAutoRoll = payloadJson.optInt(XPromoJson.AUTO_ROLL);
                JSONObject badgingJson = payloadJson.optJSONObject(XPromoJson.BADGING);
                // Badging is on only when the payload holds a "badging" object whose own "badging"
                // string equals "on" in any case; if that inner key is missing, getString throws
                // and the constructor fails.
                if (badgingJson != null &&
                        badgingJson.getString(XPromoJson.BADGING).equalsIgnoreCase("on")) {
                    mBadging = true;
                }
            }
        }
    }

    public int getAutoRoll() {
        return mAutoRoll;
    }

    public boolean getBadging() {
        return mBadging;
    }

    public long getId() {
        return mId;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public String getSubType() {
        return mSubType;
    }

    public String getPayload() {
        return mPayload;
    }

    public PayloadType getPayloadType() {
        return mPayloadType;
    }

    public String getPayloadBaseUrl() {
        return mPayloadBaseUrl;
    }

    public String getPubId() {
        return mPubId;
    }

    public String getZoneId() {
        return mZoneId;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public ContentClass getContentClass() {
        return mContentClass;
    }

    public String getOfferText() {
        return mOfferText;
    }

    public ProgressType getVideoProgressType() {
        return mVideoProgressType;
    }

    public String getOfferSubText() {
        return mOfferSubText;
    }

    public String getVic() {
        return mVic;
    }

    public String get3pUserId() {
        return m3pUserId;
    }

    private String processPayload(String payload) {
        if (getPayloadType() == PayloadType.URL && payload != null && payload.length() > 0 &&
                payload.startsWith("//")) {
            return HTTPS_MODIFIER + payload;
        }

        return payload;
    }
}
