/*
 * Stand-in for Google Play services' GoogleCloudMessaging (not served by a registry). register
 * plays the messaging server's part: it issues a registration id for this app and sender.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Blocks like the real call; fails without Play services or without a sender id. */
    public String register(String... senderIds) throws IOException {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].trim().isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // The id is made here with a random part, instead of being asked of the GCM server.
        return "APA91b-" + mContext.getPackageName() + "-" + senderIds[0] + "-" + UUID.randomUUID();
    }

    /** The message's type, "gcm" for an ordinary message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
