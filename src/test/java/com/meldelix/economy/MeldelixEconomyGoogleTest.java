package com.meldelix.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.UnityMessages;
import com.meldelix.economy.unity.MeldelixEconomyNativeActivity;
import com.meldelix.economy.unity.MeldelixEconomyProxyActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.BillingService;

@RunWith(RobolectricTestRunner.class)
public class MeldelixEconomyGoogleTest {

    /**
     * Owned purchase shared by the tests; closePurchase passes its orderId GPA.1 and token tok-1.
     */
    static final String OWNED_GEMS = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.meldelix.unityplugins\",\"productId\":\"gems_100\","
            + "\"purchaseTime\":1400000000000,\"purchaseState\":0,\"developerPayload\":\"req\",\"purchaseToken\":\"tok-1\"}";

    private Application app;
    private BillingService billing;
    private MeldelixEconomy economy;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.clearMessages();
        app = RuntimeEnvironment.getApplication();
        billing = new BillingService(app);
        billing.addSku("inapp", "gems_100", "$0.99", "100 Gems", "A pouch of gems");
        billing.addSku("subs", "vip_month", "$4.99", "VIP", "A month of VIP");
        // Routes the billing bind intent to this BillingService, so startup binds to it
        // in-process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BillingService.bindIntent(),
                new ComponentName("com.android.vending", "BillingService"), billing);
        economy = MeldelixEconomy.getInstance();
        // Only initialize here; billing setup starts with startBilling, so tests can call first
        // and see the not-ready answers.
        economy.initialize("MeldelixEconomyCallbacks", "GooglePlay");
    }

    private void startBilling() throws Exception {
        economy.startup();
        // Polls for at most five seconds and stops without failing; sent("none") only idles the
        // looper, as no message has that name.
        long end = System.currentTimeMillis() + 5000;
        do {
            UnityMessages.sent("none");
            Thread.sleep(5);
        } while (economyBusyOrNotReady() && System.currentTimeMillis() < end);
    }

    /** True until setup has finished and the startup replay has run. */
    private boolean economyBusyOrNotReady() throws Exception {
        // Reads the private mHelper field; renaming it breaks every test that starts billing.
        java.lang.reflect.Field field = MeldelixEconomyGoogleImpl.class.getDeclaredField("mHelper");
        field.setAccessible(true);
        com.meldelix.economy.google.IabHelper helper = (com.meldelix.economy.google.IabHelper) field.get(economy);
        return !helper.isSetupDone() || helper.isAsyncInProgress();
    }

    /** Plays the store's buy screen: answers the flow that the activity started. */
    private static void answerBuyScreen(Activity activity, int resultCode, Intent data) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The result must come back under the request code the economy started the flow with, or
        // it would not reach the purchase.
        assertEquals(MeldelixEconomyGoogleImpl.DEFAULT_PURCHASE_ACTIVITY_CODE, request.requestCode);
        // Also takes the buy-screen intent off the started-activity queue.
        assertEquals(BillingService.BUY_SCREEN_ACTION, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data);
    }

    @Test
    public void registeredAtStartAndMessagesGatedByInitializeAndDestroy() throws Exception {
        assertTrue(economy instanceof MeldelixEconomyGoogleImpl);
        // Before startup a restore fails, and the error still carries the store type and library
        // version.
        economy.restorePurchases();
        JSONObject error = UnityMessages.await("OnPurchaseRestoreError");
        assertEquals("GooglePlay", error.getString("storeFrontType"));
        assertEquals("2.13", error.getString("storeFrontLibVersion"));
        economy.enableLogging();

        // After destroy, and after registering anew without initialize, nothing more reaches
        // Unity: the count stays at one.
        economy.destroy();
        economy.restorePurchases();
        assertEquals(1, UnityMessages.sent("OnPurchaseRestoreError").size());

        MeldelixEconomy.registerForGooglePlay(app);
        MeldelixEconomy.getInstance().restorePurchases();
        assertEquals(1, UnityMessages.sent("OnPurchaseRestoreError").size());

        // With the manifest metadata removed, registering must throw.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        try {
            MeldelixEconomy.registerForGooglePlay(app);
            fail("registered without the manifest's key");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void startupBindsOnceAndReplaysOnlyVerifiedPurchases() throws Exception {
        billing.addOwnedPurchase("inapp", OWNED_GEMS, "bm90IGEgc2lnbmF0dXJl");
        startBilling();
        // A second startup binds nothing new: one connection.
        economy.startup();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // the owned purchase's signature does not verify against the manifest's key: nothing replays
        assertTrue(UnityMessages.sent("OnPurchaseSuccess").isEmpty());
    }

    @Test
    public void fetchItemInfo() throws Exception {
        // Before startup a fetch sends nothing at all, not even an error.
        economy.fetchItemInfo("gems_100");
        assertTrue(UnityMessages.sent("OnItemInfoFetchCompleted").isEmpty());

        startBilling();
        // Spaces are trimmed and an unknown sku is left out rather than failing the fetch.
        economy.fetchItemInfo("gems_100 , vip_month,unknown");
        JSONObject skus = new JSONObject(UnityMessages.await("OnItemInfoFetchCompleted").getString("itemSkus"));
        assertEquals("$0.99", new JSONObject(skus.getString("gems_100")).getString("localizedPrice"));
        assertEquals("$4.99", new JSONObject(skus.getString("vip_month")).getString("localizedPrice"));
        assertFalse(skus.has("unknown"));
    }

    @Test
    public void purchaseFlowsAndTheStoresAnswers() throws Exception {
        Activity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        economy.purchase("gems_100", "v1", "{}", activity, "t1");
        assertEquals("BillingNotSupported", UnityMessages.await("OnPurchaseError").getString("errorCode"));
        startBilling();
        // With billing ready, a null activity is a DeveloperError.
        economy.purchase("gems_100", "v1", "{}", null, "t1");
        assertEquals("DeveloperError", UnityMessages.await("OnPurchaseError").getString("errorCode"));

        economy.purchase("gems_100", "v1", "{\"gift\":true}", activity, "t1");
        JSONObject initiated = UnityMessages.await("OnPurchaseInitiated");
        assertEquals("v1", initiated.getString("variantCode"));
        // additionalProperties is passed on as the same string.
        assertEquals("{\"gift\":true}", initiated.getString("additionalProperties"));
        assertEquals("t1", initiated.getString("tracking_id"));
        // A second purchase while the first flow waits is refused; the first flow's requestId
        // stays with its cancel.
        economy.purchase("gems_100", "v1", "{}", activity, "t2");
        assertTrue(UnityMessages.await("OnPurchaseError").getString("errorMessage").contains("already in progress"));
        answerBuyScreen(activity, Activity.RESULT_CANCELED, null);
        JSONObject cancelled = UnityMessages.await("OnPurchaseCancelled");
        assertEquals(initiated.getString("requestId"), cancelled.getString("requestId"));

        economy.purchaseSubscription("vip_month", "v2", "{}", activity, "t3");
        // Response code 6 under RESULT_OK still ends as UnknownError.
        answerBuyScreen(activity, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
        assertEquals("UnknownError", UnityMessages.await("OnPurchaseError").getString("errorCode"));

        economy.purchase("gems_100", "v1", "{}", activity, "t4");
        // A success whose signature does not verify is refused with an error naming -1003, and no
        // success is sent.
        answerBuyScreen(activity, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", OWNED_GEMS).putExtra("INAPP_DATA_SIGNATURE", "bm90IGEgc2lnbmF0dXJl"));
        JSONObject refused = UnityMessages.await("OnPurchaseError");
        assertTrue(refused.getString("errorMessage").contains("-1003"));
        assertTrue(UnityMessages.sent("OnPurchaseSuccess").isEmpty());

        // Once the store holds the purchase, buying it again is refused as already owned.
        billing.addOwnedPurchase("inapp", OWNED_GEMS, "bm90IGEgc2lnbmF0dXJl");
        economy.purchase("gems_100", "v1", "{}", activity, "t5");
        assertTrue(UnityMessages.await("OnPurchaseError").getString("errorMessage").contains("already owned"));
    }

    @Test
    public void nativeAndProxyActivitiesRouteTheStoresAnswer() throws Exception {
        startBilling();
        // Both activity types must hand the buy screen's result back to the economy.
        for (Class<? extends Activity> type : java.util.Arrays.asList(MeldelixEconomyNativeActivity.class, MeldelixEconomyProxyActivity.class)) {
            UnityPlayer.clearMessages();
            Activity activity = Robolectric.buildActivity(type).setup().get();
            economy.purchase("gems_100", "v1", "{}", activity, "t");
            answerBuyScreen(activity, Activity.RESULT_CANCELED, null);
            assertEquals("gems_100", UnityMessages.await("OnPurchaseCancelled").getString("itemSku"));
        }
    }

    @Test
    public void closePurchaseConsumesThroughTheService() throws Exception {
        billing.addOwnedPurchase("inapp", OWNED_GEMS, "sig");
        startBilling();
        // Without a purchase token nothing is consumed.
        economy.closePurchase("GPA.1", null, OWNED_GEMS, "sig");
        assertEquals(1, billing.getPurchases(3, "p", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        economy.closePurchase("GPA.1", "tok-1", OWNED_GEMS, "sig");
        assertTrue(billing.getPurchases(3, "p", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        // consuming it again fails at the store: only logged
        economy.closePurchase("GPA.1", "tok-1", OWNED_GEMS, "sig");
        // Closing sends nothing to Unity, even when consuming fails.
        assertTrue(UnityPlayer.getMessages().isEmpty());
    }

    @Test
    public void restorePurchases() throws Exception {
        startBilling();
        // a purchase flow keeps the helper busy until the store answers
        Activity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        economy.purchase("gems_100", "v1", "{}", activity, "t");
        economy.restorePurchases();
        assertEquals("Helper is busy.", UnityMessages.await("OnPurchaseRestoreError").getString("errorMessage"));
        answerBuyScreen(activity, Activity.RESULT_CANCELED, null);
        // Once the flow is answered the helper is free and a restore completes.
        economy.restorePurchases();
        UnityMessages.await("OnPurchaseRestoreCompleted");
    }
}
