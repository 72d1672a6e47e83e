/*
 * Draws the route's path as a blue, 5-pixel, anti-aliased line. Each point is projected to screen
 * pixels again on every draw, so the line follows panning and zooming.
 */
package de.normezo.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import de.normezo.data.Route;

/**
 * Draws a route's path as a line.
 */
public class RouteOverlay extends Overlay {

	private final Route route;

	public RouteOverlay(final Route route) {
		this.route = route;
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		// The shadow pass draws nothing, so the line appears only once.
		if (shadow) {
			return;
		}
		final Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(5);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);

		final Projection projection = mapView.getProjection();
		final Path line = new Path();
		// One Point object is reused for every projection.
		final Point point = new Point();
		for (final GeoPoint geoPoint : this.route.getPath()) {
			projection.toPixels(geoPoint, point);
			// The first point starts the path and each later one extends it; an empty path draws
			// nothing.
			if (line.isEmpty()) {
				line.moveTo(point.x, point.y);
			} else {
				line.lineTo(point.x, point.y);
			}
		}
		canvas.drawPath(line, paint);
	}
}
