package com.meldelix.sdk.zap.model;

import java.util.List;

/**
 * The result of a selectAds call for one ad slot: its line items, or the error that left it
 * unfilled and when it may be asked for again.
 */
public class AdSlotResult {
    public List<LineItem> ads;
    public LineItem ad;
    public LineItem lastAd;
    public String adSlotName;
    /**
     * After an error, the earliest time this slot may be asked for again.
     */
    public long nextAvailabilityCheckTs;
    public String requestId;
    public String errorMessage;
    public String serverUnfulfilledBitmask;
}
