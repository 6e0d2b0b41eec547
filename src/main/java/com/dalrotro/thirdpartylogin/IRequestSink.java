/*
 * Receives an API result string, a success flag and the caller's type tag.
 */
package com.dalrotro.thirdpartylogin;

public interface IRequestSink 
{
	public void requestResult(String resultData, boolean success, int type);
}
