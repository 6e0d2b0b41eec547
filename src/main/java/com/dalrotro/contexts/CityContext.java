/*
 * City record holding a name, a zip code and boxed latitude and longitude, which may be null.
 */
package com.dalrotro.contexts;

import android.os.Parcel;
import android.os.Parcelable;

public class CityContext implements Parcelable {
	public Double Latitude;
	public Double Longitude;
	public String name;
	public String zip;

	public String GetName() {
		return name;
	}
	public String GetZip() {
		return zip;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

	}

}
