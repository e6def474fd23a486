/*
 * Stand-in for Amazon In-App Purchasing (the store is not rebuilt here): only the members the
 * project calls.
 */
package com.amazon.inapp.purchasing;

/** Where a purchase-updates request starts in the user's receipts. */
public class Offset {
    public static final Offset BEGINNING = new Offset(0);

    final int position;

    Offset(int position) {
        this.position = position;
    }
}
