// Stand-in for the Renren SDK's RennService. No network: a request is answered on the main thread
// with what it asks for.
package com.renn.rennsdk;

import android.os.Handler;
import android.os.Looper;

import com.renn.rennsdk.exception.RennException;
import com.renn.rennsdk.param.GetLoginUserParam;

import org.json.JSONException;
import org.json.JSONObject;

public class RennService {
	private final RennClient client;

	RennService(RennClient client) {
		this.client = client;
	}

	/**
	 * Answers with the logged-in user: id and a name made from it.
	 */
	public void sendAsynRequest(GetLoginUserParam param, final RennExecutor.CallBack callBack)
			throws RennException {
		if (!client.isLogin())
			throw new RennException("not logged in");
		JSONObject user = new JSONObject();
		JSONObject body = new JSONObject();
		try {
			user.put("id", client.uid);
			user.put("name", "renren_" + client.uid);
			body.put("response", user);
		} catch (JSONException e) {
			throw new RennException(e.getMessage());
		}
		final RennResponse response = new RennResponse(body.toString());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callBack.onSuccess(response);
			}
		});
	}
}
