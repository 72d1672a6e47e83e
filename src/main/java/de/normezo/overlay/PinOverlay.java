/*
 * Keeps at most one pin. add and every map tap replace the pin and call populate, so the map draws
 * the new one.
 */
package de.normezo.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Holds one pin, which the user moves by tapping the map.
 */
public class PinOverlay extends ItemizedOverlay<OverlayItem> {

	private OverlayItem pin;

	public PinOverlay(final Drawable marker, final Context context) {
		super(boundCenterBottom(marker));
		this.populate();
	}

	public void add(final OverlayItem item) {
		this.pin = item;
		this.populate();
	}

	@Override
	protected OverlayItem createItem(final int i) {
		// Only index 0 is ever requested, since size is at most 1.
		return this.pin;
	}

	@Override
	public int size() {
		return this.pin == null ? 0 : 1;
	}

	@Override
	public boolean onTap(final GeoPoint point, final MapView mapView) {
		// The tapped point becomes the pin, with empty title and snippet; returning true consumes
		// the tap.
		this.add(new OverlayItem(point, "", ""));
		return true;
	}
}
