/*
 * Turns a position on the map into an address for origin, destination or home. onCreate centres
 * the map and puts a single pin there, choosing in order a one-shot start position from DataStore,
 * the device location or a configured default. Each select button records the target key and, when
 * online, starts run() on a worker thread. run() resolves the pin's point, then stores the address
 * or flags failure. The handler reacts on the UI thread, reading the fields the worker wrote.
 */
package de.normezo.activities;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import de.normezo.R;
import de.normezo.data.DataKey;
import de.normezo.data.DataStore;
import de.normezo.overlay.PinOverlay;
import de.normezo.util.AddressResolver;
import de.normezo.util.Strings;

@SuppressLint("HandlerLeak")
public class ShowMapActivity extends BaseActivity implements Runnable {

	private MapView mapView;
	private AdView adView;
	/**
	 * Set by the last button tapped; run() uses it to choose where the address goes.
	 */
	private DataKey target;

	private String homeAddress = null;
	private boolean noValidAddress = false;

	// handles the result of the address lookup on the UI thread
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (ShowMapActivity.this.noValidAddress) {
				ShowMapActivity.this.noValidAddress = false;
				ShowMapActivity.this.showMessage(ShowMapActivity.this.getApplicationContext().getResources().getString(R.string.MESSAGE_NO_VALID_ADDRESS));
			} else if (Strings.isNotEmpty(ShowMapActivity.this.homeAddress)) {
				ShowMapActivity.this.saveAddress("HOME", ShowMapActivity.this.homeAddress);
				ShowMapActivity.this.homeAddress = null;
			} else {
				ShowMapActivity.this.setResult(1988);
				ShowMapActivity.this.finish();
			}
		}
	};

	private void addAdBanner(final LinearLayout layout) {
		this.adView = new AdView(this);
		this.adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		this.adView.setAdSize(AdSize.SMART_BANNER);
		layout.addView(this.adView);
		this.adView.loadAd(this.createAdRequest());
	}

	private void startAddressLookup() {
		// When offline, a connection dialog is shown and no lookup starts.
		if (!this.isConnected()) {
			this.showConnectionDialog(true);
		} else {
			new Thread(this).start();
		}
	}

	@Override
	public void returnToCaller() {
		this.setResult(1981);
		this.finish();
	}

	public void buttonDestinationSelectClicked(final View view) {
		this.target = DataKey.DESTINATION_STRING;
		this.startAddressLookup();
	}

	public void buttonOriginSelectClicked(final View view) {
		this.target = DataKey.ORIGIN_STRING;
		this.startAddressLookup();
	}

	public void buttonSaveHomeClicked(final View view) {
		this.target = DataKey.HOME_ADDRESS;
		this.startAddressLookup();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.show_map);
		final Resources resources = this.getResources();
		
		this.mapView = (MapView) this.findViewById(R.id.mapView);
		this.mapView.setBuiltInZoomControls(true);
		final DataStore dataStore = DataStore.getInstance();
		GeoPoint startPosition = (GeoPoint) dataStore
				.get(DataKey.MAP_START_POSITION);
		final GeoPoint defaultStartPosition = new GeoPoint(resources.getInteger(R.integer.center_map_lat), resources.getInteger(R.integer.center_map_lng));
		// The start position is removed right after reading, so it applies to this opening only.
		dataStore.remove(DataKey.MAP_START_POSITION);

		if (startPosition == null) {
			final Location actualLocation = (Location) dataStore.get(DataKey.ACTUAL_POSITION);
			if (actualLocation != null) {
				// Location gives degrees and GeoPoint takes integer microdegrees, e.g. 52.52
				// becomes 52520000.
				startPosition = new GeoPoint(
						Double.valueOf(actualLocation.getLatitude() * 1E6).intValue(),
						Double.valueOf(actualLocation.getLongitude() * 1E6).intValue());
			} else {
				startPosition = defaultStartPosition;
			}
		}

		final MapController mapController = this.mapView.getController();
		mapController.animateTo(startPosition);
		// A close zoom of 17 is used for a real position; the configured zoom level applies only
		// when falling back to the default centre.
		mapController.setZoom(startPosition.equals(defaultStartPosition) ? resources.getInteger(R.integer.zoom_level) : 17);

		final PinOverlay centerOverlay = new PinOverlay(this.getResources().getDrawable(R.drawable.mapicon_destination_v3), this);
		final OverlayItem centerPin = new OverlayItem(startPosition, "", "");
		centerOverlay.add(centerPin);
		this.mapView.getOverlays().add(centerOverlay);

		final LinearLayout layout = (LinearLayout) this.findViewById(R.id.footer);
		layout.removeAllViews();
		final LayoutParams params = layout.getLayoutParams();
		params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());
		this.addAdBanner(layout);
	}

	@Override
	public void run() {
		// The pin overlay is the first overlay added in onCreate and the pin is its first item, so
		// this reads the pin's current point.
		final String address = AddressResolver.resolve(this, ((PinOverlay) this.mapView.getOverlays().get(0)).getItem(0).getPoint());
		if (Strings.isEmpty(address)) {
			this.noValidAddress = true;
		} else if (DataKey.ORIGIN_STRING.equals(this.target)) {
			DataStore.getInstance().put(DataKey.ORIGIN_STRING, address);
		} else if (DataKey.DESTINATION_STRING.equals(this.target)) {
			DataStore.getInstance().put(DataKey.DESTINATION_STRING, address);
		} else if (DataKey.HOME_ADDRESS.equals(this.target)) {
			this.homeAddress = address;
		}
		// Sent after the fields are written, so the handler sees this lookup's outcome.
		this.handler.sendEmptyMessage(0);
	}

}
