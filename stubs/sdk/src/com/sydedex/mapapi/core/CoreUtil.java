// Stand-in for the sydedex map SDK's CoreUtil: licence, coordinate helpers and the stored last fix.
package com.sydedex.mapapi.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

public class CoreUtil {
	private static final String PREFS = "sydedex_location";

	/**
	 * The stand-in location service checks no licence.
	 */
	public static String getLicence() {
		return "";
	}

	/**
	 * Coordinate system of device fixes handed to GeoPoint.
	 */
	public static String getGeoPointConfig() {
		return "wgs84";
	}

	public static double fromE6(int value) {
		return value / 1E6;
	}

	public static void saveLocation(Context context, Location location) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("provider", location.getProvider())
				.putString("latitude", String.valueOf(location.getLatitude()))
				.putString("longitude", String.valueOf(location.getLongitude()))
				.putFloat("accuracy", location.getAccuracy())
				.putLong("time", location.getTime()).commit();
	}

	/**
	 * The location last saved, or null when none was saved.
	 */
	public static Location loadLocation(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!prefs.contains("latitude"))
			return null;
		Location location = new Location(prefs.getString("provider", "lbs"));
		location.setLatitude(Double.parseDouble(prefs.getString("latitude", "0")));
		location.setLongitude(Double.parseDouble(prefs.getString("longitude", "0")));
		location.setAccuracy(prefs.getFloat("accuracy", 0f));
		location.setTime(prefs.getLong("time", 0L));
		return location;
	}
}
