/*
 * Chat message record holding the sender's name and the text, as public fields with getters.
 */
package com.dalrotro.contexts;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatContext implements Parcelable {
	public String userName;
	public String message;

	public String GetUserName() {
		return userName;
	}

	public String GetMessage() {
		return message;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

	}

}
