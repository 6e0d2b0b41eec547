// Stand-in for the sydedex map SDK's Geocoder: hands reverse geocoding on to android.location.Geocoder.
package com.sydedex.mapapi.geocoder;

import android.content.Context;
import android.location.Address;

import com.sydedex.mapapi.core.SydeDexException;

import java.io.IOException;
import java.util.List;

public class Geocoder {
	private final android.location.Geocoder geocoder;

	/**
	 * key is the map service key; the platform geocoder needs none.
	 */
	public Geocoder(Context context, String key) {
		geocoder = new android.location.Geocoder(context);
	}

	public List<Address> getFromLocation(double latitude, double longitude, int maxResults)
			throws SydeDexException {
		try {
			return geocoder.getFromLocation(latitude, longitude, maxResults);
		} catch (IOException e) {
			throw new SydeDexException(e);
		}
	}
}
