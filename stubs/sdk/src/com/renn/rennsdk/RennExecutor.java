// Stand-in for the Renren SDK's RennExecutor (its CallBack only).
package com.renn.rennsdk;

public interface RennExecutor {
	interface CallBack {
		void onSuccess(RennResponse response);

		void onFailed(String errorCode, String errorMessage);
	}
}
