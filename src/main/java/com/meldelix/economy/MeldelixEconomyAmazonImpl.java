package com.meldelix.economy;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Amazon In-App Purchasing implementation of MeldelixEconomy
 * 
 */
public class MeldelixEconomyAmazonImpl extends MeldelixEconomy {

    /**
     * If a purchase is made before intialize is called, it will land here
     */
    private PurchaseResponse mPendingPurchaseResponse;

    /**
     * RequestId to ItemSku map used for passing data back to the SDK
     */
    private Map<String, String> mRequestIdToItemSkuMap;

    /**
     * Used to communicate the results of various purchase methods
     */
    private PurchasingObserver mPurchasingObserver;

    /**
     * Stores whether a restore is in progress, to prevent re-entrant
     * onPurchaseUpdates() calls
     */
    private boolean mIsRestoring = false;

    /**
     * Stores the offset returned in a PurchaseUpdatesResponse
     */
    private Offset mOffset = Offset.BEGINNING;

    /**
     * Stores whether In-App Billing is supported in the current Amazon context
     */
    private boolean mBillingSupported = true;

    /**
     * Set to true once we've initialized, this ensures a call to startup won't
     * result in a duplicate
     */
    private boolean mHasStarted = false;

    /**
     * Constructor
     * 
     * @param context
     */
    public MeldelixEconomyAmazonImpl(Context context) {
        // The parent has to store the context before the observer below is built from it.
        super(context);

        // Entries are added for each purchase and never removed, so every request id stays mapped
        // for the life of the instance.
        mRequestIdToItemSkuMap = new HashMap<String, String>();

        // Create a PurchasingObserver to handle callbacks from PurchasingManager
        mPurchasingObserver = new BasePurchasingObserver(context) {

            // Any failure or null reply turns billing off for good. Nothing sets the flag back to
            // true, and later purchases report BillingNotSupported.
            @Override
            public void onGetUserIdResponse(GetUserIdResponse response) {
                if (response == null || response.getUserIdRequestStatus() != GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                    mBillingSupported = false;
                }
            }

            @Override
            public void onItemDataResponse(ItemDataResponse response) {

                // An empty SKU map is put in first, so a failed or null response still reports an
                // itemSkus value of "{}".
                Map<String, String> map = new HashMap<String, String>();

                // dictionary with details about the products in the response
                Map<String, String> itemSkuDetails = new HashMap<String, String>();
                // then serialize the details into json.
                String json = new JSONObject(itemSkuDetails).toString();

                map.put(MeldelixEconomyCallbackConstants.ITEM_SKUS, json);

                // A response with some unavailable SKUs still counts as success. Only the SKUs
                // that come back are listed.
                if (response == null
                        || (response.getItemDataRequestStatus() != ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL && response.getItemDataRequestStatus() != ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS)) {
                    sendUnityMessage(MeldelixEconomyCallbackConstants.ON_ITEM_INFO_FETCH_COMPLETED, map);
                    return;
                }

                // multiple items may be included in a item data response, so we
                // need to iterate over them and pull out prices for each item
                for (Item item : response.getItemData().values()) {
                    // need to build each item into a map to later get
                    // serialized
                    // to JSON
                    Map<String, String> itemDetails = new HashMap<String, String>();
                    // Each item's details are serialized to a JSON string, and that string is then
                    // nested as a string value inside the outer map. The result is JSON encoded
                    // twice, and the Unity side must parse it twice.
                    itemDetails.put("localizedPrice", item.getPrice());
                    itemDetails.put("localizedName", item.getTitle());
                    itemDetails.put("localizedDescription", item.getDescription());

                    String itemDetailJson = new JSONObject(itemDetails).toString();

                    // then add the response to the existing map for all items
                    itemSkuDetails.put(item.getSku(), itemDetailJson);
                }

                // then serialize the details into json.
                json = new JSONObject(itemSkuDetails).toString();

                map.put(MeldelixEconomyCallbackConstants.ITEM_SKUS, json);

                sendUnityMessage(MeldelixEconomyCallbackConstants.ON_ITEM_INFO_FETCH_COMPLETED, map);
            }

            // Get accepted purchase receipts (SKUs) from the response of a
            // PurchaseUpdatesRequest
            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
                // A failure clears the restoring flag, so a new restore can start after the error.
                if (response == null || PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED == response.getPurchaseUpdatesRequestStatus()) {
                    // The restore request failed or returned nothing.
                    mIsRestoring = false;
                    sendUnityErrorMessage(MeldelixEconomyCallbackConstants.ON_PURCHASE_RESTORE_ERROR, MeldelixEconomyErrorCode.FAILED_TO_RESTORE,
                            "An unknown error occurred while trying to restore");
                    return;
                }

                // Cycle through every receipt in the PurchaseUpdatesResponse
                for (final Receipt receipt : response.getReceipts()) {
                    // Each restored receipt is sent to Unity as a separate OnPurchaseSuccess, the
                    // same message as a new purchase.
                    processReceipt(response.getRequestId(), receipt.getSku(), receipt.getPurchaseToken(), response.getUserId());
                }

                // The offset is kept between restores, so the next restore continues from here
                // instead of starting over.
                mOffset = response.getOffset();
                // If hasMore is true, we are expected to call the initiatePurchaseUpdatesRequest
                // again
                // and pass a parameter of the offset we receive. If hasMore is false,
                // we can notify Unity.
                if (response.isMore()) {
                    // The ongoing-restore guard is bypassed to fetch the next page. Unity gets
                    // another OnPurchaseRestoreInitiated for each page.
                    restorePurchases(true);
                } else {
                    mIsRestoring = false;
                    sendUnityMessage(MeldelixEconomyCallbackConstants.ON_PURCHASE_RESTORE_COMPLETED);
                }
            }

            // A response that arrives before initialize is held, because without a callback name
            // it could not reach Unity. Only the latest one is kept.
            @Override
            public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
                // A null response that arrives before initialize is stored as null, which startup
                // treats as nothing pending.
                if (!isInitialized()) {
                    logDebug("Pending Purchase received: " + purchaseResponse);
                    mPendingPurchaseResponse = purchaseResponse;
                } else {
                    if (purchaseResponse == null) {
                        sendPurchaseErrorMessage("Unknown", "Unknown", MeldelixEconomyErrorCode.SERVER_COMMUNICATION_ERROR, "Response was null");
                    } else {
                        processPurchaseResponse(purchaseResponse);
                    }
                }
            }
        };
        // Set the PurchasingObserver
        PurchasingManager.registerObserver(mPurchasingObserver);
    }

    /**
     * Synchronized and guarded so that repeated calls do the user-id request and the pending
     * replay only once.
     */
    @Override
    public synchronized void startup() {
        if (!mHasStarted) {
            PurchasingManager.initiateGetUserIdRequest();

            // This replay runs only if startup is called after initialize. Before that,
            // processReceipt's message would be dropped because there is no callback name.
            if (mPendingPurchaseResponse != null) {
                processPurchaseResponse(mPendingPurchaseResponse);
                mPendingPurchaseResponse = null;
            }

            mHasStarted = true;
        }
    }

    /**
     * Amazon makes no distinction for subscriptions, so variant, properties and tracking id pass
     * through unchanged.
     */
    @Override
    public void purchaseSubscription(String itemSku, String variantCode, String additionalProperties, Object activity, String trackingId) {
        purchase(itemSku, variantCode, additionalProperties, activity, trackingId);
    }

    @Override
    public void purchase(String itemSku, String variantCode, String additionalProperties, Object activity, String trackingId) {
        logDebug("purchase method called");

        // Stays true until the user-id reply reports failure, so purchases made before that reply
        // are still attempted.
        if (mBillingSupported) {

            // The SKU is stored under the request id, so an error response, which carries only the
            // id, can still report which SKU failed.
            String requestId = PurchasingManager.initiatePurchaseRequest(itemSku);

            // map store the request id and item sku for later use
            mRequestIdToItemSkuMap.put(requestId, itemSku);

            // prepare the response
            Map<String, String> map = new HashMap<String, String>();
            map.put(MeldelixEconomyCallbackConstants.REQUEST_ID, requestId);
            map.put(MeldelixEconomyCallbackConstants.ITEM_SKU, itemSku);
            map.put(MeldelixEconomyCallbackConstants.VARIANT_CODE, variantCode);
            map.put(MeldelixEconomyCallbackConstants.ADDITIONAL_PROPERTIES, additionalProperties);
            map.put(MeldelixEconomyCallbackConstants.TRACKING_ID, trackingId);
            sendUnityMessage(MeldelixEconomyCallbackConstants.ON_PURCHASE_INITIATED, map);
        } else {
            sendUnityErrorMessage(MeldelixEconomyCallbackConstants.ON_PURCHASE_ERROR, MeldelixEconomyErrorCode.BILLING_NOT_SUPPORTED, "Billing is not supported");
        }
    }

    /**
     * Nothing is sent to the store or to Unity here. Completing a purchase is not done in this
     * method.
     */
    @Override
    public void closePurchase(String transactionId, String notificationId, String signedData, String signature) {
        logDebug("close method called");
    }

    @Override
    public void restorePurchases() {
        restorePurchases(false);
    }

    @Override
    public void fetchItemInfo(String for_item_skus) {
        logDebug("fetchItemInfo method called");
        // Spaces around commas are trimmed and duplicates collapse in the set. For example, "a ,
        // b,a" requests {a, b}. A null argument throws.
        List<String> items = Arrays.asList(for_item_skus.split("\\s*,\\s*"));
        PurchasingManager.initiateItemDataRequest(new HashSet<String>(items));
    }

    /**
     * true is passed only by the paging continuation, which must go on while the restoring flag is
     * still set.
     */
    private void restorePurchases(boolean ignoreOngoingRestoreFlag) {
        logDebug("restorePurchases method called");

        // A second user-started restore during an ongoing one is rejected with an error and is not
        // queued.
        if (mIsRestoring && !ignoreOngoingRestoreFlag) {
            sendUnityErrorMessage(MeldelixEconomyCallbackConstants.ON_PURCHASE_RESTORE_ERROR, MeldelixEconomyErrorCode.FAILED_TO_RESTORE, "A restore is already in progress");
        } else {
            mIsRestoring = true;
            PurchasingManager.initiatePurchaseUpdatesRequest(mOffset);
            sendUnityMessage(MeldelixEconomyCallbackConstants.ON_PURCHASE_RESTORE_INITIATED);
        }
    }

    private void processPurchaseResponse(PurchaseResponse purchaseResponse) {
        switch (purchaseResponse.getPurchaseRequestStatus()) {
            case SUCCESSFUL:
                // Fall through.
            case ALREADY_ENTITLED:

                // Both statuses carry a receipt that is reported as a success.
                Receipt receipt = purchaseResponse.getReceipt();
                // The success message carries the store's purchase token as its receipt.
                processReceipt(purchaseResponse.getRequestId(), receipt.getSku(), receipt.getPurchaseToken(), purchaseResponse.getUserId());

                break;
            case FAILED:
                // The SKU comes from the request map. If the id is not in the map,
                // sendPurchaseErrorMessage reports "Unknown".
                sendPurchaseErrorMessage(purchaseResponse.getRequestId(), mRequestIdToItemSkuMap.get(purchaseResponse.getRequestId()), MeldelixEconomyErrorCode.UNKNOWN_ERROR,
                        "An unknown error occurred or the user pressed cancel");
                break;
            case INVALID_SKU:
                sendPurchaseErrorMessage(purchaseResponse.getRequestId(), mRequestIdToItemSkuMap.get(purchaseResponse.getRequestId()), MeldelixEconomyErrorCode.INVALID_SKU,
                        "Invalid SKU or otherwise invalid transaction");
                break;
            default:
                // Unlike the cases above, this sends only an error code and message, with no
                // request id or SKU.
                sendUnityErrorMessage("OnPurchaseError", MeldelixEconomyErrorCode.SERVER_COMMUNICATION_ERROR, "Response status was unexpected");

                break;

        }
    }

    /**
     * The value given as receipt is sent under the purchaseToken key.
     */
    private void processReceipt(String requestId, String sku, String receipt, String userId) {
        Map<String, String> map = new HashMap<String, String>();

        map.put(MeldelixEconomyCallbackConstants.REQUEST_ID, requestId);
        map.put(MeldelixEconomyCallbackConstants.ITEM_SKU, sku);
        map.put(MeldelixEconomyCallbackConstants.PURCHASE_TOKEN, receipt);
        map.put(MeldelixEconomyCallbackConstants.USER_ID, userId);
        sendUnityMessage(MeldelixEconomyCallbackConstants.ON_PURCHASE_SUCCESS, map);
    }

    private void sendPurchaseErrorMessage(String requestId, String sku, String errorCode, String errorMessage) {
        Map<String, String> map = new HashMap<String, String>();

        map.put(MeldelixEconomyCallbackConstants.REQUEST_ID, requestId);
        // A missing SKU is sent as "Unknown" rather than null, so the key is always present.
        map.put(MeldelixEconomyCallbackConstants.ITEM_SKU, sku != null ? sku : "Unknown");
        map.put(MeldelixEconomyCallbackConstants.ERROR_CODE, errorCode);
        map.put(MeldelixEconomyCallbackConstants.ERROR_MESSAGE, errorMessage);
        sendUnityMessage(MeldelixEconomyCallbackConstants.ON_PURCHASE_ERROR, map);
    }
}
