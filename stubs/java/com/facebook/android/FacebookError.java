/*
 * Stand-in for the Facebook SDK's FacebookError (sign-in service, not rebuilt).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The SDK also has a constructor taking an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
