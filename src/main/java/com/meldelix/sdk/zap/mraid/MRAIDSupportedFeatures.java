package com.meldelix.sdk.zap.mraid;

import android.content.Context;
import android.content.pm.PackageManager;

import com.meldelix.sdk.zap.json.JSONObjectBuilder;

import org.json.JSONObject;

/**
 * The features that mraid.supports() reports: sms and tel where the device has telephony, inline
 * video as its host allows; calendar and storePicture are not offered.
 */
public class MRAIDSupportedFeatures {
    public final boolean sms;
    public final boolean tel;
    public final boolean inlineVideo;

    public MRAIDSupportedFeatures(Context context, boolean inlineVideo) {
        // sms and tel both follow telephony alone. A device without telephony reports neither.
        boolean telephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        this.sms = telephony;
        this.tel = telephony;
        this.inlineVideo = inlineVideo;
    }

    /**
     * Sent to the page as the supports entry of its initial state.
     */
    public JSONObject toJson() {
        JSONObjectBuilder builder = new JSONObjectBuilder();
        builder.put("sms", sms);
        builder.put("tel", tel);
        builder.put("calendar", false);
        builder.put("storePicture", false);
        builder.put("inlineVideo", inlineVideo);
        return builder.getJSONObject();
    }
}
