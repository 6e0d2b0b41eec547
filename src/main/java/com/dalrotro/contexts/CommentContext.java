/*
 * Comment record holding the user, the text, and the build time both as a string and as a double.
 */
package com.dalrotro.contexts;

import android.os.Parcel;
import android.os.Parcelable;

public class CommentContext implements Parcelable {
	public String userName;
	public String message;
	public String buildtime;
	public double dbuildtime;

	public String GetUserName() {
		return userName;
	}

	public String GetMessage() {
		return message;
	}

	public String GetTime() {
		return buildtime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

	}

}
