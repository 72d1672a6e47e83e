/*
 * Hosts a web calculator in a WebView and links it to a subscription sold through the Android
 * billing library. onCreate builds the billing client, the WebView settings, dialogs and a
 * JavaScript bridge, then shows a local loading page. The calculator page comes later from
 * buildTexiRechnerURL, once billing setup and the product details have arrived. That URL carries
 * the device id, language, subscription price and a premium flag from isPremium, which caches the
 * result of an asynchronous purchase query for two hours. Lifecycle callbacks reload the page when
 * that flag changes, and page script calls back through the bridge to buy, open settings or
 * restart billing.
 */
package de.normezo;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the billing client's purchase listener and connection-state listener, so
 * purchase results and setup or disconnect events arrive here. The billing client, the activity
 * reference and the cached product details live in NormeZoActivity and are reached only through
 * its getters and setters.
 */
public class MainActivity extends NormeZoActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener, BillingClientStateListener, PurchaseHistoryResponseListener {

    /**
     * Request code passed with every ACCESS_FINE_LOCATION permission request made here.
     */
    public final static int REQUEST_ACCESS_FINE_LOCATION = 0;

    private WebView webView;

    /**
     * Time in milliseconds of the last purchase query that isPremium started; -1 until the first
     * query.
     */
    private long lastPremiumCheckTime = -1;

    /**
     * Set only when billing setup reports OK and cleared on disconnect. While it is false,
     * isPremium cannot query purchases and forcedReload reconnects instead of loading details.
     */
    private boolean billingClientInitialisiert = false;

    /**
     * Cached premium result. Lifecycle callbacks compare it with a fresh isPremium call to decide
     * whether to reload.
     */
    private boolean lastPremiumStatus = false;

    /**
     * Set while a product or SKU details query is in flight, so repeated loadProductDetails calls
     * don't send duplicate queries.
     */
    private boolean loadProductDetailsPending = false;
    /**
     * Set while a purchase query is in flight; isPremium then returns the cached value instead of
     * starting another query.
     */
    private boolean premiumCheckPending = false;

    // SharedPreferences hält seine Listener nur schwach - daher hier festhalten
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    /**
     * Local asset pages: the first is shown while billing data loads, the second whenever the
     * device is offline or billing setup fails.
     */
    public static final String LOCAL_FILE_LOADING = "file:///android_asset/loading.html";
    public static final String LOCAL_FILE_NO_CONNECTION = "file:///android_asset/no_connection.html";
    public static final String URL_TAXI_RECHNER_DEV = "https://app.webcalc.example/1_dev/index.php";
    public static final String URL_TAXI_RECHNER_PROD = "https://app.webcalc.example/3_prod/index.php";
    public static final String URL_TAXI_RECHNER_MAIN = "https://app.webcalc.example/";
    /**
     * Starts with "?" and so must be the first parameter appended; every other parameter key
     * starts with "&".
     */
    public static final String URL_PARM_OS_KEY = "?os=";
    public static final String URL_PARM_OS_VALUE = "android";
    public static final String URL_PARM_UUID_KEY = "&uuid=";
    public static final String URL_PARM_PRICE = "&price=";
    public static final String URL_PARM_PERMIUM_KEY = "&premium=";
    public static final String URL_PARM_LANGUAGE = "&lang=";
    public static final String URL_PARM_CUSTOM_TARIFF_BASE = "&custom_base=";
    public static final String URL_PARM_CUSTOM_TARIFF_KM = "&custom_km=";
    public static final String URL_PARM_CUSTOM_TARIFF_CURRENCY = "&custom_currency_symbol=";

    /**
     * Wrapped around the ANDROID_ID value in getUUID to form the id sent to the calculator.
     */
    public static final String TAXI_RECHNED_UUID_PREFIX = "ID_";
    public static final String TAXI_RECHNED_UUID_SUFFIX = "_TR";

    /**
     * Order matters: the connectivity check comes first, then billing, then WebView setup, and the
     * loading page is shown before the preference listener is registered.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);

        // Überprüfen ob aktuell eine Verbindung zum Internet besteht
        if (!checkInternetConnection()) {
            // When offline, checkInternetConnection has already shown the no-connection page, and
            // this call skips creating the billing client, the WebView configuration and the
            // preference listener.
            return;
        }

        // Reference kept for the anonymous WebChromeClient, where this refers to the client and
        // not to the activity.
        final MainActivity activity = this;

        // BillingClient initialisieren
        final BillingClient billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The connection is asynchronous; its result arrives in onBillingSetupFinished, which goes
        // on to load the product details.
        billingClient.startConnection(this);
        // Stored through the base-class setters so the other methods and the bridge reach the same
        // client and activity through getBillingClient and getMainActivity.
        setBillingClient(billingClient);
        setMainActivity(this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setGeolocationEnabled(true);

        webView.setWebViewClient(new NormeZoWebViewClient(this));

        // Die JavaScriptInterfaces dieser Klasse public machen
        webView.addJavascriptInterface(new NormeZoJavaScriptInterface(this), "NormeZoApp");

        // Standort, Console.log() und JS-Dialoge behandeln
        webView.setWebChromeClient(new WebChromeClient() {

            // Standortzugriff erlauben
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Asks the system for the location permission and grants the page's origin
                // geolocation right away; the last argument false means the grant is not
                // remembered for later requests.
                ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
                callback.invoke(origin,true,false);
            }

            // Console.log() anzeigen
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Page console output goes to logDebug with its line and source; returning true
                // marks the message as handled.
                logDebug("WebView-LOG - " + cm.message() + " -- Line "
                        + cm.lineNumber() + " in " + cm.sourceId());
                return true;
            }

            // JS popup (mit callback) unterstützen
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                // Text field that receives the user's answer to a JavaScript prompt().
                final EditText input = new EditText(view.getContext());
                new AlertDialog.Builder(view.getContext())
                        .setTitle("")
                        .setMessage(message)
                        .setView(input)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            // Every way out of the dialog (dismiss, cancel, either button)
                            // resolves the JsPromptResult, so the page's prompt() call gets an
                            // answer.
                            public void onDismiss(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirms with the entered text, which becomes the return value
                                // of prompt() in the page.
                                result.confirm(input.getText().toString());
                            }
                        })
                        .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .create().show();
                // Returning true tells the WebView that this dialog handles the prompt, so the
                // built-in dialog is not shown.
                return true;
            }

            // JS popup (mit callback) unterstützen
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Same pattern for confirm(): the OK button returns true to the page, and every
                // other exit returns false through cancel.
                new AlertDialog.Builder(view.getContext())
                        .setTitle("")
                        .setMessage(message)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .create().show();
                return true;
            }

        });

        // Anfordern von ACCESS_FINE_LOCATION, falls diese nicht schon genehmigt wurde
        ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);

        // HTML Seite laden:
        webView.clearCache(true);
        // Only the local loading page is shown here; the calculator URL is loaded once billing
        // setup and details queries finish.
        webView.loadUrl(LOCAL_FILE_LOADING);

        // Aktuelle Version in den Preferences speichern
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Stores the readable version string, which includes the device id, under the version key
        // for other screens to show.
        preferences.edit().putString(getString(R.string.versionkey), getAppVersionString()).apply();

        // A change to any key in the default preferences, such as the tariff settings written by
        // the settings screen, rebuilds the URL and reloads the calculator.
        preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                logDebug("Einstellungen wurden geändert! Seite wird neu geladen...");
                webView.loadUrl(buildTexiRechnerURL());
            }
        });
    }

    /**
     * onStart, onResume and onRestart run the same check. The left operand is read before
     * isPremium runs, so if the cache was true but expired, isPremium resets it to false and
     * returns false, true != false holds, and the page reloads.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkInternetConnection();
        // Prüfe ob eine erneute Prüfung ob der Nutzer Premium ist und ggf. Neuladen von inhalt
        if(lastPremiumStatus != isPremium()) {
            forcedReload();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkInternetConnection();
        // Prüfe ob eine erneute Prüfung ob der Nutzer Premium ist und ggf. Neuladen von inhalt
        if(lastPremiumStatus != isPremium()) {
            forcedReload();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        checkInternetConnection();
        // Prüfe ob eine erneute Prüfung ob der Nutzer Premium ist und ggf. Neuladen von inhalt
        if(lastPremiumStatus != isPremium()) {
            forcedReload();
        }
    }

    /**
     * Closes the billing connection before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        getBillingClient().endConnection();
        super.onDestroy();
    }

    // Nutzer mag TR-Premium - wir freuen uns xD und starten den Abo-Prozess...
    public void goForPremiumSubscription() {
        // Starts a purchase only when the billing service reports subscription support; otherwise
        // a snackbar explains it.
        if (getBillingClient().isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {

            // Hat ein Abo zur Verfügung - kaufe dieses, wir freuen uns
            startBillingFlow();
        } else {

            // Abos werden nicht unterstützt
            Snackbar.make(webView, getString(R.string.msg_no_subscriptions), Snackbar.LENGTH_LONG).show();
        }
    }

    // Rechner Einstellungen anzeigen
    public void onSettingsClicked() {
        final Intent intent = new Intent(this, CalculatorSettingsActivity.class);
        // Passes the cached premium flag, not a fresh query, to the settings screen.
        intent.putExtra("PREMIUM", lastPremiumStatus);
        startActivity(intent);
    }

    // Leifert den zu setzenden Grundpreis oder leer
    public String getTariffBase() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getString(getString(R.string.tariffbasekey), "");
    }

    // Leifert den zu setzenden Preis pro Kilometer oder leer
    public String getTariffPerKM() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getString(getString(R.string.tariffperkmkey), "");
    }

    // Leifert das zu setzendes Währungszeichen oder leer
    public String getTariffCurrencySymbol() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getString(getString(R.string.tariffcurrencykey), "");
    }

    // Leifert true, falls der Nutzer einen anderen Tarif fahren will
    public boolean isUseOwnTariff() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean(getString(R.string.useowntariffkey), false);
    }

    // Liefer eine ID, die für ein Gerät immer gleich ist
    public String getUUID() {
        String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TAXI_RECHNED_UUID_PREFIX+androidId+TAXI_RECHNED_UUID_SUFFIX;
    }

    // Liefert einen lesbaren Versions-String inkl. Geräte-ID
    public String getAppVersionString() {
        // The version number is fixed in the code, and the resource summary and device id are
        // appended to it.
        return "4.11 [39] " + getString(R.string.versionsummary) + "\n[#TRIID: "+getUUID()+"]";
    }

    /**
     * Builds the purchase parameters from whichever details type was loaded and launches the
     * purchase screen; the result arrives in onPurchasesUpdated.
     */
    private void startBillingFlow() {

        final BillingClient billingClient = getBillingClient();

        final BillingFlowParams billingFlowParams;
        // Set in onBillingSetupFinished when the service lacks PRODUCT_DETAILS support; the flow
        // then uses the SKU details loaded by the old query.
        if(isNeedToUseOLDSkuDetails()) {
            logDebug("Starte BillingFlow mit SkuDetails...");
            // Alte SKUDetails
            billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(getSkuDetailPremiumAboOLD())
                    .build();
        } else {
            // ProductDetails
            logDebug("Starte BillingFlow mit ProductDetails...");
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            // Uses the offer token of the first subscription offer in the loaded product details.
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(getProductDetailPremiumAbo())
                            .setOfferToken(getProductDetailPremiumAbo().getSubscriptionOfferDetails().get(0).getOfferToken())
                            .build());
           billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
        }

        // The activity comes from the base class, where onCreate stored this activity.
        billingClient.launchBillingFlow(getMainActivity(), billingFlowParams);
    }

    // Lädt die Seite neu und stößt ggf. BillingClient bzw. ProduktDetails erneut an
    private void forcedReload() {
        // Shows the loading page and clears the cache before deciding how to get back to the
        // calculator.
        webView.loadUrl(LOCAL_FILE_LOADING);
        webView.clearCache(true);
        // Three cases: with no billing connection it reconnects, and setup then loads details.
        // With no usable details it loads them, and the callback then loads the page. Otherwise it
        // loads the calculator URL directly.
        if (!billingClientInitialisiert) {
            getBillingClient().startConnection(this);
        } else if (getProductDetailPremiumAbo() == null
                && (!isNeedToUseOLDSkuDetails() || getSkuDetailPremiumAboOLD() == null)) {
            loadProductDetails();
        } else {
            webView.loadUrl(buildTexiRechnerURL());
        }
    }

    // Nachdem das Abo abgeschlossen wurde
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        logDebug("onPurchaseUpdated --> BillingResult:" + billingResult.getResponseCode());

        // A null list or any other code except USER_CANCELED is ignored here.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

            for (Purchase purchase : purchases) {

                if(isNeedToUseOLDSkuDetails()) {
                    // Old path: matches the purchase's SKU list against the SKU loaded by
                    // querySkuDetailsAsync.
                    if (purchase.getSkus().contains(getSkuDetailPremiumAboOLD().getSku())) {
                        showAlert(getString(R.string.purchase_success_title), getString(R.string.purchase_success_msg));
                        lastPremiumStatus = true;
                        // Marks premium in the cache at once, so the URL built below carries
                        // premium=1 without waiting for a new query.
                        handlePurchase(purchase);

                        webView.loadUrl(LOCAL_FILE_LOADING);
                        webView.clearCache(true);
                        // Shows the loading page, clears the cache, then loads the calculator with
                        // the new premium flag.
                        webView.loadUrl(buildTexiRechnerURL());
                    }
                } else {
                    // New path: accepts a match on the product id or on the old SKU.
                    if(purchase.getProducts().contains(getProductDetailPremiumAbo().getProductId())
                            || purchase.getSkus().contains(getSkuDetailPremiumAboOLD().getSku())) {
                        showAlert(getString(R.string.purchase_success_title), getString(R.string.purchase_success_msg));
                        lastPremiumStatus = true;
                        handlePurchase(purchase);

                        webView.loadUrl(LOCAL_FILE_LOADING);
                        webView.clearCache(true);
                        webView.loadUrl(buildTexiRechnerURL());
                    }
                }
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

            // User Abbruch - NICHT cool :(
            showAlert(getString(R.string.purchase_abort_title), getString(R.string.purchase_abort_msg));
        }
    }

    // Verarbeite jeden, erfolgreichen, Kauf
    private void handlePurchase(Purchase purchase) {

        // Abo bestätigen falls noch nicht passiert
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Only completed purchases are acknowledged, and only once; pending purchases are left
            // until a later update reports them as purchased.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Passes this activity as the listener, so the result arrives in
                // onAcknowledgePurchaseResponse, which only logs it.
                getBillingClient().acknowledgePurchase(acknowledgePurchaseParams, this);
            }
        }

        logDebug("handlePurchase --> " + purchase.getPackageName());
    }

    /**
     * Logs the response code of an acknowledgement; no retry or state change follows.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        logDebug("purchaseAcknowledge --> " + billingResult.getResponseCode());
    }

    // --------------------------------- Boiler-Plate -----------------------------------

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Überprüfen ob der BillingClient alles aufgerufen werden kann
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Lets isPremium query purchases and forcedReload load details instead of
            // reconnecting.
            billingClientInitialisiert = true;
            logDebug("BillingClient initialisiert --> "+billingResult.getResponseCode());

            logDebug("Prüfen ob ProductDetails unterstützt werden...");
            // Decides for the whole session which details API is used; once set, the old SKU flag
            // is not reset here.
            BillingResult productDetailsSupported = getBillingClient()
                    .isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
            if (productDetailsSupported.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                logDebug("Ja, ProductDetails werden unterstützt.");
            } else {
                logDebug("Nein, es müssen die alten SkuDetails genutzt werden.");
                // ProductDetails werden nicht unterstützt, wir gehen zurück zu den SKUDetails...
                setNeedToUseOLDSkuDetails(true);
            }

            // Details are requested after every successful setup, and their callback loads the
            // calculator page.
            loadProductDetails();

        } else {
            logError("Fehler beim Initialisieren des BillingClients --> "+billingResult.getResponseCode());
            // Failed setup leaves the user on the no-connection page.
            webView.loadUrl(LOCAL_FILE_NO_CONNECTION);
        }
    }

    // Wird aufgerufen wenn die Verbindung zum BillingClient weg ist
    @Override
    public void onBillingServiceDisconnected() {
        // Verbindung zum BillingClient ist gerissen - erneute Initialisierung...

        billingClientInitialisiert = false;

        // Reconnects only while online; otherwise checkInternetConnection has already shown the
        // no-connection page.
        if(checkInternetConnection()) {
            // Verbindungsstart mit dem BillingClient
            getBillingClient().startConnection(this);

            // HTML Seite laden:
            webView.loadUrl(LOCAL_FILE_LOADING);
        }
    }
    // --------------------------------- /Boiler-Plate -----------------------------------

    // Prüft ob der Nutzer Premium ist
    private boolean isPremium() {
        // Ist die Premium-Prüfung "gültig"?
        // Wenn ungültig, wird ein neuer Check durchgeführt.
        if((lastPremiumStatus && System.currentTimeMillis() <= lastPremiumCheckTime + 1000 * 60 * 120)             // Prüfung innerhalb 2 Stunden
           || premiumCheckPending) {
            // The cache holds for 1000 * 60 * 120 = 7,200,000 ms, which is two hours, and only for
            // a true result. If the check was at time T and true, a call at T+90 min returns true,
            // and a call at T+130 min queries again. A false result triggers a new query on every
            // call unless one is pending.
            return lastPremiumStatus;
        }

        // Zeitpunkt der Prüfung merken
        lastPremiumCheckTime = System.currentTimeMillis();
        // Resets the status before querying, so callers receive false until a callback sets it to
        // true.
        lastPremiumStatus = false;
        // The timestamp is still updated here, but without a connection the call returns false and
        // no query is pending.
        if(!billingClientInitialisiert) {
            // BillingClient ist nicht initialisiert - keine Premiumprüfung möglich
            return false;
        }

        logDebug("Premium-Check - Timestamp: " + lastPremiumCheckTime);

        // Premium-Status anfragen
        premiumCheckPending = true;
        logDebug("BillingClient - queryPurchasesAsync...");
        // Asynchronous query for subscription purchases; the method returns before the listener
        // runs.
        getBillingClient().queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build(),
                new PurchasesResponseListener() {

            // Schlägt die Anfrage fehl und existieren alte SKU_DETAILS, wird zusätzlich über diese geprüft

                    @SuppressLint("QueryPermissionsNeeded")
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {

                        logDebug("onQueryPurchaseResponse --> BillingResponseCode: "+billingResult.getResponseCode());

                        // Cleared as soon as the response arrives, so the next isPremium call may
                        // query again if the status stayed false.
                        premiumCheckPending = false;

                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                           && purchases != null) {
                            // Any subscription purchase in the list counts as premium; the product
                            // id is only logged, not compared.
                            for(Purchase purchase:purchases) {

                                logDebug("Purchase [packageName:"+purchase.getPackageName()+"|productId:"+purchase.getProducts().get(0)+"] found!");

                                // Subscription gefunden :D
                                lastPremiumStatus = true;
                                // The listener may run off the main thread, and the WebView must
                                // be used on the main thread, so the reload is posted to the main
                                // looper.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {

                                        // Seite erneut laden, damit und mit den Premiumfeatures angezeigt wird
                                        webView.loadUrl(buildTexiRechnerURL());
                                    }
                                });
                            }
                        } else{
                            // Anfrage fehlgeschlagen - ggf. über die alten SKUDetails prüfen
                            if (getSkuDetailPremiumAboOLD() != null) {
                                logDebug("BillingClient - queryPurchasesAsync (old SKU)...");
                                // Alte SKUDetails
                                getBillingClient().queryPurchasesAsync(getSkuDetailPremiumAboOLD().getSku(), new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {

                                        logDebug("onQueryPurchaseResponse (old SKU) --> BillingResponseCode: "+billingResult.getResponseCode());

                                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                           && purchases != null) {
                                            for(Purchase purchase:purchases) {

                                                logDebug("Purchase [packageName:"+purchase.getPackageName()+"|productId:"+purchase.getProducts().get(0)+"] found!");

                                                // Subscription gefunden :D
                                                lastPremiumStatus = true;
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    public void run() {

                                                        // Seite erneut laden, damit und mit den Premiumfeatures angezeigt wird
                                                        webView.loadUrl(buildTexiRechnerURL());
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });

        // Liefert vorerst lastPremiumStatus
        return lastPremiumStatus;
    }

    // Lade ProduktDetails (Details zum Abo)
    private void loadProductDetails() {

        // Returns early while a query is in flight; that query's callback loads the page.
        if(loadProductDetailsPending){
            logDebug("Keine neue Anfrage - Details werden bereits geladen... wir warten auf Antwort.");
            return;
        }

        final BillingClient billingClient = getBillingClient();

        if(isNeedToUseOLDSkuDetails()) {

            // Lade die alten SKUDetails
            logDebug("PRODUCT_DETAILS not supported - Es müssen die alten SKUDetails geladen werden...");

            // Lade ProduktDetails (Details zum Abo)
            logDebug("Laden der SKU-Details...");
            // Set before the asynchronous call and cleared first thing in its callback, whatever
            // the result.
            loadProductDetailsPending = true;
            List<String> skuList = new ArrayList<> ();
            // Product id of the subscription, used the same way by both query paths.
            skuList.add("test_premium_abo_monthly");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                            loadProductDetailsPending = false;

                            // Process the result.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && skuDetailsList != null) {

                                // Each result is stored in turn, so with several entries the last
                                // one remains as the premium SKU.
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    setSkuDetailPremiumAboOLD(skuDetails);
                                }

                                // Loads the calculator only when some SKU details were stored, now
                                // or earlier.
                                if (getSkuDetailPremiumAboOLD() != null) {
                                    // Seite erneut laden, damit und mit den Premiumfeatures angezeigt wird
                                    webView.loadUrl(buildTexiRechnerURL());
                                }
                            }
                        }
                    });

        } else {

            // Lade ProduktDetails (Details zum Abo)
            logDebug("Laden der Produkt-Details...");
            loadProductDetailsPending = true;
            QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("test_premium_abo_monthly")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
            params.setProductList(productList);
            billingClient.queryProductDetailsAsync(
                    params.build(),
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                             @NonNull List<ProductDetails> productDetailsList) {

                            // Cleared before the result is checked, so a failed query can be
                            // retried by the next loadProductDetails call.
                            loadProductDetailsPending = false;

                            logDebug("BillingResponseCode: "+billingResult.getResponseCode());

                            // check billingResult
                            // process returned productDetailsList
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Each result is stored in turn; the last entry ends up as the
                                // premium product.
                                for (ProductDetails productDetails:productDetailsList) {
                                    setProductDetailPremiumAbo(productDetails);
                                }

                                if (getProductDetailPremiumAbo() != null) {
                                    // Posted to the main looper because this callback is not
                                    // promised to run on the main thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {

                                            // Seite erneut laden, damit und mit den Premiumfeatures angezeigt wird
                                            webView.loadUrl(buildTexiRechnerURL());
                                        }
                                    });
                                }
                            }
                        }
                    }
            );
        }
    }

    // BackPressed ausschalten
    @Override
    public void onBackPressed() {
    }

    // Baut die URL für den Rechner-Inhalt
    private String buildTexiRechnerURL() {

        // Calling isPremium here may start a new purchase query; the flag then reflects the cached
        // or reset status, and the callback reloads the page if premium is found.
        final String uuid = getUUID();
        String premium = isPremium()?"1":"0";
        String price;

        // The price is read through a chain of details objects; if any link is missing, the
        // NullPointerException is caught and "?" is sent instead.
        try {
            if(isNeedToUseOLDSkuDetails()) {
                price = Uri.encode(getSkuDetailPremiumAboOLD().getPrice());
            } else {
                // Takes the formatted price of the first pricing phase of the first offer,
                // URL-encoded by Uri.encode.
                price = Uri.encode(getProductDetailPremiumAbo().getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
            }
        } catch (NullPointerException e) {
            logError(e.getMessage());
            price = "?";
        }

        // The result looks like <prod
        // base>?os=android&premium=1&uuid=ID_<id>_TR&lang=<lang>&price=<encoded price>, optionally
        // followed by the three custom tariff parameters.
        final StringBuilder url = new StringBuilder(200);

        // Das Basislinke...
        url.append(URL_TAXI_RECHNER_PROD).append(URL_PARM_OS_KEY);

        // Betriebssystem
        url.append(URL_PARM_OS_VALUE);

        // Premium?
        url.append(URL_PARM_PERMIUM_KEY).append(premium);

        // UUID des Nutzers
        url.append(URL_PARM_UUID_KEY).append(uuid);

        // Sprache
        url.append(URL_PARM_LANGUAGE).append(getString(R.string.taxi_rechner_language));

        // Aktuellen Preis für das Abo
        url.append(URL_PARM_PRICE).append(price);

        // Tarifparameter NUR für Premium-Nutzer anhängen
        if ("1".equals(premium) && isUseOwnTariff()) {
            try {
                // The getters return an empty string, not null, when unset; Double.parseDouble("")
                // throws, so unset values skip all three parameters.
                if (getTariffBase() != null && getTariffPerKM() != null) {
                    // Tarifparameter auf gültige Zahlen prüfen
                    Double.parseDouble(getTariffBase());
                    // Parsing only validates; the stored strings are appended. For example, "2.5"
                    // passes, while "2,5" throws and no tariff parameter is added.
                    Double.parseDouble(getTariffPerKM());

                    // Tarifparameter sind gültig!
                    url.append(URL_PARM_CUSTOM_TARIFF_BASE).append(getTariffBase());
                    url.append(URL_PARM_CUSTOM_TARIFF_KM).append(getTariffPerKM());
                    // The currency symbol is not parsed; it is appended after the two numbers that
                    // passed.
                    url.append(URL_PARM_CUSTOM_TARIFF_CURRENCY).append(getTariffCurrencySymbol());
                }
            } catch (NumberFormatException numberFormatException) {
                logError(numberFormatException.getMessage());
            }
        }

        logDebug("URL generiert: " + url);

        // Die URL für den Rechner zurückgeben
        return url.toString();
    }

    // Prüft, ob Internet zur Verfügung steht
    private boolean checkInternetConnection() {
        // Online means an active network that reports itself connected.
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if(connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            // Loads the no-connection page as a side effect, so callers only need to check the
            // return value.
            webView.loadUrl(LOCAL_FILE_NO_CONNECTION);
            return false;
        }
    }

    // JavaScript-Interface des WebViews
    private class NormeZoJavaScriptInterface {
        /**
         * The activity the bridge acts on; it is passed as the listener when the connection
         * restarts.
         */
        private final MainActivity context;
        private NormeZoJavaScriptInterface(MainActivity context) {
            this.context = context;
        }

        // JavaScript bittet um einen ReRun des Billing-/Init- Workflows
        @JavascriptInterface
        public void reload() {
            MainActivity.this.logDebug("JavaScript-->reload()");
            // Restarts the billing connection; a successful setup sets the flags again and reloads
            // details and then the page.
            getBillingClient().startConnection(this.context);
        }

        // Nutzer mag TR-Premium
        @JavascriptInterface
        public void goForPremium() {
            MainActivity.this.logDebug("JavaScript-->goForPremium()");
            // Methods marked @JavascriptInterface are called on a thread the WebView owns, not on
            // the main thread.
            goForPremiumSubscription();
        }

        // Rechner Einstellungen anzeigen
        @JavascriptInterface
        public void showSettings() {
            MainActivity.this.logDebug("JavaScript-->showSettings()");
            onSettingsClicked();
        }

        // Zeige einen Toast an
        @JavascriptInterface
        public void showToast(String message) {
            MainActivity.this.logDebug("JavaScript-->showToast()");
            // Shows the text passed from page script as a long toast.
            Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Required by the implemented interface; purchase history is never queried here, so the
     * callback has no work.
     */
    @Override
    public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {

    }

}
