/*
 * Menu entry record whose Parcel form carries only menuname, written by writeToParcel and read
 * back by CREATOR.
 */
package com.dalrotro.contexts;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class KMenuContext implements Parcelable {
	public String menuname;

	public static final Creator<KMenuContext> CREATOR = new Creator<KMenuContext>() {

		@Override
		public KMenuContext[] newArray(int size) {
			return new KMenuContext[size];
		}

		@Override
		public KMenuContext createFromParcel(Parcel source) {
			KMenuContext createkmc = new KMenuContext();
			createkmc.menuname = source.readString();

			return createkmc;
		}
	};

	/**
	 * Returns a new instance with menuname null; the context is not read.
	 */
	public static KMenuContext buildContextByPreferences(Context ctx) {
		return new KMenuContext();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(menuname);
	}

}
