// Stand-in for the sydedex map SDK's Overlay: something MapView draws over the map and offers taps to.
package com.sydedex.mapapi.map;

import android.graphics.Canvas;

import com.sydedex.mapapi.core.GeoPoint;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
