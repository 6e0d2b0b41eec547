// Stand-in for the Renren SDK's RennResponse: the body of an API answer.
package com.renn.rennsdk;

import org.json.JSONException;
import org.json.JSONObject;

public class RennResponse {
	private final String body;

	RennResponse(String body) {
		this.body = body;
	}

	/**
	 * The "response" object of the body.
	 */
	public JSONObject getResponseObject() throws JSONException {
		return new JSONObject(body).getJSONObject("response");
	}
}
