package com.meldelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.meldelix.ADM.MeldelixADMManager;
import com.meldelix.GCM.MeldelixGCMIntentService;
import com.meldelix.GCM.MeldelixGCMManager;
import com.meldelix.LocalNotification.MeldelixLocalNotification;
import com.meldelix.LocalNotification.NotificationService;
import com.meldelix.MeldelixInstalltracker.MeldelixInstalltracker;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.economy.MeldelixEconomy;
import com.meldelix.economy.unity.MeldelixEconomyAmazonApplication;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.unity3d.player.UnityPlayer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.BillingService;

/**
 * The host's side: Robolectric plays the device and this class plays the game's Unity scripts,
 * calling the plug-ins as they do and printing every message that reaches Unity.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnityExample {

    /**
     * Index of the next message to print, so each call prints only the messages that arrived since
     * the last one. JUnit makes a new instance per test, so this restarts at 0 in runOnAmazon.
     */
    private int printed = 0;

    private void printUnityMessages() {
        // Idled first so that messages posted to the main looper are delivered before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<UnityPlayer.Message> messages = UnityPlayer.getMessages();
        for (; printed < messages.size(); printed++) {
            System.out.println("  Unity <- " + messages.get(printed));
        }
    }

    /** Runs the main looper until Unity has more than `count` messages under this method. */
    private static void waitFor(String method, int count) throws InterruptedException {
        // Gives up after 10 s without failing. The caller then prints whatever did arrive.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for (UnityPlayer.Message message : UnityPlayer.getMessages()) {
                seen += message.method.equals(method) ? 1 : 0;
            }
            // "More than count", counting messages from earlier steps too:
            // waitFor("HandleCallbacks", 2) returns once three such messages exist.
            if (seen > count) {
                return;
            }
            Thread.sleep(5);
        }
    }

    /** Runs the main looper for half a second, while the store answers from its own threads. */
    private static void settle() throws InterruptedException {
        // 50 rounds of 10 ms, about half a second plus idle time.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The next service started of this class, as the device would run it. */
    private static Intent nextStartedService(Application app, String className) {
        // Skips, and consumes, started services of other classes. If none of the given class
        // remains, started runs out and the loop fails.
        Intent started = shadowOf(app).getNextStartedService();
        while (started.getComponent() == null || !started.getComponent().getClassName().equals(className)) {
            started = shadowOf(app).getNextStartedService();
        }
        return started;
    }

    private static void step(String what) {
        System.out.println(what);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so that GetAndroidId has a value to send to Unity.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        BillingService billing = new BillingService(app);
        billing.addSku("inapp", "gems_100", "$0.99", "100 Gems", "A pouch of gems");
        billing.addSku("subs", "vip_month", "$4.99", "VIP", "A month of VIP");
        // Binding the billing intent now hands back this billing object's binder, so the store's
        // bindService reaches it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BillingService.bindIntent(),
                new ComponentName("com.android.vending", "BillingService"), billing);
        Activity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        step("Device: " + app.getClass().getSimpleName() + " started " + activity.getClass().getSimpleName());

        step("== Install tracking");
        step("Play Store: INSTALL_REFERRER broadcast");
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
        step("Unity: GetAndroidId");
        MeldelixInstalltracker.GetAndroidId(activity, "androidId");
        printUnityMessages();
        step("Unity: _GetDefaultArgsFromNativeCode");
        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "defaultArgs");
        printUnityMessages();

        step("== Google Play store");
        MeldelixEconomy economy = MeldelixEconomy.getInstance();
        step("Unity: initialize, enableLogging, startup");
        economy.initialize("MeldelixEconomyCallbacks", "GooglePlay");
        economy.enableLogging();
        economy.startup();
        settle();
        printUnityMessages();
        step("Unity: fetchItemInfo(\"gems_100, vip_month\")");
        economy.fetchItemInfo("gems_100, vip_month");
        waitFor("OnItemInfoFetchCompleted", 1);
        printUnityMessages();
        step("Unity: purchase(\"gems_100\")");
        economy.purchase("gems_100", "default", "{}", activity, "tracking-1");
        printUnityMessages();
        // The buy screen's request code is needed below: IabHelper.handleActivityResult ignores
        // any result whose code differs from the running flow's.
        ShadowActivity.IntentSenderRequest buyScreen = shadowOf(activity).getLastIntentSenderRequest();
        step("Store: buy screen " + shadowOf(app).getNextStartedActivity().getAction() + " is closed without paying");
        // With RESULT_CANCELED, IabHelper reports IABHELPER_USER_CANCELLED (-1005) before looking
        // at data, so null data is accepted here.
        shadowOf(activity).callOnActivityResult(buyScreen.requestCode, Activity.RESULT_CANCELED, null);
        printUnityMessages();
        step("Unity: restorePurchases");
        economy.restorePurchases();
        waitFor("OnPurchaseRestoreCompleted", 1);
        printUnityMessages();

        step("== Push");
        // Installing a package named com.google.android.gms makes the device look as if it has
        // Play services.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        step("Unity: _RegisterForGCM (the device has Play services)");
        MeldelixGCMManager._RegisterForGCM(activity, "123456789", "gcm");
        waitFor("HandleCallbacks", 2);
        printUnityMessages();
        step("Unity: _RegisterForADM (not an Amazon device)");
        MeldelixADMManager._RegisterForADM(activity, "adm");
        printUnityMessages();
        step("GCM: a push message arrives");
        // The category must be the app's package for the broadcast to match. The receiver only
        // starts the service, which Robolectric records; the service is run by hand below.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("payload", "{\"title\":\"Raid!\",\"android\":{\"alert\":\"Your castle is under attack\"}}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent push = nextStartedService(app, MeldelixGCMIntentService.class.getName());
        // Arguments are flags 0 and start id 1.
        Robolectric.buildService(MeldelixGCMIntentService.class, push).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(NotificationManager.class);
        // The push is shown as notification id 1.
        while (shadowOf(notifications).getNotification(1) == null) {
            Thread.sleep(5);
        }
        Notification pushed = shadowOf(notifications).getNotification(1);
        step("Device: notification shown: \"" + pushed.extras.getString(Notification.EXTRA_TITLE) + "\" / \""
                + pushed.extras.getString(Notification.EXTRA_TEXT) + "\", tap opens "
                + shadowOf(pushed.contentIntent).getSavedIntent().getComponent().getShortClassName());
        // Cleared so the local-notification section sees only its own notifications.
        notifications.cancelAll();

        step("== Local notifications");
        // Fire date in Unix seconds, one minute ahead. For example, 5,000,000 ms now gives 5,060.
        long fireAt = System.currentTimeMillis() / 1000 + 60;
        step("Unity: _QueueLocalNotification in one minute");
        // Id "42" is the notification id read back below.
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":\"42\",\"alertTitle\":\"Your crops are ready\","
                + "\"alertBody\":\"Come back and harvest them\",\"ticker\":\"Harvest time\","
                + "\"alertLaunchImage\":\"notification_icon\",\"firedateunixts\":\"" + fireAt + "\"}");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        step("Device: alarm set for " + alarms.peekNextScheduledAlarm().getTriggerAtMs() + "; it fires");
        // Firing only sends the alarm's intent. The service it starts is found and run by hand
        // below.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextStartedService(app, NotificationService.class.getName());
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification(42);
        step("Device: notification 42 shown: \"" + shown.extras.getString(Notification.EXTRA_TITLE) + "\" / \""
                + shown.extras.getString(Notification.EXTRA_TEXT) + "\", tap opens "
                + shadowOf(shown.contentIntent).getSavedIntent().getAction());
        step("Unity: _QueueLocalNotification, then _CancelAllLocalNotifications");
        // Queued with no id and no fire date, then cancelled at once, so the pending count shows
        // what the cancel leaves.
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"alertTitle\":\"Later\",\"alertBody\":\"b\"}");
        MeldelixLocalNotification._CancelAllLocalNotifications(activity);
        step("Device: alarms pending: " + alarms.getScheduledAlarms().size());
        step("Unity: _ClearNotifications");
        MeldelixLocalNotification._ClearNotifications(activity);
        step("Device: notifications shown: " + shadowOf(manager).size());
    }

    /** The same game on an Amazon device: the Amazon application class registers Amazon's store. */
    @Test
    @Config(application = MeldelixEconomyAmazonApplication.class)
    public void runOnAmazon() throws Exception {
        // UnityPlayer's messages are static and still hold those of run(). This test's printed
        // count starts at 0, so without clearing it would print them again.
        UnityPlayer.clearMessages();
        PurchasingManager.setUserId("amzn1.account.example");
        PurchasingManager.addItem(new Item("gems_100", "$0.99", "100 Gems", "A pouch of gems"));
        PurchasingManager.addItem(new Item("vip_month", "$4.99", "VIP", "A month of VIP"));
        Activity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        step("== Amazon store (" + RuntimeEnvironment.getApplication().getClass().getSimpleName() + ")");
        MeldelixEconomy economy = MeldelixEconomy.getInstance();
        step("Unity: initialize, startup");
        economy.initialize("MeldelixEconomyCallbacks", "Amazon");
        economy.startup();
        printUnityMessages();
        step("Unity: fetchItemInfo(\"gems_100, vip_month\")");
        economy.fetchItemInfo("gems_100, vip_month");
        printUnityMessages();
        step("Unity: purchase(\"gems_100\"); the store is unpaid");
        economy.purchase("gems_100", "default", "{}", activity, "tracking-2");
        printUnityMessages();
        step("Unity: restorePurchases");
        economy.restorePurchases();
        printUnityMessages();
    }
}
