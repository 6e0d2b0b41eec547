// Stand-in for the Renren SDK's RennException.
package com.renn.rennsdk.exception;

public class RennException extends Exception {
	public RennException(String message) {
		super(message);
	}
}
