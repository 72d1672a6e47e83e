/*
 * Builds a route in its constructor. Both addresses are geocoded to microdegree points, the
 * directions URL is requested with them in degrees, and distance, duration and path are read from
 * the JSON reply. Geocoding and the HTTP request both block, so the constructor has to run off the
 * main thread. Afterwards the object doesn't change. getBounds derives the route's extent from the
 * path plus both end points.
 */
package de.normezo.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.maps.GeoPoint;

import de.normezo.R;
import de.normezo.util.AddressResolver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * The route between two addresses: both are geocoded, then the directions service (its URL is
 * the string resource directions_url) gives distance, duration and path. An address that can't be
 * geocoded or a failing service throws.
 */
public class Route {

	private final GeoPoint origin;
	private final GeoPoint destination;
	private final int distance;
	private final int duration;
	/**
	 * Filled once in the constructor; getPath hands out this list itself.
	 */
	private final List<GeoPoint> path = new ArrayList<GeoPoint>();

	public Route(final String origin, final String destination, final boolean avoidHighways, final Context context) throws IOException, JSONException {
		this.origin = geocode(origin, context);
		this.destination = geocode(destination, context);

		// Coordinates go in as degrees, e.g. a latitudeE6 of 52521970 becomes 52.52197; the
		// highway flag only appends the avoid parameter.
		final String url = context.getString(R.string.directions_url) + "?origin=" + toParameter(this.origin) + "&destination=" + toParameter(this.destination)
				+ (avoidHighways ? "&avoid=highways" : "");
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200 aborts before the body is read; the finally block still
			// disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Directions service answered " + connection.getResponseCode());
			}
			final JSONObject json;
			try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
				// With the \A delimiter, next() returns the whole body as one token; an empty body
				// throws NoSuchElementException.
				json = new JSONObject(scanner.useDelimiter("\\A").next());
			}
			// Metres and seconds, as the getters document; a missing key throws JSONException.
			this.distance = json.getInt("distance");
			this.duration = json.getInt("duration");
			final JSONArray points = json.getJSONArray("path");
			for (int i = 0; i < points.length(); i++) {
				// Each path entry is a [latitude, longitude] pair in degrees, rounded to
				// microdegrees.
				this.path.add(AddressResolver.toGeoPoint(points.getJSONArray(i).getDouble(0), points.getJSONArray(i).getDouble(1)));
			}
		} finally {
			connection.disconnect();
		}
	}

	private static GeoPoint geocode(final String address, final Context context) throws IOException {
		// Only the best match is requested; a geocoder failure surfaces as IOException.
		final List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocationName(address, 1);
		if (found == null || found.isEmpty()) {
			throw new IOException("Address not found: " + address);
		}
		return AddressResolver.toGeoPoint(found.get(0));
	}

	private static String toParameter(final GeoPoint point) {
		return point.getLatitudeE6() / 1E6 + "," + point.getLongitudeE6() / 1E6;
	}

	/** in metres */
	public int getDistance() {
		return this.distance;
	}

	/** in seconds */
	public int getDuration() {
		return this.duration;
	}

	public GeoPoint getOrigin() {
		return this.origin;
	}

	public GeoPoint getDestination() {
		return this.destination;
	}

	public List<GeoPoint> getPath() {
		return this.path;
	}

	/**
	 * The corner with the lowest latitude and longitude, the centre and the opposite corner of the
	 * area that holds the route.
	 */
	public GeoPoint[] getBounds() {
		// Works on a copy so that adding origin and destination leaves the route's own path list
		// unchanged.
		final List<GeoPoint> points = new ArrayList<GeoPoint>(this.path);
		points.add(this.origin);
		points.add(this.destination);
		int minLat = Integer.MAX_VALUE, minLng = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, maxLng = Integer.MIN_VALUE;
		for (final GeoPoint point : points) {
			minLat = Math.min(minLat, point.getLatitudeE6());
			minLng = Math.min(minLng, point.getLongitudeE6());
			maxLat = Math.max(maxLat, point.getLatitudeE6());
			maxLng = Math.max(maxLng, point.getLongitudeE6());
		}
		// Each centre coordinate is the integer mean of its axis, e.g. latitudes 52500000 and
		// 52600000 give 52550000; the sums stay far below int overflow for valid coordinates.
		return new GeoPoint[] { new GeoPoint(minLat, minLng), new GeoPoint((minLat + maxLat) / 2, (minLng + maxLng) / 2), new GeoPoint(maxLat, maxLng) };
	}
}
