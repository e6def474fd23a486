package com.meldelix.LocalNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MeldelixLocalNotificationTest {

    private Application app;
    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    private Set<String> storedIds() {
        return app.getSharedPreferences(app.getPackageName(), 0).getStringSet(MeldelixLocalNotification.localNotifID, null);
    }

    /** Fires the next alarm as the device would: its broadcast, then the service that the receiver starts. */
    private void fireNextAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void queuedNotificationFiresAndShows() throws Exception {
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":\"7\",\"alertTitle\":\"Crops ready\","
                + "\"alertBody\":\"Harvest now\",\"ticker\":\"Farm\",\"userInfo\":\"u1\","
                + "\"alertLaunchImage\":\"notification_icon\",\"firedateunixts\":\"2000000000\"}");
        assertEquals(2000000000000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(storedIds().contains("7"));

        fireNextAlarm();
        Notification shown = notifications.getNotification(7);
        assertNotNull(shown);
        assertEquals("Crops ready", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Harvest now", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Farm", shown.tickerText);
        assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", app.getPackageName()),
                shown.getSmallIcon().getResId());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(app.getPackageName() + ".NOTIFICATION", tap.getAction());
        assertEquals("u1", tap.getStringExtra("userInfo"));
        // the tap opens the game's activity, which keeps the latest intent for the game's scripts
        assertEquals(MeldelixUnityActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        org.robolectric.android.controller.ActivityController<MeldelixUnityActivity> game =
                Robolectric.buildActivity(MeldelixUnityActivity.class).setup();
        game.newIntent(tap);
        assertEquals("u1", game.get().getIntent().getStringExtra("userInfo"));
        assertTrue(storedIds().isEmpty());
    }

    @Test
    public void requeuedIdShowsTheNewTextAndEachTapKeepsItsOwnUserInfo() throws Exception {
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":\"5\",\"alertTitle\":\"old\",\"userInfo\":\"u-old\"}");
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":\"5\",\"alertTitle\":\"new\",\"userInfo\":\"u5\"}");
        assertEquals(1, alarms.getScheduledAlarms().size());
        fireNextAlarm();
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":\"6\",\"alertTitle\":\"other\",\"userInfo\":\"u6\"}");
        fireNextAlarm();

        Notification first = notifications.getNotification(5);
        assertEquals("new", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("u5", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("userInfo"));
        assertEquals("u6", shadowOf(notifications.getNotification(6).contentIntent).getSavedIntent().getStringExtra("userInfo"));
    }

    @Test
    public void autoAssignedIdAndDefaultTime() throws Exception {
        long before = System.currentTimeMillis();
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"alertTitle\":\"t\",\"soundName\":\"chime\"}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 600000);
        String id = storedIds().iterator().next();

        fireNextAlarm();
        Notification shown = notifications.getNotification(Integer.parseInt(id));
        assertEquals("android.resource://" + app.getPackageName() + "/chime", shown.sound.toString());
    }

    @Test
    public void badJsonOrIdQueuesNothing() {
        MeldelixLocalNotification._QueueLocalNotification(activity, "{not json");
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":\"seven\",\"alertTitle\":\"t\"}");
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(storedIds());
    }

    @Test
    public void cancelAllAndClear() throws Exception {
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":\"1\",\"alertTitle\":\"a\",\"alertLaunchImage\":\"notification_icon\"}");
        fireNextAlarm();
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":\"2\",\"alertTitle\":\"b\"}");
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":\"3\",\"alertTitle\":\"c\"}");
        assertEquals(2, alarms.getScheduledAlarms().size());

        MeldelixLocalNotification._CancelAllLocalNotifications(activity);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(storedIds().isEmpty());

        assertEquals(1, notifications.size());
        MeldelixLocalNotification._ClearNotifications(activity);
        assertEquals(0, notifications.size());
    }
}
