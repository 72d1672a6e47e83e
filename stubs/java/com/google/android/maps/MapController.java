// Stand-in for the Maps v1 library (not the real one): moves and zooms its MapView.
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * animateTo jumps straight to the point with no animation, unlike the library, which scrolls
     * the map there smoothly.
     */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
        mapView.invalidate();
    }

    public int setZoom(int zoomLevel) {
        int zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
        mapView.setZoom(zoom);
        mapView.invalidate();
        return zoom;
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int width = mapView.getWidth() > 0 ? mapView.getWidth() : 256;
        int height = mapView.getHeight() > 0 ? mapView.getHeight() : 256;
        int zoom = MapView.MIN_ZOOM;
        for (int z = MapView.MAX_ZOOM; z >= MapView.MIN_ZOOM; z--) {
            double scale = MapView.scale(z);
            if (Math.abs(latSpanE6) * scale <= height && Math.abs(lonSpanE6) * scale <= width) {
                zoom = z;
                break;
            }
        }
        setZoom(zoom);
    }
}
