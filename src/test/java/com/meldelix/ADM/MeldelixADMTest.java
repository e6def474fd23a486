package com.meldelix.ADM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MeldelixADMTest {

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        UnityPlayer.clearMessages();
        MeldelixADMManager.adm = null;
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
    }

    /** Runs the ADM handler service for what the ADM receiver started, as the device would. */
    private void runHandler() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MeldelixADMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MeldelixADMIntentService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void notAnAmazonDevice() throws Exception {
        MeldelixADMManager._RegisterForADM(activity, "k");
        assertEquals("You cannot register for ADM since the device is not supported",
                UnityMessages.await("HandleCallbacks").getString("responseError"));
    }

    @Test
    public void registrationOnAnAmazonDevice() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        MeldelixADMManager._RegisterForADM(activity, "k1");
        runHandler();
        JSONObject reply = UnityMessages.await("HandleCallbacks");
        Thread.sleep(100);
        assertEquals(1, UnityMessages.sent("HandleCallbacks").size());
        assertEquals("k1", reply.getString("callbackKey"));
        assertEquals("ADM", reply.getJSONObject("response").getString("transport"));
        String token = reply.getJSONObject("response").getString("deviceToken");

        UnityPlayer.clearMessages();
        MeldelixADMManager._RegisterForADM(activity, "k2");
        JSONObject again = UnityMessages.await("HandleCallbacks");
        assertEquals("k2", again.getString("callbackKey"));
        assertEquals(token, again.getJSONObject("response").getString("deviceToken"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void registrationError() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        MeldelixADMManager.registerCallbackKey = "k";
        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION").addCategory(app.getPackageName())
                .putExtra("error", "SERVICE_NOT_AVAILABLE"));
        runHandler();
        assertEquals("SERVICE_NOT_AVAILABLE", UnityMessages.await("HandleCallbacks").getString("responseError"));
    }

    @Test
    public void messageBecomesANotificationThatOpensTheGame() throws Exception {
        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("payload", "{\"title\":\"Harvest\",\"android\":{\"alert\":\"Crops are ready\"}}"));
        runHandler();
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(manager).getNotification(1) == null) {
            if (System.currentTimeMillis() > end) {
                fail("no notification");
            }
            Thread.sleep(5);
        }
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("Harvest", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Crops are ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.DEFAULT_SOUND, shown.defaults & Notification.DEFAULT_SOUND);
        assertEquals(MeldelixUnityActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
