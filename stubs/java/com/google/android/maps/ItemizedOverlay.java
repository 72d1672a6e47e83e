// Stand-in for the Maps v1 library (not the real one): draws a marker for each item
// and reports taps on a marker through onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        List<Item> list = new ArrayList<Item>();
        int count = size();
        for (int i = 0; i < count; i++) {
            list.add(createItem(i));
        }
        items = list;
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    protected boolean onTap(int index) {
        return false;
    }

    protected static Drawable boundCenterBottom(Drawable d) {
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        d.setBounds(-w / 2, -h, w - w / 2, 0);
        return d;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing here, unlike the library, which also draws a shadow under
        // each marker.
        if (shadow || defaultMarker == null) {
            return;
        }
        Projection projection = mapView.getProjection();
        Point p = new Point();
        for (Item item : items) {
            projection.toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            defaultMarker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        if (defaultMarker == null) {
            return false;
        }
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Rect bounds = defaultMarker.getBounds();
        Point at = new Point();
        List<Item> list = items;
        for (int i = 0; i < list.size(); i++) {
            projection.toPixels(list.get(i).getPoint(), at);
            if (bounds.contains(tap.x - at.x, tap.y - at.y)) {
                // A hit goes straight to onTap(index) without focusing the item, unlike the
                // library, which also sets the tapped item as focused.
                return onTap(i);
            }
        }
        return false;
    }
}
