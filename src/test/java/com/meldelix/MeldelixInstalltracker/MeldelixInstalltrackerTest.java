package com.meldelix.MeldelixInstalltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MeldelixInstalltrackerTest {

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        UnityPlayer.clearMessages();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    private JSONObject lastMessage() throws Exception {
        UnityPlayer.Message m = UnityPlayer.getMessages().get(UnityPlayer.getMessages().size() - 1);
        assertEquals("MeldelixUnityCallbacks", m.object);
        assertEquals("HandleCallbacks", m.method);
        return new JSONObject(m.message);
    }

    @Test
    public void getAndroidIdAnswersWithTheKey() throws Exception {
        MeldelixInstalltracker.GetAndroidId(activity, "key1");
        JSONObject reply = lastMessage();
        assertEquals("key1", reply.getString("callbackKey"));
        assertEquals("a1b2c3", reply.getJSONObject("response").getString("data"));
    }

    @Test
    public void defaultArgsCarryDeviceDetailsAndReferrer() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId("imei-9");
        Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x");
        app.sendBroadcast(referral);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "k");
        JSONObject response = lastMessage().getJSONObject("response");
        assertEquals("com.meldelix.unityplugins", response.getString("bundleId"));
        assertEquals("1.0", response.getString("appVersion"));
        assertEquals("imei-9", response.getString("deviceId"));
        assertEquals("a1b2c3", response.getString("zDID"));
        // printf %s a1b2c3 | sha1sum
        assertEquals("2f4c5ce01f30865d02b2cc2b60d50b0bc5a1ee75", response.getString("odin1"));
        assertEquals("utm_source=x", response.getString("installReferrer"));

        // a later broadcast without a referrer keeps the one stored
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("utm_source=x", ReferralReceiver.getReferralString(app));
    }

    @Test
    public void defaultArgsFallBackOnSerialAndSaltedMac() throws Exception {
        // without the phone-state permission the device id can't be read
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("imei-9");
        shadowOf(telephony).setReadPhoneStatePermission(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi.getConnectionInfo()).setMacAddress("00:11:22:33:44:55");

        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "k");
        JSONObject response = lastMessage().getJSONObject("response");
        // the SHA-1 of "00:11:22:33:44:55YOUR_SALT_HERE", and the SHA-1 of that hex
        assertEquals("66e8a6c581fd96fe27034e0c2419d577a49fd3d8", response.getString("androidId"));
        assertEquals("4400436ef200dfef70d3a33a7226e15be4f23422", response.getString("odin1"));
        assertEquals(android.os.Build.SERIAL, response.getString("deviceId"));
        assertFalse(response.has("imei"));
        assertEquals("", response.getString("zDID"));
    }

    @Test
    public void defaultArgsWithoutAnyIdReportAnError() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi.getConnectionInfo()).setMacAddress(null);
        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "k");
        JSONObject reply = lastMessage();
        assertEquals("k", reply.getString("callbackKey"));
        assertTrue(reply.has("responseError"));
    }

    @Test
    public void defaultArgsReportAnErrorWhenGatheringFails() throws Exception {
        // a referrer stored as another type makes reading it throw
        app.getSharedPreferences("InstallReferrer", 0).edit().putBoolean("install_referrer", true).commit();
        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "k");
        JSONObject reply = lastMessage();
        assertTrue(reply.has("responseError"));
        assertFalse(reply.has("response"));
    }
}
