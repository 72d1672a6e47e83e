// Stand-in for the Google Play Billing library (not the real library): the store behind the stand-in client,
// holding the product catalogue and the purchases. Nothing is paid here: a purchase exists only if a test adds one.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StandInStore {

    private static final String PACKAGE_NAME = "de.normezo";
    private static final String PREMIUM_SUBSCRIPTION = "test_premium_abo_monthly";
    private static final String PREMIUM_PRICE = "4,99 €";

    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<String> armed = new ArrayList<>();
    private static int nextToken = 1;

    private StandInStore() {
    }

    // Test hook: the user owns a (completed, acknowledged) purchase of the product.
    public static synchronized void own(String productId) {
        owned.add(new Purchase(productId, newToken(), PACKAGE_NAME, true));
    }

    // Test hook: the next billing flow for the product succeeds instead of being cancelled.
    public static synchronized void arm(String productId) {
        armed.add(productId);
    }

    // Test hook: forgets all purchases and armed billing flows.
    public static synchronized void clear() {
        owned.clear();
        armed.clear();
    }

    static ProductDetails productDetails(String productId) {
        if (!PREMIUM_SUBSCRIPTION.equals(productId)) {
            return null;
        }
        ProductDetails.PricingPhases phases = new ProductDetails.PricingPhases(
                Collections.singletonList(new ProductDetails.PricingPhase(PREMIUM_PRICE)));
        return new ProductDetails(productId, Collections.singletonList(
                new ProductDetails.SubscriptionOfferDetails("offer-token-" + productId, phases)));
    }

    static SkuDetails skuDetails(String sku) {
        return PREMIUM_SUBSCRIPTION.equals(sku) ? new SkuDetails(sku, PREMIUM_PRICE) : null;
    }

    static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned);
    }

    // Completes an armed billing flow: the new purchase, or null if the flow was not armed.
    static synchronized Purchase buyIfArmed(String productId) {
        if (productId == null || !armed.remove(productId)) {
            return null;
        }
        Purchase purchase = new Purchase(productId, newToken(), PACKAGE_NAME, false);
        owned.add(purchase);
        return purchase;
    }

    static synchronized void acknowledge(String purchaseToken) {
        for (int i = 0; i < owned.size(); i++) {
            Purchase purchase = owned.get(i);
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned.set(i, new Purchase(purchase.getProducts().get(0), purchaseToken, PACKAGE_NAME, true));
            }
        }
    }

    private static String newToken() {
        return "purchase-token-" + nextToken++;
    }
}
