// Stand-in for the sydedex map SDK's MyLocationOverlay: tracks the device position through
// android's LocationManager and marks it on the map.
package com.sydedex.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.sydedex.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final Context context;
	private final MapView mapView;
	private volatile GeoPoint myLocation = null;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		paint.setColor(0xFF2A7FFF);
	}

	/**
	 * Takes the last known position of each enabled provider at once and listens for updates on
	 * the main looper, so it may be called from any thread.
	 */
	public boolean enableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean result = false;
		for (String provider : lm.getProviders(true)) {
			Location last = lm.getLastKnownLocation(provider);
			if (last != null && myLocation == null)
				onLocationChanged(last);
			lm.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper());
			result = true;
		}
		return result;
	}

	/**
	 * Stops listening for updates; the last position stays known.
	 */
	public void disableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(this);
	}

	/**
	 * Runs r on the first fix, or at once when there is one already.
	 */
	public boolean runOnFirstFix(Runnable r) {
		synchronized (firstFixRunnables) {
			if (myLocation == null) {
				firstFixRunnables.add(r);
				return false;
			}
		}
		r.run();
		return true;
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	public void onLocationChanged(Location location) {
		List<Runnable> pending;
		synchronized (firstFixRunnables) {
			myLocation = new GeoPoint((int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
			pending = new ArrayList<Runnable>(firstFixRunnables);
			firstFixRunnables.clear();
		}
		mapView.postInvalidate();
		for (Runnable r : pending)
			r.run();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint point = myLocation;
		if (point == null)
			return;
		Point p = mapView.getProjection().toPixels(point, null);
		canvas.drawCircle(p.x, p.y, 10f, paint);
	}
}
