// Stand-in for the Sina Weibo SDK's WeiboAuthListener.
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
	/**
	 * values holds "access_token", "expires_in" (seconds) and "uid".
	 */
	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
