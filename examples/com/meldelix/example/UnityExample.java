package com.meldelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.meldelix.LocalNotification.MeldelixLocalNotification;
import com.meldelix.LocalNotification.NotificationService;
import com.meldelix.MeldelixInstalltracker.MeldelixInstalltracker;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The host's side: Robolectric plays the device and this class plays the game's Unity scripts,
 * calling the plug-ins as they do and printing every message that reaches Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    private int printed = 0;

    private void printUnityMessages() {
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<UnityPlayer.Message> messages = UnityPlayer.getMessages();
        for (; printed < messages.size(); printed++) {
            System.out.println("  Unity <- " + messages.get(printed));
        }
    }

    private static void step(String what) {
        System.out.println(what);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        step("== Install tracking");
        step("Play Store: INSTALL_REFERRER broadcast");
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
        step("Unity: GetAndroidId");
        MeldelixInstalltracker.GetAndroidId(activity, "androidId");
        printUnityMessages();
        step("Unity: _GetDefaultArgsFromNativeCode");
        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "defaultArgs");
        printUnityMessages();

        step("== Local notifications");
        long fireAt = System.currentTimeMillis() / 1000 + 60;
        step("Unity: _QueueLocalNotification in one minute");
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":\"42\",\"alertTitle\":\"Your crops are ready\","
                + "\"alertBody\":\"Come back and harvest them\",\"ticker\":\"Harvest time\","
                + "\"alertLaunchImage\":\"notification_icon\",\"firedateunixts\":\"" + fireAt + "\"}");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        step("Device: alarm set for " + alarms.peekNextScheduledAlarm().getTriggerAtMs() + "; it fires");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification(42);
        step("Device: notification 42 shown: \"" + shown.extras.getString(Notification.EXTRA_TITLE) + "\" / \""
                + shown.extras.getString(Notification.EXTRA_TEXT) + "\", tap opens "
                + shadowOf(shown.contentIntent).getSavedIntent().getAction());
        step("Unity: _QueueLocalNotification, then _CancelAllLocalNotifications");
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"alertTitle\":\"Later\",\"alertBody\":\"b\"}");
        MeldelixLocalNotification._CancelAllLocalNotifications(activity);
        step("Device: alarms pending: " + alarms.getScheduledAlarms().size());
        step("Unity: _ClearNotifications");
        MeldelixLocalNotification._ClearNotifications(activity);
        step("Device: notifications shown: " + shadowOf(manager).size());
    }
}
