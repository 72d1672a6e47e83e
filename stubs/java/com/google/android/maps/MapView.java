// Stand-in for the Maps v1 library (not the real one): a plain view with a centre and a zoom
// level, a linear projection around the centre, and overlays drawn on a plain background.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends View {

    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;

    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = 12;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // pixels per microdegree at the given zoom level
    static double scale(int zoom) {
        return 256.0 * Math.pow(2, zoom) / 360e6;
    }

    /**
     * Ignored here, so no zoom controls appear, whereas the library shows its built-in zoom
     * buttons when this is true.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    void setCenter(GeoPoint point) {
        center = point;
    }

    void setZoom(int zoom) {
        zoomLevel = zoom;
    }

    public Projection getProjection() {
        final GeoPoint c = center;
        final double scale = scale(zoomLevel);
        final int halfWidth = getWidth() / 2;
        final int halfHeight = getHeight() / 2;
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                Point p = out != null ? out : new Point();
                p.x = (int) Math.round(halfWidth + (in.getLongitudeE6() - c.getLongitudeE6()) * scale);
                p.y = (int) Math.round(halfHeight - (in.getLatitudeE6() - c.getLatitudeE6()) * scale);
                return p;
            }

            @Override
            public GeoPoint fromPixels(int x, int y) {
                int lat = (int) Math.round(c.getLatitudeE6() - (y - halfHeight) / scale);
                int lng = (int) Math.round(c.getLongitudeE6() + (x - halfWidth) / scale);
                return new GeoPoint(lat, lng);
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(229, 227, 223));
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift is handled, as a tap on the overlays; dragging never pans the map,
        // unlike the library's MapView.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
            Object[] list = overlays.toArray();
            for (int i = list.length - 1; i >= 0; i--) {
                if (((Overlay) list[i]).onTap(p, this)) {
                    break;
                }
            }
            invalidate();
        }
        return true;
    }
}
