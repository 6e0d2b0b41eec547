// Stand-in for the Sina Weibo SDK's WeiboAPI base class. No network: a request is answered on a
// worker thread, as the SDK's async runner does, with what it asked for: users/show gives the user
// with a nickname made from the uid, statuses/update echoes the posted status.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WeiboAPI {
	private static long nextStatusId = System.currentTimeMillis();
	private final Oauth2AccessToken accessToken;

	public WeiboAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	protected void request(final String url, final WeiboParameters params, String httpMethod,
			final RequestListener listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					listener.onComplete(answer(url, params));
				} catch (WeiboException e) {
					listener.onError(e);
				} catch (JSONException e) {
					listener.onError(new WeiboException(e.getMessage()));
				}
			}
		}).start();
	}

	private String answer(String url, WeiboParameters params) throws WeiboException, JSONException {
		if (accessToken == null || !accessToken.isSessionValid())
			throw new WeiboException("expired_token");
		JSONObject json = new JSONObject();
		if (url.endsWith("/users/show.json")) {
			String uid = params.getValue("uid");
			if (uid == null || !uid.matches("\\d+"))
				throw new WeiboException("invalid uid: " + uid);
			json.put("id", Long.parseLong(uid));
			json.put("idstr", uid);
			json.put("screen_name", "weibo_" + uid);
			json.put("name", "weibo_" + uid);
		} else if (url.endsWith("/statuses/update.json")) {
			long id;
			synchronized (WeiboAPI.class) {
				id = nextStatusId++;
			}
			json.put("id", id);
			json.put("idstr", String.valueOf(id));
			json.put("text", params.getValue("status"));
		} else {
			throw new WeiboException("not found: " + url);
		}
		return json.toString();
	}
}
