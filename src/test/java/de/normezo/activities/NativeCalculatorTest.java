/*
 * Robolectric tests that drive the app's screens end to end: splash, input screen, map picker and
 * result screen. Before each test, location permissions are granted and the local directions
 * server is started on the app's configured URL. startInputScreen feeds a simulated GPS fix to the
 * splash and follows the activity it starts, while showResult fills the shared DataStore and opens
 * the result screen directly. Work that finishes on worker threads is observed through await,
 * which polls a supplier and, by default, runs the main looper so that posted results get
 * delivered. Tests share state through the DataStore singleton and the default SharedPreferences,
 * which several of them write before starting a screen.
 */
package de.normezo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import de.normezo.R;
import de.normezo.calculation.RouteCalculator;
import de.normezo.data.DataKey;
import de.normezo.data.DataStore;
import de.normezo.data.Route;
import de.normezo.data.Tariff;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

import stubs.host.DirectionsServer;
import stubs.host.GazetteerGeocoder;

@RunWith(RobolectricTestRunner.class)
public class NativeCalculatorTest {

    /**
     * Exact address text the tests expect for the simulated position: the GPS button, the home
     * route, autocomplete and the share text are all compared against it verbatim.
     */
    private static final String ALEXANDERPLATZ = "Alexanderplatz, 10178 Berlin";
    private static final String BRANDENBURGER_TOR = "Brandenburger Tor, Pariser Platz, 10117 Berlin";

    private Application app;

    /**
     * Runs before every test; calling start each time is harmless because the server starts only
     * once per JVM and later calls return at once.
     */
    @Before
    public void grantLocationAndStartDirectionsServer() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DirectionsServer.start(app.getString(R.string.directions_url));
    }

    /**
     * Runs every task queued on the main looper so far, so handlers posted by a click take effect
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the worker threads' results arrive. */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        return await(result, true);
    }

    /** Waits for the worker threads' results; the main looper runs meanwhile only if told to. */
    private static <T> T await(Supplier<T> result, boolean runMainLooper) throws InterruptedException {
        // A 30-second limit, so a result that never arrives fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 30000;
        T value;
        // Both null and Boolean.FALSE mean "not yet", so a boolean supplier such as
        // map::isFinishing can be awaited; any other value, including an empty string, ends the
        // wait at once.
        while ((value = result.get()) == null || Boolean.FALSE.equals(value)) {
            // Checked before sleeping, so the failure message is "timed out" rather than a later,
            // confusing assertion error.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            // Callers pass false to keep the main looper still, so they can see the state before
            // posted UI work runs.
            if (runMainLooper) {
                idle();
            }
        }
        return value;
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The splash as the launcher starts it, with the device at Alexanderplatz. */
    private MainActivity startInputScreen() throws InterruptedException {
        // setup() takes the splash through create, start and resume, so it has registered for
        // location updates before the fix below arrives.
        StartScreenActivity splash = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52197);
        location.setLongitude(13.41321);
        // Delivering the fix is what lets the splash move on; the next started activity is then
        // awaited because it appears only after that fix.
        shadowOf(locationManager()).simulateLocation(location);
        Intent next = await(() -> shadowOf(splash).getNextStartedActivity());
        // MainActivity is built from the splash's own intent, so any extras the splash put on it
        // reach the input screen.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Idles after the click so anything the click posted to the main looper has already run when
     * the caller asserts.
     */
    private static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Skips the input screen: the route is built and geocoded here, its tariff is calculated, and
     * both are put into the DataStore under the keys that the go button's flow also leaves before
     * ResultActivity opens.
     */
    private ResultActivity showResult(String origin, String destination) throws Exception {
        DataStore dataStore = DataStore.getInstance();
        dataStore.put(DataKey.APPLICATION_CONTEXT, app);
        Route route = new Route(origin, destination, false, app);
        dataStore.put(DataKey.ROUTE, route);
        dataStore.put(DataKey.TARIF, RouteCalculator.calculateTariff(route, app));
        return Robolectric.buildActivity(ResultActivity.class).setup().get();
    }

    @Test
    public void splashWithALocationOpensTheInputScreen() throws Exception {
        startInputScreen();
        // The splash stores the fix it received; the latitude must match the simulated value
        // within 1e-9.
        assertEquals(52.52197, ((Location) DataStore.getInstance().get(DataKey.ACTUAL_POSITION)).getLatitude(), 1e-9);
    }

    @Test
    public void splashClosesWithItsDialogWithoutPlayServicesOrConnection() {
        // Play Services are reported as missing, so the splash shows a dialog, and dismissing that
        // dialog must finish it.
        GooglePlayServicesUtil.setAvailabilityForTest(ConnectionResult.SERVICE_MISSING);
        try {
            StartScreenActivity splash = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
            latestDialog().dismiss();
            idle();
            assertTrue(splash.isFinishing());
        } finally {
            // The availability set for the test is static, so it is restored even if an assertion
            // fails; otherwise later splashes would see the missing service too.
            GooglePlayServicesUtil.setAvailabilityForTest(ConnectionResult.SUCCESS);
        }

        // The second half runs with Play Services available again, so here only the missing active
        // network can cause the no-connection alert.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StartScreenActivity splash = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        assertEquals(app.getString(R.string.MESSAGE_NO_CONNECTION), shadowOf((AlertDialog) latestDialog()).getMessage().toString());
        latestDialog().dismiss();
        idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void goCalculatesTheFareAndOpensTheResult() throws Exception {
        MainActivity main = startInputScreen();
        type(main, R.id.start_adresse, "Alexanderplatz Berlin");
        type(main, R.id.ziel_adresse, "Brandenburger Tor");
        click(main, R.id.go_button);

        // The fare is calculated off the main thread, so the result screen's intent is awaited
        // rather than read right after the click.
        Intent result = await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("Berlin", ((Tariff) DataStore.getInstance().get(DataKey.TARIF)).getName());
    }

    @Test
    public void goWarnsAboutMissingSameOrUnknownAddressesAndTooShortRoutes() throws Exception {
        MainActivity main = startInputScreen();
        // Each click checks the inputs in order: missing origin, then missing destination, then
        // origin equal to destination. These three toasts appear synchronously, without await.
        click(main, R.id.go_button);
        assertEquals(main.getString(R.string.WARNING_INPUT_MISSING_START), ShadowToast.getTextOfLatestToast());
        type(main, R.id.start_adresse, "Alexanderplatz");
        click(main, R.id.go_button);
        assertEquals(main.getString(R.string.WARNING_INPUT_MISSING_DEST), ShadowToast.getTextOfLatestToast());
        // Differs from the origin only in case and surrounding spaces, yet must still count as the
        // same address.
        type(main, R.id.ziel_adresse, " alexanderplatz ");
        click(main, R.id.go_button);
        assertEquals(main.getString(R.string.WARNING_START_EQUALS_DEST), ShadowToast.getTextOfLatestToast());

        type(main, R.id.ziel_adresse, "Atlantis");
        // Clears the previous toast; otherwise await would return the old warning at once instead
        // of waiting for the worker's error.
        ShadowToast.reset();
        click(main, R.id.go_button);
        assertEquals(main.getString(R.string.ERROR_NO_RESULT_FOUND), await(ShadowToast::getTextOfLatestToast));

        // A second spelling of the origin geocodes to the same place, so the route is too short
        // rather than invalid.
        type(main, R.id.ziel_adresse, "Alexanderplatz Berlin");
        ShadowToast.reset();
        click(main, R.id.go_button);
        assertEquals(main.getString(R.string.WARNING_DISTANCE_TOO_LOW), await(ShadowToast::getTextOfLatestToast));
    }

    @Test
    public void gpsButtonTakesTheCurrentPosition() throws Exception {
        MainActivity main = startInputScreen();
        click(main, R.id.gps_origin_button);
        // The field is empty until reverse geocoding finishes; an empty string is mapped to null
        // because await only keeps waiting on null or false.
        assertEquals(ALEXANDERPLATZ, await(() -> text(main, R.id.start_adresse).isEmpty() ? null : text(main, R.id.start_adresse)));
    }

    @Test
    public void gpsOffDialogOpensTheLocationSettingsAndTheHomeRouteGoesOnAfterThem() throws Exception {
        // A stored home plus SELECTED_HOME_USE 1 makes the home button route from the current
        // position to home without asking.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HOME", "Brandenburger Tor Berlin").putInt("SELECTED_HOME_USE", 1).apply();
        MainActivity main = startInputScreen();
        // The GPS_CHECKED entry is removed after start-up, and again before the home button, so
        // each button goes through the GPS-off dialog again.
        DataStore.getInstance().remove(DataKey.GPS_CHECKED);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ASK_FOR_GPS_OPTION", true).apply();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        click(main, R.id.gps_destination_button);
        latestDialog().findViewById(R.id.noGpsYesButtonImageView).performClick();
        // Saying yes in the dialog must open the system location settings for a result.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        DataStore.getInstance().remove(DataKey.GPS_CHECKED);
        click(main, R.id.go_home_button);
        latestDialog().findViewById(R.id.noGpsYesButtonImageView).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        // Drops the settings intent from the queue, so the await below can only match an activity
        // started after the result comes back.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Settings returns as cancelled, as it would after pressing back; with GPS now enabled,
        // the pending home route must still go on to the result screen.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent result = await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
    }

    @Test
    public void goingBackHomeCalculatesFromTheCurrentPosition() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HOME", "Brandenburger Tor Berlin").putInt("SELECTED_HOME_USE", 1).apply();
        MainActivity main = startInputScreen();
        click(main, R.id.go_home_button);

        Intent result = await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // The origin field is filled from the simulated position, and the destination from the
        // stored home.
        assertEquals(ALEXANDERPLATZ, text(main, R.id.start_adresse));
        assertEquals("Brandenburger Tor Berlin", text(main, R.id.ziel_adresse));
    }

    @Test
    public void goHomeAsksForAHomeOrHowToUseIt() throws Exception {
        MainActivity main = startInputScreen();
        // With no home stored, the button offers to set one; the editor that follows is an
        // AlertDialog whose custom view holds the EditText as its first child.
        click(main, R.id.go_home_button);
        latestDialog().findViewById(R.id.noHomeYesButtonImageView).performClick();
        AlertDialog editor = (AlertDialog) latestDialog();
        ((EditText) ((ViewGroup) editor.findViewById(android.R.id.custom)).getChildAt(0)).setText("Kölner Dom");
        editor.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Kölner Dom", PreferenceManager.getDefaultSharedPreferences(app).getString("HOME", null));

        // With a home now saved but no home use chosen, the button asks how to use it; choosing
        // "origin" copies the home into the start field.
        click(main, R.id.go_home_button);
        latestDialog().findViewById(R.id.homeSelectOriginButtonImageView).performClick();
        assertEquals("Kölner Dom", text(main, R.id.start_adresse));
    }

    @Test
    public void mapPickerTakesThePinsAddress() throws Exception {
        MainActivity main = startInputScreen();
        type(main, R.id.start_adresse, "Marienplatz München");
        click(main, R.id.map_button);
        // The map screen opens only after the typed address is geocoded, so its intent is awaited.
        Intent mapIntent = await(() -> shadowOf(main).getNextStartedActivity());

        ShowMapActivity map = Robolectric.buildActivity(ShowMapActivity.class, mapIntent).setup().get();
        MapView mapView = map.findViewById(R.id.mapView);
        // The centre latitude in microdegrees divided by 1000 compares it at 0.001° precision,
        // that is, within about 110 m of the geocoded place.
        assertEquals(48137, mapView.getMapCenter().getLatitudeE6() / 1000);
        // Turns the pin's coordinates into screen pixels with the map's own projection, so the
        // ACTION_UP below lands exactly on that spot whatever the zoom.
        android.graphics.Point tap = mapView.getProjection().toPixels(new GeoPoint(48140500, 11560400), null);
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tap.x, tap.y, 0));
        click(map, R.id.destination_button);
        await(map::isFinishing);

        shadowOf(main).receiveResult(mapIntent, shadowOf(map).getResultCode(), null);
        // The field text is passed as the failure message, so a mismatch shows what the field
        // actually holds.
        assertTrue(text(main, R.id.ziel_adresse), text(main, R.id.ziel_adresse).endsWith("80335 München"));
    }

    @Test
    public void resultShowsFaresDetailsSharesAndCalls() throws Exception {
        ResultActivity result;
        synchronized (GazetteerGeocoder.class) { // holds up the worker's geocoding until the screen is up
            result = showResult("Alexanderplatz", "Brandenburger Tor");
        }
        // Read before the worker runs, since the fares asserted below come from this tariff.
        Tariff tariff = (Tariff) DataStore.getInstance().get(DataKey.TARIF);
        // the worker thread leaves the route and the zoom to the UI thread, which has not run yet
        MapView map = result.findViewById(R.id.mapView);
        // Element 1 of the bounds is the midpoint between origin and destination (see
        // RouteCalculatorTest), and it is where the map should end up centred.
        GeoPoint centre = ((Route) DataStore.getInstance().get(DataKey.ROUTE)).getBounds()[1];
        // With the looper held still, waits until the worker has posted work to the UI thread (or
        // the map is somehow already centred), so the next two assertions see the screen before
        // that work has run.
        await(() -> !shadowOf(Looper.getMainLooper()).isIdle() || centre.equals(map.getMapCenter()), false);
        assertEquals(0, map.getOverlays().size());
        assertNotEquals(centre, map.getMapCenter());
        assertEquals(tariff.getDayFare(), text(result, R.id.resultFahrpreisTag));

        click(result, R.id.info_button);
        Dialog details = latestDialog();
        assertTrue(((TextView) details.findViewById(R.id.distanceValueTextView)).getText().toString().endsWith(" m"));
        // The number format may put a non-breaking space before the euro sign, so it is turned
        // into a plain space before comparing.
        assertEquals("4,30 €", ((TextView) details.findViewById(R.id.grundpreisValueTextView)).getText().toString().replace('\u00a0', ' '));

        // sharing waits for the map's route and pins, which a worker thread adds
        Intent chooser = await(() -> {
            // Sharing does nothing until the map is complete, so the share button is clicked again
            // on each poll until a chooser is started.
            result.findViewById(R.id.share_button).performClick();
            return shadowOf(result).getNextStartedActivity();
        });
        // Three overlays: the route and its two pins.
        assertEquals(3, map.getOverlays().size());
        await(() -> map.getMapCenter().equals(centre));
        // The chooser wraps the actual send intent in EXTRA_INTENT; its text must contain the
        // origin's address.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(ALEXANDERPLATZ));

        click(result, R.id.call_button);
        // The dial intent is started for a result, so it is read from the for-result queue.
        Intent dial = shadowOf(result).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + tariff.getPhoneNumber(), dial.getDataString());
    }

    @Test
    public void resultWithoutPhoneNumberShowsTheNightFareAdsAndInfo() throws Exception {
        ResultActivity result = showResult("Marienplatz München", "Münchner Hauptbahnhof");
        // Night and day fares must differ for this region's tariff.
        assertNotEquals(text(result, R.id.resultFahrpreisTag), text(result, R.id.resultFahrpreisNacht));
        // The footer's first child must be the ad banner.
        assertTrue(((ViewGroup) result.findViewById(R.id.footer)).getChildAt(0) instanceof AdView);

        click(result, R.id.call_button);
        // Without a phone number for the tariff, the call button shows an info alert instead of
        // dialling.
        assertEquals(app.getString(R.string.INFO_KEINE_TEL_NUMMER), shadowOf((AlertDialog) latestDialog()).getMessage().toString());
    }

    @Test
    public void resultForTheStandardTariffExplainsIt() throws Exception {
        showResult("Rathausmarkt Hamburg", "Kölner Dom");
        // A route whose tariff is the standard one opens the info pop-up at once with the
        // no-database message.
        assertEquals(app.getString(R.string.NO_DB_RESULT_MSG), ((TextView) latestDialog().findViewById(R.id.infoPopUptextView1)).getText().toString());
    }

    @Test
    public void autocompleteOffersGeocodedAddresses() throws Exception {
        MainActivity main = startInputScreen();
        TextView field = main.findViewById(R.id.start_adresse);
        // Focus is requested first, and the suggestions are built asynchronously, so the adapter
        // is polled until it holds at least one item.
        field.requestFocus();
        type(main, R.id.start_adresse, "Alexander");
        ListAdapter adapter = ((android.widget.AutoCompleteTextView) field).getAdapter();
        assertEquals(ALEXANDERPLATZ, await(() -> adapter.getCount() == 0 ? null : adapter.getItem(0)));
    }

    @Test
    public void preferencesButtonOpensTheOptionsThatSetThePreferences() throws Exception {
        MainActivity main = startInputScreen();
        click(main, R.id.preferences_button);
        // The preferences button opens the options menu; avoid highways is a checkable item that
        // is stored as a boolean preference.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menu_avoid_highways).isCheckable());
        shadowOf(main).clickMenuItem(R.id.menu_avoid_highways);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("AVOID_HIGHWAYS_OPTION", false));
        shadowOf(main).clickMenuItem(R.id.menu_home_use_back);
        // The "back" home use is stored as 1, the same value the home-route tests preset.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("SELECTED_HOME_USE", 0));
    }
}
