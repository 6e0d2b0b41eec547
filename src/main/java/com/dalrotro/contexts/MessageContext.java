/*
 * Message record with id, type, read flag, build time, sender name and id, geo, text and url; the
 * getters expose only type, sender name and sender id.
 */
package com.dalrotro.contexts;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageContext implements Parcelable {
	public int id;
	public int msgType;
	public int isread;
	public double buildtime;
	public String sender;
	public int senderID;
	public String geo;
	public String message;
	public String url;

	public int GetType() {
		return msgType;
	}

	public String GetSender() {
		return sender;
	}
	public int GetSenderID() {
		return senderID;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

	}

}
