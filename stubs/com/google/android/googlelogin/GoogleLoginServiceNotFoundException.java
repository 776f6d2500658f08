/*
 * Stand-in for Google's sign-in service (com.google.android.googlelogin), which only a phone with
 * Google's apps has: thrown when the phone has no account service.
 */
package com.google.android.googlelogin;

public class GoogleLoginServiceNotFoundException extends Exception {
	public GoogleLoginServiceNotFoundException(String message) {
		super(message);
	}
}
