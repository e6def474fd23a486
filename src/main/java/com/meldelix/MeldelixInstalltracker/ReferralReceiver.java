/*
 * Records the install referrer broadcast and serves it back to MeldelixInstalltracker. onReceive
 * first marks in the private InstallReferrer preferences that a broadcast arrived. It then stores
 * the referrer extra only if it is non-empty. getReferralString reads the stored value later and
 * returns an empty string when none has been stored.
 */
package com.meldelix.MeldelixInstalltracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

/**
 * Receiver to track app install referrals 
 */
public class ReferralReceiver extends BroadcastReceiver {
    private static final String TAG = "InstallTrackerReferralReceiver";
    private static final String KEY_REFERRER_PREFS = "InstallReferrer";
    private static final String KEY_REFERRER = "install_referrer";
    private static final String KEY_REFERRER_RECEIVED = "referrer_received";

    /**
     * Called when referral/referer string is received on app install.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // The received flag is set before the referrer is checked, so it becomes true even when
        // the broadcast carries no referrer.
        setReferralReceived(context, true);
        String referrer = intent.getStringExtra("referrer");

        // TextUtils.isEmpty also treats null as empty; an empty referrer leaves any earlier stored
        // value in place.
        if (referrer != null && ! TextUtils.isEmpty(referrer)) {
            Log.d(TAG, " Received " + referrer);
            storeReferralString(context, referrer);
        } else {
            Log.d(TAG, " No referer passed");
        }

    }

    /**
     * Stores a referral string.
     */
    private static void storeReferralString(Context ctx, String referral) {
        SharedPreferences sp =
                ctx.getSharedPreferences(KEY_REFERRER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        if (spe != null) {
            spe.putString(KEY_REFERRER, referral);
            // commit writes synchronously, so the value is persisted before onReceive returns.
            spe.commit();
        }
    }

    /**
     * Marks receipt of the referrer broadcast in prefs.
     */
    private static void setReferralReceived(Context ctx, boolean received) {
        SharedPreferences sp =
                ctx.getSharedPreferences(KEY_REFERRER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        if (spe != null) {
            // Records only that a broadcast arrived, whatever its referrer.
            spe.putBoolean(KEY_REFERRER_RECEIVED, received);
            spe.commit();
        }
    }

    /**
     * Gets the referrer String.
     */
    public static String getReferralString(Context ctx) {
        SharedPreferences sp =
                ctx.getSharedPreferences(KEY_REFERRER_PREFS, Context.MODE_PRIVATE);
        // Defaults to an empty string rather than null, which is what
        // _GetDefaultArgsFromNativeCode then sends as installReferrer.
        return sp.getString(KEY_REFERRER, "");
    }
}
