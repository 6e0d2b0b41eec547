// Stand-in for the Renren SDK's RennClient. No Renren app or network: login grants at once on the
// main thread, with a uid kept per device.
package com.renn.rennsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class RennClient {
	private static RennClient instance = null;
	private final Context context;
	private LoginListener loginListener = null;
	private boolean loggedIn = false;
	long uid = 0L;

	private RennClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized RennClient getInstance(Context context) {
		if (instance == null)
			instance = new RennClient(context);
		return instance;
	}

	/**
	 * The stand-in needs no app registration.
	 */
	public void init(String appId, String apiKey, String secretKey) {
	}

	/**
	 * Scope and token type are ignored in this stub, whereas the Renren SDK uses them to shape the
	 * login request and the token it returns.
	 */
	public void setScope(String scope) {
	}

	public void setTokenType(String tokenType) {
	}

	public void setLoginListener(LoginListener listener) {
		loginListener = listener;
	}

	public void login(Activity activity) {
		SharedPreferences prefs = context.getSharedPreferences("renn_sdk", Context.MODE_PRIVATE);
		uid = prefs.getLong("uid", 0L);
		if (uid == 0L) {
			uid = System.currentTimeMillis() % 1000000000L;
			prefs.edit().putLong("uid", uid).commit();
		}
		loggedIn = true;
		final LoginListener listener = loginListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onLoginSuccess();
				}
			});
		}
	}

	boolean isLogin() {
		return loggedIn;
	}

	public RennService getRennService() {
		return new RennService(this);
	}

	public interface LoginListener {
		void onLoginSuccess();

		void onLoginCanceled();
	}
}
