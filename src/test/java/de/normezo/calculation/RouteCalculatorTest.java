/*
 * Checks RouteCalculator's fares and the Route built from the local directions server. Each Route
 * geocodes its two addresses and asks the server, which returns a great-circle distance and a
 * duration at a fixed speed. Fares are compared with formulas for a regional tariff with a night
 * rate, a regional tariff without one, and the standard tariff.
 */
package de.normezo.calculation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import de.normezo.R;
import de.normezo.data.Route;
import de.normezo.data.Tariff;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import stubs.host.DirectionsServer;

@RunWith(RobolectricTestRunner.class)
public class RouteCalculatorTest {

    private Application app;

    @Before
    public void startDirectionsService() {
        app = RuntimeEnvironment.getApplication();
        // Routes call the directions URL as soon as they are built, so the server must be up
        // first.
        DirectionsServer.start(app.getString(R.string.directions_url));
    }

    private Tariff tariff(Route route) throws Exception {
        return RouteCalculator.calculateTariff(route, app);
    }

    @Test
    public void regionalFaresAddEachKmRangeAtItsDayAndNightPrice() throws Exception {
        Route route = new Route("Marienplatz München", "Alexanderplatz Berlin", false, app);
        double km = route.getDistance() / 1000d;
        Tariff tariff = tariff(route);

        assertEquals("München", tariff.getName());
        assertFalse(tariff.isStandardTariff());
        // The expected fare is formatted with the tariff's own NumberFormat, so the comparison is
        // exact and independent of locale. For example, at 10 km: 5.10 + 13.50 + 12.50 = 31.10 by
        // day, and 5.60 + 14.50 + 13.50 = 33.60 at night.
        assertEquals(tariff.getNumberFormat().format(5.10 + 5 * 2.70 + (km - 5) * 2.50), tariff.getDayFare());
        assertEquals(5.60 + 5 * 2.90 + (km - 5) * 2.70, tariff.getNightFareValue(), 1e-9);
    }

    @Test
    public void withoutANightRateOrARegionTheFaresFollowTheirOwnTariff() throws Exception {
        Route fromBerlin = new Route("Alexanderplatz Berlin", "Kölner Dom", false, app);
        Tariff berlin = tariff(fromBerlin);
        assertFalse(berlin.hasNightRate());
        assertEquals(0, berlin.getNightFareValue(), 0);
        // Without a night rate, the night value is 0. By day, the first 7 km cost 2.80 each and
        // the rest 2.10; at 10 km that is 4.30 + 19.60 + 6.30 = 30.20.
        assertEquals(berlin.getNumberFormat().format(4.30 + 7 * 2.80 + (fromBerlin.getDistance() / 1000d - 7) * 2.10), berlin.getDayFare());

        Route fromHamburg = new Route("Rathausmarkt Hamburg", "Kölner Dom", false, app);
        Tariff standard = tariff(fromHamburg);
        assertTrue(standard.isStandardTariff());
        // The standard tariff is a flat 4.00 plus 2.20 per km from the first km; 10 km costs
        // 26.00.
        assertEquals(standard.getNumberFormat().format(4.00 + fromHamburg.getDistance() / 1000d * 2.20), standard.getDayFare());
    }

    @Test
    public void theRouteComesFromTheDirectionsService() throws Exception {
        Route route = new Route("Alexanderplatz Berlin", "Marienplatz München", false, app);
        float[] distance = new float[1];
        Location.distanceBetween(52.52197, 13.41321, 48.13711, 11.57538, distance);
        // The distance must be within 1% of Location's own calculation between the same two
        // points.
        assertEquals(distance[0], route.getDistance(), distance[0] * 0.01);
        // 50 km/h is 13.89 m/s, so 600 km should take about 43,200 s, within 1 s.
        assertEquals(route.getDistance() / (50 / 3.6), route.getDuration(), 1);
        // Passing true asks the server to avoid highways, which gives a lower speed and therefore
        // a longer duration.
        assertTrue(new Route("Alexanderplatz Berlin", "Marienplatz München", true, app).getDuration() > route.getDuration());

        assertEquals(route.getDestination(), route.getBounds()[0]);
        // Element 1's latitude is the integer mean of the two endpoints' microdegree latitudes.
        assertEquals((route.getOrigin().getLatitudeE6() + route.getDestination().getLatitudeE6()) / 2, route.getBounds()[1].getLatitudeE6());
        assertEquals(route.getOrigin(), route.getBounds()[2]);
    }

    @Test(expected = IOException.class)
    public void anAddressThatCanNotBeGeocodedThrows() throws Exception {
        // A Route whose address cannot be geocoded throws IOException from the constructor itself.
        new Route("Atlantis", "Alexanderplatz Berlin", false, app);
    }
}
