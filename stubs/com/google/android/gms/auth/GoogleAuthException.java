// A stand-in for the unserved Google sign-in service (com.google.android.gms.auth), written for this project.
package com.google.android.gms.auth;

/** A token could not be had for the account */
public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
