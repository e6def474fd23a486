/*
 * Connects the MeldelixEconomy base class to Google Play in-app billing through an IabHelper,
 * turning each billing result into a named message with a string map sent through
 * sendUnityMessage. The constructor reads the public key from manifest meta-data and builds the
 * helper; startup binds it once and, on success, replays owned in-app purchases. purchase and
 * purchaseSubscription launch a flow tagged with a random UUID requestId, and
 * OnIabPurchaseFinishedHelper turns the outcome into OnPurchaseSuccess, OnPurchaseError or
 * OnPurchaseCancelled. closePurchase consumes a reported purchase using its notificationId, signed
 * data and signature. Most entry points refuse to run before setup finishes or while
 * isAsyncInProgress reports another operation.
 */
package com.meldelix.economy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.meldelix.economy.google.IabException;
import com.meldelix.economy.google.IabHelper;
import com.meldelix.economy.google.IabResult;
import com.meldelix.economy.google.Inventory;
import com.meldelix.economy.google.Purchase;
import com.meldelix.economy.google.SkuDetails;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixEconomyGoogleImpl extends MeldelixEconomy {

    /**
     * Created in the constructor and disposed in destroy; every billing call in this class goes
     * through it.
     */
    private IabHelper mHelper;

    /**
     * Request code passed to both launch methods for every purchase flow.
     */
    public static final int DEFAULT_PURCHASE_ACTIVITY_CODE = 10001;

    /**
     * Stays null until the constructor reads the manifest; the constructor throws if it is still
     * null.
     */
    private String                      mBase64EncodedPublicKey = null;
    /**
     * Set as soon as startSetup is called, not when setup finishes, so a failed setup is never
     * retried by a later startup call.
     */
    private boolean mHasStarted = false;

    /**
     * Class that handles feteching initial prices.
     */
    private class FetchPricesHelper implements IabHelper.QueryInventoryFinishedListener {

        /**
         * Payload for OnItemInfoFetchCompleted; its only key is "itemSkus", whose value is a JSON
         * object string mapping each SKU to a JSON string such as {"localizedPrice":"$0.99"}.
         */
        private Map<String,String> mData;
        /**
         * The SKUs that were requested, kept so the callback can look each one up in the returned
         * inventory.
         */
        private List<String> mItemSkus;
        private Map<String,String> mItemSkuDetails;

        private FetchPricesHelper(List<String> itemSkus) {
            mData = new HashMap<String,String>();
            mItemSkuDetails = new HashMap<String, String>();

            mItemSkus = itemSkus;
            // Filling mData here means a failed query still sends "itemSkus" with the value "{}"
            // rather than leaving the key out.
            populateCallbackData();
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // On success, each requested SKU is looked up in the inventory and its price is
            // wrapped in its own small JSON string.
            if(!result.isFailure()) {
                for (String sku : mItemSkus) {
                    SkuDetails details = inv.getSkuDetails(sku);
                    // SKUs the store returned no details for are left out of the map instead of
                    // being sent with an empty price.
                    if (details != null) {
                        Map<String, String> skuData = new HashMap<String, String>();
                        skuData.put("localizedPrice", details.getPrice());
                        String skuDetails = new JSONObject(skuData).toString();
                        mItemSkuDetails.put(sku, skuDetails);
                    }
                }
                // populateCallbackData serializes a snapshot, so it must run again after the loop
                // or mData would still hold the empty "{}".
                populateCallbackData();
                sendUnityMessage("OnItemInfoFetchCompleted",mData);
            }
            else {
                // A failure sends the same message name with the "{}" payload set up in the
                // constructor; the result message itself is not forwarded.
                sendUnityMessage("OnItemInfoFetchCompleted",mData);
            }
        }

        private void populateCallbackData() {
            String itemSkuDetails = new JSONObject(mItemSkuDetails).toString();
            mData.put("itemSkus", itemSkuDetails);
        }
    }

    /**
     * Reports every owned "inapp" purchase in the inventory as OnPurchaseSuccess with its token,
     * so purchases not yet consumed through closePurchase are delivered again; a failed query is
     * only logged and sends nothing.
     */
    private IabHelper.QueryInventoryFinishedListener mReattemptPurchasesAdapter = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if(result.isFailure()) {
                logError("mReattemptPurchasesAdapter failed: " + result.getMessage());
            } else {
                for(Purchase purchase : inv.getAllPurchases()) {
                    // The null check avoids a NullPointerException on purchases without a type;
                    // subscriptions are skipped here and reported by the restore adapter instead.
                    if(purchase.getItemType() != null && purchase.getItemType().equals("inapp")) {
                        processReceipt(purchase.getDeveloperPayload(), purchase.getOrderId(), new Date(purchase.getPurchaseTime()), purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), purchase.getToken());
                    }
                }
            }
        }
    };

    /**
     * Restore reports only "subs" purchases, each as its own OnPurchaseSuccess, and then sends
     * OnPurchaseRestoreCompleted, even when no subscription was found.
     */
    private IabHelper.QueryInventoryFinishedListener mRestoreNonConsumablePurchasesAdapter = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if(!result.isFailure()) {
                for(Purchase purchase : inv.getAllPurchases()) {
                    if(purchase.getItemType() != null && purchase.getItemType().equals("subs")) {
                        processReceipt(purchase.getDeveloperPayload(), purchase.getOrderId(), new Date(purchase.getPurchaseTime()), purchase.getSku(),  purchase.getOriginalJson(), purchase.getSignature(), purchase.getToken());
                    }
                }
                sendUnityMessage("OnPurchaseRestoreCompleted");
            } else {
                sendUnityErrorMessage("OnPurchaseRestoreError", "FailedToRestore", result.getMessage());
            }
        }
    };

    /**
     * Class that handles callbacks from purchase methods.
     */
    private class OnIabPurchaseFinishedHelper implements IabHelper.OnIabPurchaseFinishedListener {

        /**
         * SKU and requestId of the flow this listener was created for, copied into every error and
         * cancel payload so they can be matched to OnPurchaseInitiated.
         */
        private String    mItemSku;
        private String    mRequestId;

        private OnIabPurchaseFinishedHelper(String requestId, String itemSku) {
            mItemSku = itemSku;
            mRequestId = requestId;
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            logDebug("onIabPurchaseFinished called");

            // A successful result goes to processReceipt; subscriptions are sent with a null
            // token, which makes closePurchase return early for them.
            if(result.isSuccess()) {
                logDebug("onPurchaseStateChange with purchase state: " + purchase.getPurchaseState() + " and signed data: " + purchase.getOriginalJson());

                // subscriptions are not consumed, so they carry no token
                processReceipt(purchase.getDeveloperPayload(), purchase.getOrderId(), new Date(purchase.getPurchaseTime()), purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), (purchase.getItemType() != null && purchase.getItemType().equals("subs")) ? null : purchase.getToken());
            } else {
                // Google response codes and the helper's own codes share one switch, so each
                // constant must have a distinct value or the code would not compile.
                switch (result.getResponse()) {
                    case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
                    case IabHelper.IABHELPER_USER_CANCELLED:
                        sendPurchaseCancelMessage();
                        break;
                    case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                    case IabHelper.IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE:
                        sendPurchaseErrorMessage("BillingNotSupported", "Failed to purchase item:  Billing/subscriptions not supported");
                        break;
                    case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                        sendPurchaseErrorMessage("InvalidSku", "Failed to purchase item:  Item not available");
                        break;
                    case IabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                    case IabHelper.IABHELPER_MISSING_TOKEN:
                        sendPurchaseErrorMessage("DeveloperError", "Failed to purchase item:  Developer configuration error");
                        break;
                    case IabHelper.BILLING_RESPONSE_RESULT_ERROR:
                    case IabHelper.IABHELPER_UNKNOWN_ERROR:
                    case IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
                        sendPurchaseErrorMessage("UnknownError", "Failed to purchase item:  Unknown error");
                        break;
                    // An owned item is reported as an error, then reattemptPurchases is posted to
                    // the main looper so the owned purchase is delivered as OnPurchaseSuccess and
                    // can be consumed through closePurchase.
                    case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                        sendPurchaseErrorMessage("DeveloperError", "Failed to purchase item:  Item already owned");
                        Handler mainHandler = new Handler(getContext().getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                reattemptPurchases();
                            }
                        };

                        mainHandler.post(myRunnable);
                        break;
                    case IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                        sendPurchaseErrorMessage("DeveloperError", "Failed to purchase item:  Item not owned");
                        break;
                    case IabHelper.IABHELPER_BAD_RESPONSE:
                        sendPurchaseErrorMessage("ParseError", "Failed to purchase item:  Bad response");
                        break;
                    case IabHelper.IABHELPER_REMOTE_EXCEPTION:
                        sendPurchaseErrorMessage("ServerCommunicationError", "Failed to purchase item:  Server communication error");
                        break;
                    case IabHelper.IABHELPER_SEND_INTENT_FAILED:
                        sendPurchaseErrorMessage("ServerCommunicationError", "Failed to purchase item:  Send intent failed");
                        break;
                    // Any unmapped code is reported as UnknownError with the numeric code appended
                    // to the message.
                    default:
                        sendPurchaseErrorMessage("UnknownError", "Failed to purchase item: Error Code is " + result.getResponse());
                        break;
                }
            }
        }

        /**
         * Unlike the outer sendPurchaseErrorMessage, this one includes the requestId, because a
         * flow has already been launched.
         */
        private void sendPurchaseErrorMessage(String errorCode, String errorMessage) {
            Map<String, String> callbackData = new HashMap<String, String>();

            callbackData.put("itemSku", mItemSku);
            callbackData.put("requestId", mRequestId);
            callbackData.put("errorCode", errorCode);
            callbackData.put("errorMessage", errorMessage);

            sendUnityMessage("OnPurchaseError", callbackData);
        }

        private void sendPurchaseCancelMessage() {
            Map<String, String> callbackData = new HashMap<String, String>();

            callbackData.put("itemSku", mItemSku);
            callbackData.put("requestId", mRequestId);

            sendUnityMessage("OnPurchaseCancelled", callbackData);
        }
    }

    /**
     * Loads the Google Play base64 encoded public key from the manifest meta-data.
     */
    public MeldelixEconomyGoogleImpl(Context context) {
        super(context);

        //Load the public key for google IAP - GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY must be set in the manifest meta-data section
        try {
            // GET_META_DATA is needed or the metaData bundle would not be loaded.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, which raises the
            // NullPointerException caught below.
            mBase64EncodedPublicKey = ai.metaData.getString("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            logError("Failed to load meta-data, NameNotFound", e);
        } catch (NullPointerException e) {
            logError("Failed to load meta-data, NullPointer", e);
        }

        // Both failed lookups and a missing key leave the key null, so construction stops here
        // instead of building a helper without a key.
        if(mBase64EncodedPublicKey == null) {
            throw new RuntimeException("Must provide Google Play Base 64 Encoded Public Key in manifest under key GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
        }

        // The helper is only constructed here; startup must complete setup before purchases,
        // queries or consumes can proceed.
        mHelper = new IabHelper(getContext(), mBase64EncodedPublicKey);
    }

    @Override
    public void enableLogging() {
        super.enableLogging();
        mHelper.enableDebugLogging(true);
    }

    /**
     * Returns false without touching the helper until setup is done; otherwise it returns whatever
     * the helper's handleActivityResult reports.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        return mHelper.isSetupDone() && mHelper.handleActivityResult(requestCode, resultCode, data);
    }


    /**
     * Initialize the store adapter.
     */
    @Override
    public void startup() {
        if(!mHasStarted) {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // On a successful binding, owned in-app purchases are queried at once so any
                    // left unconsumed from an earlier session are reported.
                    if (result.isSuccess()) {
                        logDebug("Service binding successfull");
                        reattemptPurchases();
                    } else {
                        logDebug("Service binding failed");
                    }
                }
            });
            mHasStarted = true;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // mHelper is checked for null before dispose is called on it.
        if(mHelper != null) {
            mHelper.dispose();
        }
    }


    /**
     * Attempt to make a purchase.
     *
     * @param itemSku
     * @param variantCode
     * @param additionalProperties
     * @param activity
     * @param trackingId
     */
    @Override
    public void purchase(String itemSku, String variantCode, String additionalProperties, Object activity, String trackingId) {
        // Shares the private purchase routine with purchaseSubscription, passing false for the
        // subscription flag.
        purchase(itemSku, variantCode, additionalProperties, activity, false, trackingId);
    }

    /**
     * Attempt to make a subscription purchase
     *
     * @param itemSku
     * @param variantCode
     * @param additionalProperties
     * @param activity
     * @param trackingId
     */
    @Override
    public void purchaseSubscription(String itemSku, String variantCode, String additionalProperties, Object activity, String trackingId) {

        // Same routine with the subscription flag set, so the helper's subscription flow is
        // launched.
        purchase(itemSku, variantCode, additionalProperties, activity, true, trackingId);
    }

    @Override
    public void closePurchase(String transactionIdentifier, String notificationId, String signedData, String signature) {
        logDebug("closePurchase method called");

        // A null notificationId means there is no token to consume, as with subscriptions from the
        // purchase callback, so nothing is done.
        if(notificationId == null) {
            return;
        }

        // Before setup the failure is only logged; no message is sent back.
        if(!mHelper.isSetupDone()) {
            logError("consume purchase failed - billing not yet started");
        } else {
            Purchase purchase;
            try {
                // The purchase is rebuilt as "inapp" from the signed JSON and signature the caller
                // received in OnPurchaseSuccess; malformed signedData ends in the JSONException
                // handler below.
                purchase = new Purchase("inapp", signedData, signature);

                mHelper.consume(purchase);
            } catch(IabException e) {
                logError("consume purchase failed", e);
            } catch (JSONException e) {
                logError("consume purchase failed", e);
            }
        }
    }

    /**
     * Restore previous purchases.
     */
    @Override
    public void restorePurchases() {
        logDebug("restorePurchases method called");

        // Each refusal sends OnPurchaseRestoreError, so a caller waiting for completion always
        // gets an answer.
        if(!mHelper.isSetupDone()) {
            logDebug("restorePurchases failed - billing not yet started");
            sendUnityErrorMessage("OnPurchaseRestoreError", "FailedToRestore", "Billing is not supported or active on this device");
        } else if(mHelper.isAsyncInProgress()) {
            logDebug("restorePurchases failed - operation already in progress");
            sendUnityErrorMessage("OnPurchaseRestoreError", "FailedToRestore", "Helper is busy.");
        } else {
            // get subscriptions
            mHelper.queryInventoryAsync(mRestoreNonConsumablePurchasesAdapter);
        }
    }

    /**
     * Fetch item details.
     *
     * @param itemSkusString
     */
    @Override
    public void fetchItemInfo(String itemSkusString) {
        logDebug("fetchItemInfo method called");
        // The regex trims whitespace around commas: "a , b,c" gives [a, b, c], while an empty
        // string gives one empty SKU and a null argument throws.
        final List<String> itemSkus = Arrays.asList(itemSkusString.split("\\s*,\\s*"));

        // Both refusals only log; no OnItemInfoFetchCompleted is sent in these cases.
        if(!mHelper.isSetupDone()) {
            logDebug("fetchItemInfo failed - billing not yet started");
        } else if(mHelper.isAsyncInProgress()) {
            logDebug("fetchItemInfo failed - operation already in progress");
        } else {
            // The query is posted to run on the main looper instead of the calling thread.
            Handler mainHandler = new Handler(getContext().getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // true asks the helper for SKU details of the listed SKUs; any Throwable
                        // is caught and logged as a warning so it cannot escape the posted
                        // runnable.
                        mHelper.queryInventoryAsync(true, itemSkus, new FetchPricesHelper(itemSkus));
                    } catch(Throwable t) {
                        logWarn(t.getLocalizedMessage());
                    }
                }
            };

            mainHandler.post(myRunnable);
        }
    }

    /**
     * Called after a successful setup and after an item-already-owned error; it does nothing but
     * log when the helper is missing, not set up or busy.
     */
    private void reattemptPurchases() {
        logDebug("calling reattemptPurchases");

        if(mHelper != null && mHelper.isSetupDone()) {
            if (mHelper.isAsyncInProgress()) {
                logDebug("reattemptPurchases failed - operation already in progress");
            } else {
                // get all in-app purchases and report them through OnPurchaseSuccess
                try {
                    mHelper.queryInventoryAsync(mReattemptPurchasesAdapter);
                } catch(Throwable t) {
                    logWarn(t.getLocalizedMessage());
                }
            }
        } else {
            logDebug("reattemptPurchases failed - billing not yet started");
        }
    }

    /**
     * Builds the OnPurchaseSuccess payload; requestId is the purchase's developer payload, and
     * itemToken becomes notificationId, which closePurchase later needs to consume the purchase.
     */
    private void processReceipt(String requestId, String transactionId, Date date, String itemSku, String signedData, String signature, String itemToken) {
        Map<String, String> callbackData = new HashMap<String, String>();

        callbackData.put("requestId", requestId);
        callbackData.put("itemSku", itemSku);
        callbackData.put("transactionId", transactionId);
        callbackData.put("date", dateToISO8601(date));
        callbackData.put("signedData", signedData);
        callbackData.put("signature", signature);
        callbackData.put("notificationId", itemToken);

        sendUnityMessage("OnPurchaseSuccess", callbackData);
    }

    /**
     * Shared by purchase and purchaseSubscription; each refusal sends OnPurchaseError without a
     * requestId, because none has been made yet.
     */
    private void purchase(String sku, String variant, String additionalData, Object activity, boolean subscription, String trackingId) {
        logDebug("purchase method called");
        // A non-null activity that is not an Activity fails with a ClassCastException when the
        // flow is launched below.
        if (activity == null) {
            sendPurchaseErrorMessage(sku, "DeveloperError", "Activity must be specified");
        } else if(!mHelper.isSetupDone()) {
            sendPurchaseErrorMessage(sku, "BillingNotSupported", "Billing was not started successfully.");
            logDebug("purchase failed - billing not yet started");
        } else if(mHelper.isAsyncInProgress()) {
            sendPurchaseErrorMessage(sku, "BillingNotSupported", "Purchase flow is already in progress.");
            logDebug("purchase failed - operation already in progress");
        } else {
            // prepare callbackData

            String requestId = UUID.randomUUID().toString();
            // requestId goes both to the listener and as the flow's last argument; processReceipt
            // later reports the purchase's developer payload as requestId.
            if (subscription)
                mHelper.launchSubscriptionPurchaseFlow((Activity)activity, sku, DEFAULT_PURCHASE_ACTIVITY_CODE, new OnIabPurchaseFinishedHelper(requestId, sku), requestId);
            else
                mHelper.launchPurchaseFlow((Activity)activity, sku, DEFAULT_PURCHASE_ACTIVITY_CODE, new OnIabPurchaseFinishedHelper(requestId, sku), requestId);

            // OnPurchaseInitiated is sent only after the flow has been launched, and it is the
            // only message carrying variantCode, additionalProperties and tracking_id.
            Map<String, String> callbackData = new HashMap<String, String>();

            callbackData.put("requestId", requestId);
            callbackData.put("itemSku", sku);
            callbackData.put("variantCode", variant);
            callbackData.put("additionalProperties", additionalData);
            callbackData.put("tracking_id", trackingId);

            // notify Unity
            sendUnityMessage("OnPurchaseInitiated", callbackData);
        }
    }

    /**
     * Used before any flow exists, so the payload has only the SKU, error code and message.
     */
    private void sendPurchaseErrorMessage(String sku, String errorCode, String errorMessage) {
        Map<String, String> callbackData = new HashMap<String, String>();
        // error messages may not have requestId_
        callbackData.put("itemSku", sku);
        callbackData.put("errorCode", errorCode);
        callbackData.put("errorMessage", errorMessage);
        sendUnityMessage("OnPurchaseError", callbackData);
    }
}
