/*
 * Turns the extras of an alarm intent into a posted notification. onStartCommand passes each
 * non-null, non-boot intent to notify and then stops the service for that start id. notify builds
 * the notification from the Bundle keys in MeldelixLocalNotification.Keys, removes the id from the
 * shared set of queued ids, and posts the notification under that same id. Tapping it starts an
 * activity for the action named by the package name plus .NOTIFICATION, carrying the userInfo
 * string.
 */
package com.meldelix.LocalNotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class NotificationService extends Service{
	private static final String TAG = "NotificationService";

	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		
		//filter the boot complete event 
		if (null != intent && ! Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			notify(intent);
		}
		// stopSelf(startId) stops the service only if no later start has arrived, so overlapping
		// alarms are each handled.
		stopSelf(startId);
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void notify(Intent intent) {
		Log.d(TAG, "notify local notification");
		
		//retrieve the intent sent from NotificationBroadcastReceiver and set the ticker, contentTitle and contentText
		if (null == intent || null == intent.getExtras()) {
			Log.e(TAG, "local notificatoin error : intent/Extras is null");
			return;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setAutoCancel(true);

		Bundle bundle = intent.getExtras();
		
		
		// For a package a.b the action is a.b.NOTIFICATION, and setPackage keeps resolution inside
		// this app.
		Intent resultIntent = new Intent(this.getPackageName() + ".NOTIFICATION");
		resultIntent.setPackage(this.getPackageName());
		if (bundle.containsKey(MeldelixLocalNotification.Keys.USER_INFO)) {
			resultIntent.putExtra(MeldelixLocalNotification.Keys.USER_INFO, bundle.getString(MeldelixLocalNotification.Keys.USER_INFO));
		}
        // The notification's id is the request code, so each notification keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, bundle.getInt(MeldelixLocalNotification.Keys.ID), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(pendingIntent);
		
		if (bundle.containsKey(MeldelixLocalNotification.Keys.TICKER)) {
			builder.setTicker(bundle.getString(MeldelixLocalNotification.Keys.TICKER));
		}
		else {
			Log.d(TAG, "ticker is not set in local notification");
		}
		
		if (bundle.containsKey(MeldelixLocalNotification.Keys.TITLE)) {
			builder.setContentTitle(bundle.getString(MeldelixLocalNotification.Keys.TITLE));
		}
		else {
			Log.e(TAG, "title is not set in local notification");
		}
		
		if (bundle.containsKey(MeldelixLocalNotification.Keys.CONTENT)) {
			builder.setContentText(bundle.getString(MeldelixLocalNotification.Keys.CONTENT));
		}
		else {
			Log.e(TAG, "content is not set in local notification");
		}
		
		if (bundle.containsKey(MeldelixLocalNotification.Keys.ICON_ID)) {
			builder.setSmallIcon(bundle.getInt(MeldelixLocalNotification.Keys.ICON_ID));
		}
		else {
			Log.e(TAG, "icon is not set in local notification");
		}
		
		if (bundle.containsKey(MeldelixLocalNotification.Keys.SOUND)) {
			final String soundUri = "android.resource://" + this.getPackageName() + "/" + bundle.getString(MeldelixLocalNotification.Keys.SOUND);
			builder.setSound(Uri.parse(soundUri));
		}
		else {
			// Without a sound extra the system default sound is used.
			builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
		}

		// Falls back to 0 when no id extra exists, matching the request code used above.
		int id = 0;
		if (bundle.containsKey(MeldelixLocalNotification.Keys.ID)) {
			id = bundle.getInt(MeldelixLocalNotification.Keys.ID);
		}

		//So we can remove the id when they are fired
        SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);
        // The id leaves the set before posting, so it is dropped even if building or posting below
        // throws.
        if(prefs != null){
        	// Copy the stored set; the returned instance must not be modified
        	Set<String> idSet = new HashSet<String>(prefs.getStringSet(MeldelixLocalNotification.localNotifID, new HashSet<String>()));
	        idSet.remove(String.valueOf(id));
	        SharedPreferences.Editor edit = prefs.edit();
	        edit.putStringSet(MeldelixLocalNotification.localNotifID, idSet);
	        edit.commit();
        }

		try {
			NotificationManager notificationManager =
			    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Posting with an id that is already showing replaces that notification rather than
			// adding another.
			notificationManager.notify(id, builder.build());
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
