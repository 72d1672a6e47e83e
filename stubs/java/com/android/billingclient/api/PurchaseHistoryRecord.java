// Stand-in for the Google Play Billing library (not the real library): a purchase history entry, never filled here.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
}
