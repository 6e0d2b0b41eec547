/*
 * Gallery entry holding one image file name.
 */
package com.dalrotro.contexts;

import android.os.Parcel;
import android.os.Parcelable;

public class GalleryContext implements Parcelable {
	public String imgFilename;

	public String GetFileName() {
		return imgFilename;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

	}

}
