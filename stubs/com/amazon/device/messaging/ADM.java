/*
 * Stand-in for Amazon Device Messaging's ADM (not served by a registry). It is supported on Amazon
 * devices only. startRegister plays ADM's part: it issues a registration id and delivers it to the
 * app's ADM receiver as a registration broadcast; the id is kept once the app's handler has it.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.UUID;

public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String PREFS = "com.amazon.device.messaging";

    private final Context mContext;

    public ADM(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean isSupported() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The id kept after registering, or null. */
    public String getRegistrationId() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        Intent registration = new Intent(ACTION_REGISTRATION)
                .addCategory(mContext.getPackageName())
                .setPackage(mContext.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, "amzn1.adm-registration.v3." + UUID.randomUUID());
        mContext.sendBroadcast(registration);
    }
}
