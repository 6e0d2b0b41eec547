/*
 * Logged-in user built either from the "userinfo" preferences or from a Parcel, with an avatar URL
 * derived from the userid. distance, showmic, showforbid and online stay local to the instance.
 */
package com.dalrotro.contexts;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalrotro.config.Preferences;

/**
 * Logged-in user; only nickname, username and userid travel through a Parcel, whose password slot
 * is left empty: the password is read from the preferences where it is needed.
 */
public class UserContext implements Parcelable {
	public String nickname;
	public String username;
	public int userid;
	public String password;
	public double distance;
	public boolean showmic;
	public boolean showforbid;
	public boolean online;
	private final String avatarServerPath = "http://203.0.113.12/kcity/avatar/";

	/**
	 * Read order mirrors writeToParcel, and the fourth string read fills password from the empty
	 * slot.
	 */
	public static final Creator<UserContext> CREATOR = new Creator<UserContext>() {

		@Override
		public UserContext[] newArray(int size) {
			return new UserContext[size];
		}

		@Override
		public UserContext createFromParcel(Parcel source) {
			UserContext createuc = new UserContext();
			createuc.nickname = source.readString();
			createuc.username = source.readString();
			createuc.userid = source.readInt();
			createuc.password = source.readString();

			return createuc;
		}
	};

	/**
	 * A missing preference reads as "", so with no stored userid the userid is 0; a non-numeric
	 * stored value throws NumberFormatException.
	 */
	public static UserContext buildContextByPreferences(Context ctx) {
		UserContext uc = new UserContext();
		uc.showmic = false;
		uc.showforbid = false;
		uc.nickname = Preferences.Get(ctx, "nickname");
		uc.username = Preferences.Get(ctx, "account");
		String uid = Preferences.Get(ctx, "userid");
		if (!uid.equals("")) {
			uc.userid = Integer.parseInt(uid);
		} else {
			uc.userid = 0;
		}
		uc.password = Preferences.Get(ctx, "password");
		return uc;
	}

	public String GetAvatar() {
		// The server avatar path plus the id, for example userid 42 ends in "42.jpg".
		return avatarServerPath + userid + ".jpg";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(nickname);
		dest.writeString(username);
		dest.writeInt(userid);
		dest.writeString(null);
	}

}
