/*
 * Stand-in for Google Play's billing service, which is not rebuilt here. It supports in-app items
 * and subscriptions, lists the SKUs of a catalogue its caller fills, and gives a PendingIntent for
 * the store's buy screen. It is unpaid: it owns nothing unless a test's own call adds a purchase,
 * and consuming what it doesn't own answers item-not-owned. The example and the tests hand it to
 * Robolectric for bindIntent().
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends IInAppBillingService.Stub {

    /** The action of the store's buy screen, which the example and tests answer. */
    public static final String BUY_SCREEN_ACTION = "standin.billing.BUY";

    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7,
            ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    public BillingService(Context context) {
        mContext = context;
    }

    /** The intent that IabHelper binds the billing service with. */
    public static Intent bindIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    /** Lists an item of type "inapp" or "subs" in the store's catalogue. */
    public void addSku(String type, String sku, String price, String title, String description) throws JSONException {
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("title", title).put("description", description));
    }

    /** For a test only: makes the store report a purchase as owned. */
    public void addOwnedPurchase(String type, String purchaseJson, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(purchaseJson);
        mOwned.put(purchase.getString("purchaseToken"), new String[] {type, purchaseJson, signature, purchase.getString("productId")});
    }

    private static boolean supported(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // This stub ignores apiVersion and packageName; Google Play answers billing-unavailable
        // for an API version it does not support.
        return supported(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject item = mCatalogue.get(sku);
            if (item != null && type.equals(item.optString("type"))) {
                details.add(item.toString());
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        JSONObject item = mCatalogue.get(sku);
        if (item == null || !type.equals(item.optString("type"))) {
            return response(ITEM_UNAVAILABLE);
        }
        for (String[] owned : mOwned.values()) {
            if (owned[3].equals(sku)) {
                return response(ITEM_ALREADY_OWNED);
            }
        }
        Intent buyScreen = new Intent(BUY_SCREEN_ACTION).putExtra("sku", sku).putExtra("type", type)
                .putExtra("developerPayload", developerPayload);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buyScreen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // This stub ignores continuationToken and gives every owned item in one answer, with no
        // INAPP_CONTINUATION_TOKEN; Google Play may split them into pages.
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        ArrayList<String> skus = new ArrayList<String>();
        for (String[] owned : mOwned.values()) {
            if (owned[0].equals(type)) {
                data.add(owned[1]);
                signatures.add(owned[2]);
                skus.add(owned[3]);
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] owned = mOwned.get(purchaseToken);
        if (owned == null || !"inapp".equals(owned[0])) {
            return ITEM_NOT_OWNED;
        }
        mOwned.remove(purchaseToken);
        return OK;
    }
}
