/*
 * Stand-in for Amazon In-App Purchasing (the store is not rebuilt here): only the members the
 * project calls.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse {
    public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

    private final String mRequestId;
    private final ItemDataRequestStatus mStatus;
    private final Map<String, Item> mItemData;
    private final Set<String> mUnavailableSkus;

    ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> itemData, Set<String> unavailableSkus) {
        mRequestId = requestId;
        mStatus = status;
        mItemData = itemData;
        mUnavailableSkus = unavailableSkus;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return mStatus;
    }

    public Map<String, Item> getItemData() {
        return mItemData;
    }

    public Set<String> getUnavailableSkus() {
        return mUnavailableSkus;
    }
}
