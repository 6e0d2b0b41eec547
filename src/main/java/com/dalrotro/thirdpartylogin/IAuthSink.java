/*
 * Callbacks a login wrapper uses to report the outcome of an authorization attempt.
 */
package com.dalrotro.thirdpartylogin;

public interface IAuthSink 
{
	public void onAuthSuccess(String accessToken, int type);
	
	public void onAuthError();
	
	public void onAuthCancel();
}
