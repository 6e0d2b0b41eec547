// Stand-in for the sydedex map SDK's checked SydeDexException.
package com.sydedex.mapapi.core;

public class SydeDexException extends Exception {
	public SydeDexException(Throwable cause) {
		super(cause);
	}
}
