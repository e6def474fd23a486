package com.meldelix.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.meldelix.UnityMessages;
import com.meldelix.economy.unity.MeldelixEconomyAmazonApplication;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The application class decides which store getInstance returns; the first test checks that it is
 * the Amazon implementation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MeldelixEconomyAmazonApplication.class)
public class MeldelixEconomyAmazonTest {

    private MeldelixEconomy economy;

    @Before
    public void setUp() {
        // UnityPlayer and PurchasingManager keep static state, so each test starts from empty.
        UnityPlayer.clearMessages();
        PurchasingManager.reset();
        PurchasingManager.setUserId("amzn-user-1");
        PurchasingManager.addItem(new Item("a", "$1.99", "Apples", "A basket"));
        PurchasingManager.addItem(new Item("b", "$2.99", "Bananas", "A bunch"));
        economy = MeldelixEconomy.getInstance();
    }

    private void start() throws Exception {
        economy.initialize("MeldelixEconomyCallbacks", "Amazon");
        economy.startup();
        // Only idles the main looper; no message is sent under this name.
        UnityMessages.sent("settle");
    }

    private static List<String> methods() {
        List<String> methods = new ArrayList<String>();
        for (UnityPlayer.Message message : UnityPlayer.getMessages()) {
            methods.add(message.method);
        }
        return methods;
    }

    @Test
    public void registeredAtStartAndUnpaidPurchaseFails() throws Exception {
        assertTrue(economy instanceof MeldelixEconomyAmazonImpl);
        start();
        // No purchase answer is set, so the store's failure reaches Unity as UnknownError, under
        // the same requestId as the initiated message.
        economy.purchase("a", "v1", "{}", null, "t1");
        JSONObject initiated = UnityMessages.await("OnPurchaseInitiated");
        assertEquals("t1", initiated.getString("tracking_id"));
        JSONObject error = UnityMessages.await("OnPurchaseError");
        assertEquals("UnknownError", error.getString("errorCode"));
        assertEquals("a", error.getString("itemSku"));
        assertEquals(initiated.getString("requestId"), error.getString("requestId"));

        // Closing a purchase sends nothing to Unity: the count stays at the two purchase messages.
        economy.closePurchase("tx", "n", "d", "s");
        assertEquals(2, UnityPlayer.getMessages().size());
    }

    @Test
    public void missingUserIdTurnsBillingOff() throws Exception {
        // Without a user id, purchases fail as BillingNotSupported and no OnPurchaseInitiated is
        // sent.
        PurchasingManager.setUserId(null);
        start();
        economy.purchaseSubscription("a", "v1", "{}", null, "t1");
        assertEquals("BillingNotSupported", UnityMessages.await("OnPurchaseError").getString("errorCode"));
        assertTrue(UnityMessages.sent("OnPurchaseInitiated").isEmpty());
    }

    @Test
    public void storeSetAnswersAndTheAnswerHeldUntilInitialize() throws Exception {
        PurchasingManager.setPurchaseAnswer(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, "token-a");
        economy.purchase("a", "v1", "{}", null, "t1");
        UnityMessages.sent("settle");
        // Before initialize nothing reaches Unity; the held answer is delivered once start runs.
        assertTrue(UnityPlayer.getMessages().isEmpty());
        start();
        JSONObject success = UnityMessages.await("OnPurchaseSuccess");
        assertEquals("token-a", success.getString("purchaseToken"));
        assertEquals("amzn-user-1", success.getString("userId"));

        PurchasingManager.setPurchaseAnswer(PurchaseResponse.PurchaseRequestStatus.INVALID_SKU, null);
        economy.purchase("zz", "v1", "{}", null, "t2");
        JSONObject error = UnityMessages.await("OnPurchaseError");
        assertEquals("InvalidSku", error.getString("errorCode"));
        assertEquals("zz", error.getString("itemSku"));
    }

    @Test
    public void fetchItemInfo() throws Exception {
        start();
        // Spaces are trimmed and the repeated a counts once, so two skus come back.
        economy.fetchItemInfo("a , b,a");
        // itemSkus, and each entry in it, is JSON held as a string, so it is parsed twice.
        JSONObject skus = new JSONObject(UnityMessages.await("OnItemInfoFetchCompleted").getString("itemSkus"));
        JSONObject apples = new JSONObject(skus.getString("a"));
        assertEquals("$1.99", apples.getString("localizedPrice"));
        assertEquals("Apples", apples.getString("localizedName"));
        assertEquals("A basket", apples.getString("localizedDescription"));
        assertEquals(2, skus.length());

        UnityPlayer.clearMessages();
        PurchasingManager.setFailing(true);
        economy.fetchItemInfo("a");
        // A failing store still completes, with an empty map rather than an error message.
        assertEquals("{}", UnityMessages.await("OnItemInfoFetchCompleted").getString("itemSkus"));
    }

    @Test
    public void restorePagesThroughOwnedReceipts() throws Exception {
        for (String sku : new String[] {"a", "b", "c"}) {
            PurchasingManager.addOwnedReceipt(new Receipt(sku, "token-" + sku));
        }
        start();
        // Expected order: the second call is refused while the first runs, and the three receipts
        // arrive two then one, the last batch opened by its own OnPurchaseRestoreInitiated.
        economy.restorePurchases();
        economy.restorePurchases();
        UnityMessages.await("OnPurchaseRestoreCompleted");
        assertEquals(java.util.Arrays.asList("OnPurchaseRestoreInitiated", "OnPurchaseRestoreError",
                "OnPurchaseSuccess", "OnPurchaseSuccess", "OnPurchaseRestoreInitiated",
                "OnPurchaseSuccess", "OnPurchaseRestoreCompleted"), methods());
        // The third success carries token-c, so receipts keep their order.
        assertEquals("token-c", UnityMessages.sent("OnPurchaseSuccess").get(2).getString("purchaseToken"));

        UnityPlayer.clearMessages();
        PurchasingManager.setFailing(true);
        // A failing store still sends OnPurchaseRestoreInitiated before the error.
        economy.restorePurchases();
        UnityMessages.await("OnPurchaseRestoreError");
        PurchasingManager.setFailing(false);
        economy.restorePurchases();
        UnityMessages.sent("settle");
        assertEquals(java.util.Arrays.asList("OnPurchaseRestoreInitiated", "OnPurchaseRestoreError",
                "OnPurchaseRestoreInitiated", "OnPurchaseRestoreCompleted"), methods());
    }
}
