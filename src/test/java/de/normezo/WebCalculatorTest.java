/*
 * Robolectric tests of the web calculator. MainActivity loads the calculator page with query
 * parameters and talks to the page through the NormeZoApp JavaScript bridge. It asks the billing
 * library about the premium subscription, which StandInStore controls in these tests. Each test
 * starts the activity with start(), which also runs queued main-looper work so the first load is
 * recorded. url() then reads the WebView's last loaded address. clearStore resets StandInStore
 * after each test, so owned or armed items don't carry over. Some tests also drive
 * CalculatorSettingsActivity, and the last one checks NormeZoWebViewClient's link and HTTP error
 * handling.
 */
package de.normezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.StandInStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebCalculatorTest {

    /**
     * Product id of the premium subscription, used to own or arm it in StandInStore.
     */
    private static final String PREMIUM = NormeZoActivity.ITEM_ID_PREMIUM_ABO;

    /**
     * Kept so a test can cycle the same activity through pause, stop and restart.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void clearStore() {
        StandInStore.clear();
    }

    private MainActivity start() {
        // setup runs create, start, resume and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static String url(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Calls the page bridge as the page's JavaScript does. */
    private static void callPage(MainActivity activity, String method, Object... args) throws Exception {
        // The bridge object registered under the name the page's script uses.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("NormeZoApp");
        // Invokes each declared method with that name; a name the bridge lacks invokes nothing,
        // and the test then fails on its own asserts.
        for (java.lang.reflect.Method candidate : bridge.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method)) {
                // Lets the call reach methods of a bridge class that isn't public.
                candidate.setAccessible(true);
                candidate.invoke(bridge, args);
            }
        }
        // Runs whatever the bridge posted to the main thread before the caller checks the result.
        idle();
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the standard message view of the latest alert dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startLoadsTheCalculatorWithTheSubscriptionPrice() {
        MainActivity activity = start();

        String url = url(activity);
        // Without a subscription the page gets premium=0; the uuid value starts with ID_ and, per
        // the next check, ends with _TR.
        assertTrue(url, url.startsWith(MainActivity.URL_TAXI_RECHNER_PROD + "?os=android&premium=0&uuid=ID_"));
        // The price is the subscription's formatted price, URL-encoded with Uri.encode.
        assertTrue(url, url.contains("_TR&lang=de&price=" + Uri.encode("4,99 €")));

        // Back on the start page doesn't finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutNetworkOrBillingTheOfflinePageShows() {
        ConnectivityManager connectivity = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the activity loads the local offline page at start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(MainActivity.LOCAL_FILE_NO_CONNECTION, url(start()));

        // Restores the real network for the second start.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        MainActivity online = start();
        // A non-OK billing setup response also switches an online activity to the offline page.
        online.onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(3).build());
        assertEquals(MainActivity.LOCAL_FILE_NO_CONNECTION, url(online));
    }

    @Test
    public void everyStartChecksForASubscriptionAtMostEveryTwoHoursWhilePremium() {
        MainActivity activity = start();
        assertTrue(url(activity), url(activity).contains("&premium=0&"));

        StandInStore.own(PREMIUM);
        // A full pause-stop-restart cycle makes the activity check the subscription again, now
        // finding it owned.
        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(url(activity), url(activity).contains("&premium=1&"));

        StandInStore.clear();
        controller.pause().stop().restart().start().resume();
        idle();
        // Still premium=1 although the store was cleared, so a positive result isn't rechecked on
        // the very next restart.
        assertTrue(url(activity), url(activity).contains("&premium=1&"));
    }

    @Test
    public void subscribingThroughThePage() throws Exception {
        MainActivity activity = start();
        // Without arming, the purchase flow ends with the abort message.
        callPage(activity, "goForPremium");
        assertEquals(activity.getString(R.string.purchase_abort_msg), latestDialogMessage());

        // Arming makes the next purchase succeed: the success message shows and the page reloads
        // with premium=1.
        StandInStore.arm(PREMIUM);
        callPage(activity, "goForPremium");
        assertEquals(activity.getString(R.string.purchase_success_msg), latestDialogMessage());
        assertTrue(url(activity), url(activity).contains("&premium=1&"));
    }

    @Test
    public void settingsFromThePageSetAPremiumOwnTariff() throws Exception {
        // Owned before start, so the activity already knows premium when the page opens the
        // settings.
        StandInStore.own(PREMIUM);
        MainActivity activity = start();
        callPage(activity, "showSettings");

        // showSettings starts the settings screen; its recorded intent is replayed into a
        // controller below.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalculatorSettingsActivity.class.getName(), intent.getComponent().getClassName());
        CalculatorSettingsActivity settings = Robolectric.buildActivity(CalculatorSettingsActivity.class, intent).setup().get();
        CheckBoxPreference ownTariff = (CheckBoxPreference) settings.findPreference(activity.getString(R.string.useowntariffkey));
        // The premium flag carried in the intent enables the own-tariff checkbox.
        assertTrue(ownTariff.isEnabled());
        // The summary shows the version text that MainActivity saved to the preferences.
        assertTrue(settings.findPreference(activity.getString(R.string.versionkey)).getSummary().toString().startsWith("4.11 [39]"));

        ((EditTextPreference) settings.findPreference(activity.getString(R.string.tariffbasekey))).setText("3.5");
        ((EditTextPreference) settings.findPreference(activity.getString(R.string.tariffperkmkey))).setText("2.1");
        ((EditTextPreference) settings.findPreference(activity.getString(R.string.tariffcurrencykey))).setText("€");
        System.gc(); // the shell's preference listener must outlive a garbage collection
        // Checking the own tariff notifies the activity's preference listener, which reloads the
        // page with the three custom values appended in this order.
        ownTariff.setChecked(true);
        idle();
        assertTrue(url(activity), url(activity).endsWith("&custom_base=3.5&custom_km=2.1&custom_currency_symbol=€"));
    }

    @Test
    public void withoutPremiumTheOwnTariffCanNotBeSet() {
        // With PREMIUM false the own-tariff checkbox is disabled; the second assert expects the
        // base price field to be disabled along with it.
        Intent intent = new Intent().putExtra("PREMIUM", false);
        CalculatorSettingsActivity settings = Robolectric.buildActivity(CalculatorSettingsActivity.class, intent).setup().get();
        assertFalse(settings.findPreference(settings.getString(R.string.useowntariffkey)).isEnabled());
        assertFalse(settings.findPreference(settings.getString(R.string.tariffbasekey)).isEnabled());
    }

    @Test
    public void pageBridgeAndDialogs() throws Exception {
        MainActivity activity = start();
        // Loads another page first, so the reload shows in the last URL.
        webView(activity).loadUrl("about:blank");
        callPage(activity, "reload");
        assertTrue(url(activity).startsWith(MainActivity.URL_TAXI_RECHNER_PROD));

        callPage(activity, "showToast", "Hallo");
        assertEquals("Hallo", ShadowToast.getTextOfLatestToast());

        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        boolean[] confirmed = new boolean[1];
        // The callback records whether the page's confirm was accepted.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // onJsConfirm returns true because the app shows its own dialog, with the page's message
        // as the dialog text.
        assertTrue(chrome.onJsConfirm(webView(activity), "", "Sicher?", result));
        assertEquals("Sicher?", latestDialogMessage());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(confirmed[0]);

        boolean[] allowed = new boolean[1];
        // The prompt grants geolocation to the origin and asks for the fine location permission.
        chrome.onGeolocationPermissionsShowPrompt("https://app.webcalc.example", (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void ownLinksStayInTheWebViewAndOthersOpenOutside() {
        MainActivity activity = start();
        NormeZoWebViewClient client = new NormeZoWebViewClient(activity);
        // Links under the calculator's main URL load in the WebView (false); any other link
        // returns true and starts an outside activity with that URL.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), MainActivity.URL_TAXI_RECHNER_MAIN + "hilfe.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "https://example.org/"));
        assertEquals(Uri.parse("https://example.org/"), shadowOf(activity).getNextStartedActivity().getData());

        // A 404 on the main page leaves the page loaded.
        client.onReceivedHttpError(webView(activity), request(MainActivity.URL_TAXI_RECHNER_PROD), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertTrue(url(activity).startsWith(MainActivity.URL_TAXI_RECHNER_PROD));
        // A 500 on a resource that isn't the main frame also leaves the page.
        client.onReceivedHttpError(webView(activity), request(MainActivity.URL_TAXI_RECHNER_MAIN + "logo.png", false), new WebResourceResponse("image/png", null, 500, "Error", null, null));
        assertTrue(url(activity).startsWith(MainActivity.URL_TAXI_RECHNER_PROD));
        // Only a 500 on the main frame switches to the offline page.
        client.onReceivedHttpError(webView(activity), request(MainActivity.URL_TAXI_RECHNER_PROD), new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        assertEquals(MainActivity.LOCAL_FILE_NO_CONNECTION, url(activity));
    }

    private static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /**
     * Minimal request for onReceivedHttpError; only the URL and the main-frame flag vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
