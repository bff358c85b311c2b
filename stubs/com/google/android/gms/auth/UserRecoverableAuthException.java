// A stand-in for the unserved Google sign-in service (com.google.android.gms.auth), written for this project.
package com.google.android.gms.auth;

import android.content.Intent;

/** A token needs the user's action first; getIntent() starts the screen for it */
public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent == null ? null : new Intent(mIntent);
	}
}
