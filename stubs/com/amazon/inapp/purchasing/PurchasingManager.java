/*
 * Stand-in for Amazon In-App Purchasing's PurchasingManager (the store is not rebuilt here). Every
 * request gets a new request id and is answered to the registered observer on the main thread.
 * The store is unpaid: a purchase answers FAILED and the user owns nothing, unless a test's own call
 * sets the purchase answer or adds owned receipts. Item data come from a catalogue its caller fills,
 * the user id is its caller's, and owned receipts come back in pages of PAGE_SIZE from the offset.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingManager {

    public static final int PAGE_SIZE = 2;

    private static PurchasingObserver sObserver;
    private static int sNextRequest = 1;
    private static String sUserId;
    private static boolean sFailing;
    private static final Map<String, Item> sCatalogue = new HashMap<String, Item>();
    private static final List<Receipt> sOwned = new ArrayList<Receipt>();
    private static PurchaseResponse.PurchaseRequestStatus sPurchaseStatus;
    private static String sPurchaseToken;

    public static void registerObserver(PurchasingObserver observer) {
        sObserver = observer;
    }

    /** Clears the store: no user, no catalogue, nothing owned, unpaid. */
    public static void reset() {
        sUserId = null;
        sFailing = false;
        sCatalogue.clear();
        sOwned.clear();
        sPurchaseStatus = null;
        sPurchaseToken = null;
    }

    /** The signed-in user; without one the user-id request fails. */
    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static void addItem(Item item) {
        sCatalogue.put(item.getSku(), item);
    }

    /** When set, every request answers FAILED, as when the store can't be reached. */
    public static void setFailing(boolean failing) {
        sFailing = failing;
    }

    /** For a test only: the answer to the next purchases (SUCCESSFUL or ALREADY_ENTITLED with a receipt of this token, or INVALID_SKU). */
    public static void setPurchaseAnswer(PurchaseResponse.PurchaseRequestStatus status, String purchaseToken) {
        sPurchaseStatus = status;
        sPurchaseToken = purchaseToken;
    }

    /** For a test only: a receipt that the user owns. */
    public static void addOwnedReceipt(Receipt receipt) {
        sOwned.add(receipt);
    }

    private static String nextRequestId() {
        return "request-" + sNextRequest++;
    }

    private interface Answer {
        void to(PurchasingObserver observer);
    }

    private static void answer(final Answer answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (sObserver != null) {
                    answer.to(sObserver);
                }
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = nextRequestId();
        final boolean ok = !sFailing && sUserId != null;
        final String userId = sUserId;
        answer(new Answer() {
            public void to(PurchasingObserver observer) {
                observer.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        ok ? GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL : GetUserIdResponse.GetUserIdRequestStatus.FAILED,
                        ok ? userId : null));
            }
        });
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = nextRequestId();
        final Map<String, Item> found = new HashMap<String, Item>();
        final Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (sCatalogue.containsKey(sku)) {
                found.put(sku, sCatalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        final ItemDataResponse.ItemDataRequestStatus status = sFailing ? ItemDataResponse.ItemDataRequestStatus.FAILED
                : unavailable.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
        answer(new Answer() {
            public void to(PurchasingObserver observer) {
                observer.onItemDataResponse(new ItemDataResponse(requestId, status,
                        sFailing ? null : found, sFailing ? null : unavailable));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = nextRequestId();
        PurchaseResponse.PurchaseRequestStatus status = sPurchaseStatus == null || sFailing
                ? PurchaseResponse.PurchaseRequestStatus.FAILED : sPurchaseStatus;
        Receipt receipt = null;
        if (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
                || status == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
            receipt = new Receipt(sku, sPurchaseToken);
            if (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                sOwned.add(receipt);
            }
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, sUserId, status, receipt);
        answer(new Answer() {
            public void to(PurchasingObserver observer) {
                observer.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = nextRequestId();
        final Set<Receipt> page = new LinkedHashSet<Receipt>();
        int end = Math.min(offset.position + PAGE_SIZE, sOwned.size());
        for (int i = offset.position; i < end; i++) {
            page.add(sOwned.get(i));
        }
        final PurchaseUpdatesResponse response = sFailing
                ? new PurchaseUpdatesResponse(requestId, sUserId, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED,
                        null, offset, false)
                : new PurchaseUpdatesResponse(requestId, sUserId, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        page, new Offset(Math.max(end, offset.position)), end < sOwned.size());
        answer(new Answer() {
            public void to(PurchasingObserver observer) {
                observer.onPurchaseUpdatesResponse(response);
            }
        });
        return requestId;
    }
}
