// Stand-in for the Tencent QQ SDK (old 1.x/2.0 shape) Tencent. No QQ app or network: login grants
// at once on the main thread with a token of the stand-in's own making and an open id kept per
// device and app; requestAsync answers on a worker thread with what the graph path asks for.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
	private static final long EXPIRES_IN = 7776000L;
	private final String appId;
	private final Context context;
	private String openId = null;
	private String accessToken = null;
	private long expiresTime = 0L;

	private Tencent(String appId, Context context) {
		this.appId = appId;
		this.context = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context);
	}

	public void logout(Context context) {
		openId = null;
		accessToken = null;
		expiresTime = 0L;
	}

	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < expiresTime;
	}

	public String getOpenId() {
		return openId;
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		SharedPreferences prefs = context.getSharedPreferences("tencent_open", Context.MODE_PRIVATE);
		String id = prefs.getString("openid_" + appId, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			prefs.edit().putString("openid_" + appId, id).commit();
		}
		openId = id;
		accessToken = Long.toHexString(System.currentTimeMillis()).toUpperCase() + id.substring(0, 16);
		expiresTime = System.currentTimeMillis() + EXPIRES_IN * 1000L;
		final JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
			response.put("openid", openId);
			response.put("access_token", accessToken);
			response.put("expires_in", EXPIRES_IN);
		} catch (JSONException e) {
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(response);
			}
		});
	}

	public void reAuth(Activity activity, String scope, IUiListener listener) {
		login(activity, scope, listener);
	}

	/**
	 * login starts no activity, so no result is waiting here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void requestAsync(final String graphPath, Bundle params, String httpMethod,
			final IRequestListener listener, final Object state) {
		new Thread(new Runnable() {
			public void run() {
				try {
					listener.onComplete(answer(graphPath), state);
				} catch (JSONException e) {
					listener.onJSONException(e, state);
				}
			}
		}).start();
	}

	private JSONObject answer(String graphPath) throws JSONException {
		JSONObject json = new JSONObject();
		if (!isSessionValid()) {
			json.put("ret", 100014);
			json.put("msg", "access token expired");
		} else if (graphPath.equals("user/get_simple_userinfo")) {
			json.put("ret", 0);
			json.put("msg", "");
			json.put("nickname", "qq_" + openId.substring(0, 8));
		} else {
			json.put("ret", 100000);
			json.put("msg", "unknown graph path: " + graphPath);
		}
		return json;
	}
}
