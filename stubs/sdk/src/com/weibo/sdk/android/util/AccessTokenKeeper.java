// Stand-in for the Sina Weibo SDK sample's AccessTokenKeeper: keeps the token in shared preferences.
package com.weibo.sdk.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

public class AccessTokenKeeper {
	private static final String PREFS = "com_weibo_sdk_android";

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("token", token.getToken())
				.putLong("expiresTime", token.getExpiresTime()).commit();
	}

	/**
	 * Never null: with nothing kept the token is empty and not valid.
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Oauth2AccessToken token = new Oauth2AccessToken(prefs.getString("token", ""), "0");
		token.setExpiresTime(prefs.getLong("expiresTime", 0L));
		return token;
	}
}
