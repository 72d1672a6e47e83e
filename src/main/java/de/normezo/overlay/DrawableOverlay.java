/*
 * Holds a growing list of pins for one map. Each addItem calls populate so the overlay rereads
 * size and createItem. Tapping a pin opens a dialog with its title and snippet.
 */
package de.normezo.overlay;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Pins drawn with one marker; a tapped pin shows its title and address.
 */
public class DrawableOverlay extends ItemizedOverlay<OverlayItem> {

	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	private final Context context;

	public DrawableOverlay(final Drawable marker, final Context context) {
		// boundCenterBottom anchors the marker's bottom centre on the pin's point.
		super(boundCenterBottom(marker));
		this.context = context;
		// Calling populate on the still empty list keeps the overlay consistent before any pin is
		// added.
		this.populate();
	}

	public void addItem(final OverlayItem item) {
		this.items.add(item);
		this.populate();
	}

	@Override
	protected OverlayItem createItem(final int i) {
		return this.items.get(i);
	}

	@Override
	public int size() {
		return this.items.size();
	}

	@Override
	protected boolean onTap(final int index) {
		final OverlayItem item = this.items.get(index);
		new AlertDialog.Builder(this.context).setTitle(item.getTitle()).setMessage(item.getSnippet()).setPositiveButton(android.R.string.ok, null).show();
		return true;
	}
}
