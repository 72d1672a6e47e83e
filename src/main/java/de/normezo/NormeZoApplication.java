/*
 * Process-wide holder for the billing client, the MainActivity reference, the premium subscription
 * details as a current ProductDetails or a legacy SkuDetails, and the flag between them.
 * NormeZoActivity reads and writes every value through casts of getApplication(). The fields are
 * plain and unsynchronized, and each keeps whatever was set last.
 */
package de.normezo;

import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

/** Hält die anwendungsweit geteilten Billing-Objekte und die MainActivity. */
public class NormeZoApplication extends Application {

    /**
     * Stays null until an activity stores a client, and the setter only swaps the reference
     * without touching the previous client.
     */
    private BillingClient billingClient;

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public void setBillingClient(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    public MainActivity getMainActivity() {
        return this.mainActivity;
    }

    public void setMainActivity(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Holds a strong reference to the activity for the whole process lifetime until it is
     * overwritten.
     */
    private MainActivity mainActivity;


    private ProductDetails productDetailPremiumAbo = null;

    public ProductDetails getProductDetailPremiumAbo() {
        return productDetailPremiumAbo;
    }

    public void setProductDetailPremiumAbo(ProductDetails productDetailPremiumAbo) {
        this.productDetailPremiumAbo = productDetailPremiumAbo;
    }

    // OLD
    private SkuDetails skuDetailsPremiumAboOLD = null;

    // OLD
    public SkuDetails getSkuDetailPremiumAboOLD() {
        return skuDetailsPremiumAboOLD;
    }

    // OLD
    public void setSkuDetailPremiumAboOLD(SkuDetails skuDetailsPremiumAboOLD) {
        this.skuDetailsPremiumAboOLD = skuDetailsPremiumAboOLD;
    }

    /**
     * Starts false and changes only through setNeedToUseOLDSkuDetails.
     */
    private boolean needToUseOLDSkuDetails = false;

    public boolean isNeedToUseOLDSkuDetails() {
        return needToUseOLDSkuDetails;
    }

    public void setNeedToUseOLDSkuDetails(boolean needToUseOLDSkuDetails) {
        this.needToUseOLDSkuDetails = needToUseOLDSkuDetails;
    }
}
