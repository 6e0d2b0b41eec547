// Stand-in for the Tencent SDK's UiError.
package com.tencent.tauth;

public class UiError {
	public String errorMessage;
}
