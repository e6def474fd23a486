/*
 * Schedules local notifications described by a JSON string and cancels them again.
 * _QueueLocalNotification copies the JSON fields into an Intent aimed at
 * NotificationBroadcastReceiver. It wraps that Intent in a broadcast PendingIntent keyed by the
 * notification id and hands it to AlarmManager; the receiver later forwards it to
 * NotificationService, which posts the notification. Each queued id is also kept as a string in a
 * set under localNotifID in the package-named SharedPreferences file. NotificationService removes
 * an id from that set when it fires, and _CancelAllLocalNotifications reads the set to rebuild and
 * cancel pending alarms. The shown entry points post their work to the Activity's UI thread.
 */
package com.meldelix.LocalNotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * A local notification is passed in as a JSON object using the names in Keys.
 * firedateunixts is a Unix timestamp in seconds.
 */

public class MeldelixLocalNotification {

	private static final String TAG = "MeldelixLocalNotification";
	/**
	 * Next id handed out when the JSON has no id; it starts at 1 and only advances on that path,
	 * so an explicit id never moves it.
	 */
	private static int notificationID = 1;
	/**
	 * SharedPreferences key for the set of queued ids, read and written here and in
	 * NotificationService.
	 */
	public static final String localNotifID = "localNotifID";

	/**
	 * JSON field names, reused as Intent extra and Bundle keys so the receiver and service read
	 * what this class wrote; ICON_ID is never read from the JSON but carries the drawable id
	 * resolved from ICON_NAME.
	 */
	public static final class Keys {
		public static final String ID = "id";
		public static final String TITLE = "alertTitle";
		public static final String CONTENT = "alertBody";
		public static final String TICKER = "ticker";
		public static final String USER_INFO = "userInfo";
		public static final String ICON_ID = "iconId";
		public static final String ICON_NAME = "alertLaunchImage";
		public static final String SOUND = "soundName";
		public static final String FIREDATEUNIXTS = "firedateunixts";
	}

	/********************************************/
	/*****    Android Specific Methods      *****/
	/********************************************/

	public static void _QueueLocalNotification(final Activity activity, final String localNotificationString) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, localNotificationString);
					Context context = activity.getApplicationContext();		
					
					// A malformed string throws JSONException here, which the catch below prints,
					// so nothing is stored or scheduled.
					JSONObject localNotificationJson = new JSONObject(localNotificationString);
					AlarmManager am = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
					Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
					

					//parameters for notification
					//title, content, ticker, icon, unixtimestamp(delay time)
	
					if(localNotificationJson.has(Keys.TITLE)) {
						// A missing title or body is only logged, and the service then leaves that
						// text unset on the notification.
						intent.putExtra(Keys.TITLE, localNotificationJson.getString(Keys.TITLE));
					}
					else {
						Log.e(TAG, "alertTitle is not set in local notification");
					}
	
					if(localNotificationJson.has(Keys.CONTENT)) {
						intent.putExtra(Keys.CONTENT, localNotificationJson.getString(Keys.CONTENT));
					}
					else {
						Log.e(TAG, "alertBody is not set in local notification");
					}

					if(localNotificationJson.has(Keys.TICKER)) {
						intent.putExtra(Keys.TICKER, localNotificationJson.getString(Keys.TICKER));
					}
					else {
						Log.d(TAG, "ticker is not set in local notification");
					}

					if(localNotificationJson.has(Keys.USER_INFO)) {
						intent.putExtra(Keys.USER_INFO, localNotificationJson.getString(Keys.USER_INFO));
					}
					else {
						Log.d(TAG, "userInfo is not set in local notification");
					}
					
					if(localNotificationJson.has(Keys.ICON_NAME)) {
						// getIdentifier looks the name up among the app's drawables and returns 0
						// when none matches; that 0 is still passed on as ICON_ID and reaches
						// setSmallIcon in NotificationService.
						int resId = context.getResources().getIdentifier(localNotificationJson.getString(Keys.ICON_NAME), "drawable", context.getPackageName());
										
						intent.putExtra(Keys.ICON_ID, resId);
					}
					else {
						Log.e(TAG, "alertLaunchImage is not set in local notification, NotificationManager will ignore this notification");
					}

					// The default fire time is wall-clock milliseconds: 10 * 60 * 1000 = 600000 ms
					// added to the current time, ten minutes ahead.
					long delayTime = System.currentTimeMillis() + 10 * 60 * 1000;
					if(localNotificationJson.has(Keys.FIREDATEUNIXTS)) {
						intent.putExtra(Keys.FIREDATEUNIXTS, localNotificationJson.getString(Keys.FIREDATEUNIXTS));
						// The JSON value is in seconds, so it is scaled to milliseconds for
						// AlarmManager.RTC, e.g. 90 becomes 90000; a value that is not a plain
						// integer makes parseLong throw, and the generic catch handles it before
						// any id is stored or alarm set.
						delayTime = Long.parseLong(localNotificationJson.getString(Keys.FIREDATEUNIXTS)) * 1000;
					}
					else {
						Log.d(TAG, "firedateunixts is not set in local notification, will set default 10 mins");
					}

					if(localNotificationJson.has(Keys.SOUND)) {
						intent.putExtra(Keys.SOUND, localNotificationJson.getString(Keys.SOUND));
					}
					else {
						Log.d(TAG, "sound is not set in local notification, will set the default sound");
					}
					int id = notificationID;
					if(localNotificationJson.has(Keys.ID)) {
						// The id is read through getString and parsed, so both 42 and "42" in the
						// JSON give 42, and the counter is left as it is.
						id = Integer.parseInt(localNotificationJson.getString(Keys.ID));
					} else {
						id = notificationID;
						notificationID++;
						Log.d(TAG, "id is not set in local notification, will set auto-increased id : " + id);
					}
					// Stored as an int extra because NotificationService reads it back with
					// getInt.
					intent.putExtra(Keys.ID, id);

                    //So we can remove the id when they are fired or cancelled
                    SharedPreferences prefs = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);
                    // The id is recorded before the alarm is set, so the cancel path can find it
                    // as soon as the alarm exists.
                    if(prefs != null){
                        // Copy the stored set; the returned instance must not be modified
                        Set<String> idSet = new HashSet<String>(prefs.getStringSet(localNotifID, new HashSet<String>()));
                        idSet.add(String.valueOf(id));
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putStringSet(localNotifID, idSet);
                        edit.commit();
                    }
					
					// The id doubles as the request code, which is what lets the cancel path match
					// this exact pending intent. Queuing the same id again replaces its extras.
					PendingIntent pendingintent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

					// RTC fires at the absolute wall-clock time without waking a sleeping device,
					// and a time already past makes the alarm fire right away.
					am.set(AlarmManager.RTC, delayTime, pendingintent);

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Removes the notifications this app currently shows; pending alarms and the stored id set are
	 * left untouched, so queued notifications still appear later.
	 */
	public static void _ClearNotifications(final Activity activity)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NotificationManager notificationManager =
		                (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		           notificationManager.cancelAll();
			}
		});

    }

	/**
	 * Cancels the alarm for each id in the stored set, then writes the set back empty.
	 * PendingIntent matching compares the request code and the intent's component but not its
	 * extras, so a bare intent to NotificationBroadcastReceiver with a stored id finds the one
	 * queued earlier. Notifications already on screen stay; _ClearNotifications removes those.
	 */
	public static void _CancelAllLocalNotifications(final Activity activity) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        Context context = activity.getApplicationContext();
		        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);

		        SharedPreferences prefs = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);
		    	if(prefs != null){
		    		// Copy the stored set; the returned instance must not be modified
		    		Set<String> idSet = new HashSet<String>(prefs.getStringSet(MeldelixLocalNotification.localNotifID, new HashSet<String>()));

		    		AlarmManager am = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
		            for (String id : idSet) {
		            	// Ids were stored with String.valueOf(int), so parseInt turns them back
		            	// into the same request codes used when queuing.
		            	PendingIntent pendingintent = PendingIntent.getBroadcast(context, Integer.parseInt(id),
		                        intent, PendingIntent.FLAG_ONE_SHOT);
		            	am.cancel(pendingintent);
					}
		            idSet.clear();
		            SharedPreferences.Editor edit = prefs.edit();
	                edit.putStringSet(MeldelixLocalNotification.localNotifID, idSet);
	                edit.commit();
		    	}
			}
		});
	}

	public static void _DonotDisturb(Activity activity, String startTime, String endTime)
	{

	}

	public static void _ScheduleNotifications(Activity activity)
	{

	}
}
