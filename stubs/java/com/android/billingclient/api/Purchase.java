// Stand-in for the Google Play Billing library (not the real library): a purchase of one product.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    private final String productId;
    private final String purchaseToken;
    private final String packageName;
    private final boolean acknowledged;

    Purchase(String productId, String purchaseToken, String packageName, boolean acknowledged) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.packageName = packageName;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return getSkus();
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(productId);
        return ids;
    }

    public int getPurchaseState() {
        // Always PURCHASED; the real class can also report PENDING or UNSPECIFIED_STATE.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getPackageName() {
        return packageName;
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
    }
}
