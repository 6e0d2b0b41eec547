// Stand-in for the Sina Weibo SDK's SsoHandler. There is no Weibo app to hand the login to, so
// authorize grants at once: the listener hears onComplete on the main thread with a token of the
// stand-in's own making and this device's uid.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {
	private static final long EXPIRES_IN = 86400L;
	private final Activity activity;

	public SsoHandler(Activity activity, Weibo weibo) {
		this.activity = activity;
	}

	/**
	 * packageName names the Weibo app to log in through; null picks the installed one.
	 */
	public void authorize(final WeiboAuthListener listener, String packageName) {
		// packageName is ignored in this stub; the SDK's SsoHandler hands the login to that Weibo
		// app.
		final Bundle values = new Bundle();
		String uid = uid(activity);
		values.putString("uid", uid);
		values.putString("access_token", "2.00" + uid + "." + Long.toHexString(System.currentTimeMillis()));
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/**
	 * authorize starts no activity, so no result is waiting here.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * The user id is made once per device and kept.
	 */
	static String uid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("weibo_sso", Context.MODE_PRIVATE);
		String uid = prefs.getString("uid", null);
		if (uid == null) {
			uid = String.valueOf(System.currentTimeMillis() % 10000000000L);
			prefs.edit().putString("uid", uid).commit();
		}
		return uid;
	}
}
