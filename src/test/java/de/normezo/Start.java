/*
 * Runs each launcher entry once under Robolectric and prints what appears instead of asserting it.
 * webCalculator gives the device a fixed Android id, starts the web-based MainActivity and prints
 * the URL its WebView loaded. nativeCalculator grants the location permissions, starts the
 * DirectionsServer on the app's directions URL and starts the splash screen. It then feeds the
 * splash screen one GPS fix, waits for the activity that screen launches, builds that activity and
 * prints the hints of its two address fields.
 */
package de.normezo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.DirectionsServer;

/**
 * Starts the app's two launcher entries under Robolectric, its host here, and prints what the
 * screen shows. Run by name (see README); the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Builds the main/launcher intent the system would send for that activity.
     */
    private static Intent launcher(Class<? extends Activity> activity) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), activity.getName());
    }

    @Test
    public void webCalculator() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b846");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher(MainActivity.class)).setup().get();
        // Runs queued main-looper work so the page load is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("WebView loads: " + shadowOf(activity.<android.webkit.WebView>findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void nativeCalculator() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the splash screen starts, so its location requests are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DirectionsServer.start(app.getString(R.string.directions_url));
        Activity splash = Robolectric.buildActivity(de.normezo.activities.StartScreenActivity.class, launcher(de.normezo.activities.StartScreenActivity.class)).setup().get();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52197);
        location.setLongitude(13.41321);
        // The simulated fix reaches the listeners registered for the GPS provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        Intent next;
        // Polls every 20 ms, idling the main looper each time, because the splash screen starts
        // the next screen from its own work; the loop ends only once some activity was started.
        while ((next = shadowOf(splash).getNextStartedActivity()) == null) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric records the started intent without launching it, so the intent is replayed
        // into a new controller.
        Activity screen = Robolectric.buildActivity(de.normezo.activities.MainActivity.class, next).setup().get();
        System.out.println("Screen opened: " + screen.getClass().getName() + " [" + ((TextView) screen.findViewById(R.id.start_adresse)).getHint()
                + " | " + ((TextView) screen.findViewById(R.id.ziel_adresse)).getHint() + "]");
    }
}
