package com.meldelix.sdk.zap.mraid;

import com.meldelix.sdk.zap.json.JSONObjectBuilder;

import org.json.JSONObject;

/**
 * A contact's photo for the page, as Base64 text; null when the contact has none.
 */
public class MRAIDContactPhoto {
    public final String id;
    public final String photo;

    public MRAIDContactPhoto(String id, String photo) {
        this.id = id;
        this.photo = photo;
    }

    public JSONObject getJson() {
        return getJson(id, photo);
    }

    /**
     * Static, so a photo entry can be built without creating an instance.
     */
    public static JSONObject getJson(String id, String photo) {
        JSONObjectBuilder builder = new JSONObjectBuilder();
        builder.put("id", id);
        builder.put("photo", photo);
        return builder.getJSONObject();
    }
}
