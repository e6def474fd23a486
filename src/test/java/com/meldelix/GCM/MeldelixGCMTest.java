package com.meldelix.GCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MeldelixGCMTest {

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        UnityPlayer.clearMessages();
        MeldelixGCMManager.gcm = null;
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
    }

    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private JSONObject register(String senderId, String key) throws Exception {
        UnityPlayer.clearMessages();
        MeldelixGCMManager._RegisterForGCM(activity, senderId, key);
        JSONObject reply = UnityMessages.await("HandleCallbacks");
        assertEquals(key, reply.getString("callbackKey"));
        return reply;
    }

    @Test
    public void registerForGcmKeepsTheIdPerAppVersion() throws Exception {
        assertTrue(register("1234", "k0").has("responseError"));

        installPlayServices();
        String token = register("1234", "k1").getJSONObject("response").getString("deviceToken");
        assertTrue(token.startsWith("APA91b-"));

        // a second call in the same app version answers with the kept id
        assertEquals(token, register("1234", "k2").getJSONObject("response").getString("deviceToken"));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        assertFalse(token.equals(register("1234", "k3").getJSONObject("response").getString("deviceToken")));
    }

    @Test
    public void registrationFailureIsReported() throws Exception {
        installPlayServices();
        assertTrue(register("", "k").getString("responseError").contains("INVALID_SENDER"));
    }

    /** Delivers a push as GCM does and runs the service that the receiver starts. */
    private void deliver(Intent push) {
        app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MeldelixGCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MeldelixGCMIntentService.class, started).create().get().onHandleIntent(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void messageBecomesANotificationThatOpensTheGame() throws Exception {
        deliver(new Intent().putExtra("payload", "{\"title\":\"Raid\",\"android\":{\"alert\":\"Your castle is under attack\"}}"));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Raid", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your castle is under attack", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MeldelixUnityActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("gcm").contains("Raid"));
    }

    @Test
    public void errorsAndPayloadsWithoutAndroidShowNothing() throws Exception {
        deliver(new Intent().putExtra("message_type", "send_error").putExtra("payload", "{\"android\":{}}"));
        deliver(new Intent().putExtra("message_type", "deleted_messages").putExtra("payload", "{\"android\":{}}"));
        deliver(new Intent().putExtra("payload", "{\"title\":\"No android part\"}"));
        assertNull(shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(1));
    }
}
