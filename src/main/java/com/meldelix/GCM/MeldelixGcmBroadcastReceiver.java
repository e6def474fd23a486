package com.meldelix.GCM;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Takes GCM broadcasts and passes them to MeldelixGCMIntentService while holding a wake lock.
 */
public class MeldelixGcmBroadcastReceiver extends WakefulBroadcastReceiver{

    private static final String TAG = "MeldelixGcmBroadcastReceiver";

    @Override
    public void onReceive (Context context, Intent intent) {

        Log.v (TAG, "*******MeldelixGcmBroadcastReceiver->onReceive called");
        //the target service (MeldelixGCMIntentService) is specified in code
        ComponentName comp = new ComponentName(context.getPackageName(), MeldelixGCMIntentService.class.getName());


        //set the context for the new intent service so that it can look up the notification icon
        MeldelixGCMIntentService.currentContext = context;

        //this is the implementation that does the BroadcastReceiver->IntentService hand off
        startWakefulService(context, (intent.setComponent(comp)));

        // Tells the sender the broadcast was handled.
        setResultCode(Activity.RESULT_OK);
    }
}
