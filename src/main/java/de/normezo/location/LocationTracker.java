package de.normezo.location;

import android.location.Location;
import android.location.LocationListener;

/**
 * Keeps the latest location that the location manager (or a caller) hands in; may be null.
 */
public class LocationTracker implements LocationListener {

	private volatile Location location;

	public Location getLocation() {
		return this.location;
	}

	@Override
	public void onLocationChanged(final Location location) {
		this.location = location;
	}
}
