// Stand-in for the Sina Weibo Android SDK 2.x Weibo: the app's registration (key, redirect, scope),
// which the stand-in login does not need.
package com.weibo.sdk.android;

public class Weibo {
	private static Weibo instance = null;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl, String scope) {
		if (instance == null)
			instance = new Weibo();
		return instance;
	}
}
