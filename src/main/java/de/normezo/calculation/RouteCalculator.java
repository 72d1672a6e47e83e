package de.normezo.calculation;

import android.content.Context;
import android.location.Location;

import de.normezo.data.FareRange;
import de.normezo.data.Route;
import de.normezo.data.Tariff;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.List;
import java.util.Scanner;

/**
 * Picks the tariff for a route's origin from the tariff data file (assets/tariffs.json) and
 * computes the route's day and night fares with it.
 */
public final class RouteCalculator {

	private static final String TARIFF_FILE = "tariffs.json";

	private RouteCalculator() {
	}

	/**
	 * The first regional tariff whose area (centre and radius) holds the origin, else the
	 * standard tariff.
	 */
	public static Tariff calculateTariff(final Route route, final Context context) throws IOException, JSONException, ParseException {
		final JSONObject tariffs;
		try (InputStream in = context.getAssets().open(TARIFF_FILE); Scanner scanner = new Scanner(in, "UTF-8")) {
			tariffs = new JSONObject(scanner.useDelimiter("\\A").next());
		}
		Tariff tariff = new Tariff(tariffs.getJSONObject("standard"), true);
		final JSONArray regions = tariffs.getJSONArray("regional");
		final float[] distance = new float[1];
		for (int i = 0; i < regions.length(); i++) {
			final JSONObject region = regions.getJSONObject(i);
			Location.distanceBetween(route.getOrigin().getLatitudeE6() / 1E6, route.getOrigin().getLongitudeE6() / 1E6, region.getDouble("lat"), region.getDouble("lng"), distance);
			if (distance[0] <= region.getDouble("radiusKm") * 1000) {
				tariff = new Tariff(region, false);
				break;
			}
		}
		final double km = route.getDistance() / 1000d;
		tariff.setFares(calculateFare(tariff.getBasePrice(), tariff.getKmPrices(), km),
				tariff.hasNightRate() ? calculateFare(tariff.getNightBasePrice(), tariff.getNightKmPrices(), km) : 0);
		return tariff;
	}

	/**
	 * Base price plus, for each range, the km driven within it times its price. The ranges are
	 * ordered by their start.
	 */
	static double calculateFare(final double basePrice, final List<FareRange> ranges, final double km) {
		double fare = basePrice;
		for (int i = 0; i < ranges.size(); i++) {
			final double from = ranges.get(i).getFromKm();
			final double to = i + 1 < ranges.size() ? ranges.get(i + 1).getFromKm() : Double.MAX_VALUE;
			if (km > from) {
				fare += (Math.min(km, to) - from) * ranges.get(i).getPrice();
			}
		}
		return fare;
	}
}
