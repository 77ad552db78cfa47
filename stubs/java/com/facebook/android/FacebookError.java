// Stand-in for the old Facebook Android SDK's FacebookError: an error reported by Facebook,
// carrying its message.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	/**
	 * The SDK's FacebookError also has a constructor taking an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
