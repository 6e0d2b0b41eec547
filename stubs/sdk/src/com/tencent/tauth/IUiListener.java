// Stand-in for the Tencent SDK (old 1.x/2.0 shape) IUiListener.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
