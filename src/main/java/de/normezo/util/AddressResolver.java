package de.normezo.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Converts between addresses and positions through the device's geocoder.
 */
public final class AddressResolver {

	private AddressResolver() {
	}

	/**
	 * Reverse geocoding: the first address line at the point, or empty text when there is none.
	 */
	public static String resolve(final Context context, final GeoPoint point) {
		try {
			final List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, 1);
			if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
				return addresses.get(0).getAddressLine(0);
			}
		} catch (final IOException e) {
			Logger.error(AddressResolver.class, e);
		}
		return "";
	}

	public static GeoPoint toGeoPoint(final Address address) {
		return toGeoPoint(address.getLatitude(), address.getLongitude());
	}

	/** A position in degrees as a point in microdegrees. */
	public static GeoPoint toGeoPoint(final double latitude, final double longitude) {
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	public static String toAddressString(final Context context, final Location location) {
		return resolve(context, toGeoPoint(location.getLatitude(), location.getLongitude()));
	}
}
