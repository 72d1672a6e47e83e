/*
 * Splash screen that checks for Google Play services and a network connection, then gathers the
 * device position before opening MainActivity. onStart stores the application context, creates a
 * location tracker and hands it to waitForLocation. That method polls on its own thread for up to
 * 3 s and falls back to the network provider's last known location. It saves the result, possibly
 * null, under ACTUAL_POSITION. The splash stays for at least 1 s.
 */
package de.normezo.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.normezo.R;
import de.normezo.data.DataKey;
import de.normezo.data.DataStore;
import de.normezo.location.LocationTracker;
import de.normezo.util.Logger;

public class StartScreenActivity extends BaseActivity {

	private void waitForLocation(final LocationTracker locTracker) {

		final Thread locationScan = new Thread() {
			@Override
			public void run() {
				try {
					Logger.debug(this.getClass(), "LOCATION - Die Position des Gerätes wird ermittelt...");
					final DataStore dataStore = DataStore.getInstance();
					final long startTime = System.currentTimeMillis();
					long utime = startTime;
					// splash screen is shown at least 1s, location is awaited at most 3s
					final long minDeadline = startTime + 1000L;
					final long maxDeadline = startTime + 3000L;
					// Polls without sleeping until the tracker reports a location or 3 s have
					// passed.
					while (locTracker.getLocation() == null && (utime < maxDeadline)) {
						utime = System.currentTimeMillis();
					}

					final LocationManager locationManager = (LocationManager) StartScreenActivity.this.getSystemService(Context.LOCATION_SERVICE);
					// If no fix arrived in time, the network provider's last known location is fed
					// to the tracker so getLocation can return it.
					if (locTracker.getLocation() == null
							&& locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						locTracker.onLocationChanged(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
					}

					dataStore.put(DataKey.ACTUAL_POSITION, locTracker.getLocation());

					if (dataStore.get(DataKey.ACTUAL_POSITION) != null) {
						Logger.debug(this.getClass(), "LOCATION - Position wurde ermittelt. Dauer: " + (System.currentTimeMillis() - startTime) + "[ms]");
						Logger.debug(this.getClass(), "LOCATION - Provider der aktuellen Position: "
								+ ((Location) dataStore.get(DataKey.ACTUAL_POSITION)).getProvider());
					} else {
						Logger.debug(this.getClass(), "LOCATION - Position konnte nicht ermittelt werden.");
					}

					utime = System.currentTimeMillis();
					// Pads the splash to 1 s after start when the location came quickly.
					while (utime < minDeadline) {
						sleep(100);
						utime = System.currentTimeMillis();
					}
				} catch (final InterruptedException e) {
					Logger.error(StartScreenActivity.class, e);
				} finally {
					// Placed in finally so MainActivity opens even if the sleep is interrupted.
					StartScreenActivity.this.startActivity(new Intent(StartScreenActivity.this, MainActivity.class));
				}
			}
		};

		locationScan.start();
	}

	@Override
	public void returnToCaller() {
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.startscreen);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause removes the splash from the back stack once MainActivity covers it.
		this.finish();
	}

	@Override
	protected void onStart() {

		super.onStart();

		final int playServicesState = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (playServicesState != ConnectionResult.SUCCESS) {
			// Shows the library's error dialog for the returned status; dismissing it ends the
			// activity.
			final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(playServicesState, this, -1);
			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(final DialogInterface dialog) {
					StartScreenActivity.this.finish();
				}
			});
			dialog.show();
		} else {
			if (!this.isConnected()) {
				this.showConnectionDialog(true);
			} else {
				try {
					DataStore.getInstance().put(DataKey.APPLICATION_CONTEXT, this.getApplicationContext());
					final LocationTracker locTracker = this.createLocationTracker();
					this.waitForLocation(locTracker);
				} catch (final IllegalArgumentException e) {
					Logger.error(this.getClass(), e.getMessage(), e);
					this.showConnectionDialog(true);
				}
			}
		}
	}

}
