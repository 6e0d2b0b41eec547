// Stand-in for the sydedex map SDK's Projection: screen pixels to and from GeoPoints for a MapView.
package com.sydedex.mapapi.map;

import android.graphics.Point;

import com.sydedex.mapapi.core.GeoPoint;

/**
 * Plain equirectangular projection around the view centre: 256 * 2^zoom pixels span 360 degrees.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double pixelsPerE6() {
		return 256.0 * Math.pow(2, mapView.zoom) / 360E6;
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null)
			out = new Point();
		double scale = pixelsPerE6();
		out.x = mapView.getWidth() / 2
				+ (int) Math.round((point.getlongLongitudeE6() - mapView.center.getlongLongitudeE6()) * scale);
		out.y = mapView.getHeight() / 2
				- (int) Math.round((point.getlongLatitudeE6() - mapView.center.getlongLatitudeE6()) * scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = pixelsPerE6();
		long lat = mapView.center.getlongLatitudeE6() - Math.round((y - mapView.getHeight() / 2) / scale);
		long lon = mapView.center.getlongLongitudeE6() + Math.round((x - mapView.getWidth() / 2) / scale);
		return new GeoPoint((int) lat, (int) lon);
	}
}
