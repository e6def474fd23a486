/*
 * Stand-in for Amazon In-App Purchasing (the store is not rebuilt here): only the members the
 * project calls.
 */
package com.amazon.inapp.purchasing;

/** A catalogue item's listing. */
public class Item {
    private final String mSku, mPrice, mTitle, mDescription;

    public Item(String sku, String price, String title, String description) {
        mSku = sku;
        mPrice = price;
        mTitle = title;
        mDescription = description;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
