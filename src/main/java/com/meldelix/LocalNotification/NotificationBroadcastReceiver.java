/*
 * Receives the alarm broadcast queued by MeldelixLocalNotification and passes the same intent on
 * as a start of NotificationService, which builds and posts the notification.
 */
package com.meldelix.LocalNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "NotificationBroadcastReceiver";
	
	 @Override
	 public void onReceive (Context context, Intent intent) { 
		  
		 if (null == context || null == intent) {
			 Log.e(TAG, "local notificatoin error : context/intent is null");
			 return;
		 }
		 
		 // Retargeting the received intent instead of building a new one keeps every extra the
		 // scheduler put on it.
		 intent.setClass(context, NotificationService.class);

		 Log.v(TAG, "onReceive (Context = " + context + ", intent = " + intent + ")");
		 
		 context.startService(intent);
	 }
}
