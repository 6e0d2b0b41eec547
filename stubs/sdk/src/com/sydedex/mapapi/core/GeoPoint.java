// Stand-in for the sydedex map SDK's GeoPoint: a point in microdegrees (degrees x 1E6).
package com.sydedex.mapapi.core;

import android.content.Context;

public class GeoPoint {
	private final long latitudeE6;
	private final long longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	/**
	 * From degrees; config names the coordinate system of the input, which this stand-in keeps
	 * as it is (no datum shift).
	 */
	public GeoPoint(double latitude, double longitude, Context context, String config) {
		this.latitudeE6 = Math.round(latitude * 1E6);
		this.longitudeE6 = Math.round(longitude * 1E6);
	}

	public int getLatitudeE6() {
		return (int) latitudeE6;
	}

	public int getLongitudeE6() {
		return (int) longitudeE6;
	}

	public long getlongLatitudeE6() {
		return latitudeE6;
	}

	public long getlongLongitudeE6() {
		return longitudeE6;
	}
}
