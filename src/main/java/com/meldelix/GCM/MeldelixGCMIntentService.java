package com.meldelix.GCM;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on the IntentService worker thread and releases the wake lock taken by
 * MeldelixGcmBroadcastReceiver.
 */
public class MeldelixGCMIntentService extends IntentService {
    private static final String TAG = "MeldelixGCMIntentService";
    public static final String BUNDLE_KEY_PAYLOAD = "payload";

    public static final String PAYLOAD_JSON_KEY_TITLE = "title";
    public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";

    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA = "ud";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE = "badge";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE = "et";

    /**
     * Written only by MeldelixGcmBroadcastReceiver before it starts this service; while it is null,
     * messages are logged and dropped.
     */
    public static Context currentContext = null;
    /**
     * The latest message's payload; null when it fails to parse, so nothing is shown for it.
     */
    private JSONObject json = null;
    private NotificationManager mNotificationManager = null;


    public MeldelixGCMIntentService( ) {

        super( "MeldelixGCMIntentService" );
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        handleNotification(intent);
        Log.v(TAG, "*******onHandleIntent called");
        // Must run after handling, even when nothing is shown, or the wake lock acquired by
        // startWakefulService stays held.
        MeldelixGcmBroadcastReceiver.completeWakefulIntent(intent);
    }
/*
* This method handles the notification which has been parsed by the OS
*/

    private void handleNotification(Intent intent ){
        //loads the payload into a bundle
        Bundle b = intent.getExtras();

        // Throws if the intent has no extras.
        Log.v(TAG, "Bundle keys " + Arrays.toString(b.keySet().toArray()));
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only ordinary messages become notifications; send errors and deleted-message notices are
        // just logged.
        if (!b.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d(TAG, "Send error: " + b.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d(TAG, "Deleted messages on server: " + b.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Received: " + b.toString());
                showPushnotification(b);
            }
        }
    }

    private void showPushnotification(Bundle b){
        if(b.containsKey(BUNDLE_KEY_PAYLOAD) && currentContext!=null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Log.i(TAG, "PN bundle contains payload");
            try {
                json = new JSONObject(b.getString(BUNDLE_KEY_PAYLOAD));   //retrieved JSON object
            } catch (JSONException e) {
                json = null;
                e.printStackTrace();
            }
            if(json!=null){
                Log.i(TAG, "Payload JSON successfully parsed");
            JSONObject androidJsonPayload = null;
            try {
                // Without an "android" object nothing is shown.
                androidJsonPayload = json.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);   //retrieved JSON object
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String notificationContentTitle = "";
            try {
                notificationContentTitle = json.getString(PAYLOAD_JSON_KEY_TITLE);
            } catch (JSONException e) {
                // A missing title still shows a notification with this fixed text.
                notificationContentTitle = "No value for title";
                e.printStackTrace();
            }
            if(androidJsonPayload!=null){
                Log.i(TAG, "Android part of the payload JSON successfully parsed");
                String notificationContentText = androidJsonPayload.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);

                int smallIconId = currentContext.getResources().getIdentifier("notification_icon", "drawable", currentContext.getPackageName());
                Log.i(TAG, "SmallIconId: "+ smallIconId);
                Intent notificationIntent = new Intent(this, MeldelixUnityActivity.class);
                notificationIntent.putExtra("gcm", b.toString());
                // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one
                // PendingIntent carrying the latest extras.
                PendingIntent contentIntent = PendingIntent.getActivity(currentContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(smallIconId)
                        .setContentTitle(notificationContentTitle)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationContentText))
                        .setAutoCancel(true)
                        .setContentText(notificationContentText)
                        .addAction(smallIconId, notificationContentTitle, contentIntent);
                builder.setContentIntent(contentIntent);
                // The fixed id 1 replaces any earlier notification. Unlike the ADM path, no
                // default sound is set.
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

}
