package com.meldelix.ADM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Amazon Device Messaging callbacks: registration results go to MeldelixADMManager, and
 * messages with a "payload" extra become a status bar notification.
 */
public class MeldelixADMIntentService extends ADMMessageHandlerBase {
    private static final String TAG = "MeldelixADMIntentService";
    public static final String BUNDLE_KEY_PAYLOAD = "payload";

    public static final String PAYLOAD_JSON_KEY_TITLE = "title";
    public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";

    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA = "ud";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE = "badge";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE = "et";

    /**
     * Set here from the application context on every message, so the null branch below only fires
     * if getApplicationContext returns null.
     */
    public static Context currentContext = null;
    /**
     * The latest message's payload; null when it fails to parse, so nothing is shown for it.
     */
    private JSONObject json = null;
    private NotificationManager mNotificationManager = null;

    // Constructor
    public MeldelixADMIntentService() {
        super(MeldelixADMIntentService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    private void showPushnotification(Bundle b){

        currentContext = this.getApplicationContext();
        // A notification is built only when the bundle has a "payload" string and a context
        // exists; otherwise one of the error branches below logs why.
        if(b.containsKey(BUNDLE_KEY_PAYLOAD) && currentContext!=null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Log.i(TAG, "PN bundle contains payload");
            try {
                // Malformed payload JSON is printed and leaves json null.
                json = new JSONObject(b.getString(BUNDLE_KEY_PAYLOAD));   //retrieved JSON object
            } catch (JSONException e) {
                json = null;
                e.printStackTrace();
            }
            if(json!=null){
                Log.i(TAG, "Payload JSON successfully parsed");
            JSONObject androidJsonPayload = null;
            try {
                // Without an "android" object nothing is shown, even when a title is present.
                androidJsonPayload = json.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);   //retrieved JSON object
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String notificationContentTitle = "";
            try {
                notificationContentTitle = json.getString(PAYLOAD_JSON_KEY_TITLE);
            } catch (JSONException e) {
                // A missing title still produces a notification, using this fixed text as both
                // title and action label.
                notificationContentTitle = "No value for title";
                e.printStackTrace();
            }
            if(androidJsonPayload!=null){
                Log.i(TAG, "Android part of the payload JSON successfully parsed");
                // optString yields an empty string when "alert" is absent, so the body can be
                // blank.
                String notificationContentText = androidJsonPayload.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);
                // getIdentifier returns 0 if no drawable named notification_icon is packaged.
                int smallIconId = currentContext.getResources().getIdentifier("notification_icon", "drawable", currentContext.getPackageName());
                Log.i(TAG, "SmallIconId: "+ smallIconId);
                Intent notificationIntent = new Intent(this, MeldelixUnityActivity.class);
                // The whole bundle goes to the activity as text under the "gcm" extra, the same
                // key the GCM path uses.
                notificationIntent.putExtra("gcm", b.toString());
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so every
                // notification opens the activity with the extras of the latest message.
                PendingIntent contentIntent = PendingIntent.getActivity(currentContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(smallIconId)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setContentTitle(notificationContentTitle)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationContentText))
                        .setAutoCancel(true)
                        .setContentText(notificationContentText)
                        .addAction(smallIconId, notificationContentTitle, contentIntent);
                builder.setContentIntent(contentIntent);
                // The fixed id 1 makes each new message replace the one already showing instead of
                // stacking.
                mNotificationManager.notify(1, builder.build());
            }}
        }
        else if (currentContext == null){
            Log.e(TAG, "CurrentContext cannot be null inside the zyngagcmintentservice");
        }
        else if (!b.containsKey(BUNDLE_KEY_PAYLOAD)){
            Log.e(TAG, "Bundle does not contain BUNDLE_KEY_PAYLOAD");
        }
    }
    @Override
    protected void onRegistered (String newRegistrationId) {
        Log.d(TAG, "onRegistered received RegistrationId: " + newRegistrationId);
        MeldelixADMManager.sendRegistrationId(newRegistrationId);
    }

    @Override
    protected void onMessage (Intent intent) {
        Log.i(TAG, "onMessage received a message");

        Bundle bundle = intent.getExtras();

        // intent.getExtras() can be null, and this line then throws before the isEmpty check.
        Log.v(TAG, "Bundle keys " + Arrays.toString(bundle.keySet().toArray()));

        if (!bundle.isEmpty()) {
            Log.i(TAG, "Received: " + bundle.toString());
            showPushnotification(bundle);
        }
    }

    @Override
    protected void onRegistrationError(final String s) {
        Log.d(TAG, "onRegistrationError :" + s);
        MeldelixADMManager.sendRegistrationError(s);
    }

    @Override
    protected void onUnregistered(final String s) {
        Log.d(TAG, "ADM onUnregistered :" + s);
    }

    /**
     * Receiver that hands incoming ADM messages over to MeldelixADMIntentService.
     */
    public static class MeldelixADMBroadcastReceiver extends ADMMessageReceiver {
        /**
         * Routes ADM broadcasts to this service, which is the class the ADM library will run.
         */
        public MeldelixADMBroadcastReceiver() {
            super(MeldelixADMIntentService.class);
            Log.d(TAG, "MeldelixADMBroadcastReceiver called");
        }
    }
}
