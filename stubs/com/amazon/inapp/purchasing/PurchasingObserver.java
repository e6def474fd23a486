/*
 * Stand-in for Amazon In-App Purchasing (the store is not rebuilt here): only the members the
 * project calls.
 */
package com.amazon.inapp.purchasing;

/** Hears the store's answers, on the main thread. */
public interface PurchasingObserver {
    void onGetUserIdResponse(GetUserIdResponse response);

    void onItemDataResponse(ItemDataResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
