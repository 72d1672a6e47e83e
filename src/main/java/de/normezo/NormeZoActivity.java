/*
 * Abstract base activity that keeps no billing state of its own: each accessor forwards to the
 * single NormeZoApplication instance. The billing client, the premium subscription's product
 * details, the legacy SkuDetails and the flag between them are therefore shared by every activity
 * and survive the recreation of any one activity. A value set in one activity is read back
 * unchanged in another. Subclasses also get dialog, toast and logcat helpers.
 */
package de.normezo;

import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

/** Basis-Activity mit Zugriff auf die in der Application gehaltenen Billing-Objekte. */
@SuppressWarnings("deprecation")
public abstract class NormeZoActivity extends AppCompatActivity {

    public static final boolean SHOW_LOG_AS_TOAST = false;

    public static final boolean USE_1_DEV_URL = false;

    /**
     * NormeZoWebViewClient also uses this as its log tag, so both classes write their messages
     * under one tag.
     */
    public static final String LOG_TAG = "NormeZoActivity";

    // TEST_BILLING:
    public static final String ITEM_ID_PREMIUM_ABO = "test_premium_abo_monthly";

    /**
     * Every accessor here casts getApplication(), so the manifest must declare
     * NormeZoApplication as the application class. Any other class makes these calls throw
     * ClassCastException.
     */
    public void setBillingClient(final BillingClient billingClient) {
        ((NormeZoApplication)this.getApplication()).setBillingClient(billingClient);
    }

    /**
     * Returns null until some activity has called setBillingClient, because the application's
     * field starts unset.
     */
    public BillingClient getBillingClient() {
        return ((NormeZoApplication)this.getApplication()).getBillingClient();
    }

    public void setMainActivity(final MainActivity mainActivity) {
        ((NormeZoApplication)this.getApplication()).setMainActivity(mainActivity);
    }

    public MainActivity getMainActivity() {
        return ((NormeZoApplication)this.getApplication()).getMainActivity();
    }

    /**
     * The dialog is built on this activity, so it needs a live activity and the UI thread; its
     * single OK button only dismisses it.
     */
    public void showAlert(String title, String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setTitle(title);
        builder.setPositiveButton(R.string.ok, (d, i) -> d.dismiss());

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void setProductDetailPremiumAbo(final ProductDetails productDetailPremiumAbo) {
        ((NormeZoApplication)this.getApplication()).setProductDetailPremiumAbo(productDetailPremiumAbo);
    }

    /**
     * Returns null until setProductDetailPremiumAbo has been called, so callers have to handle the
     * empty case.
     */
    public ProductDetails getProductDetailPremiumAbo() {
        return ((NormeZoApplication)this.getApplication()).getProductDetailPremiumAbo();
    }

    // OLD
    public void setSkuDetailPremiumAboOLD(final SkuDetails skuDetailsPremiumAbo) {
        ((NormeZoApplication)this.getApplication()).setSkuDetailPremiumAboOLD(skuDetailsPremiumAbo);
    }

    // OLD
    public SkuDetails getSkuDetailPremiumAboOLD() {
        return ((NormeZoApplication)this.getApplication()).getSkuDetailPremiumAboOLD();
    }

    /**
     * Returns false unless setNeedToUseOLDSkuDetails(true) was called earlier, because the
     * application's field starts false.
     */
    public boolean isNeedToUseOLDSkuDetails() {
        return ((NormeZoApplication)this.getApplication()).isNeedToUseOLDSkuDetails();
    }

    public void setNeedToUseOLDSkuDetails(boolean needToUseOLDSkuDetails) {
        ((NormeZoApplication)this.getApplication()).setNeedToUseOLDSkuDetails(needToUseOLDSkuDetails);
    }

    /**
     * Both logging helpers write only to logcat under LOG_TAG and show nothing to the user.
     */
    protected void logDebug(final String msg) {
        Log.d(LOG_TAG, msg);
    }
    protected void logError(final String msg) {
        Log.e(LOG_TAG, msg);
    }

    /**
     * Hilfsmethode zum Anzeigen eines Toast-Hinweises
     *
     * @param message  - Message
     */
    protected void showToast(final String message) {
        // LENGTH_LONG keeps the message on screen for the longer of the two standard toast
        // durations.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
