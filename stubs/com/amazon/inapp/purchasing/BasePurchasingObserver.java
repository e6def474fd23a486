/*
 * Stand-in for Amazon In-App Purchasing (the store is not rebuilt here): only the members the
 * project calls.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/** A PurchasingObserver that ignores every answer; subclasses take the ones they need. */
public class BasePurchasingObserver implements PurchasingObserver {
    public BasePurchasingObserver(Context context) {
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
